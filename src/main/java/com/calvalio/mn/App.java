/*
 * Application subclass that, on creation, sets the server base URL from a string resource, starts
 * Firebase, publishes itself as a static singleton and logs the stored FCM token. It also holds an
 * in-memory notification counter that the messaging service increments.
 */
package com.calvalio.mn;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class App extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null and getContext throws before the
     * application has been created.
     */
    private static App INSTANCE;
    /**
     * Kept only in memory, so it starts at zero on every process start.
     */
    private int notificationCount;
    private String baseURL;


    public static App getInstance() {
        return(INSTANCE);
    }

    public static Context getContext() {
        return(INSTANCE.getApplicationContext());
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getRegistroURL() {
        // Built from the base URL, so it is only complete after onCreate has set that URL.
        return getBaseURL() + "/app?action_name=register.device.token";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setBaseURL(getString(R.string.base_url));

        FirebaseApp.initializeApp(this);

        INSTANCE=this;

        String tk = SecurityStatus.getInstance().getFcmToken();
        if (tk == null) {
            tk = "no token registered";
        }
        Log.d("TOKEN", tk);

    }



    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

}
