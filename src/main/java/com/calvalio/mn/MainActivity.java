/*
 * Hosts a web application in a WebView and links it to native features. onCreate sets up the main
 * WebView and a second WebView for image previews, then loads either the URL in the launching
 * intent's "nurl" extra or the stored home page. onResume loads a notification URL when the intent
 * carries "fromNotification", and onNewIntent makes a new intent visible to it by replacing the
 * current one. Page scripts call back through the ActivityFacade object registered as "mobileApp"
 * to report login state, save and restore URLs around popup windows, and offer files for preview
 * or download. Downloads run in DownloadTask, which sends the WebView session cookies and hands
 * the saved file to a share chooser.
 */
package com.calvalio.mn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends Activity {

    public static final String LOG_TAG = "ADD.MainActivity";
    /**
     * Created once in onCreate and shared by every DownloadTask: shown in onPreExecute, advanced
     * by progress updates and dismissed in onPostExecute. Each startDownload replaces its cancel
     * listener, so cancelling reaches the most recent task.
     */
    private ProgressDialog mProgressDialog;
    private SharedPreferences preferences;
    private WebView webView;
    /**
     * Second WebView inside fileLayout, used for inline image previews; it gets a plain
     * WebViewClient and neither the JavaScript setting nor the facade of the main view.
     */
    private WebView fileWebView;
    private RelativeLayout fileLayout;
    private Button fileBackButton;
    /**
     * Set from currentUrl when the page reports a window opening, then read and cleared when it
     * reports the window closing, so the main view returns to the earlier page.
     */
    private String prevWindowOpenUrl;
    /**
     * Holds the last URL passed to loadUrl or reported by the page through mobileSetHistoryUrl;
     * link clicks handled inside the WebView do not update it.
     */
    private String currentUrl;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before showHome below, which takes the home page from the "home-url" key.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.webView);
        fileWebView = (WebView) findViewById(R.id.webViewFile);
        // Must run before the first loadUrl, because it installs the clients, the JavaScript
        // bridge and the cookie setup that the first page relies on.
        configureWebContainer();

        fileLayout = (RelativeLayout) findViewById(R.id.file_webview_area);
        fileBackButton = (Button) findViewById(R.id.file_back);
        fileBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading an empty URL clears the previewed image before the preview area is
                // hidden and the main view is shown again.
                fileWebView.loadUrl("");
                webView.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.GONE);
            }
        });

        // Resets the launcher icon badge count to zero each time the activity is created.
        ShortcutBadger.with(getApplicationContext()).count(0);

        Bundle extras = getIntent().getExtras();
        // A non-blank "nurl" extra opens that page, with relative paths completed against the base
        // URL; a missing bundle, a missing key or a whitespace-only value falls back to the home
        // page.
        if (extras != null) {
            String url = extras.getString("nurl");
            if (url != null && !url.trim().equals("")) {
                showNotificationUrl(url);
            } else {
                showHome();
            }
        } else {
            showHome();
        }

        // The dialog starts indeterminate and becomes a 0..100 bar only once a download reports a
        // known length. Because it is cancelable, a back press cancels the running download
        // through the listener set in startDownload.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.file_downloading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // The boolean result is ignored; on an unsupported device the check itself finishes the
        // activity.
        chequearPlayServices();
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable status shows the
     * platform error dialog and leaves the activity running; any other failure is logged and the
     * activity finishes.
     */
    private boolean chequearPlayServices() {

        int connectStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (connectStatusCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(connectStatusCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectStatusCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            } else {
                Log.i(LOG_TAG, "Dispositivo no soportado.");
                finish();
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "ON RESUME");
        super.onResume();
        // Cookie syncing runs only while the activity is resumed; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The intent, possibly replaced by onNewIntent, names the page to show; a null
                // "nurl" loads the base URL. Removing the flag keeps later resumes from reloading
                // it. On a fresh launch from a notification, the page is loaded in onCreate and
                // again here.
                if (extras.getBoolean("fromNotification")) {
                    showNotificationUrl(extras.getString("nurl"));
                    intent.removeExtra("fromNotification");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebContainer() {

        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ADDURL", "URL: " + url);
                if ((url.startsWith("http:") || url.startsWith("https:")) && !urlShouldBeOpenedInNativeBrowser(url)) {
                    return false;
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the link it is only logged; returning true still
                        // stops the WebView from loading it.
                        Log.d("ADDURL", "No app opens URL: " + url);
                    }
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // After each page finishes, the loading placeholder is hidden and cookies the page
                // set are flushed to storage.
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.webView).setVisibility(View.VISIBLE);
                CookieSyncManager.getInstance().sync();
            }

            private boolean urlShouldBeOpenedInNativeBrowser(String url) {
                // The marker matches anywhere in the URL, including the query or fragment.
                return (url == null || url.contains("_external_url=true"));
            }
        };

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Forwards page console output to the log; returning false also lets the WebView apply
            // its default handling.
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d(LOG_TAG, "console.log = " + cmsg.message());
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Exposes ActivityFacade to page scripts as window.mobileApp; scripts can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new ActivityFacade(), "mobileApp");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Starts with a blank document so the view has content before the first real URL loads.
        webView.loadData("", "text/html", null);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);

        fileWebView.setWebViewClient(new WebViewClient());
        fileWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        fileWebView.getSettings().setBuiltInZoomControls(true);
        fileWebView.getSettings().setDisplayZoomControls(false);
        fileWebView.getSettings().setSupportZoom(true);

        // Before Lollipop, CookieSyncManager has to be created before getInstance() is used; here
        // it is created and started.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Installs a process-wide java.net cookie store for HttpURLConnection. Downloads copy the
        // WebView cookies in populateCookieHeaders instead.
        CookieHandler.setDefault(new java.net.CookieManager());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the main WebView history and closes the activity when there is none. The key
        // is consumed either way, so while the preview area shows, back acts on the hidden main
        // view.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    WebView wv = getWebView();
                    if (wv.canGoBack()) {
                        wv.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private void showHome() {
        // A stored "home-url" preference takes precedence over the app base URL.
        String homePage = preferences.getString("home-url", App.getInstance().getBaseURL());
        loadUrl(homePage);
    }

    /**
     * A null URL falls back to the base URL; relative paths are completed against it.
     */
    private void showNotificationUrl(String url) {
        String theUrl;
        if (url != null) {
            theUrl = completeUrl(url);
        } else {
            theUrl = App.getInstance().getBaseURL();
        }
        Log.d(LOG_TAG, "loading url = " + theUrl);
        loadUrl(theUrl);
    }

    @NonNull
    private String completeUrl(String url) {
        if (!url.startsWith("http")) {
            if (url.startsWith("/")) {
                url = App.getInstance().getBaseURL() + url;
            } else {
                url = App.getInstance().getBaseURL() + "/" + url;
            }
        }
        return url;
    }

    /**
     * Looked up from the layout on each call; it is the same view as the webView field.
     */
    private WebView getWebView() {
        return (WebView) findViewById(R.id.webView);
    }

    /**
     * Loads from onCreate, onResume and mobileOnWindowClose go through here, so currentUrl is up
     * to date when mobileOnWindowOpen saves it.
     */
    private void loadUrl(String url) {
        currentUrl = url;
        getWebView().loadUrl(url);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "ON NEW INTENT");
        super.onNewIntent(intent);
        // Replacing the stored intent is what lets onResume, which runs next, see the new
        // notification extras.
        setIntent(intent);
    }

    /**
     * Runs on the UI thread, as AsyncTask.execute requires. Url and name arrive in doInBackground
     * as parameters 0 and 1.
     */
    private void startDownload(String url, String name) {
        Log.d(LOG_TAG, "Starting download " + url);
        final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
        downloadTask.execute(url, name);
        // se podria agregar un listener para que al seleccionar una opcion, se
        // cierre el dialog.
        mProgressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // esto produce el evento onCancelled de la tarea
                        downloadTask.cancel(true);
                    }
                });
    }

    /**
     * Copies the WebView cookies for the server named by SecurityStatus into the request. The host
     * is taken by cutting that value at the first ':' or, if there is none, at the first '/'.
     * Example: "intranet:8080/mn" and "intranet/mn" both give "intranet". Must be called before
     * connect(), because request properties cannot be set after connecting.
     */
    public void populateCookieHeaders(HttpURLConnection connection) {
        String servidor = SecurityStatus.getInstance().getServidor();
        int pos = servidor.indexOf(":");
        if (pos < 0) {
            pos = servidor.indexOf("/");
        }
        servidor = servidor.substring(0, pos < 0 ? servidor.length() : pos);
        String cookies = CookieManager.getInstance().getCookie(servidor);
        // The site's cookies go only to the site's own host.
        if (cookies == null || !servidor.equalsIgnoreCase(connection.getURL().getHost())) {
            return;
        }
        connection.setRequestProperty("Cookie", cookies);
    }

    private void printCookies() {
    }

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Acquired in onPreExecute and released in onCancelled or onPostExecute, whichever the
         * task ends with, so the CPU is held only while the download is active.
         */
        private PowerManager.WakeLock mWakeLock;
        private String fileName;
        /**
         * Set only after a 200 response; onPostExecute reads it only when the result is null,
         * which means the copy loop completed.
         */
        private File outputFile;
        private String fileUrl;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sParam) {
            fileUrl = sParam[0];
            fileName = sParam[1];

            Log.d(LOG_TAG, "DownloadTask doInBackground " + fileUrl + " " + fileName);
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(completeUrl(fileUrl));
                connection = (HttpURLConnection) url.openConnection();
                populateCookieHeaders(connection);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(LOG_TAG, "DownloadTask Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // createTempFile needs a prefix of at least three characters, so the part before
                // the first dot is padded with underscores. Example: "a.pdf" gives prefix "a__"
                // and suffix ".pdf". Everything from the first dot on is the suffix, so "r.tar.gz"
                // keeps ".tar.gz", and a name without a dot gets an empty suffix.
                String baseName = fileName;
                if (fileName.indexOf(".") > -1) {
                    baseName = fileName.substring(0, fileName.indexOf("."));
                }
                while (baseName.length() < 3) {
                    baseName += "_";
                }
                String extension = fileName.indexOf(".") > -1 ? fileName.substring(fileName.indexOf("."), fileName.length()) : "";
                outputFile = File.createTempFile(baseName, extension, context.getExternalCacheDir());
                output = new FileOutputStream(outputFile);

                // Copies in 4 KB chunks and publishes progress as an integer percent of bytes
                // read. Example: 8192 of 20000 bytes gives 8192*100/20000 = 40. Total is a long,
                // so multiplying by 100 does not overflow for large files.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        // On cancel the partly written temp file stays in the cache; the finally
                        // block still closes both streams and disconnects.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                Log.d(LOG_TAG, "DownloadTask doInBackground finished " + sParam[0] + " " + sParam[1]);
            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, becomes the result
                // string shown to the user.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user presses
            // the power button during download
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; the tag is
            // the task's class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // Max is fixed at 100 because doInBackground publishes percentages, not byte counts.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // Only the wake lock is released here; the user's cancel that triggered this callback
            // has already closed the dialog.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context, "Error en la descarga: " + result,
                        Toast.LENGTH_LONG).show();
            else {
                Log.d(LOG_TAG, "DownloadTask starting file share intent " + fileName);
                Log.d(LOG_TAG, "DownloadTask starting file share intent " + outputFile.getAbsolutePath() + " length: " + outputFile.length());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

                startActivityForResult(Intent.createChooser(intent, fileName), 999);

                Log.d(LOG_TAG, "DownloadTask started file share intent " + fileName);
            }
        }
    }

    // this is the facade exposed to the webview
    private class ActivityFacade {

        @JavascriptInterface
        public void mobileOnLogin(Integer userId, String data) {
            // Passes the id and payload from the page unchanged to SecurityStatus.
            SecurityStatus.getInstance().onLogin(userId, data);
        }

        @JavascriptInterface
        public void mobileOnLogout() {
            // Logout is forwarded only when SecurityStatus reports a user, so repeated calls do
            // nothing.
            if (SecurityStatus.getInstance().isUserPresent()) {
                SecurityStatus.getInstance().onLogout();
            }
        }

        @JavascriptInterface
        public void mobileOnWindowOpen() {
            Log.d(LOG_TAG, "mobileOnWindowOpen");
            // Saves the current page so mobileOnWindowClose can return to it; a second open before
            // a close overwrites the saved URL.
            prevWindowOpenUrl = currentUrl;
        }

        @JavascriptInterface
        public void mobileOnWindowClose() {
            Log.d(LOG_TAG, "mobileOnWindowClose");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The saved URL is cleared once used; if no window open was recorded, null is
                    // passed to loadUrl.
                    String url = prevWindowOpenUrl;
                    prevWindowOpenUrl = null;
                    loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void mobileSetHistoryUrl(String url) {
            // Lets in-page navigation update currentUrl without a load; completing relative paths
            // means a later window open saves a full URL.
            currentUrl = completeUrl(url);
        }

        @JavascriptInterface
        public void mobileDownloadFile(final String url, final String name) {
            Log.d(LOG_TAG, "mobileDownloadFile " + url + " " + name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(MainActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog_MinWidth);
                    dialog.setContentView(R.layout.download_dialog);
                    dialog.setTitle(name);
                    Button previewButton = (Button) dialog.findViewById(R.id.file_preview);
                    // Preview is offered only for names ending in .jpg, .png, .jpeg or .gif,
                    // ignoring case; for other files the preview button is hidden.
                    if (name.toUpperCase().endsWith(".JPG")
                            || name.toUpperCase().endsWith(".PNG")
                            || name.toUpperCase().endsWith(".JPEG")
                            || name.toUpperCase().endsWith(".GIF")) {
                        previewButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                webView.setVisibility(View.GONE);
                                fileLayout.setVisibility(View.VISIBLE);
                                // The preview goes through a server page. The whole url plus
                                // "&disposition=inline" is encoded into its url parameter.
                                // Example: "/f?id=1" becomes
                                // "url=%2Ff%3Fid%3D1%26disposition%3Dinline".
                                String urlDesc = "/utils/dlinline.jsp?url=" + URLEncoder.encode(url + "&disposition=inline");
                                String fileUrl = completeUrl(urlDesc);
                                Log.d(LOG_TAG, "mobileDownloadFile " + fileUrl);
                                fileWebView.loadUrl(fileUrl);
                            }
                        });
                    } else {
                        previewButton.setVisibility(Button.GONE);
                    }
                    Button downloadButton = (Button) dialog.findViewById(R.id.file_download);
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing first leaves only the progress dialog on screen while the
                            // download runs.
                            dialog.dismiss();
                            startDownload(url, name);
                        }
                    });
                    Button cancelButton = (Button) dialog.findViewById(R.id.file_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
}
