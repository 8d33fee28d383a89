package com.google.android.gms.ads;

public final class R {

    public static final class styleable {
        public static final int[] AdsAttrs;
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        static {
            AdsAttrs = new int[]{2130772058, 2130772059, 2130772060};
        }
    }
}
