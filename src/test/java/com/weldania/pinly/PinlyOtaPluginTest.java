/*
 * Robolectric tests of the OTA bundle cycle across launches. PinlyOtaPlugin.download installs a
 * zip served by a local TestServer. Each later launch's bridge base path shows whether
 * MainActivity.applyOtaBundleIfHealthy served the bundle or rolled back to the built-in assets and
 * cleared the pinly_ota keys. Confirmation, a bundle without index.html, a bundle older than the
 * app and a rejected zip are covered as well.
 */
package com.weldania.pinly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinlyOtaPluginTest {

    private static SharedPreferences ota() {
        return PinlyTestSupport.context().getSharedPreferences("pinly_ota", Context.MODE_PRIVATE);
    }

    private static MainActivity launch() {
        return PinlyTestSupport.launch(new Intent(PinlyTestSupport.context(), MainActivity.class)).get();
    }

    /**
     * Builds a one-entry zip in memory; the entry name decides whether the bundle has the
     * index.html that download requires.
     */
    private static byte[] zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write("<html>bundle</html>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Installs version 1.1.0 with code 5 and returns the call result; the server closes only after
     * download has returned.
     */
    private static JSObject install(MainActivity activity, String entry) throws Exception {
        try (PinlyTestSupport.TestServer server = new PinlyTestSupport.TestServer(200, zip(entry))) {
            JSObject args = new JSObject().put("url", server.url() + "/bundle.zip").put("version", "1.1.0").put("code", 5);
            return PinlyTestSupport.call(activity, "PinlyOta", "download", args);
        }
    }

    @Test
    public void installedBundleIsServedUntilThirdUnconfirmedLaunchAndStaysOnceConfirmed() throws Exception {
        MainActivity first = launch();
        // The base path before any install points at the built-in assets and is used below to spot
        // a rollback.
        String builtIn = first.getBridge().getServerBasePath();
        assertTrue(install(first, "index.html").getBool("success"));
        String path = ota().getString("active_path", "");
        assertTrue(new File(path, "index.html").isFile());

        // Each unconfirmed launch counts as a boot attempt: the first two after install serve the
        // bundle, and the third falls back and removes active_path and active_code.
        assertEquals(path, launch().getBridge().getServerBasePath());
        assertEquals(path, launch().getBridge().getServerBasePath());
        assertEquals(builtIn, launch().getBridge().getServerBasePath());
        assertFalse(ota().contains("active_path"));
        assertFalse(ota().contains("active_code"));

        MainActivity again = launch();
        install(again, "index.html");
        assertEquals(ota().getString("active_path", ""), launch().getBridge().getServerBasePath());
        // Confirm works on an older activity because it only writes the shared preferences; it
        // records code 5 as confirmed and resets the attempt count.
        JSObject state = PinlyTestSupport.call(again, "PinlyOta", "confirm", new JSObject());
        assertTrue(state.getBool("success"));
        // After confirmation, three more launches still serve the bundle, whereas the unconfirmed
        // one was rolled back on the third.
        launch();
        launch();
        assertEquals(ota().getString("active_path", ""), launch().getBridge().getServerBasePath());

        JSObject reported = PinlyTestSupport.call(again, "PinlyOta", "getState", new JSObject()).getJSObject("data");
        assertEquals("1.1.0", reported.getString("activeVersion"));
        assertEquals(5, (int) reported.getInteger("confirmedCode"));
        // versionCode reports the app's installed version, 1 here, which is below the bundle's
        // code 5.
        assertEquals(1, (int) reported.getInteger("versionCode"));
    }

    @Test
    public void launchRollsBackABundleWithoutIndexOrOlderThanTheApp() throws Exception {
        // A bundle folder without index.html is rejected at launch and its keys cleared.
        File bundle = new File(PinlyTestSupport.context().getFilesDir(), "ota/41");
        bundle.mkdirs();
        ota().edit().putString("active_path", bundle.getPath()).putInt("active_code", 41).commit();
        launch();
        assertFalse(ota().contains("active_path"));

        assertTrue(new File(bundle, "index.html").createNewFile());
        // Raising the app's versionCode to 42 makes the now complete bundle with code 41 older
        // than the app, so the launch ignores it and clears the keys.
        shadowOf(PinlyTestSupport.context().getPackageManager())
                .getInternalMutablePackageInfo(PinlyTestSupport.context().getPackageName()).setLongVersionCode(42);
        ota().edit().putString("active_path", bundle.getPath()).putInt("active_code", 41).commit();
        assertNotEquals(bundle.getPath(), launch().getBridge().getServerBasePath());
        assertFalse(ota().contains("active_path"));
        assertFalse(ota().contains("active_code"));
    }

    @Test
    public void zipWithoutIndexIsRejectedAndStateUnchanged() throws Exception {
        MainActivity activity = launch();
        // Existing state that a failed install must leave untouched.
        ota().edit().putString("active_path", "/kept").putInt("active_code", 3).commit();
        // A zip holding only app.js unpacks but has no index.html, so download rejects it before
        // writing any key.
        JSObject result = install(activity, "app.js");
        assertFalse(result.getBool("success"));
        assertEquals("/kept", ota().getString("active_path", ""));
        assertEquals(3, ota().getInt("active_code", 0));
    }
}
