/*
 * Static helpers for posting Pinly notifications: they create three channels, check the posting
 * permission, and build a notification whose tap opens MainActivity with route, venue id and
 * friend id extras. MainActivity.captureDeepLinkIntent copies those extras into BG_PREFS under the
 * KEY_PENDING_* keys. The preference names here are shared with PinlyNotificationWorker, which
 * calls showNotification for each new item.
 */
package com.weldania.pinly;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Builds native Android notifications for Pinly push events.
 */
public final class PinlyNotificationHelper {

    public static final String CHANNEL_SOCIAL    = "pinly_social";
    public static final String CHANNEL_DM        = "pinly_dm";
    public static final String CHANNEL_REMINDERS = "pinly_reminders";

    /**
     * Intent extra names; showNotification sets them only for a non-empty route and for ids above
     * zero.
     */
    public static final String EXTRA_ROUTE      = "pinly_route";
    public static final String EXTRA_VENUE_ID   = "pinly_venue_id";
    public static final String EXTRA_FRIEND_ID  = "pinly_friend_id";

    // SharedPreferences keys used by the background worker
    public static final String BG_PREFS               = "pinly_bg_prefs";
    public static final String KEY_TOKEN              = "token";
    public static final String KEY_API_URL            = "api_url";
    public static final String KEY_PUSH_ENABLED       = "push_enabled";
    public static final String KEY_LAST_NOTIF_ID      = "last_notif_id";
    public static final String KEY_SMART_REMINDERS    = "smart_reminders_enabled";
    public static final String KEY_ANCHOR_LAT         = "anchor_lat";
    public static final String KEY_ANCHOR_LNG         = "anchor_lng";
    public static final String KEY_ANCHOR_TS          = "anchor_ts";
    public static final String KEY_LAST_REMINDED_AT   = "last_reminded_at";
    public static final String KEY_PENDING_ROUTE      = "pending_route";
    public static final String KEY_PENDING_VENUE_ID   = "pending_venue_id";
    public static final String KEY_PENDING_FRIEND_ID  = "pending_friend_id";
    /**
     * Used by the worker when no API URL is stored or the stored one is blank.
     */
    public static final String DEFAULT_API_URL        = "https://app.example/api";

    private static final int ACCENT_COLOR = Color.parseColor("#6C2BD9");

    private PinlyNotificationHelper() {}

    /**
     * Channels exist only from Android O; re-creating a channel with an existing id keeps the
     * settings the user changed, so this can run before every post.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Social and reminder channels use default importance, while the DM channel is created
        // with high importance.
        NotificationChannel social = new NotificationChannel(
                CHANNEL_SOCIAL,
                "Sosyal ve Check-in Bildirimleri",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        social.setDescription("Beğeniler, yorumlar, Swarm ve Mayor'luk bildirimleri");
        social.enableLights(true);
        social.setLightColor(ACCENT_COLOR);

        NotificationChannel dm = new NotificationChannel(
                CHANNEL_DM,
                "Direkt Mesajlar",
                NotificationManager.IMPORTANCE_HIGH
        );
        dm.setDescription("Arkadaşlarından gelen yeni mesajlar");
        dm.enableLights(true);
        dm.setLightColor(ACCENT_COLOR);

        NotificationChannel reminders = new NotificationChannel(
                CHANNEL_REMINDERS,
                "Akıllı Mekan Hatırlatıcıları",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        reminders.setDescription("Bulunduğun mekanlar için hızlı check-in önerileri");
        reminders.enableLights(true);
        reminders.setLightColor(ACCENT_COLOR);

        manager.createNotificationChannel(social);
        manager.createNotificationChannel(dm);
        manager.createNotificationChannel(reminders);
    }

    public static boolean hasNotificationPermission(Context context) {
        // Before Android 13 posting needs no runtime permission, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns without posting when permission or the notification service is missing; id is both
     * the PendingIntent request code and the notification id.
     */
    public static void showNotification(Context context, String channel, int id,
                                        String title, String body,
                                        String route, int venueId, int friendId) {
        if (!hasNotificationPermission(context)) return;

        ensureChannels(context);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top of its task receives the
        // intent in onNewIntent rather than a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (route != null && !route.isEmpty()) {
            intent.putExtra(EXTRA_ROUTE, route);
        }
        if (venueId > 0) {
            intent.putExtra(EXTRA_VENUE_ID, venueId);
        }
        if (friendId > 0) {
            intent.putExtra(EXTRA_FRIEND_ID, friendId);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Extras don't distinguish PendingIntents, so the per-notification request code keeps each
        // one's own route; FLAG_UPDATE_CURRENT replaces extras when an id is reused, and Android
        // 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        // getIdentifier returns 0 when no drawable has that name, and the app icon is used
        // instead.
        int iconRes = context.getResources().getIdentifier(
                "ic_pinly_notif", "drawable", context.getPackageName());
        if (iconRes == 0) iconRes = context.getApplicationInfo().icon;

        // A null or empty title becomes "Pinly" and a null body an empty string; priority matters
        // only before Android O, where channels don't set importance, and is high only for DMs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(iconRes)
                .setColor(ACCENT_COLOR)
                .setContentTitle(title == null || title.isEmpty() ? "Pinly" : title)
                .setContentText(body != null ? body : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true)
                .setPriority(CHANNEL_DM.equals(channel)
                        ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        // Posting with an id that is already showing replaces that notification.
        manager.notify(id, builder.build());
    }
}
