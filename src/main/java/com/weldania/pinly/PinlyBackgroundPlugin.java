/*
 * The web app's side of the background jobs, the notification deep link and the bar theme: it
 * stores the session and switches that PinlyNotificationWorker and PinlyStayReminderWorker read
 * from BG_PREFS, hands over the pending route that MainActivity.captureDeepLinkIntent stored, and
 * passes the theme to MainActivity.applySystemBarTheme. The permissions that the workers check are
 * asked for through Capacitor's checkPermissions and requestPermissions with the aliases below.
 * When the bridge loads it at app start, it schedules both workers.
 */
package com.weldania.pinly;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
        name = "PinlyBackground",
        permissions = {
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
        }
)
public class PinlyBackgroundPlugin extends Plugin {

    /**
     * KEEP leaves an existing schedule as it is, so each launch enqueues without restarting the
     * period; 15 minutes is WorkManager's smallest.
     */
    @Override
    public void load() {
        WorkManager workManager = WorkManager.getInstance(getContext());
        workManager.enqueueUniquePeriodicWork("pinly_notifications", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PinlyNotificationWorker.class, 15, TimeUnit.MINUTES).build());
        workManager.enqueueUniquePeriodicWork("pinly_stay_reminder", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PinlyStayReminderWorker.class, 15, TimeUnit.MINUTES).build());
    }

    /**
     * Writes only the fields given: token, apiUrl, pushEnabled, smartRemindersEnabled. A null or
     * empty token signs out by removing the stored one.
     */
    @PluginMethod
    public void setSession(PluginCall call) {
        JSObject data = call.getData();
        SharedPreferences.Editor editor = prefs().edit();
        if (data.has("token")) {
            String token = call.getString("token");
            if (token == null || token.isEmpty()) {
                editor.remove(PinlyNotificationHelper.KEY_TOKEN);
            } else {
                editor.putString(PinlyNotificationHelper.KEY_TOKEN, token);
            }
        }
        if (data.has("apiUrl")) {
            editor.putString(PinlyNotificationHelper.KEY_API_URL, call.getString("apiUrl"));
        }
        if (data.has("pushEnabled")) {
            editor.putBoolean(PinlyNotificationHelper.KEY_PUSH_ENABLED, call.getBoolean("pushEnabled"));
        }
        if (data.has("smartRemindersEnabled")) {
            editor.putBoolean(PinlyNotificationHelper.KEY_SMART_REMINDERS, call.getBoolean("smartRemindersEnabled"));
        }
        editor.commit();
        call.resolve();
    }

    /**
     * Resolves with route, venueId and friendId as far as they are stored, and removes them, so a
     * route is handed over once.
     */
    @PluginMethod
    public void takePendingDeepLink(PluginCall call) {
        SharedPreferences prefs = prefs();
        JSObject ret = new JSObject();
        if (prefs.contains(PinlyNotificationHelper.KEY_PENDING_ROUTE)) {
            ret.put("route", prefs.getString(PinlyNotificationHelper.KEY_PENDING_ROUTE, ""));
        }
        if (prefs.contains(PinlyNotificationHelper.KEY_PENDING_VENUE_ID)) {
            ret.put("venueId", prefs.getInt(PinlyNotificationHelper.KEY_PENDING_VENUE_ID, -1));
        }
        if (prefs.contains(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID)) {
            ret.put("friendId", prefs.getInt(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID, -1));
        }
        prefs.edit()
                .remove(PinlyNotificationHelper.KEY_PENDING_ROUTE)
                .remove(PinlyNotificationHelper.KEY_PENDING_VENUE_ID)
                .remove(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID)
                .commit();
        call.resolve(ret);
    }

    @PluginMethod
    public void setBarTheme(PluginCall call) {
        ((MainActivity) getActivity()).applySystemBarTheme(call.getBoolean("dark", false));
        call.resolve();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);
    }
}
