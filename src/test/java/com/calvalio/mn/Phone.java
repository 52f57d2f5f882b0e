package com.calvalio.mn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** The phone's part, which Robolectric plays: Android starts App from the manifest, this does the rest. */
final class Phone {

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The phone has the Play services app. */
    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    /** Android's launcher starts the activity, with the extras a notification's intent carries, if any. */
    static ActivityController<MainActivity> launch(Intent extras) {
        // The phone's WebView provider allows CookieSyncManager.getInstance() once a WebView exists.
        CookieSyncManager.createInstance(app());
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ShadowWebView webView(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    /** The page calls the JavaScript bridge {@code mobileApp}. */
    static void page(Activity activity, String method, Object... args) throws Exception {
        Object bridge = webView(activity, R.id.webView).getJavascriptInterface("mobileApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }
}
