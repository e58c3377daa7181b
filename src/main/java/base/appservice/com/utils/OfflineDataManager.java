/*
 * Stores each piece under its own key in the private "offline_cache" preferences, with options and
 * the server list kept as Gson JSON. The getters parse that JSON again on every call.
 * hasMinimumCachedData combines the options and server getters to decide whether a start without
 * the API is possible. The sync flag and time are only recorded here, for callers to set and read.
 */
package base.appservice.com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import base.appservice.com.models.response.OptionResponse;
import base.appservice.com.models.response.ServerResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps the last good base URL, options and free server list, so the app can start when the API
 * is down, and remembers whether that data still has to be refreshed from the API.
 */
public class OfflineDataManager {
    private static final String TAG = "OfflineDataManager";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_NEEDS_SYNC = "needs_background_sync";
    private static final String KEY_LAST_SYNC = "last_sync_time";

    /**
     * A separate preferences file from the default one PrefUtils uses, so keys such as "servers"
     * can't collide with those.
     */
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public OfflineDataManager(Context context) {
        prefs = context.getSharedPreferences("offline_cache", Context.MODE_PRIVATE);
    }

    public void saveBaseUrl(String baseUrl) {
        // apply writes to disk asynchronously, but later reads through these preferences already
        // see the new value.
        prefs.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public String getCachedBaseUrl() {
        return prefs.getString(KEY_BASE_URL, null);
    }

    public void saveOptions(OptionResponse.Data.SystemSettings options) {
        prefs.edit().putString(KEY_OPTIONS, gson.toJson(options)).apply();
    }

    public OptionResponse.Data.SystemSettings getCachedOptions() {
        // With nothing saved, Gson turns the null string into null, so callers must check for
        // null; each call builds a new object from the JSON.
        return gson.fromJson(prefs.getString(KEY_OPTIONS, null), OptionResponse.Data.SystemSettings.class);
    }

    public void saveServers(ArrayList<ServerResponse.Data.Items> servers) {
        prefs.edit().putString(KEY_SERVERS, gson.toJson(servers)).apply();
    }

    public ArrayList<ServerResponse.Data.Items> getCachedServers() {
        // The TypeToken carries the element type, so the list holds Items objects rather than
        // generic maps; with nothing saved the result is null.
        return gson.fromJson(prefs.getString(KEY_SERVERS, null),
                new TypeToken<ArrayList<ServerResponse.Data.Items>>() {}.getType());
    }

    /**
     * Options and at least one server are the least the app can start with.
     */
    public boolean hasMinimumCachedData() {
        ArrayList<ServerResponse.Data.Items> servers = getCachedServers();
        // A saved empty list counts as not enough, just like no list at all.
        return getCachedOptions() != null && servers != null && !servers.isEmpty();
    }

    public void setNeedsBackgroundSync(boolean needsSync) {
        prefs.edit().putBoolean(KEY_NEEDS_SYNC, needsSync).apply();
    }

    public boolean needsBackgroundSync() {
        // False when the flag was never written.
        return prefs.getBoolean(KEY_NEEDS_SYNC, false);
    }

    public void updateLastSyncTime() {
        prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
    }

    public void logCacheStatus() {
        // last sync shows 0 until updateLastSyncTime has run once.
        Log.d(TAG, "cache: baseUrl=" + getCachedBaseUrl() + ", minimum data=" + hasMinimumCachedData()
                + ", needs sync=" + needsBackgroundSync() + ", last sync=" + prefs.getLong(KEY_LAST_SYNC, 0));
    }
}
