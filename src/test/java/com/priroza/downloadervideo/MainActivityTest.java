/*
 * Checks MainActivity's home screen and its three tabs. It covers the bottom buttons and drawer
 * items that switch tabs, and the sliders that move under the buttons. It also covers the exit
 * dialog that signs out of a tab by clearing cookies, the order in which back presses are handled,
 * and refusal of blocked hosts in a tab's WebView. Started intents are read one at a time from the
 * Robolectric shadow. Each test starts a fresh activity through TestHost, with frames already run.
 */
package com.priroza.downloadervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.downloadervideo.instaandfacebookdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = TestHost.start(MainActivity.class, null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the drawable resource id that the ImageView's current image was built from, so icon
     * swaps can be compared against R ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call consumes one started intent, so the calls must follow the order in which the
     * clicks started them.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void touch(View view, int action) {
        // The down time and event time are the same instant. The event has one pointer at (1, 1)
        // and no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Waits for the slider's timer to bring it to left, then lets a step that the timer posted as
     * it was cancelled run before the next slide starts.
     */
    private static void slides(LinearLayout slider, int left) throws InterruptedException {
        // waitFor sleeps in real time and advances the looper on each round, so both the timer's
        // thread and the steps it posts move forward.
        TestHost.waitFor(() -> ((RelativeLayout.LayoutParams) slider.getLayoutParams()).leftMargin == left);
        Thread.sleep(50);
        TestHost.frames();
    }

    @Test
    public void startsOnHome() {
        assertEquals(View.VISIBLE, view(R.id.rlHome).getVisibility());
        assertEquals(View.GONE, view(R.id.rlInstagram).getVisibility());
        assertEquals(View.GONE, view(R.id.rlFacebook).getVisibility());
        assertEquals(View.GONE, view(R.id.rlDownloadFb).getVisibility());
        assertEquals(View.GONE, view(R.id.rlWaitLittleInst).getVisibility());
        // The toolbar is hidden on the home screen at start.
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
    }

    @Test
    public void homeButtonsOpenMediaExitAndShare() {
        view(R.id.btMedia).performClick();
        // The media button starts MediasVDFIActivity directly, without a chooser.
        assertEquals(MediasVDFIActivity.class.getName(), nextStarted().getComponent().getClassName());

        view(R.id.btShare).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser as EXTRA_INTENT. It ends with a details query
        // that carries the app's package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.priroza.downloadervideo"));

        view(R.id.btExit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitDialogImagesClearCookiesAndReloadTabs() {
        // A cookie is set first, so hasCookies turning false below shows that the exit dialog
        // cleared it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
        view(R.id.btExit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView inst = (ImageView) dialog.findViewById(R.id.imgInst);
        // Pressing shows the signed-out image. Releasing swaps to the sign-out image, closes the
        // dialog and clears cookies. It also shows the Instagram tab, clears its history and
        // reloads its home page.
        touch(inst, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.instagram_when_signed_out, shadowOf(inst.getDrawable()).getCreatedFromResId());
        touch(inst, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.instagram_sign_out_button, shadowOf(inst.getDrawable()).getCreatedFromResId());
        assertFalse(dialog.isShowing());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(View.VISIBLE, view(R.id.rlInstagram).getVisibility());
        WebView instagram = (WebView) view(R.id.webViewInstagram);
        assertTrue(shadowOf(instagram).wasClearHistoryCalled());
        // The expected address is assembled from PageFetchTask's parts, the same pieces the app
        // joins.
        assertEquals("https://www." + PageFetchTask.insPart + PageFetchTask.tagramPart + ".com/",
                shadowOf(instagram).getLastLoadedUrl());

        view(R.id.btExit).performClick();
        ImageView face = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgFace);
        // The Facebook image does the same for its own tab, and Instagram's tab is hidden in turn.
        touch(face, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.facebook_when_signed_out, shadowOf(face.getDrawable()).getCreatedFromResId());
        touch(face, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, view(R.id.rlFacebook).getVisibility());
        assertEquals(View.GONE, view(R.id.rlInstagram).getVisibility());
    }

    @Test
    public void bottomButtonsSwitchTabsMoveSliderAndCountOpens() throws InterruptedException {
        LinearLayout pink = (LinearLayout) view(R.id.linearLayoutPink);
        // Each slider stops at a third of the bar's width per button: Instagram at width / 3,
        // Facebook at width * 2 / 3 and Home at 0. A 300-pixel bar gives 100, 200 and 0.
        int width = view(R.id.relativeBottomButtons).getWidth();
        view(R.id.btGoInstagram).performClick();
        assertEquals(View.VISIBLE, view(R.id.rlInstagram).getVisibility());
        assertEquals(View.GONE, view(R.id.rlHome).getVisibility());
        // Only the selected tab's slider is shown; the black one, used for home, is hidden.
        assertEquals(View.VISIBLE, pink.getVisibility());
        assertEquals(View.GONE, view(R.id.linearLayoutBlack).getVisibility());
        // The selected button gets the bold icon, and the others revert to regular.
        assertEquals(R.mipmap.inst_bold, image(R.id.btGoInstagram));
        assertEquals(R.mipmap.home_regular, image(R.id.btHome));
        slides(pink, width / 3);

        view(R.id.btGoFacebook).performClick();
        assertEquals(View.VISIBLE, view(R.id.rlFacebook).getVisibility());
        assertEquals(R.mipmap.face_bold, image(R.id.btGoFacebook));
        assertEquals(R.mipmap.inst_regular, image(R.id.btGoInstagram));
        LinearLayout blue = (LinearLayout) view(R.id.linearLayoutBlue);
        slides(blue, width * 2 / 3);
        // The "opened" count in the "videodownload" preferences grows once per tab opened, so
        // Instagram then Facebook gives 2.
        assertEquals(2, activity.getSharedPreferences("videodownload", Context.MODE_PRIVATE).getInt("opened", 0));

        view(R.id.btHome).performClick();
        assertEquals(View.VISIBLE, view(R.id.rlHome).getVisibility());
        assertEquals(R.mipmap.home_bold, image(R.id.btHome));
        LinearLayout black = (LinearLayout) view(R.id.linearLayoutBlack);
        slides(black, 0);
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenScreens() {
        NavigationView nav = (NavigationView) view(R.id.nav_view);
        // Drawer items map onto tabs: nav_gallery opens Instagram and nav_slideshow opens
        // Facebook.
        nav.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        assertEquals(View.VISIBLE, view(R.id.rlInstagram).getVisibility());
        nav.getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        assertEquals(View.VISIBLE, view(R.id.rlFacebook).getVisibility());

        nav.getMenu().performIdentifierAction(R.id.nav_camera, 0);
        Intent browser = nextStarted();
        assertEquals(WebVDFIActivity.class.getName(), browser.getComponent().getClassName());
        // The browser screen receives its start address in the "URL" extra, built from
        // PageFetchTask's parts.
        assertEquals("https://www." + PageFetchTask.googPart + "le.com", browser.getStringExtra("URL"));

        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent publisher = nextStarted();
        // nav_share opens a fixed web address with ACTION_VIEW instead of a share chooser.
        assertEquals(Intent.ACTION_VIEW, publisher.getAction());
        assertEquals("http://publisher.example/", publisher.getDataString());

        nav.getMenu().performIdentifierAction(R.id.how, 0);
        Intent how = nextStarted();
        assertEquals(HowUseVDFIActivity.class.getName(), how.getComponent().getClassName());
        // The captured intent is used to start the help screen for real, where btGot finishes it.
        HowUseVDFIActivity howActivity = TestHost.start(HowUseVDFIActivity.class, how);
        howActivity.findViewById(R.id.btGot).performClick();
        assertTrue(howActivity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenTabListThenAsks() {
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // Opens the drawer without animation, so it is already open at the first back press.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The host's draw passes drive the drawer's slide.
        TestHost.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The drawer took the back press, so no leave-confirmation dialog was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        view(R.id.btGoFacebook).performClick();
        // rlWaitFb opens the Facebook list. The next back press hides that list, still with no
        // dialog.
        view(R.id.rlWaitFb).performClick();
        assertEquals(View.VISIBLE, view(R.id.llFace).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.llFace).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the drawer and list closed, back finally asks before leaving.
        TestHost.backAsksBeforeLeaving(activity);
    }

    @Test
    public void blockedPageInATabIsRefusedAndOthersShowProgress() {
        WebView facebook = (WebView) view(R.id.webViewFacebook);
        WebViewClient client = shadowOf(facebook).getWebViewClient();
        // setCanGoBack makes the refusal's goBack call countable, since the shadow otherwise
        // reports no history.
        shadowOf(facebook).setCanGoBack(true);
        // A blocked host shows the notsupported toast and steps back once.
        client.onPageStarted(facebook, "https://m." + PageFetchTask.youPart + PageFetchTask.tubePart + ".com/", null);
        assertEquals(activity.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(facebook).getGoBackInvocations());
        // Hiding the progress bar first lets the next assertion prove that onPageStarted showed
        // it.
        view(R.id.progresbarFace).setVisibility(View.GONE);
        client.onPageStarted(facebook, "https://m." + PageFetchTask.facePart + PageFetchTask.bookPart + ".com/", null);
        assertEquals(View.VISIBLE, view(R.id.progresbarFace).getVisibility());
        // An allowed host causes no extra goBack.
        assertEquals(1, shadowOf(facebook).getGoBackInvocations());
        client.onPageFinished(facebook, "https://m." + PageFetchTask.facePart + PageFetchTask.bookPart + ".com/");
        assertEquals(View.GONE, view(R.id.progresbarFace).getVisibility());
    }

    @Test
    public void listBackImageHidesListThenGoesBackInPage() {
        view(R.id.btGoInstagram).performClick();
        view(R.id.rlDownloadInst).performClick();
        assertEquals(View.VISIBLE, view(R.id.llInst).getVisibility());
        // The first press hides the open list. Later presses go back in the page only when the
        // WebView has history.
        view(R.id.imgBackInst).performClick();
        assertEquals(View.GONE, view(R.id.llInst).getVisibility());
        WebView instagram = (WebView) view(R.id.webViewInstagram);
        view(R.id.imgBackInst).performClick();
        // Without history, the press does nothing.
        assertEquals(0, shadowOf(instagram).getGoBackInvocations());
        shadowOf(instagram).setCanGoBack(true);
        view(R.id.imgBackInst).performClick();
        assertEquals(1, shadowOf(instagram).getGoBackInvocations());
    }
}
