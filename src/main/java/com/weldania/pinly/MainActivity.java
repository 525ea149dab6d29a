/*
 * Hosts the Capacitor web bridge and adds three native behaviours around it: edge-to-edge drawing,
 * with coloured scrim views and web view margins sized from window insets; copying notification
 * deep-link extras into shared preferences; and choosing at launch whether to serve a downloaded
 * web bundle from disk. onCreate registers the OTA plugin before super.onCreate, then sets up
 * insets and reads the launch intent. It decides on the OTA bundle last, because that needs the
 * bridge created by super.onCreate. Pending route keys go into the preferences file shared with
 * the notification helper and worker, while OTA state lives in its own "pinly_ota" file.
 */
package com.weldania.pinly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "PinlyMainActivity";
    /**
     * Number of launches an OTA bundle may run unconfirmed; the launch after that rolls back, as
     * traced in applyOtaBundleIfHealthy.
     */
    private static final int MAX_UNCONFIRMED_BOOTS = 2;

    private static final int COLOR_PINLY_INDIGO = Color.parseColor("#6C2BD9");
    private static final int COLOR_PINLY_INDIGO_DARK = Color.parseColor("#1A0B3B");
    private static final int COLOR_NAV_WHITE = Color.parseColor("#FFFFFF");
    private static final int COLOR_NAV_DARK = Color.parseColor("#0A0A0F");

    /**
     * Last theme requested through applySystemBarTheme; its default false drives the first
     * colouring in setupSystemBarsAndInsets.
     */
    private boolean isDarkTheme = false;
    /**
     * The content frame once confirmed to be a FrameLayout; it stays null otherwise, and the
     * colour code then skips it.
     */
    private FrameLayout contentContainer;

    private View topScrim;
    private View bottomScrim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PinlyOtaPlugin.class);
        registerPlugin(PinlyBackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        setupSystemBarsAndInsets();
        captureDeepLinkIntent(getIntent());
        // Runs after super.onCreate because it sets the server base path on the bridge that call
        // creates.
        applyOtaBundleIfHealthy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent when a notification tap reaches
        // an already running activity, which the helper's CLEAR_TOP and SINGLE_TOP flags allow.
        setIntent(intent);
        captureDeepLinkIntent(intent);
    }

    private void captureDeepLinkIntent(Intent intent) {
        if (intent == null) return;

        String route = intent.getStringExtra(PinlyNotificationHelper.EXTRA_ROUTE);
        // An intent without a route leaves any previously stored pending route and ids untouched.
        if (route == null || route.isEmpty()) return;

        int venueId = intent.getIntExtra(PinlyNotificationHelper.EXTRA_VENUE_ID, -1);
        int friendId = intent.getIntExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID, -1);

        SharedPreferences.Editor editor = getSharedPreferences(PinlyNotificationHelper.BG_PREFS, MODE_PRIVATE).edit();
        editor.putString(PinlyNotificationHelper.KEY_PENDING_ROUTE, route);
        // Ids that are missing (-1) or not positive remove the stored key, so an id from an
        // earlier notification is not paired with this route.
        if (venueId > 0) {
            editor.putInt(PinlyNotificationHelper.KEY_PENDING_VENUE_ID, venueId);
        } else {
            editor.remove(PinlyNotificationHelper.KEY_PENDING_VENUE_ID);
        }
        if (friendId > 0) {
            editor.putInt(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID, friendId);
        } else {
            editor.remove(PinlyNotificationHelper.KEY_PENDING_FRIEND_ID);
        }
        // commit writes synchronously, so the keys are on disk before the activity goes on.
        editor.commit();

        // Stripping the extras keeps the same intent, returned again by getIntent later, from
        // storing the route a second time.
        intent.removeExtra(PinlyNotificationHelper.EXTRA_ROUTE);
        intent.removeExtra(PinlyNotificationHelper.EXTRA_VENUE_ID);
        intent.removeExtra(PinlyNotificationHelper.EXTRA_FRIEND_ID);
    }

    /**
     * Callable from any thread; the flag is stored at once and the window work is posted to the UI
     * thread.
     */
    public void applySystemBarTheme(boolean dark) {
        this.isDarkTheme = dark;
        runOnUiThread(() -> applySystemBarColors(dark));
    }

    private void applySystemBarColors(boolean isDarkTheme) {
        int statusColor = isDarkTheme ? COLOR_PINLY_INDIGO_DARK : COLOR_PINLY_INDIGO;
        int bottomColor = isDarkTheme ? COLOR_NAV_DARK : COLOR_NAV_WHITE;

        Window window = getWindow();
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(bottomColor);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Pinly's immersive status/navigation zones are permanently color-bearing.
            // Force light system icons so battery/signal stay readable in light and dark themes.
            insetsController.setAppearanceLightStatusBars(false);
            // Status icons stay light because both status colours are dark indigo; navigation
            // icons turn dark only on the white light-theme bar.
            insetsController.setAppearanceLightNavigationBars(!isDarkTheme);
        }

        // Also update the underlying container and scrims for the "edge-to-edge" effect.
        if (contentContainer != null) {
            // The container background shows through wherever neither scrims nor the web view
            // cover it.
            contentContainer.setBackgroundColor(statusColor);
        }
        if (topScrim != null) {
            topScrim.setBackgroundColor(statusColor);
        }
        if (bottomScrim != null) {
            bottomScrim.setBackgroundColor(bottomColor);
        }
    }

    private void setupSystemBarsAndInsets() {
        // Draw edge-to-edge behind the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // On the fallback path no scrims or inset listener are installed, so the web view gets no
        // inset margins.
        View contentView = findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) {
            applySystemBarColors(isDarkTheme);
            return;
        }

        contentContainer = (FrameLayout) contentView;

        // Create colored spacer views for top and bottom
        topScrim = new View(this);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
        // Scrims start at height 0 and are added after the existing children, so they draw above
        // them until the listener sizes them.
        contentContainer.addView(topScrim, topParams);

        bottomScrim = new View(this);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM);
        contentContainer.addView(bottomScrim, bottomParams);

        // Set initial system bar colors
        applySystemBarColors(isDarkTheme);

        // Apply insets to the whole content container
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                                                 WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Update top scrim height to exactly cover the status bar
            ViewGroup.LayoutParams topLp = topScrim.getLayoutParams();
            // Layout params are only reset when a value changed, since setLayoutParams requests a
            // new layout pass.
            if (topLp.height != systemBars.top) {
                topLp.height = systemBars.top;
                topScrim.setLayoutParams(topLp);
            }

            // Update bottom scrim height to cover the navigation bar.
            // If the keyboard (IME) reaches above the navigation bar, hide the bottom scrim.
            int bottomScrimHeight = (ime.bottom > systemBars.bottom) ? 0 : systemBars.bottom;
            // Example: a 48 px navigation bar with an 800 px keyboard gives a scrim of 0; with the
            // keyboard closed the scrim is 48.
            ViewGroup.LayoutParams bottomLp = bottomScrim.getLayoutParams();
            if (bottomLp.height != bottomScrimHeight) {
                bottomLp.height = bottomScrimHeight;
                bottomScrim.setLayoutParams(bottomLp);
            }

            // Ensure the web view itself also keeps its margins to not fall behind the scrims
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null && webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams webLp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                // The larger of the two is used, so with the keyboard open the web view ends above
                // it (800 in the example above) rather than being covered.
                int webBottom = Math.max(systemBars.bottom, ime.bottom);

                if (webLp.topMargin != systemBars.top || webLp.bottomMargin != webBottom || 
                    webLp.leftMargin != systemBars.left || webLp.rightMargin != systemBars.right) {
                    
                    webLp.topMargin = systemBars.top;
                    webLp.bottomMargin = webBottom;
                    webLp.leftMargin = systemBars.left;
                    webLp.rightMargin = systemBars.right;
                    webView.setLayoutParams(webLp);
                }
            }

            // CONSUMED stops the insets from reaching child views, so the web content is not inset
            // a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Triggers a dispatch so the listener runs now, not only on the next inset change.
        ViewCompat.requestApplyInsets(contentContainer);
    }

    /**
     * Points the bridge at a downloaded bundle directory unless one check rolls back to built-in
     * assets: no index.html, an installed versionCode newer than the bundle's, or too many
     * unconfirmed launches.
     */
    private void applyOtaBundleIfHealthy() {
        SharedPreferences prefs = getSharedPreferences("pinly_ota", MODE_PRIVATE);
        String path = prefs.getString("active_path", "");
        if (path == null || path.isEmpty()) {
            return;
        }

        File index = new File(path, "index.html");
        if (!index.isFile()) {
            Log.w(TAG, "Active OTA path missing index.html, rolling back to built-in assets");
            clearActiveOta(prefs);
            return;
        }

        int activeCode = prefs.getInt("active_code", 0);

        // If the native APK has been updated (higher versionCode), the APK's built-in
        // assets are newer than any OTA bundle that was downloaded before the update.
        // In this case, discard the stale OTA bundle and let the new APK's assets load.
        try {
            int nativeVersionCode = (int) PackageInfoCompat.getLongVersionCode(
                    getPackageManager().getPackageInfo(getPackageName(), 0));
            // An activeCode of 0 skips this check; bundle code 41 under app versionCode 42 clears
            // the bundle.
            if (activeCode > 0 && activeCode < nativeVersionCode) {
                Log.i(TAG, "Native APK v" + nativeVersionCode + " is newer than OTA bundle v" + activeCode
                        + ", using built-in assets");
                clearActiveOta(prefs);
                return;
            }
        } catch (Exception e) {
            // If the package lookup fails, the bundle is kept and the remaining checks still run.
            Log.w(TAG, "Could not verify native versionCode", e);
        }

        int confirmed = prefs.getInt("confirmed_code", 0);
        // Example: while confirmed_code differs, stored attempts go 0 to 1, then 1 to 2; the third
        // launch computes 3, exceeds MAX_UNCONFIRMED_BOOTS and rolls back.
        if (confirmed != activeCode) {
            int attempts = prefs.getInt("boot_attempts", 0) + 1;
            if (attempts > MAX_UNCONFIRMED_BOOTS) {
                Log.w(TAG, "OTA bundle v" + activeCode + " exceeded max unconfirmed boot attempts (" + attempts + "), rolling back");
                clearActiveOta(prefs);
                return;
            }
            // commit persists the count before the bundle loads, so a launch that crashes while
            // running it still counts.
            prefs.edit().putInt("boot_attempts", attempts).commit();
        }

        if (bridge != null) {
            Log.i(TAG, "Loading OTA bundle from " + path);
            bridge.setServerBasePath(path);
        }
    }

    /**
     * Resets all OTA keys so the next launch returns at the empty active_path check; no bundle
     * files are deleted here.
     */
    private void clearActiveOta(SharedPreferences prefs) {
        prefs.edit()
                .remove("active_path")
                .remove("active_version")
                .remove("active_code")
                .remove("confirmed_code")
                .putInt("boot_attempts", 0)
                .commit();
    }

}
