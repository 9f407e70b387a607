/*
 * Fragment around a WebView that is built in onCreateView, with JavaScript turned on. The plain
 * WebViewClient keeps navigation inside the view instead of handing links to a browser. goBack
 * lets the hosting activity use a back press for page history while any remains.
 */
package com.torretro.wskcss;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page; the links it follows open in the same view.
 */
@SuppressLint("ValidFragment")
public class WebViewFragment extends Fragment {
    private String url;
    private WebView webView;

    public WebViewFragment(String url) {
        this.url = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }

    /**
     * Goes back a page and answers true, or answers false when there is none.
     */
    public boolean goBack() {
        // Before onCreateView has run, webView is null and this returns false.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
