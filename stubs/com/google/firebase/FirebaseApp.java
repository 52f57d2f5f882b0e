package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's FirebaseApp (no served version has the classes in the form the app
 * calls): it keeps the application context that the app initialises Firebase with.
 */
public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        Log.d("FirebaseApp", "initialised for " + context.getPackageName());
        return instance;
    }
}
