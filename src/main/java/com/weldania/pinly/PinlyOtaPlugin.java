/*
 * The web app's side of OTA bundles: it downloads a bundle zip, unpacks it into a folder of the
 * files dir and makes it the active bundle, confirms the running bundle, and reports the state.
 * It writes the "pinly_ota" keys that MainActivity.applyOtaBundleIfHealthy reads at launch: a new
 * bundle starts unconfirmed with boot_attempts at 0, and confirm stops the rollback count.
 */
package com.weldania.pinly;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "PinlyOta")
public class PinlyOtaPlugin extends Plugin {
    private static final String PREFS = "pinly_ota";

    /**
     * Takes url, version and code; runs on the bridge's plugin thread, so the fetch may block.
     * Each install gets a new folder, so a failed one never touches the active bundle.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String version = call.getString("version");
        Integer code = call.getInt("code");
        if (url == null || version == null || code == null) {
            call.reject("url, version and code are required");
            return;
        }

        File dir = new File(getContext().getFilesDir(), "ota/" + code + "-" + System.currentTimeMillis());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                unzip(zip, dir);
            }
            if (!new File(dir, "index.html").isFile()) throw new IOException("bundle has no index.html");
        } catch (Exception e) {
            deleteTree(dir);
            call.reject("Bundle install failed: " + e.getMessage(), e);
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }

        prefs().edit()
                .putString("active_path", dir.getAbsolutePath())
                .putString("active_version", version)
                .putInt("active_code", code)
                .putInt("boot_attempts", 0)
                .commit();
        call.resolve();
    }

    @PluginMethod
    public void confirm(PluginCall call) {
        SharedPreferences prefs = prefs();
        prefs.edit()
                .putInt("confirmed_code", prefs.getInt("active_code", 0))
                .putInt("boot_attempts", 0)
                .commit();
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        SharedPreferences prefs = prefs();
        JSObject ret = new JSObject();
        ret.put("activePath", prefs.getString("active_path", ""));
        ret.put("activeVersion", prefs.getString("active_version", ""));
        ret.put("activeCode", prefs.getInt("active_code", 0));
        ret.put("confirmedCode", prefs.getInt("confirmed_code", 0));
        ret.put("bootAttempts", prefs.getInt("boot_attempts", 0));
        try {
            ret.put("versionCode", PackageInfoCompat.getLongVersionCode(
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0)));
        } catch (Exception e) {
            call.reject("Could not read the app's versionCode", e);
            return;
        }
        call.resolve(ret);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void unzip(ZipInputStream zip, File dir) throws IOException {
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File out = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                int n;
                while ((n = zip.read(buffer)) > 0) os.write(buffer, 0, n);
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
