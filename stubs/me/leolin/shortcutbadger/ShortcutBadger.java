package me.leolin.shortcutbadger;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ShortcutBadger: the launcher badge is the phone's, so this one logs the count that
 * the app gives it.
 */
public class ShortcutBadger {

    private final Context context;

    private ShortcutBadger(Context context) {
        this.context = context;
    }

    public static ShortcutBadger with(Context context) {
        return new ShortcutBadger(context);
    }

    public void count(int badgeCount) {
        Log.d("ShortcutBadger", "badge of " + context.getPackageName() + ": " + badgeCount);
    }
}
