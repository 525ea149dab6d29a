/*
 * Robolectric tests that drive PinlyBackgroundPlugin through the bridge as the web app would, via
 * PinlyTestSupport.call. They check the session fields that PinlyNotificationWorker then reads, a
 * pending route that is taken only once, the bar colours and icon appearance for each theme, and
 * the two periodic jobs that load enqueues. A local TestServer answers the worker's requests and
 * records their paths and Authorization headers.
 */
package com.weldania.pinly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinlyBackgroundPluginTest {

    private static MainActivity launch() {
        return PinlyTestSupport.launch(new Intent(PinlyTestSupport.context(), MainActivity.class)).get();
    }

    @Test
    public void storedSessionIsWhatTheWorkersRead() throws Exception {
        // The worker checks the notification permission, so it is granted before anything runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(200, "{\"notifications\":[]}")) {
            // The apiUrl ends in a slash, yet the recorded path has only one slash before
            // notifications, so the worker joins the two without doubling it.
            JSObject session = new JSObject().put("token", "t0k").put("apiUrl", server.url() + "/api/")
                    .put("pushEnabled", true).put("smartRemindersEnabled", true);
            assertTrue(PinlyTestSupport.call(activity, "PinlyBackground", "setSession", session).getBool("success"));
            SharedPreferences prefs = PinlyTestSupport.context().getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);
            assertTrue(prefs.getBoolean(PinlyNotificationHelper.KEY_SMART_REMINDERS, false));

            // With no stored last id the worker asks for since_id=0 and sends the token as a
            // Bearer header.
            assertEquals(ListenableWorker.Result.success(), PinlyTestSupport.runWorker(PinlyNotificationWorker.class));
            assertEquals(List.of("/api/notifications?unread_only=1&since_id=0"), server.requests);
            assertEquals("Bearer t0k", server.authorizations.get(0));

            // Only pushEnabled is sent, so token and apiUrl stay as they were; with push off the
            // worker makes no request and the count stays at 1.
            PinlyTestSupport.call(activity, "PinlyBackground", "setSession", new JSObject().put("pushEnabled", false));
            PinlyTestSupport.runWorker(PinlyNotificationWorker.class);
            assertEquals(1, server.requests.size());

            // An empty token takes setSession's sign-out branch, which removes the key rather than
            // storing an empty string.
            PinlyTestSupport.call(activity, "PinlyBackground", "setSession", new JSObject().put("token", ""));
            assertFalse(prefs.contains(PinlyNotificationHelper.KEY_TOKEN));
        }
    }

    @Test
    public void pendingRouteIsHandedOverOnce() throws Exception {
        Intent tap = new Intent(PinlyTestSupport.context(), MainActivity.class)
                .putExtra(PinlyNotificationHelper.EXTRA_ROUTE, "chat")
                .putExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID, 7);
        // The tap intent carries a route and a friend id, which MainActivity stores at launch for
        // the plugin to take.
        MainActivity activity = PinlyTestSupport.launch(tap).get();

        JSObject first = PinlyTestSupport.call(activity, "PinlyBackground", "takePendingDeepLink", new JSObject()).getJSObject("data");
        assertEquals("chat", first.getString("route"));
        assertEquals(7, (int) first.getInteger("friendId"));
        // No venue id was in the intent, so the key is left out rather than reported as -1.
        assertFalse(first.has("venueId"));
        JSObject second = PinlyTestSupport.call(activity, "PinlyBackground", "takePendingDeepLink", new JSObject()).getJSObject("data");
        // The first take removed all three keys, so the second one resolves with an empty object.
        assertEquals(0, second.length());
    }

    @Test
    public void barThemeColoursWindowContainerAndScrims() throws Exception {
        MainActivity activity = launch();
        FrameLayout content = activity.findViewById(android.R.id.content);
        int count = content.getChildCount();

        // Android 15 draws a target-35 app edge to edge and ignores window bar colours, so the
        // scrims carry them, and the navigation icons follow the theme.
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), content);

        // Dark gives light icons on dark bars; the content frame and the top scrim share one
        // colour, and the bottom scrim gets another.
        PinlyTestSupport.call(activity, "PinlyBackground", "setBarTheme", new JSObject().put("dark", true));
        assertFalse(bars.isAppearanceLightNavigationBars());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertEquals(Color.parseColor("#1A0B3B"), ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(Color.parseColor("#1A0B3B"), ((ColorDrawable) content.getChildAt(count - 2).getBackground()).getColor());
        assertEquals(Color.parseColor("#0A0A0F"), ((ColorDrawable) content.getChildAt(count - 1).getBackground()).getColor());

        // Light switches the navigation icons to the light-bar appearance, gives the top scrim a
        // different colour and makes the bottom scrim white.
        PinlyTestSupport.call(activity, "PinlyBackground", "setBarTheme", new JSObject().put("dark", false));
        assertTrue(bars.isAppearanceLightNavigationBars());
        assertEquals(Color.parseColor("#6C2BD9"), ((ColorDrawable) content.getChildAt(count - 2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(count - 1).getBackground()).getColor());
    }

    @Test
    public void launchEnqueuesBothWorkersAsPeriodicWork() throws Exception {
        launch();
        // Reads the stored work spec so the test can check the 15-minute interval that load asked
        // for.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(PinlyTestSupport.context());
        String[][] works = {
                { "pinly_notifications", PinlyNotificationWorker.class.getName() },
                { "pinly_stay_reminder", PinlyStayReminderWorker.class.getName() } };
        for (String[] work : works) {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(work[0]).get();
            assertEquals(1, infos.size());
            // WorkManager tags each request with its worker's class name, which shows which worker
            // each unique name runs.
            assertTrue(infos.get(0).getTags().contains(work[1]));
            assertEquals(TimeUnit.MINUTES.toMillis(15),
                    workManager.getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString()).intervalDuration);
        }
    }
}
