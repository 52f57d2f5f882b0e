/*
 * Stores each refreshed FCM registration token in SecurityStatus, where the rest of the app reads
 * it, and logs it.
 */
package com.calvalio.mn;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String LOG_TAG = "NX.FBInstanceIDService";

    @Override
    public void onTokenRefresh() {

        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(LOG_TAG, "Refreshed token: " + refreshedToken);

        SecurityStatus.getInstance().setFcmToken(refreshedToken);
    }



}
