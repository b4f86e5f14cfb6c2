package eg.abdo.salatak;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sticky status-bar prayer clock: shows today's remaining prayer clock times plus a
 * countdown to the next one, e.g. "فاضل ٥ دقايق على المغرب", in one steady notification.
 *
 * Mechanics:
 *  - times come from the cached list saved under {@link #KEY}; if none is stored they
 *    are computed for today;
 *  - the countdown is rounded UP to whole minutes.
 *
 * The notification uses the SILENT, LOW-importance channel: it sits in the shade
 * without sounds or pop-ups.
 */
public class PrayerStatus {

    /**
     * Notification id; every update() posts under it, so each render replaces the previous one
     * instead of stacking.
     */
    public static final int ID = 8801;
    public static final String CHANNEL = "masar_prayer_status";
    public static final String KEY = "prayer_times";
    public static final String ACTION = "eg.abdo.masar.STATUS";

    private static final char[] AR = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
    private static final int ALARM_CODE = 4242;

    /** The silent status-bar channel. */
    public static void ensureChannel(Context c) {
        // Channels exist only from API 26; older releases use the priority set in update().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Created once. After that the system keeps the channel's importance and sound, so editing
        // these values does not change a channel that already exists.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "مواقيت الصلاة", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("شريط ثابت فيه مواقيت الصلاة الجاية");
            ch.setShowBadge(false);
            ch.enableVibration(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    /** Persist today's times. */
    public static void save(Context c, String times) {
        // Null is stored as "[]", which update() treats as empty and replaces with times computed
        // for today.
        c.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, times == null ? "[]" : times).apply();
    }

    /** Re-render the status notification.
     *  Uses the saved times; falls back to times computed for today if there are none. */
    public static void update(Context c) {
        ensureChannel(c);
        SharedPreferences prefs =
                c.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE);
        String times = prefs.getString(KEY, "[]");
        // "[]", blanks and any stored value shorter than five characters fall back to today's
        // computed times.
        if (times == null || times.trim().length() < 5) times = PrayerCalc.jsonForToday();

        long now = System.currentTimeMillis();
        long nextAt = 0;
        String nextName = "";
        StringBuilder line = new StringBuilder();
        try {
            JSONArray arr = new JSONArray(times);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long at = o.optLong("at", 0);
                if (at <= now) continue;
                String n = o.optString("n", "");
                // The first future entry becomes the countdown target, so the list must be in
                // ascending "at" order.
                if (nextAt == 0) { nextAt = at; nextName = n; }
                if (line.length() > 0) line.append(" · ");
                line.append(n).append(" ").append(clock(at));
            }
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nextAt == 0) { nm.cancel(ID); return; }   // nothing left today

        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Partial minutes count as whole ones: 90,001 ms left gives (90,001 + 59,999) / 60,000 =
        // 2, and exactly 60,000 ms gives 1.
        long minutes = Math.max(0, (nextAt - now + 60000L - 1L) / 60000L);   // round UP
        String headline = countdown(minutes, nextName);
        String body = line.length() > 0 ? line.toString()
                : "الجاية: " + nextName + " " + clock(nextAt);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("مواقيت الصلاة")
                .setContentText(headline)
                .setStyle(new Notification.BigTextStyle().bigText(headline + "\n" + body))
                .setOngoing(true)          // sticky like a clock
                .setOnlyAlertOnce(true)    // re-renders shouldn't re-buzz anyway
                .setShowWhen(false)
                .setContentIntent(pi);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_LOW);
        }
        try { nm.notify(ID, b.build()); } catch (Exception ignored) {}
    }

    private static String clock(long at) {
        try {
            // Locale.US guarantees ASCII digits and literal "AM"/"PM", so the replace calls and
            // arDigits can both match them.
            SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.US);
            String s = f.format(new Date(at));
            s = s.replace("AM", "").replace("PM", "").trim();
            return arDigits(s);
        } catch (Exception e) { return ""; }
    }

    private static String countdown(long minutes, String name) {
        if (minutes <= 0) return "حان وقت " + name;
        if (minutes == 1) return "فاضل دقيقة على " + name;
        if (minutes == 2) return "فاضل دقيقتين على " + name;
        String n = arDigits(String.valueOf(minutes));
        // Arabic counting rule: ≤10 takes the plural noun (دقايق), more
        // takes the singular (دقيقة).
        if (minutes <= 10) return "فاضل " + n + " دقايق على " + name;
        return "فاضل " + n + " دقيقة على " + name;
    }

    /**
     * Only ASCII 0-9 are mapped, by index into AR. Everything else, including ':', passes through
     * unchanged.
     */
    static String arDigits(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') b.append(AR[ch - '0']);
            else b.append(ch);
        }
        return b.toString();
    }

    /** One-shot refresh aligned to the next 10-minute boundary (e.g. 20:20, 20:30), with a
     *  small buffer so the countdown has moved by a visible integer. */
    public static void scheduleNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long interval = 10 * 60 * 1000L;
        long now = System.currentTimeMillis();
        // Next 10-minute boundary plus 3 s. For example, at 20:14:30 this gives 20:20:03.
        long aligned = (now / interval + 1) * interval + 3000;
        // Near a boundary the aligned time can be very close, e.g. 20:19:50 gives 20:20:03, only
        // 13 s away. It is then pushed a full interval from now.
        if (aligned <= now + 20000) aligned = now + interval;   // never ≤20s away

        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(ACTION);
        // Fixed request code with FLAG_UPDATE_CURRENT, so each call replaces the pending refresh
        // instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(c, ALARM_CODE, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            boolean exact = true;
            // From API 31 exact alarms need the user's grant. Without it the alarm is inexact and
            // may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                exact = false;
                try { exact = am.canScheduleExactAlarms(); } catch (Exception ignored) {}
            }
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aligned, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aligned, pi);
        } catch (Exception ignored) {}
    }
}
