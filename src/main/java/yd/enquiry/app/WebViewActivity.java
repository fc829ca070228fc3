/*
 * Shows one web page full screen, taking the title and the url from the Bundle extra "data".
 */
package yd.enquiry.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle must be present: a missing one fails on the next line.
        Bundle data = getIntent().getBundleExtra("data");
        setTitle(data.getString("title"));
        WebView webView = new WebView(this);
        // Keeps links and redirects inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(data.getString("url"));
        setContentView(webView);
    }
}
