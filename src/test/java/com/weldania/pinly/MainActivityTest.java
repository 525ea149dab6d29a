/*
 * Robolectric tests of MainActivity's launch. They start it through PinlyTestSupport, then check
 * four things: the Capacitor bridge and its plugins, the two bar scrims placed as the last
 * children of the content frame, how window insets size those scrims and the WebView's margins,
 * and how notification extras become the pending deep-link keys in BG_PREFS.
 * PinlyBackgroundPlugin.takePendingDeepLink later hands those keys to the web app.
 */
package com.weldania.pinly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent intent() {
        return new Intent(PinlyTestSupport.context(), MainActivity.class);
    }

    /**
     * The preferences file that the workers and PinlyBackgroundPlugin also use, so the asserts see
     * exactly what MainActivity wrote.
     */
    private static SharedPreferences bgPrefs() {
        return PinlyTestSupport.context().getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);
    }

    /** The app's start in its host: README names this test run. */
    @Test
    public void launchCreatesBridgeWithPluginsAndScrims() {
        MainActivity activity = PinlyTestSupport.launch(intent()).get();

        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("PinlyOta"));
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The scrims are found by position: the second-to-last child is the top scrim and the last
        // is the bottom one, so a view added after them would break these lookups and the later
        // ones in this file.
        int count = content.getChildCount();
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) content.getChildAt(count - 2).getLayoutParams()).gravity);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) content.getChildAt(count - 1).getLayoutParams()).gravity);
    }

    @Test
    public void insetsSizeScrimsAndWebViewMarginsWithAndWithoutKeyboard() {
        MainActivity activity = PinlyTestSupport.launch(intent()).get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        int count = content.getChildCount();
        WebView webView = activity.getBridge().getWebView();

        // With no keyboard, the 60 px status-bar inset and the 48 px navigation-bar inset each
        // size their scrim and set the WebView's matching margin.
        dispatch(content, 0);
        assertEquals(60, content.getChildAt(count - 2).getLayoutParams().height);
        assertEquals(48, content.getChildAt(count - 1).getLayoutParams().height);
        assertEquals(60, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin);
        assertEquals(48, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);

        // An 800 px keyboard hides the bottom scrim, and the bottom margin becomes 800, not 848:
        // the keyboard inset takes the navigation bar's place rather than adding to it.
        dispatch(content, 800);
        assertEquals(0, content.getChildAt(count - 1).getLayoutParams().height);
        assertEquals(800, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    /**
     * Builds insets with fixed system bars of 60 at the top and 48 at the bottom plus a keyboard
     * of the given height, then dispatches them to the content frame.
     */
    private static void dispatch(FrameLayout content, int keyboard) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
    }

    @Test
    public void deepLinkExtrasAreStoredOnceAtLaunchAndOnNewIntent() {
        // A friend id left from an earlier tap; the launch below carries no friend id, so its
        // removal shows that each capture replaces all three pending keys rather than merging.
        bgPrefs().edit().putInt(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID, 3).commit();
        Intent launch = intent()
                .putExtra(PinlyNotificationHelper.EXTRA_ROUTE, "venue-detail")
                .putExtra(PinlyNotificationHelper.EXTRA_VENUE_ID, 42);
        ActivityController<MainActivity> controller = PinlyTestSupport.launch(launch);

        assertEquals("venue-detail", bgPrefs().getString(PinlyNotificationHelper.KEY_PENDING_ROUTE, null));
        assertEquals(42, bgPrefs().getInt(PinlyNotificationHelper.KEY_PENDING_VENUE_ID, -1));
        assertFalse(bgPrefs().contains(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID));
        // Once stored, the extras are removed from the intent object itself.
        assertFalse(launch.hasExtra(PinlyNotificationHelper.EXTRA_ROUTE));
        assertFalse(launch.hasExtra(PinlyNotificationHelper.EXTRA_VENUE_ID));

        // A venue id of 0 is sent, yet no venue key is stored afterwards, so 0 counts as no venue.
        Intent tap = intent()
                .putExtra(PinlyNotificationHelper.EXTRA_ROUTE, "chat")
                .putExtra(PinlyNotificationHelper.EXTRA_VENUE_ID, 0)
                .putExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID, 7);
        controller.newIntent(tap);
        assertEquals("chat", bgPrefs().getString(PinlyNotificationHelper.KEY_PENDING_ROUTE, null));
        assertEquals(7, bgPrefs().getInt(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID, -1));
        assertFalse(bgPrefs().contains(PinlyNotificationHelper.KEY_PENDING_VENUE_ID));
        assertTrue(tap.getExtras() == null || tap.getExtras().isEmpty());

        // An intent with a friend id but no route changes nothing: route chat and friend 7 stay,
        // so a route is needed for any capture.
        controller.newIntent(intent().putExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID, 9));
        assertEquals("chat", bgPrefs().getString(PinlyNotificationHelper.KEY_PENDING_ROUTE, null));
        assertEquals(7, bgPrefs().getInt(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID, -1));
    }
}
