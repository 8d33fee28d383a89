/*
 * Stand-in for the ads service's start call (ads are not rebuilt here): it starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class h {
    private h() {
    }

    public static void a(Context context, String appId) {
    }
}
