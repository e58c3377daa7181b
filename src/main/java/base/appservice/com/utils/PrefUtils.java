/*
 * Stores each value with the put method that matches its boxed type and anything else as its
 * toString text. A value must therefore be read back with a default of the same type it was saved
 * with.
 */
package base.appservice.com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences. The type of the default given to
 * getFromPrefs chooses how the value is read; saving null removes the key.
 */
public class PrefUtils {

    public static void saveToPrefs(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, for example a Double 1.5, is stored as the string "1.5" and needs a
            // String default to read back.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static Object getFromPrefs(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences throws ClassCastException when the stored type differs: a saved 5 read
        // with default 0 gives 5, but read with 0L it throws.
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        // A null default also lands here and reads as a string with a null default; a default of
        // any other non-String type fails in this cast.
        return prefs.getString(key, (String) defaultValue);
    }
}
