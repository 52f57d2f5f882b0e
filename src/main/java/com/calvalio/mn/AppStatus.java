/*
 * Process-wide singleton holding the last known location with its time and an unread-notification
 * count persisted in the default SharedPreferences. The count is restored when the instance is
 * built, and every set writes it back with commit. Both storage steps catch any Throwable and only
 * log it, so the count can silently stay at zero or go unsaved.
 */
package com.calvalio.mn;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class AppStatus {
    private static final String LOG_TAG = "CC.AppStatus";
    /**
     * Built eagerly, so the constructor's restore runs on first use of the class. If App has not
     * been created by then, the exception is logged and the count stays zero.
     */
    private static final AppStatus INSTANCE = new AppStatus();
    private static final String UNREAD_NOTIFICATIONS_COUNT = "global.unread-notifications";

    private Location lastLocation;
    private Date lastLocationTime;
    private int unreadNotificationsCount;

    private AppStatus() {

        restoreUnreadNotificationsCount();

    }

    public static AppStatus getInstance() {
        return (INSTANCE);
    }

    public int getUnreadNotificationsCount() {
        return unreadNotificationsCount;
    }

    public void setUnreadNotificationsCount(int unreadNotificationsCount) {
        this.unreadNotificationsCount = unreadNotificationsCount;
        saveUnreadNotificationsCount();

    }

    /*
     *
     * Ubicacion
     *
     */

    public Location getLastLocation() {
        return lastLocation;
    }

    public Date getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocation(Location lastLocation) {
        // Stamps the location with the current time, not with the fix time the Location carries.
        setLastLocation(lastLocation, new Date());
    }

    public void setLastLocation(Location lastLocation, Date locationTs) {
        this.lastLocation = lastLocation;
        this.lastLocationTime = locationTs;
    }

    /*
     *
     * Persistencia de configuraciones globales
     *
     */

    private void saveUnreadNotificationsCount() {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(UNREAD_NOTIFICATIONS_COUNT, unreadNotificationsCount);
            // commit writes synchronously on the calling thread and returns a boolean, which is
            // not checked here.
            editor.commit();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error persistiendo cantidad de notificaciones no leidas", t);
        }
    }

    private void restoreUnreadNotificationsCount() {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext().getApplicationContext());
            // Restoring goes through the setter, so the loaded value is written straight back to
            // preferences.
            this.setUnreadNotificationsCount(settings.getInt(UNREAD_NOTIFICATIONS_COUNT, 0));
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error restaurando cantidad de notificaciones no leidas", t);
        }
    }


    public void clearUnreadNotificationsCount() {
        setUnreadNotificationsCount(0);
    }
}
