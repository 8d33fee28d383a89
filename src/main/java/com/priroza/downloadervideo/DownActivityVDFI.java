/*
 * Loads the URL passed in the intent into a WebView and injects a script that hands the page's
 * full HTML to JsBridge under the name HTMLOUT. JsBridge gives that HTML to a VideoParser. The
 * processing flag stays true until the parser's onParsed clears it, so the script runs at most
 * once per pending parse.
 */
package com.priroza.downloadervideo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.downloadervideo.instaandfacebookdownloader.R;

import java.util.ArrayList;

public class DownActivityVDFI extends AppCompatActivity {
    private boolean processing;

    private void injectScript(WebView webView) {
        processing = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_down_vdfi);
        WebView webView = (WebView) findViewById(R.id.webView);
        // This registered name must match the HTMLOUT object that the script in injectScript
        // calls.
        webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The intent must carry an extras bundle with a "url" string.
        String url = getIntent().getExtras().getString("url");

        // This client replaces the plain one set above. onLoadResource fires for every resource
        // the page loads, so the processing check keeps a new injection from starting while a
        // parse is pending.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {
                if (!processing) {
                    injectScript(webView);
                }
                super.onLoadResource(webView, url);
            }

        });
        webView.loadUrl(url);
    }

    class JsBridge {
        JsBridge() {
        }

        @JavascriptInterface
        public void processHTML(String content) {
            new VideoParser(new ArrayList<>(), new ArrayList<>()) {
                @Override
                protected void onParsed(String str) {
                    super.onParsed(str);
                    DownActivityVDFI.this.processing = false;
                }
            }.execute(new String[]{content});
        }
    }
}
