/*
 * Fragment form of the web page screen. newInstance packs the title and url into the arguments,
 * getTitle reads the title back for the host, and onCreateView returns a WebView that loads the
 * url. updateView has nothing to refresh.
 */
package yd.enquiry.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFrag extends BaseFragment {
  public static WebViewFrag newInstance(Context cxt, String title, String url) {
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("url", url);
    // Goes through BaseFragment's factory so the arguments are attached; the cast expects it to
    // build the named class.
    return (WebViewFrag) newInstance(cxt, WebViewFrag.class.getName(), args);
  }

  @Override
  public String getTitle() {
    return getArguments().getString("title");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new WebView each time the view is created, so the page loads again from the url.
    WebView webView = new WebView(getActivity());
    // Links and redirects stay in this view
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(getArguments().getString("url"));
    return webView;
  }

  @Override
  public void updateView() {
  }
}
