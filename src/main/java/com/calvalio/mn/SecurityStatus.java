/*
 * Keeps the push token and the logged-in user's id and data in the app's default
 * SharedPreferences, and sends all three to the site when either changes while a user is known.
 * The singleton holds no fields of its own, so every call reads and writes the same stored values.
 * onLogin stores the user and then registers. setFcmToken stores the token and registers only if a
 * user is present. onLogout removes the user but keeps the token, so the next onLogin sends it
 * again. registerDevice reads the stored values on the calling thread and posts them from a new
 * thread.
 */
package com.calvalio.mn;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SecurityStatus {
    private static final String LOG_TAG = "CC.SecurityStatus";
    /**
     * Built eagerly when the class loads; its state lives in preferences, so there is nothing to
     * initialise here.
     */
    private static final SecurityStatus INSTANCE = new SecurityStatus();
    private static final String FCM_TOKEN = "security.fcm-token";
    private static final String USER_ID = "security.user-id";
    private static final String USER_DATA = "security.user-data";

    public static SecurityStatus getInstance() {
        return (INSTANCE);
    }

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext().getApplicationContext());
    }

    public String getFcmToken() {
        return getSettings().getString(FCM_TOKEN, null);
    }

    /**
     * Saves the token; while a user is present it is registered with the site too.
     */
    public void setFcmToken(String fcmToken) {
        try {
            // commit() writes synchronously, so the registerDevice call below already reads the
            // new token.
            getSettings().edit().putString(FCM_TOKEN, fcmToken).commit();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error persistiendo token", t);
        }
        // With no user stored, the token is only saved; the next onLogin sends it.
        if (isUserPresent()) {
            registerDevice();
        }
    }

    public void onLogin(Integer userId, String data) {
        try {
            // String.valueOf turns a null userId into the text "null", and the key then exists, so
            // isUserPresent reports true.
            getSettings().edit().putString(USER_ID, String.valueOf(userId)).putString(USER_DATA, data).commit();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error persistiendo usuario", t);
        }
        // Registers even before any token is known; the token is then sent as an empty value.
        registerDevice();
    }

    public void onLogout() {
        getSettings().edit().remove(USER_ID).remove(USER_DATA).commit();
    }

    public boolean isUserPresent() {
        // Presence depends only on the key existing, not on its value.
        return getSettings().contains(USER_ID);
    }

    /**
     * The base URL without its scheme: host, port and path.
     */
    public String getServidor() {
        String url = App.getInstance().getBaseURL();
        return url.substring(url.indexOf("://") + 3);
    }

    /**
     * POSTs the user, its data and the token to the site's registration URL, off the main thread.
     */
    private void registerDevice() {
        SharedPreferences settings = getSettings();
        final String registroURL = App.getInstance().getRegistroURL();
        // The form is built before the thread starts, so it holds the values as they were at this
        // call. For example, userId 7, data "perfil admin" and token "token-1" give
        // "userId=7&data=perfil+admin&token=token-1".
        final String form = "userId=" + encode(settings.getString(USER_ID, null))
                + "&data=" + encode(settings.getString(USER_DATA, null))
                + "&token=" + encode(settings.getString(FCM_TOKEN, null));
        // Android forbids network access on the main thread, so the POST runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(registroURL).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream output = connection.getOutputStream();
                    output.write(form.getBytes("UTF-8"));
                    output.close();
                    // getResponseCode waits for the reply; the code is only logged, and an error
                    // status is not retried.
                    Log.d(LOG_TAG, "Registro del dispositivo: HTTP " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error registrando dispositivo", t);
                }
            }
        }).start();
    }

    private static String encode(String value) {
        // A missing value becomes an empty parameter rather than the text "null".
        return value == null ? "" : URLEncoder.encode(value);
    }
}
