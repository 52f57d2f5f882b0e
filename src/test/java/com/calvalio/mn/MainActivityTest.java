/*
 * Robolectric tests of MainActivity's start-up, the URL choice, links, the back key, the page's
 * JavaScript bridge and the file dialog. Each test starts the activity through Phone, mostly with
 * Play services installed, and then reads the WebView shadow's last loaded URL, the views'
 * visibility, dialogs, logs and started intents. BASE is the URL that a plain start is expected to
 * load.
 */
package com.calvalio.mn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BASE = "http://localhost:8080";

    /**
     * Play services must be installed first; without it the start shows the error dialog that
     * startWithoutPlayServicesShowsErrorDialog checks.
     */
    private static MainActivity start() {
        Phone.installPlayServices();
        return Phone.launch(null).get();
    }

    private static String loaded(MainActivity activity) {
        return Phone.webView(activity, R.id.webView).getLastLoadedUrl();
    }

    private static String openWithNurl(String nurl) {
        Phone.installPlayServices();
        return loaded(Phone.launch(new Intent().putExtra("nurl", nurl)).get());
    }

    @Test
    public void startLoadsHomeAndClearsBadge() {
        MainActivity activity = start();
        assertEquals(BASE, loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());
        // At start no token has been stored yet, and the app logs this under the TOKEN tag.
        assertEquals("no token registered", ShadowLog.getLogsForTag("TOKEN").get(0).msg);
        // Starting clears the launcher badge, which the badge class logs as a count of 0.
        assertTrue(ShadowLog.getLogsForTag("ShortcutBadger").get(0).msg.endsWith(": 0"));
    }

    @Test
    public void homeUrlPreferenceWinsOverBaseUrl() {
        // A stored home-url preference is loaded instead of the base URL.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("home-url", BASE + "/inicio").commit();
        assertEquals(BASE + "/inicio", loaded(start()));
    }

    @Test
    public void startWithoutPlayServicesShowsErrorDialog() {
        // Play services is not installed here. The dialog is shown, but the activity keeps
        // running.
        MainActivity activity = Phone.launch(null).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notificationUrlIsCompletedAgainstBaseUrl() {
        // A path with or without a leading slash is joined to BASE with one slash. An absolute URL
        // is kept as given, and a blank one falls back to BASE.
        assertEquals(BASE + "/a/b", openWithNurl("/a/b"));
        assertEquals(BASE + "/a/b", openWithNurl("a/b"));
        assertEquals("https://other.example/x", openWithNurl("https://other.example/x"));
        assertEquals(BASE, openWithNurl(" "));
    }

    @Test
    public void notificationTappedWhileOpenLoadsItsUrl() {
        Phone.installPlayServices();
        ActivityController<MainActivity> controller = Phone.launch(null);
        // The intent reaches an activity that is already running, as happens when a notification
        // is tapped while the app is open. resume() then loads its URL.
        controller.pause();
        controller.newIntent(new Intent(Phone.app(), MainActivity.class)
                .putExtra("fromNotification", true).putExtra("nurl", "/n/1"));
        controller.resume();
        assertEquals(BASE + "/n/1", loaded(controller.get()));
        // The user moves on, shares a file and comes back: the notification's page is not loaded again.
        ((WebView) controller.get().findViewById(R.id.webView)).loadUrl(BASE + "/otra");
        // A second resume does not load the notification's URL again, so the intent's URL is used
        // once.
        controller.pause().resume();
        assertEquals(BASE + "/otra", loaded(controller.get()));
    }

    @Test
    public void linksStayInsideUnlessExternal() {
        MainActivity activity = start();
        ShadowWebView shadow = Phone.webView(activity, R.id.webView);
        WebViewClient client = shadow.getWebViewClient();
        WebView view = activity.findViewById(R.id.webView);
        // false leaves the URL to the WebView, and no other app is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://site.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A mailto link and any URL carrying _external_url=true are handed to another app with
        // ACTION_VIEW and the same data string.
        for (String url : new String[] {"mailto:a@b.example", "http://site.example/f?_external_url=true"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // A scheme that no app on the phone opens does not crash the app.
        shadowOf(Phone.app()).checkActivities(true);
        // Even when no app can open the link, the call still reports it as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent-sin-app:x"));
    }

    @Test
    public void pageFinishedHidesLoadingAndShowsWebView() {
        MainActivity activity = start();
        // The loading view stays up until the page reports that it has finished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        WebView view = activity.findViewById(R.id.webView);
        Phone.webView(activity, R.id.webView).getWebViewClient().onPageFinished(view, BASE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        MainActivity activity = start();
        ShadowWebView shadow = Phone.webView(activity, R.id.webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadow.setCanGoBack(true);
        // With history available, back steps back once and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        // With no history left, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void windowCloseReloadsUrlCurrentAtOpen() throws Exception {
        MainActivity activity = start();
        // mobileOnWindowOpen records the URL current at that moment. A later mobileOnWindowClose
        // reloads it, even though /popup was loaded in between.
        Phone.page(activity, "mobileOnWindowOpen");
        ((WebView) activity.findViewById(R.id.webView)).loadUrl(BASE + "/popup");
        Phone.page(activity, "mobileOnWindowClose");
        assertEquals(BASE, loaded(activity));

        // A relative history URL is resolved against BASE, so "lista?p=2" becomes BASE +
        // "/lista?p=2".
        Phone.page(activity, "mobileSetHistoryUrl", "lista?p=2");
        Phone.page(activity, "mobileOnWindowOpen");
        Phone.page(activity, "mobileOnWindowClose");
        assertEquals(BASE + "/lista?p=2", loaded(activity));
    }

    private static Dialog fileDialog(MainActivity activity, String name) throws Exception {
        // The page asks to download the file at a site path under the given name, and the dialog
        // this opens is returned.
        Phone.page(activity, "mobileDownloadFile", "/files/1", name);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fileDialogOffersPreviewOnlyForImages() throws Exception {
        MainActivity activity = start();
        Dialog dialog = fileDialog(activity, "informe.pdf");
        assertEquals("informe.pdf", shadowOf(dialog).getTitle());
        // A .pdf name gives no preview button, while download stays available.
        assertEquals(View.GONE, dialog.findViewById(R.id.file_preview).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.file_download).getVisibility());
        dialog.findViewById(R.id.file_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void previewShowsFileAreaAndBackReturns() throws Exception {
        MainActivity activity = start();
        Dialog dialog = fileDialog(activity, "foto.png");
        dialog.findViewById(R.id.file_preview).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_webview_area).getVisibility());
        // The file path plus "&disposition=inline" is sent encoded as a single url parameter, e.g.
        // "%2Ffiles%2F1%26disposition%3Dinline".
        assertEquals(BASE + "/utils/dlinline.jsp?url=" + URLEncoder.encode("/files/1&disposition=inline", "UTF-8"),
                Phone.webView(activity, R.id.webViewFile).getLastLoadedUrl());
        activity.findViewById(R.id.file_back).performClick();
        // Going back blanks the file view with an empty URL and swaps the main WebView back in.
        assertEquals("", Phone.webView(activity, R.id.webViewFile).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.file_webview_area).getVisibility());
    }
}
