package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's FirebaseApp (no served version has the classes in the form the app
 * calls): initialising it only logs the app it is initialised for.
 */
public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        Log.d("FirebaseApp", "initialised for " + context.getPackageName());
        return new FirebaseApp();
    }
}
