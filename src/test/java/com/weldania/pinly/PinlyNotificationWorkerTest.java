/*
 * Robolectric tests of PinlyNotificationWorker against a local TestServer. Each test signs in by
 * writing a token and a last-seen id of 100 into BG_PREFS, then runs the worker once. The first
 * test checks the request sent, the notifications posted with their channel and tap route, and the
 * highest id stored. The second pins down which HTTP results count as done and which ask
 * WorkManager to retry, and shows that no token means no request.
 */
package com.weldania.pinly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PinlyNotificationWorkerTest {
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = PinlyTestSupport.context().getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);
        // A last id of 100 makes the worker ask only for newer items, as the since_id in the first
        // test's request shows.
        prefs.edit().putString(PinlyNotificationHelper.KEY_TOKEN, "t0k").putInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, 100).commit();
    }

    /**
     * Builds one JSON notification item; the title is T plus the id, and refType with refId decide
     * where a tap leads.
     */
    private static String item(int id, String type, String refType, int refId, int actor) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"title\":\"T" + id + "\",\"body\":\"B\",\"reference_type\":\""
                + refType + "\",\"reference_id\":" + refId + ",\"actor_user_id\":" + actor + "}";
    }

    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newItemsArePostedWithChannelIdAndRouteAndHighestIdStored() throws Exception {
        // 50101 comes first in the list yet is the highest id, and 100 equals the stored last id.
        String body = "{\"notifications\":[" + item(50101, "dm", "user", 0, 7) + "," + item(102, "mayor", "venue", 12, 3) + ","
                + item(103, "swarm", "post", 5, 3) + "," + item(104, "like", "post", 5, 3) + ","
                + item(100, "like", "post", 5, 3) + "," + item(106, "like", "post", 5, 3) + "]}";
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(200, body)) {
            prefs.edit().putString(PinlyNotificationHelper.KEY_API_URL, server.url()).commit();
            assertEquals(ListenableWorker.Result.success(), PinlyTestSupport.runWorker(PinlyNotificationWorker.class));
            assertEquals("/notifications?unread_only=1&since_id=100", server.requests.get(0));
        }

        ShadowNotificationManager manager = shadowOf(
                (NotificationManager) PinlyTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE));
        // Six items go in and four notifications come out; 10106 is among those not posted.
        assertEquals(4, manager.size());
        // Item 50101 is posted as notification 10101 and item 102 as 10102, so the notification id
        // is derived from the item id rather than equal to it.
        Notification dm = manager.getNotification(10101);
        // A dm item goes to the DM channel and opens the chat route with the actor, 7 here, as the
        // friend id.
        assertEquals(PinlyNotificationHelper.CHANNEL_DM, dm.getChannelId());
        assertEquals(MainActivity.class.getName(), tapIntent(dm).getComponent().getClassName());
        assertEquals("chat", tapIntent(dm).getStringExtra(PinlyNotificationHelper.EXTRA_ROUTE));
        assertEquals(7, tapIntent(dm).getIntExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID, -1));
        Notification mayor = manager.getNotification(10102);
        // A mayor item that references venue 12 goes to the social channel and opens venue-detail
        // for that venue.
        assertEquals(PinlyNotificationHelper.CHANNEL_SOCIAL, mayor.getChannelId());
        assertEquals("venue-detail", tapIntent(mayor).getStringExtra(PinlyNotificationHelper.EXTRA_ROUTE));
        assertEquals(12, tapIntent(mayor).getIntExtra(PinlyNotificationHelper.EXTRA_VENUE_ID, -1));
        // A swarm item that references a post opens the notifications list.
        assertEquals("notifications", tapIntent(manager.getNotification(10103)).getStringExtra(PinlyNotificationHelper.EXTRA_ROUTE));
        assertNull(manager.getNotification(10106));
        // The highest id seen, not the last one in the list, is stored for the next since_id.
        assertEquals(50101, prefs.getInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, 0));
    }

    @Test
    public void rejectedTokenSucceedsServerErrorRetriesAndNoTokenMakesNoRequest() throws Exception {
        // A rejected token, 401 or 403, ends the run as success after one request, so WorkManager
        // does not retry it, and the last id stays at 100.
        for (int status : new int[] { 401, 403 }) {
            try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(status, "{}")) {
                prefs.edit().putString(PinlyNotificationHelper.KEY_API_URL, server.url()).commit();
                assertEquals(ListenableWorker.Result.success(), PinlyTestSupport.runWorker(PinlyNotificationWorker.class));
                assertEquals(1, server.requests.size());
                assertEquals(100, prefs.getInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, 0));
            }
        }
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(500, "{}")) {
            prefs.edit().putString(PinlyNotificationHelper.KEY_API_URL, server.url()).commit();
            // A server error of 500 asks WorkManager for a retry.
            assertEquals(ListenableWorker.Result.retry(), PinlyTestSupport.runWorker(PinlyNotificationWorker.class));

            // With the token removed, the run succeeds without a request, so the server still
            // holds only the one call that got the 500.
            prefs.edit().remove(PinlyNotificationHelper.KEY_TOKEN).commit();
            assertEquals(ListenableWorker.Result.success(), PinlyTestSupport.runWorker(PinlyNotificationWorker.class));
            assertEquals(1, server.requests.size());
            assertTrue(prefs.getInt(PinlyNotificationHelper.KEY_LAST_NOTIF_ID, 0) == 100);
        }
    }
}
