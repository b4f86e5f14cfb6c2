/*
 * Reminders are kept as a JSON array in the private preferences file, and `reschedule` turns that
 * array into wake-up alarms. Each run first cancels the alarms recorded by the previous run,
 * through their saved request codes. It then registers one alarm for each future entry, passing
 * title, body and id to `AlarmReceiver`. Finally it saves the new request codes, the sync time and
 * the count. `save` only stores data, so a call to `reschedule` must follow before new reminders
 * take effect.
 */
package eg.abdo.salatak;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scheduler {

    /**
     * Shared preferences file name; `PrayerStatus` and `SetupActivity` read and write this same
     * file.
     */
    public static final String PREFS = "masar";
    public static final String KEY_JSON = "reminders";
    /**
     * Holds the request codes registered by the last `reschedule`, comma-separated (e.g.
     * "123,456"), so the next run can cancel exactly those.
     */
    public static final String KEY_CODES = "codes";

    /**
     * A null argument is stored as "[]", so `reschedule` later parses an empty array and schedules
     * nothing.
     */
    public static void save(Context context, String json) {
        SharedPreferences p =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString(KEY_JSON, json == null ? "[]" : json).apply();
    }

    /** Cancels old alarms and rebuilds every future reminder from the stored JSON.
     *  @return how many alarms were actually scheduled */
    public static int reschedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;

        SharedPreferences p =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // 1) cancel everything previously scheduled (same request code and
        //    receiver component, so the alarm matches)
        String oldCodes = p.getString(KEY_CODES, "");
        // On the first run the list is empty and the cancel pass is skipped.
        if (oldCodes != null && oldCodes.length() > 0) {
            for (String c : oldCodes.split(",")) {
                try {
                    // A blank or non-numeric piece throws and is skipped by the catch below.
                    int code = Integer.parseInt(c.trim());
                    Intent i = new Intent(context, AlarmReceiver.class);
                    // PendingIntent matching ignores extras, so a bare intent to the same receiver
                    // with the same request code finds the alarm set earlier.
                    PendingIntent pi = PendingIntent.getBroadcast(
                            context, code, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.cancel(pi);
                } catch (Exception ignored) {}
            }
        }

        // 2) schedule the future ones
        String json = p.getString(KEY_JSON, "[]");
        StringBuilder codes = new StringBuilder();
        int scheduled = 0;
        long now = System.currentTimeMillis();

        try {
            // Malformed JSON lands in the outer catch, which leaves the code list empty for the
            // save below.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long at = o.optLong("at", 0);
                // Anything already due or due within 3 seconds is dropped: it is not scheduled,
                // counted or recorded.
                if (at <= now + 3000) continue;     // skip past/too soon

                // Without an id the fallback depends on the position, so reordering the array
                // changes that entry's request code.
                String id = o.optString("id", "r" + i);
                String title = o.optString("title", "مسار");
                String body = o.optString("body", "");
                // Ids with the same hash share one request code, so the later entry's
                // PendingIntent replaces the earlier one.
                int code = Math.abs(id.hashCode());

                Intent ai = new Intent(context, AlarmReceiver.class);
                ai.putExtra("title", title);
                ai.putExtra("body", body);
                ai.putExtra("id", id);
                PendingIntent pi = PendingIntent.getBroadcast(
                        context, code, ai,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                boolean canExact = true;
                // From Android 12 exact alarms need the user's grant; without it the alarm is
                // inexact and may fire late.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    canExact = false;
                    try { canExact = am.canScheduleExactAlarms(); }
                    catch (Exception ignored) {}
                }
                try {
                    if (canExact) {
                        am.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, at, pi);
                    } else {
                        am.setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, at, pi);
                    }
                } catch (Exception e) {
                    // If the exact call throws, the inexact call is tried once as a second
                    // attempt.
                    try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
                    catch (Exception ignored) {}
                }
                // The code is recorded even if both scheduling calls failed, so the next run still
                // cancels it.
                if (codes.length() > 0) codes.append(',');
                codes.append(code);
                scheduled++;
            }
        } catch (Exception ignored) {}

        p.edit().putString(KEY_CODES, codes.toString())
                .putLong("last_sync", now)
                .putInt("count", scheduled).apply();
        return scheduled;
    }
}
