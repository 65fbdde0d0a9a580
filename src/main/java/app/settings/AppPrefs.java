/*
 * Keeps app settings in one private SharedPreferences file behind a lazily created singleton: a
 * rate-prompt timestamp, named counters, a tutorial flag and a string of guide ids. init must run
 * before any other instance method, because every read and write goes through the prefs field it
 * sets.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private static AppPrefs instance;

    private SharedPreferences prefs;

    private AppPrefs() {}

    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences(
                "com.judi.base.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE
        );
    }

    public boolean shouldAskRate() {
        long date = prefs.getLong("has.ask.rate.at", 0);
        // A stored -1, written by clearRateAskAt, turns the prompt off for good, while 0 means no
        // time has been recorded yet.
        if (date < 0) return false;
        // If the time stored is T, this returns true once more than 180000 ms have passed since T.
        if (date > 0 && System.currentTimeMillis() - date > minutesToMillis(3)) {
            return true;
        }
        return false;
    }

    public void clearRateAskAt() {
        prefs.edit().putLong("has.ask.rate.at", -1).apply();
    }

    public void setRateAskAtIfUnset(long time) {
        long date = prefs.getLong("has.ask.rate.at", 0);
        // Only the unset value 0 is replaced, so a cleared -1 or an earlier time is kept.
        if (date == 0) {
            setRateAskAt(time);
        }
    }

    // add and decrease counter methods according to ur needs here
    //region COUNTER
    public boolean hasCount(String name) {
        return prefs.getInt(name, 0) > 0;
    }

    public void decrementCount(String name) {
        int count = prefs.getInt(name, 0);
        // Clamped at zero, so decrementing a missing or zero counter stores 0.
        prefs.edit().putInt(name, Math.max(count - 1, 0)).apply();
    }

    public void setCount(String name, int time) {
        prefs.edit().putInt(name, time).apply();
    }
    //endregion

    //region TUTORIAL
    public void setTutorialShown(boolean value) {
        prefs.edit().putBoolean("has.show.tut", value).apply();
    }


    public boolean hasShownTutorial() {
        return prefs.getBoolean("has.show.tut", false);
    }
    //endregion


    //region GUIDE
    public void addGuide(String id) {
        String ids = prefs.getString("guide.id", "");
        // Each id is appended after an underscore, so adding "a" then "b" stores "_a_b". The check
        // is a substring test on that whole string.
        if (!ids.contains(id)) {
            ids += "_" + id;
            prefs.edit().putString("guide.id", ids).apply();
        }
    }

    public boolean hasGuide(String id) {
        String ids = prefs.getString("guide.id", "");
        return ids.contains(id);
    }
    //endregion

    public static int minutesToMillis(int minutes) {
        // For 3 minutes: 180 seconds, then 180000 ms, all in int arithmetic.
        return secondsToMillis(minutes * 60);
    }

    public static int secondsToMillis(int seconds) {
        return seconds * 1000;
    }

    public void setRateAskAt(long time) {
        prefs.edit().putLong("has.ask.rate.at", time).apply();
    }
}
