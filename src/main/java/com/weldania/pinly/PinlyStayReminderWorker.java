/*
 * Background job that sends a check-in reminder once the device has stayed within 120 m of one
 * spot for at least 10 minutes. Each run reads the newest last-known location and compares it with
 * an anchor point and timestamp kept in shared preferences. The anchor moves whenever none exists
 * or the device has left the radius. When the stay is long enough and two hours have passed since
 * the last reminder, it asks the server, using the stored bearer token, for venues within 150 m
 * and posts a notification for the first one. Every path returns success, so WorkManager never
 * retries a run.
 */
package com.weldania.pinly;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinlyStayReminderWorker extends Worker {
  private static final String TAG = "PinlyStayWorker";
  private static final float STAY_RADIUS_METERS = 120f;
  private static final long STAY_MIN_MS = 10 * 60 * 1000L;
  private static final long MAX_LOC_AGE_MS = 25 * 60 * 1000L;
  private static final long REMINDER_COOLDOWN_MS = 2 * 60 * 60 * 1000L;

  public PinlyStayReminderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    SharedPreferences prefs = ctx.getSharedPreferences(PinlyNotificationHelper.BG_PREFS, Context.MODE_PRIVATE);

    boolean enabled = prefs.getBoolean(PinlyNotificationHelper.KEY_SMART_REMINDERS, false);
    String token = prefs.getString(PinlyNotificationHelper.KEY_TOKEN, "");
    // A missing or blank token means there is no signed-in session to call the server with, so the
    // run ends quietly.
    if (!enabled || token == null || token.trim().isEmpty()) return Result.success();
    if (!PinlyNotificationHelper.hasNotificationPermission(ctx)) return Result.success();

    boolean hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!hasFine && !hasCoarse) return Result.success();

    Location current = getBestLastLocation(ctx);
    if (current == null) return Result.success();

    long now = System.currentTimeMillis();
    // A stale fix cannot show where the device is now. For example, a fix 30 minutes old is over
    // the 25-minute limit and is skipped without touching the anchor.
    if (now - current.getTime() > MAX_LOC_AGE_MS) return Result.success();

    long anchorTs = prefs.getLong(PinlyNotificationHelper.KEY_ANCHOR_TS, 0L);
    // SharedPreferences has no double type, so coordinates are stored as raw long bits and decoded
    // here.
    double anchorLat = Double.longBitsToDouble(prefs.getLong(PinlyNotificationHelper.KEY_ANCHOR_LAT, Double.doubleToRawLongBits(0)));
    double anchorLng = Double.longBitsToDouble(prefs.getLong(PinlyNotificationHelper.KEY_ANCHOR_LNG, Double.doubleToRawLongBits(0)));

    float distance = 0f;
    // An anchorTs of 0 means no anchor yet, so distance is left at 0.
    if (anchorTs > 0) {
      float[] out = new float[1];
      Location.distanceBetween(anchorLat, anchorLng, current.getLatitude(), current.getLongitude(), out);
      distance = out[0];
    }

    // A new anchor starts the stay timer, and this run never notifies. A reminder therefore needs
    // at least one later run inside the radius.
    if (anchorTs == 0 || distance > STAY_RADIUS_METERS) {
      // Hareket algilandi -> anchor yenile, bekleme sayacini sifirla
      prefs.edit()
          .putLong(PinlyNotificationHelper.KEY_ANCHOR_LAT, Double.doubleToRawLongBits(current.getLatitude()))
          .putLong(PinlyNotificationHelper.KEY_ANCHOR_LNG, Double.doubleToRawLongBits(current.getLongitude()))
          .putLong(PinlyNotificationHelper.KEY_ANCHOR_TS, now)
          .apply();
      return Result.success();
    }

    // With the anchor set at 12:00, a run at 12:09 waits and a run at 12:10 goes on.
    if (now - anchorTs < STAY_MIN_MS) return Result.success();

    long lastReminded = prefs.getLong(PinlyNotificationHelper.KEY_LAST_REMINDED_AT, 0L);
    // lastReminded defaults to 0, so the first reminder is never held back by the cooldown.
    if (now - lastReminded < REMINDER_COOLDOWN_MS) return Result.success();

    String apiUrl = prefs.getString(PinlyNotificationHelper.KEY_API_URL, "https://checkin-api.example/api");
    if (apiUrl == null || apiUrl.trim().isEmpty()) apiUrl = "https://checkin-api.example/api";
    // Trailing slashes are stripped so the path joins cleanly, e.g. "…/api//" becomes "…/api".
    apiUrl = apiUrl.trim().replaceAll("/+$", "");

    HttpURLConnection connection = null;
    try {
      // Locale.US keeps a dot as the decimal separator, so the query parameters parse as numbers
      // in any device locale.
      String endpoint = String.format(
          Locale.US,
          "%s/venues/nearby?lat=%.6f&lng=%.6f&radius=150",
          apiUrl,
          current.getLatitude(),
          current.getLongitude()
      );

      connection = (HttpURLConnection) new URL(endpoint).openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token.trim());

      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) return Result.success();

      StringBuilder sb = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
      }

      JSONObject root = new JSONObject(sb.toString());
      JSONArray venues = root.optJSONArray("venues");
      // Only the first venue is considered. An empty or missing list ends the run.
      if (venues == null || venues.length() == 0) return Result.success();

      JSONObject top = venues.optJSONObject(0);
      if (top == null) return Result.success();

      int venueId = top.optInt("id", -1);
      String venueName = top.optString("name", "");
      double venueDistance = top.optDouble("distance_m", 999d);
      // A missing distance_m defaults to 999 and is rejected. A venue also needs a positive id and
      // a non-empty name.
      if (venueId <= 0 || venueName.isEmpty() || venueDistance > 150d) return Result.success();

      // The id is 9000 plus venueId mod 1000, e.g. venue 1234 gets 9234. Venues 234 and 1234 share
      // an id, so a later notification replaces the earlier one.
      PinlyNotificationHelper.showNotification(
          ctx,
          PinlyNotificationHelper.CHANNEL_REMINDERS,
          9000 + (venueId % 1000),
          "Pinly Check-in Hatırlatıcısı",
          venueName + " mekanında mısın? Hızlı check-in yap!",
          "checkin",
          venueId,
          -1
      );

      // The cooldown starts only after a notification has been posted. Failed lookups leave it
      // unchanged, so the next run tries again.
      prefs.edit().putLong(PinlyNotificationHelper.KEY_LAST_REMINDED_AT, now).apply();
      return Result.success();
    } catch (Exception e) {
      Log.w(TAG, "Stay reminder worker failed", e);
      return Result.success();
    } finally {
      // The connection is disconnected on every exit, including early returns and exceptions.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Returns the most recent fix across the GPS, network and passive providers, or null when none
   * has one. An exact (0, 0) position counts as no fix, and a provider that throws is skipped.
   */
  private Location getBestLastLocation(Context ctx) {
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return null;

    String[] providers = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    Location best = null;
    for (String provider : providers) {
      try {
        Location l = lm.getLastKnownLocation(provider);
        if (l == null) continue;
        if (l.getLatitude() == 0.0 && l.getLongitude() == 0.0) continue;
        if (best == null || l.getTime() > best.getTime()) best = l;
      } catch (Exception ignored) {}
    }
    return best;
  }
}
