/*
 * Robolectric tests of PinlyStayReminderWorker, run with a token, smart reminders on and location
 * permission granted. They set the newest GPS fix and run the worker, which first anchors a spot
 * and, after a ten-minute stay, asks the server for nearby venues and posts a check-in reminder
 * for the nearest one. The worker reads the real clock, so time passes by moving the stored anchor
 * and reminder timestamps back.
 */
package com.weldania.pinly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PinlyStayReminderWorkerTest {
    /**
     * Two venues at 20.5 m and 90 m; the reminder goes to the nearer one, 1234.
     */
    private static final String VENUES = "{\"venues\":[{\"id\":1234,\"name\":\"Kahve\",\"distance_m\":20.5},"
            + "{\"id\":77,\"name\":\"Sahil\",\"distance_m\":90}]}";
    private ShadowApplication app;
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PinlyTestSupport.context().getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PinlyNotificationHelper.KEY_TOKEN, "t0k")
                .putBoolean(PinlyNotificationHelper.KEY_SMART_REMINDERS, true).commit();
    }

    /** Makes a GPS fix of the given age the newest known location, then runs the worker. */
    private void runAt(double lat, double lng, Duration age) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix's time is set back by the given age, so the worker can judge how old it is.
        fix.setTime(System.currentTimeMillis() - age.toMillis());
        shadowOf((LocationManager) PinlyTestSupport.context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PinlyTestSupport.runWorker(PinlyStayReminderWorker.class);
    }

    /** The worker reads the real clock: time passes by moving the stored anchor and reminder times back. */
    private void elapse(Duration time) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[] { PinlyNotificationHelper.KEY_ANCHOR_TS, PinlyNotificationHelper.KEY_LAST_REMINDED_AT }) {
            // Only keys already present are moved, so elapse never creates an anchor or a reminder
            // time.
            if (prefs.contains(key)) editor.putLong(key, prefs.getLong(key, 0) - time.toMillis());
        }
        editor.commit();
    }

    @Test
    public void tenMinuteStayPostsReminderForNearestVenueThenCoolsDown() throws Exception {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) PinlyTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE));
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(200, VENUES)) {
            prefs.edit().putString(PinlyNotificationHelper.KEY_API_URL, server.url() + "/api").commit();
            // The first run only sets the anchor: no request and no notification.
            runAt(40.99, 29.029, Duration.ZERO);
            assertEquals(0, server.requests.size());
            assertEquals(0, notifications.size());

            elapse(Duration.ofMinutes(10));
            long before = System.currentTimeMillis();
            // Ten minutes later, a fix about 11 m north (0.0001 degree of latitude) and one minute
            // old still counts as staying, so the worker sends lat and lng with six decimals and a
            // 150 m radius.
            runAt(40.9901, 29.029, Duration.ofMinutes(1));
            assertEquals(List.of("/api/venues/nearby?lat=40.990100&lng=29.029000&radius=150"), server.requests);
            assertEquals("Bearer t0k", server.authorizations.get(0));
            // Venue 1234's reminder is posted as notification 9234 on the reminders channel and
            // opens the checkin route for that venue.
            Notification reminder = notifications.getNotification(9234);
            assertEquals(PinlyNotificationHelper.CHANNEL_REMINDERS, reminder.getChannelId());
            Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
            assertEquals("checkin", tap.getStringExtra(PinlyNotificationHelper.EXTRA_ROUTE));
            assertEquals(1234, tap.getIntExtra(PinlyNotificationHelper.EXTRA_VENUE_ID, -1));
            // The reminder time is taken from the current clock, which starts the cooldown.
            assertTrue(prefs.getLong(PinlyNotificationHelper.KEY_LAST_REMINDED_AT, 0) >= before);

            // Ninety minutes later at the same spot no second request is made, so one stay does
            // not remind again within that time.
            elapse(Duration.ofMinutes(90));
            runAt(40.9901, 29.029, Duration.ZERO);
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void moveResetsAnchorWhileStaleFixOrNoLocationPermissionMakeNoRequest() throws Exception {
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(200, VENUES)) {
            prefs.edit().putString(PinlyNotificationHelper.KEY_API_URL, server.url()).commit();
            runAt(40.99, 29.029, Duration.ZERO);
            elapse(Duration.ofMinutes(10));
            long before = System.currentTimeMillis();
            // A move of 0.005 degree, about 556 m, replaces the anchor with the new latitude and
            // the current time instead of reminding, even though ten minutes have passed.
            runAt(40.995, 29.029, Duration.ZERO);
            // The anchor latitude is stored as the raw bits of a double inside a long.
            assertEquals(40.995, Double.longBitsToDouble(prefs.getLong(PinlyNotificationHelper.KEY_ANCHOR_LAT, 0)), 0);
            assertTrue(prefs.getLong(PinlyNotificationHelper.KEY_ANCHOR_TS, 0) >= before);

            elapse(Duration.ofMinutes(20));
            // Twenty minutes have passed at the new anchor, but the fix is thirty minutes old, so
            // no request is made.
            runAt(40.995, 29.029, Duration.ofMinutes(30));
            // With the fine location permission denied, the worker makes no request either.
            app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            runAt(40.995, 29.029, Duration.ZERO);
            assertTrue(server.requests.isEmpty());
        }
    }
}
