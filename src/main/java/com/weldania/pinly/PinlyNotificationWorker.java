/*
 * Background job that asks the API for unread notifications newer than the last id seen, posts up
 * to five through PinlyNotificationHelper, and stores the highest id received in BG_PREFS. It
 * returns success without any request when push is disabled, no token is stored, or notifications
 * may not be posted. Only a non-2xx response other than 401 or 403 asks WorkManager to retry.
 * Every other failure ends in success with the stored id unchanged, so the next run asks again.
 */
package com.weldania.pinly;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls GET /notifications in the background and shows new unread
 * notifications as native Android notifications.
 *
 * Auth is via the Bearer token stored in SharedPreferences under KEY_TOKEN.
 */
public class PinlyNotificationWorker extends Worker {
    private static final String TAG = "PinlyNotifWorker";

    public PinlyNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();

        SharedPreferences prefs = ctx.getSharedPreferences(
                PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);

        // Push counts as enabled until the key is written as false.
        if (!prefs.getBoolean(PinlyNotificationHelper.KEY_PUSH_ENABLED, true)) {
            return ListenableWorker.Result.success();
        }

        String token = prefs.getString(PinlyNotificationHelper.KEY_TOKEN, "");
        if (token == null || token.trim().isEmpty()) {
            return ListenableWorker.Result.success();
        }

        if (!PinlyNotificationHelper.hasNotificationPermission(ctx)) {
            return ListenableWorker.Result.success();
        }

        int lastNotifId = prefs.getInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, 0);
        String apiUrl   = prefs.getString(PinlyNotificationHelper.KEY_API_URL,
                PinlyNotificationHelper.DEFAULT_API_URL);
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            apiUrl = PinlyNotificationHelper.DEFAULT_API_URL;
        }
        // Trailing slashes are stripped so the join below yields one slash; "base/api//" becomes
        // "base/api".
        apiUrl = apiUrl.trim().replaceAll("/+$", "");

        HttpURLConnection conn = null;
        try {
            String endpoint = apiUrl + "/notifications?unread_only=1&since_id=" + lastNotifId;
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token.trim());

            int code = conn.getResponseCode();
            // Returning success instead of retry keeps WorkManager from retrying a rejected token.
            if (code == 401 || code == 403) {
                // Token rejected; do not retry.
                return ListenableWorker.Result.success();
            }
            if (code < 200 || code >= 300) {
                return ListenableWorker.Result.retry();
            }

            StringBuilder json = new StringBuilder();
            // readLine drops line breaks, which doesn't change the meaning of JSON.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) json.append(line);
            }

            JSONObject root = new JSONObject(json.toString());
            JSONArray notifications = root.optJSONArray("notifications");
            if (notifications == null || notifications.length() == 0) {
                return ListenableWorker.Result.success();
            }

            // The highest id is taken over the whole array, so with eight new items the three
            // beyond the first five are never posted and are not requested again.
            int highestId = lastNotifId;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject item = notifications.optJSONObject(i);
                if (item == null) continue;
                int itemId = item.optInt("id", 0);
                if (itemId > highestId) highestId = itemId;
            }

            // Show at most the first 5 notifications.
            int showCount = Math.min(notifications.length(), 5);
            // Posting runs from index showCount-1 down to 0, so the array's first element is
            // posted last.
            for (int i = showCount - 1; i >= 0; i--) {
                JSONObject item = notifications.optJSONObject(i);
                if (item == null) continue;

                int    id      = item.optInt("id", 0);
                // Skips items at or below the stored id even if the server returns them.
                if (id <= lastNotifId) continue;

                String type    = item.optString("type", "");
                String title   = item.optString("title", "Pinly");
                String body    = item.optString("body", "");
                String refType = item.optString("reference_type", "");
                int    refId   = item.optInt("reference_id", -1);
                int    actorId = item.optInt("actor_user_id", -1);

                String route      = "notifications";
                int    venueId   = -1;
                int    friendId  = -1;
                String channel   = PinlyNotificationHelper.CHANNEL_SOCIAL;

                // A dm uses the DM channel and the actor id, falling back to the reference id, and
                // opens "chat", or "messages" if neither is positive; mayor and swarm items
                // pointing at a venue open "venue-detail"; all others open "notifications" on the
                // social channel.
                if ("dm".equals(type)) {
                    channel  = PinlyNotificationHelper.CHANNEL_DM;
                    friendId = actorId > 0 ? actorId : refId;
                    route    = friendId > 0 ? "chat" : "messages";
                } else if (("mayor".equals(type) || "swarm".equals(type)) && "venue".equals(refType) && refId > 0) {
                    venueId = refId;
                    route   = "venue-detail";
                }

                // id exceeds the stored id, which is never below 0, so it maps into 10000..59999;
                // id 123456 gives 33456. Ids differing by a multiple of 50000 share a notification
                // and replace each other.
                PinlyNotificationHelper.showNotification(ctx, channel,
                        (id % 50_000) + 10_000, title, body, route, venueId, friendId);
            }

            if (highestId > lastNotifId) {
                // apply writes asynchronously, but the new value is visible in memory to later
                // reads in the same process at once.
                prefs.edit()
                        .putInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, highestId)
                        .apply();
            }

            return ListenableWorker.Result.success();

        } catch (Exception e) {
            Log.w(TAG, "Background notification sync failed", e);
            return ListenableWorker.Result.success();
        } finally {
            // Runs on every path, including the early returns after the response code.
            if (conn != null) conn.disconnect();
        }
    }
}
