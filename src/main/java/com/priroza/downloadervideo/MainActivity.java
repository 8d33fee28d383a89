/*
 * Runs a three-tab main screen: tab 0 is home, and tabs 1 and 2 each hold a WebView that loads a
 * site and watches every resource it loads. Resource URLs containing ".mp4?" on the ".fbcdn.net/"
 * or ".cdninstagram.com/" hosts become VideoItem entries in facebookVideos or instagramVideos.
 * Those are the lists shown through DownloadAdapter, and each match also starts a background
 * lookup of the file size into the shared WebVDFIActivity.videoInfos map. A tab switch cancels the
 * running slide timer, hides everything via resetTabs, shows the chosen layout and animates that
 * tab's slider across the bottom bar; currentTab records both the visible tab and the slider's
 * starting slot. Public methods step the badge and wait counters on each tab's download buttons,
 * and a SharedPreferences counter decides when AdHelper loads an interstitial.
 */
package com.priroza.downloadervideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloadervideo.instaandfacebookdownloader.R;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("Convert2Diamond")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Reads the "opened" counter, asks AdHelper for an interstitial when the counter is a multiple
     * of howManyOpeneds, then stores counter+1. All callers share one counter but use different
     * moduli: at 20, a call with 10 loads an ad but a call with 11 does not; with 1, every call
     * loads. howManyOpeneds must not be zero, or the modulo throws. The result is always false.
     */
    private boolean countOpenAndShowAd(int howManyOpeneds, int resId) {
        SharedPreferences sp = getSharedPreferences("videodownload", MODE_PRIVATE);
        int oc = sp.getInt("opened", 0);

        // The test runs before the increment, so the very first call, with a stored 0, loads an ad
        // for any modulus.
        if (0 == oc % howManyOpeneds) {
            AdHelper.loadInterstitial(this, resId);
        }

        oc++;
        // Wraps the counter back to 0 before oc++ can overflow past Integer.MAX_VALUE.
        if (oc >= Integer.MAX_VALUE - 100)
            oc = 0;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("opened", oc);
        // commit writes synchronously on the calling thread, so the next call reads the updated
        // count.
        editor.commit();

        return false;
    }

    public static boolean isUnsupportedUrl(String url, Context context) {
        boolean unsupported = false;

        try {
            String unsupportedDomain = PageFetchTask.youPart + PageFetchTask.tubePart;
            unsupported = (url.toLowerCase().startsWith("http://" + unsupportedDomain) ||
                    url.toLowerCase().startsWith("https://www." + unsupportedDomain) ||
                    url.toLowerCase().startsWith("https://" + unsupportedDomain) ||
                    url.toLowerCase().startsWith("http://www." + unsupportedDomain) ||
                    url.toLowerCase().startsWith("http://m." + unsupportedDomain) ||
                    url.toLowerCase().startsWith("https://www.m." + unsupportedDomain) ||
                    url.toLowerCase().startsWith("https://m." + unsupportedDomain) ||
                    url.toLowerCase().startsWith("http://www.m." + unsupportedDomain));
        } catch (Exception err) {
            err.printStackTrace();
        }

        return unsupported;
    }

    /**
     * Moves the layout right by 20 px every 10 ms until it reaches targetLeft, then clamps and
     * stops. The timer thread posts each step to the main looper, because layout params may only
     * be changed on the UI thread.
     */
    private void slideIn(final int startLeft, final int targetLeft, final LinearLayout layout) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        boolean stop = false;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                        // Each tick reads the current margin rather than counting ticks. A slide
                        // from 0 to 600 therefore takes 30 ticks, about 300 ms.
                        int left = params.leftMargin + 20;
                        if (left >= targetLeft) {
                            left = targetLeft;
                            stop = true;
                        }

                        params.setMargins(left, params.topMargin, params.rightMargin, params.bottomMargin);
                        layout.setLayoutParams(params);

                        // Cancels this slide's own timer, not a newer one in animTimer. Callers
                        // cancel the old timer before a new slide starts, so two timers never
                        // move the same sliders.
                        if (stop)
                            timer.cancel();
                    }
                });
            }
        };
        // Kept in animTimer so the next tab switch can cancel this slide midway.
        animTimer = timer;
        animTimer.scheduleAtFixedRate(task, 10, 10);
    }

    /**
     * Mirrors slideIn in the other direction. It moves the layout left 20 px per 10 ms tick on the
     * main looper until leftMargin reaches targetLeft, then clamps and cancels its own timer.
     * Example: from 600 to 300 takes 15 ticks.
     */
    private void slideOut(final int startLeft, final int targetLeft, final LinearLayout layout) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        boolean stop = false;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                        int left = params.leftMargin - 20;
                        // Using <= clamps any overshoot: a margin of 10 heading to 0 steps to -10,
                        // and the clamp sets it to 0 and stops.
                        if (left <= targetLeft) {
                            left = targetLeft;
                            stop = true;
                        }

                        params.setMargins(left, params.topMargin, params.rightMargin, params.bottomMargin);
                        layout.setLayoutParams(params);

                        if (stop)
                            timer.cancel();
                    }
                });
            }
        };
        animTimer = timer;
        animTimer.scheduleAtFixedRate(task, 10, 10);
    }

    /**
     * Converts tab indexes into left margins at thirds of bottomBarWidth. It jumps the slider to
     * the old tab's slot, then animates toward the new slot: right through slideIn when the index
     * grows, left through slideOut otherwise. Example: with width 900, going from tab 0 to tab 2
     * gives left 0 and target 600. Integer division makes width 1000 yield slots 0, 333 and 666.
     * Before the first layout pass bottomBarWidth is 0, so both margins are 0 and the first tick
     * stops the timer.
     */
    private void slideLayout(final int prevActivatedTab, final int newActivatedTab, final LinearLayout layout) {
        int targetLeft = bottomBarWidth * newActivatedTab / 3;
        int left = bottomBarWidth * prevActivatedTab / 3;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Each tab has its own slider, which keeps whatever margin its last slide left it. It must
        // be placed at the old tab's slot before animating.
        params.setMargins(left, params.topMargin, params.rightMargin, params.bottomMargin);
        layout.setLayoutParams(params);

        if (newActivatedTab > prevActivatedTab) {
            slideIn(left, targetLeft, layout);
        } else {
            slideOut(left, targetLeft, layout);
        }
    }

    /**
     * Acts only when tab 1 is not already showing. It cancels a running slide first so two timers
     * never move sliders at once, then clears all tabs through resetTabs and enables only tab 1's
     * icon, slider and layout.
     */
    private void showInstagramTab() {
        if (currentTab != 1) {
            if (null != animTimer)
                animTimer.cancel();

            resetTabs();
            instagramButton.setImageResource(R.mipmap.inst_bold);
            pinkSlider.setVisibility(View.VISIBLE);
            instagramLayout.setVisibility(View.VISIBLE);
            slideLayout(currentTab, 1, pinkSlider);

            // Updated after slideLayout, because slideLayout reads the old currentTab as the
            // starting slot.
            currentTab = 1;
        }
    }

    /**
     * Same sequence as showInstagramTab, for tab 2 with the blue slider and the bold facebook
     * icon.
     */
    private void showFacebookTab() {
        if (currentTab != 2) {
            if (null != animTimer)
                animTimer.cancel();

            resetTabs();
            facebookButton.setImageResource(R.mipmap.face_bold);
            blueSlider.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.VISIBLE);
            slideLayout(currentTab, 2, blueSlider);

            currentTab = 2;
        }
    }

    /**
     * The modulus of 1 makes every call load an interstitial and advance the shared counter. It
     * then wipes cookies, cache, history and form data, reloads the start page and switches to tab
     * 1. clearCookies works on the process-wide CookieManager, so it also ends the session held by
     * the facebook WebView.
     */
    public void reloadInstagram() {
        this.countOpenAndShowAd(1, R.string.admob_intersitial_1st_user);

        this.clearCookies(instagramWebView.getContext());
        instagramWebView.clearCache(true);
        instagramWebView.clearHistory();
        instagramWebView.clearFormData();
        instagramWebView.loadUrl("https://www." + PageFetchTask.insPart + PageFetchTask.tagramPart + ".com/");

        this.showInstagramTab();
    }

    /**
     * Same sequence as reloadInstagram, for tab 2. The modulus of 2 loads an ad only when the
     * shared counter is even, for example at 4 but not at 5.
     */
    public void reloadFacebook() {
        this.countOpenAndShowAd(2, R.string.admob_intersitial_2nd_user);

        this.clearCookies(facebookWebView.getContext());
        facebookWebView.clearCache(true);
        facebookWebView.clearHistory();
        facebookWebView.clearFormData();
        facebookWebView.loadUrl("https://m." + PageFetchTask.facePart + PageFetchTask.bookPart + ".com/");

        this.showFacebookTab();
    }

    /**
     * Puts every tab into its unselected state: all three content layouts and sliders GONE, and
     * all icons regular. Callers then re-enable the pieces for one tab, so exactly one layout and
     * one slider end up visible.
     */
    private void resetTabs() {
        homeLayout.setVisibility(View.GONE);
        instagramLayout.setVisibility(View.GONE);
        facebookLayout.setVisibility(View.GONE);
        pinkSlider.setVisibility(View.GONE);
        blackSlider.setVisibility(View.GONE);
        blueSlider.setVisibility(View.GONE);

        homeButton.setImageResource(R.mipmap.home_regular);
        facebookButton.setImageResource(R.mipmap.face_regular);
        instagramButton.setImageResource(R.mipmap.inst_regular);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action; other items fall through to the
        // default handling.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches drawer items to a browser activity with a URL extra, to a tab switch, to an
     * external view intent or to the help activity. The otherapp item does nothing. The drawer
     * closes after every item, unknown ids included, and returning true marks the item as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_camera: //Go to Google
                Intent intentBrowser = new Intent(getBaseContext(), WebVDFIActivity.class);
                intentBrowser.putExtra("URL", "https://www." + PageFetchTask.googPart + "le.com");
                startActivity(intentBrowser);
                break;
            case R.id.nav_gallery: //Go to instagram
                showInstagramTab();
                break;
            case R.id.nav_slideshow: //Go to facebook
                showFacebookTab();
                break;
            case R.id.nav_share: //Go to my apps
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/")));
                break;
            case R.id.otherapp:
                break;
            case R.id.how: //How to download videos from instagram and facebook
                Intent intentHow = new Intent(MainActivity.this, HowUseVDFIActivity.class);
                startActivity(intentHow);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Removes all WebView cookies for the whole process. On API 22+, removeAllCookies(null) runs
     * without a callback and flush persists the change. Older versions go through
     * CookieSyncManager, which is started before the removal and synced after it so the change
     * reaches storage.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)  {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Back steps through layers in order: close the drawer, else hide the visible tab's video
     * list, else confirm before leaving. Only the current tab's list is checked, so a list left
     * open on the other tab does not catch the back press.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (currentTab == 2 && faceListLayout.getVisibility() == View.VISIBLE) {
            faceListLayout.setVisibility(View.GONE);
        } else if (currentTab == 1 && instListLayout.getVisibility() == View.VISIBLE) {
            instListLayout.setVisibility(View.GONE);
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                // "Yes" runs the default back behavior, which finishes the
                                // activity; any exception is printed.
                                MainActivity.super.onBackPressed();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want exit?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Building the cache here means getBitmapCache returns non-null once onCreate has run.
        initBitmapCache();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The toolbar is hidden after it is wired to the drawer toggle; DrawerLayout still opens
        // the drawer by swipe.
        toolbar.setVisibility(View.GONE);

        fbDownloadLayout = (RelativeLayout) findViewById(R.id.rlDownloadFb);
        fbDownloadSmallLayout = (RelativeLayout) findViewById(R.id.rlDownloadLittleFb);
        fbDownloadLabel = (TextView) findViewById(R.id.lblDownloadFb);
        fbWaitLayout = (RelativeLayout) findViewById(R.id.rlWaitFb);
        fbWaitSmallLayout = (RelativeLayout) findViewById(R.id.rlWaitLittleFb);
        fbWaitLabel = (TextView) findViewById(R.id.lblWaitFb);
        instDownloadLayout = (RelativeLayout) findViewById(R.id.rlDownloadInst);
        instDownloadSmallLayout = (RelativeLayout) findViewById(R.id.rlDownloadLittleInst);
        instDownloadLabel = (TextView) findViewById(R.id.lblDownloadInst);
        instWaitLayout = (RelativeLayout) findViewById(R.id.rlWaitInst);
        instWaitSmallLayout = (RelativeLayout) findViewById(R.id.rlWaitLittleInst);
        instWaitLabel = (TextView) findViewById(R.id.lblWaitInst);
        faceListLayout = (LinearLayout) findViewById(R.id.llFace);
        instListLayout = (LinearLayout) findViewById(R.id.llInst);
        faceListView = (ListView) findViewById(R.id.lvFace);
        instListView = (ListView) findViewById(R.id.lvInst);

        // All download and wait indicators start hidden. onLoadResource and the badge and wait
        // methods reveal them later.
        fbDownloadLayout.setVisibility(View.GONE);
        fbDownloadSmallLayout.setVisibility(View.GONE);
        fbWaitLayout.setVisibility(View.GONE);
        fbWaitSmallLayout.setVisibility(View.GONE);
        instDownloadLayout.setVisibility(View.GONE);
        instDownloadSmallLayout.setVisibility(View.GONE);
        instWaitLayout.setVisibility(View.GONE);
        instWaitSmallLayout.setVisibility(View.GONE);

        blackSlider = (LinearLayout) findViewById(R.id.linearLayoutBlack);
        pinkSlider = (LinearLayout) findViewById(R.id.linearLayoutPink);
        blueSlider = (LinearLayout) findViewById(R.id.linearLayoutBlue);

        faceBackButton = (ImageView) findViewById(R.id.imgBackFb);
        instBackButton = (ImageView) findViewById(R.id.imgBackInst);

        // Adapters must be attached before the WebViews start loading, because onLoadResource
        // casts each ListView's adapter to DownloadAdapter. The adapters receive the same list
        // objects that onLoadResource appends to. Mode 1 goes with the facebook list even though
        // the facebook tab is number 2.
        setupListView(faceListView, this.facebookVideos, 1);
        setupListView(instListView, this.instagramVideos, 2);

        // On API 23+, storage read and write permissions are requested at runtime whenever
        // Settings.System.canWrite returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                String[] permissions = {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                final int REQUEST_CODE = 2909;

                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        Button btMyVideo = (Button) findViewById(R.id.btMedia);
        btMyVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MediasVDFIActivity.class);
                startActivity(intent);
            }
        });

        Button btExit = (Button) findViewById(R.id.btExit);
        btExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitDialog exit = new ExitDialog(MainActivity.this);
                exit.setCancelable(true);
                exit.show();
            }
        });

        Button btShare = (Button) findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.shareApp(MainActivity.this, getString(R.string.app_name), "com.priroza.downloadervideo");
            }
        });

        // MobileAds is initialized before any banner or interstitial is requested through
        // AdHelper.
        MobileAds.initialize(this, getString(R.string.admob));
        View adContainer = getWindow().getDecorView().getRootView();
        AdHelper.loadBanner(this, adContainer);

        final RelativeLayout bottomButtons = (RelativeLayout) findViewById(R.id.relativeBottomButtons);
        ViewTreeObserver vto = bottomButtons.getViewTreeObserver();
        // Runs after every layout pass, since the listener is never removed. It stores the bar
        // width for slideLayout, gives each slider a third of that width and the bar's full
        // height, and gives each tab button the full height. Example: a 1080 px bar gives 360 px
        // sliders. homeButton and the other buttons are assigned further down in onCreate; that
        // works because this runs only after layout, once onCreate has returned.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomBarWidth = bottomButtons.getWidth();
                ViewGroup.LayoutParams params = blackSlider.getLayoutParams();
                params.width = bottomBarWidth / 3;
                params.height = bottomButtons.getHeight();
                blackSlider.setLayoutParams(params);

                params = pinkSlider.getLayoutParams();
                params.width = bottomBarWidth / 3;
                params.height = bottomButtons.getHeight();
                pinkSlider.setLayoutParams(params);

                params = blueSlider.getLayoutParams();
                params.width = bottomBarWidth / 3;
                params.height = bottomButtons.getHeight();
                blueSlider.setLayoutParams(params);

                params = homeButton.getLayoutParams();
                params.height = bottomButtons.getHeight();
                homeButton.setLayoutParams(params);

                params = instagramButton.getLayoutParams();
                params.height = bottomButtons.getHeight();
                instagramButton.setLayoutParams(params);

                params = facebookButton.getLayoutParams();
                params.height = bottomButtons.getHeight();
                facebookButton.setLayoutParams(params);
            }
        });

        homeButton = (ImageButton) findViewById(R.id.btHome);
        instagramButton = (ImageButton) findViewById(R.id.btGoInstagram);
        facebookButton = (ImageButton) findViewById(R.id.btGoFacebook);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and order as showInstagramTab: cancel the slide, reset, show tab 0,
                // slide from the old currentTab, then update it.
                if (currentTab != 0) {
                    if (null != animTimer)
                        animTimer.cancel();

                    resetTabs();
                    homeButton.setImageResource(R.mipmap.home_bold);
                    blackSlider.setVisibility(View.VISIBLE);
                    homeLayout.setVisibility(View.VISIBLE);
                    slideLayout(currentTab, 0, blackSlider);

                    currentTab = 0;
                }
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstagramTab();
                // The ad counter advances on every tap, even when tab 1 was already showing and
                // showInstagramTab did nothing.
                countOpenAndShowAd(10, R.string.admob_intersitial_10th_user);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFacebookTab();
                countOpenAndShowAd(11, R.string.admob_intersitial_11th_user);
            }
        });

        // The tab layouts and WebViews are looked up before setupWebView starts the first loads.
        homeLayout = (RelativeLayout) findViewById(R.id.rlHome);
        instagramLayout = (RelativeLayout) findViewById(R.id.rlInstagram);
        facebookLayout = (RelativeLayout) findViewById(R.id.rlFacebook);
        instagramWebView = (WebView) findViewById(R.id.webViewInstagram);
        facebookWebView = (WebView) findViewById(R.id.webViewFacebook);

        setupWebView(instagramWebView, "https://www." + PageFetchTask.insPart + PageFetchTask.tagramPart + ".com/",
                (ProgressBar) findViewById(R.id.progresbarInst));
        setupWebView(facebookWebView, "https://m." + PageFetchTask.facePart + PageFetchTask.bookPart + ".com/",
                (ProgressBar) findViewById(R.id.progresbarFace));

        // The download and wait buttons of a tab both open that tab's video list.
        fbDownloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faceListLayout.setVisibility(View.VISIBLE);
            }
        });

        instDownloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instListLayout.setVisibility(View.VISIBLE);
            }
        });

        fbWaitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faceListLayout.setVisibility(View.VISIBLE);
            }
        });

        instWaitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instListLayout.setVisibility(View.VISIBLE);
            }
        });

        // The back arrow closes the open list first; otherwise it steps back in WebView history,
        // and on the first page it does nothing.
        faceBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceListLayout.getVisibility() == View.VISIBLE)
                    faceListLayout.setVisibility(View.GONE);
                else if (facebookWebView.canGoBack())
                    facebookWebView.goBack();
            }
        });

        instBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instListLayout.getVisibility() == View.VISIBLE)
                    instListLayout.setVisibility(View.GONE);
                else if (instagramWebView.canGoBack())
                    instagramWebView.goBack();
            }
        });
    }

    /**
     * The menu is inflated, but returning false tells Android not to display the options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    /**
     * Sends a plain-text ACTION_SEND through a chooser. The text is a store listing URL built from
     * packageName, and the flag lets a task reset drop the chosen share activity.
     */
    public static void shareApp(Activity activity, String subject, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);

        activity.startActivity(Intent.createChooser(shareIntent, "Share google app link!"));
    }

    /**
     * Returns the cache built by initBitmapCache; it is null before onCreate has run.
     */
    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Wraps videoList in a DownloadAdapter, sets its display mode and attaches it to listView.
     */
    private void setupListView(ListView listView, ArrayList<VideoItem> videoList, int mode) {
        DownloadAdapter adapter = new DownloadAdapter(this, videoList);
        adapter.setMode(mode);
        adapter.notifyDataSetChanged();

        listView.setAdapter(adapter);
    }

    /**
     * Enables JavaScript and installs a client that drives the progress bar, turns away
     * unsupported pages and collects video URLs. The user agent is set before the first loadUrl so
     * the first request carries it. Each WebView gets its own client, but matches go into a list
     * chosen by host, not by which WebView loaded them.
     */
    private void setupWebView(WebView webView, String url, final ProgressBar progresbar) {
        webView.getSettings().setJavaScriptEnabled(true);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // URLs that end exactly in ".mp4" are skipped; only URLs with a query after
                // ".mp4?" are matched below.
                if (!url.toLowerCase().endsWith(".mp4")) {
                    if (url.toLowerCase().contains(".fbcdn.net/") && url.toLowerCase().contains(".mp4?")) {
                        boolean contains = false;
                        lastUrl = url;
                        // Cuts the URL at "&bytestart=" so that byte-range requests for one file
                        // collapse into a single entry. Example:
                        // "a.mp4?x=1&bytestart=0&byteend=99" becomes "a.mp4?x=1".
                        int lastIndex = url.indexOf("&bytestart=");
                        if (lastIndex != -1)
                            lastUrl = url.substring(0, lastIndex);

                        // An entry counts as a duplicate when any stored URL contains the trimmed
                        // URL; this is a linear scan over the list.
                        for (VideoItem videoItem : facebookVideos) {
                            if (videoItem.getUrl().contains(lastUrl)) {
                                contains = true;
                                break;
                            }
                        }

                        if (!contains) {
                            VideoItem videoItem = new VideoItem();
                            videoItem.setUrl(lastUrl);
                            facebookVideos.add(videoItem);
                            // onLoadResource runs on the UI thread, so the views and the adapter
                            // are updated directly.
                            fbDownloadLayout.setVisibility(View.VISIBLE);
                            ((DownloadAdapter)faceListView.getAdapter()).notifyDataSetChanged();
                        }

                        // Runs for every matching load, repeats included. Each call starts a new
                        // thread that overwrites the size under the same key.
                        fetchContentLength(lastUrl);
                    } else if (url.toLowerCase().contains(".cdninstagram.com/") && url.toLowerCase().contains(".mp4?")) {
                        boolean contains = false;
                        lastUrl = url;

                        // URLs from this host are kept whole, query included, so the duplicate
                        // check compares the full string.
                        for (VideoItem videoItem : instagramVideos) {
                            if (videoItem.getUrl().contains(url)) {
                                contains = true;
                                break;
                            }
                        }

                        if (!contains) {
                            VideoItem videoItem = new VideoItem();
                            videoItem.setUrl(url);
                            instagramVideos.add(videoItem);
                            instDownloadLayout.setVisibility(View.VISIBLE);
                            ((DownloadAdapter)instListView.getAdapter()).notifyDataSetChanged();
                        }

                        fetchContentLength(url);
                    } else if (url.toLowerCase().endsWith(".m3u8")) {

                    }
                }

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progresbar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // For an unsupported URL, the client shows a toast and steps back in history,
                // leaving the progress bar as it was.
                if (isUnsupportedUrl(url, MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    view.goBack();
                } else {
                    progresbar.setVisibility(View.VISIBLE);
                    // lastUrl is reset at each page start, so it only ever holds a match from the
                    // current page.
                    lastUrl = null;

                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called for failed subresources too, so any failed resource
                // hides the bar.
                progresbar.setVisibility(View.GONE);
                super.onReceivedError(view, request, error);
            }

            // Called off the UI thread; it returns the default, so no request is changed.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url != null && url.contains("player.vimeo.com/video")) {

                }

                return super.shouldInterceptRequest(view, url);
            }
        };

        webView.setWebViewClient(client);
        applyMobileUserAgent(webView, url);
        webView.loadUrl(url);
    }

    /**
     * Forces a fixed mobile user agent on API 19+ when the start URL contains the facePart and
     * bookPart join; other URLs keep the WebView default. The current value is compared first, so
     * a matching value is not set again.
     */
    private void applyMobileUserAgent(WebView webView, String url) {
        String deviceUserAgent = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";

        boolean shouldApply = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        if (shouldApply) {
            shouldApply = (
                    url.contains(PageFetchTask.facePart + PageFetchTask.bookPart)
            );
        }

        if (shouldApply) {
            if (!deviceUserAgent.equals(webView.getSettings().getUserAgentString()))
                webView.getSettings().setUserAgentString(deviceUserAgent);
        }
    }

    public static HashMap<String, MediaMeta> contentLengths = new HashMap<String, MediaMeta>();

    /**
     * Starts a new thread per call that connects to url and records getContentLength, which is -1
     * when the length is unknown, in WebVDFIActivity.videoInfos. An existing MediaMeta for the key
     * is updated; otherwise a new one is stored. Access is locked on the map object itself, so
     * other code touching videoInfos must lock the same object. Connection errors are printed and
     * no entry is created. The key is the exact string passed in, which is the trimmed URL for the
     * facebook host.
     */
    public void fetchContentLength(final String url) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL myUrl = new URL(url);
                        URLConnection urlConnection = myUrl.openConnection();

                        urlConnection.connect();
                        int len = urlConnection.getContentLength();

                        synchronized (WebVDFIActivity.videoInfos) {
                            if (WebVDFIActivity.videoInfos.containsKey(url)) {
                                WebVDFIActivity.videoInfos.get(url).setSize(len);
                            } else {
                                MediaMeta mediaMeta = new MediaMeta();
                                mediaMeta.setSize(len);
                                WebVDFIActivity.videoInfos.put(url, mediaMeta);
                            }
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });

            thread.start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Increments the facebook download count and shows it on the small badge; nothing in this
     * class lowers the count.
     */
    public void showFbDownloadBadge() {
        fbDownloadCount++;
        fbDownloadSmallLayout.setVisibility(View.VISIBLE);
        fbDownloadLabel.setText("" + fbDownloadCount);
    }

    /**
     * Same as showFbDownloadBadge, for the instagram badge.
     */
    public void showInstDownloadBadge() {
        instDownloadCount++;
        instDownloadSmallLayout.setVisibility(View.VISIBLE);
        instDownloadLabel.setText("" + instDownloadCount);
    }

    /**
     * Each call raises the wait count and shows both the wait button and its badge with the new
     * number. Pairs with removeFbWait.
     */
    public void addFbWait() {
        fbWaitCount++;
        fbWaitLayout.setVisibility(View.VISIBLE);
        fbWaitSmallLayout.setVisibility(View.VISIBLE);
        fbWaitLabel.setText("" + fbWaitCount);
    }

    /**
     * Lowers the count and updates the label. fbWaitLayout hides only when the count returns to
     * exactly zero.
     */
    public void removeFbWait() {
        fbWaitCount--;
        fbWaitLabel.setText("" + fbWaitCount);

        if (fbWaitCount == 0)
            fbWaitLayout.setVisibility(View.GONE);
    }

    /**
     * Same as addFbWait, for the instagram wait button and badge. Pairs with removeInstWait.
     */
    public void addInstWait() {
        instWaitCount++;
        instWaitLayout.setVisibility(View.VISIBLE);
        instWaitSmallLayout.setVisibility(View.VISIBLE);
        instWaitLabel.setText("" + instWaitCount);
    }

    /**
     * Same as removeFbWait, for instWaitCount and instWaitLayout.
     */
    public void removeInstWait() {
        instWaitCount--;
        instWaitLabel.setText("" + instWaitCount);

        if (instWaitCount == 0)
            instWaitLayout.setVisibility(View.GONE);
    }

    private void initBitmapCache() {
        // Heap limit in KB. Example: a 256 MB heap gives 262144 KB, so cacheSize is 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmapSize(key, bitmap);
            }
            private int bitmapSize(String key, Bitmap bitmap) {
                // Returned in KB to match cacheSize. Example: a 1080x1920 ARGB_8888 bitmap has
                // 8,294,400 bytes, which counts as 8100.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * 0 is home, 1 is instagram and 2 is facebook; the value doubles as the slider's slot index.
     */
    private int currentTab = 0;
    /**
     * Stays 0 until the first layout pass sets it.
     */
    private int bottomBarWidth;

    private LinearLayout blackSlider;
    private LinearLayout pinkSlider;
    private LinearLayout blueSlider;

    private ImageButton homeButton;
    private ImageButton instagramButton;
    private ImageButton facebookButton;

    /**
     * Holds the most recent slide's timer, which is cancelled before a new slide starts.
     */
    private Timer animTimer;

    private LinearLayout faceListLayout;
    private LinearLayout instListLayout;

    private ImageView faceBackButton;
    private ImageView instBackButton;

    /**
     * Shown on the download badges by showFbDownloadBadge and showInstDownloadBadge.
     */
    int fbDownloadCount, instDownloadCount;
    /**
     * Shown on the wait badges; raised by the add methods and lowered by the remove methods.
     */
    int fbWaitCount, instWaitCount;

    private RelativeLayout fbDownloadLayout;
    private RelativeLayout instDownloadLayout;
    private RelativeLayout fbWaitLayout;
    private RelativeLayout instWaitLayout;
    private RelativeLayout fbDownloadSmallLayout;
    private RelativeLayout instDownloadSmallLayout;
    private RelativeLayout fbWaitSmallLayout;
    private RelativeLayout instWaitSmallLayout;
    private TextView fbDownloadLabel;
    private TextView instDownloadLabel;
    private TextView fbWaitLabel;
    private TextView instWaitLabel;

    private ListView faceListView;
    private ListView instListView;

    private RelativeLayout homeLayout;
    private RelativeLayout instagramLayout;
    private RelativeLayout facebookLayout;

    private WebView instagramWebView;
    private WebView facebookWebView;

    /**
     * Appended only by onLoadResource on the UI thread; nothing in this class removes entries.
     */
    private ArrayList<VideoItem> facebookVideos = new ArrayList<VideoItem>();
    private ArrayList<VideoItem> instagramVideos = new ArrayList<VideoItem>();

    /**
     * Last matched video URL; null after each page start.
     */
    private String lastUrl;
    /**
     * Built in onCreate by initBitmapCache and sized in kilobytes.
     */
    private LruCache<String, Bitmap> bitmapCache;
}
