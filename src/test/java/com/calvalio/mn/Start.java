package com.calvalio.mn;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric as the phone does: run with {@code mvn -q test -Dtest=Start}, and
 * {@code -Dnurl=...} to open it as a notification would. Kept out of the test suite by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Phone.installPlayServices();
        Intent extras = null;
        String nurl = System.getProperty("nurl");
        if (nurl != null) {
            extras = new Intent().putExtra("fromNotification", true).putExtra("nurl", nurl);
        }
        MainActivity activity = Phone.launch(extras).get();
        ShadowWebView webView = Phone.webView(activity, R.id.webView);
        // The phone's WebView tells the app when the page has loaded.
        webView.getWebViewClient().onPageFinished(activity.findViewById(R.id.webView), webView.getLastLoadedUrl());
        System.out.println("web view loaded: " + webView.getLastLoadedUrl());
        for (int id : new int[] {R.id.loading, R.id.webView, R.id.file_webview_area}) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
