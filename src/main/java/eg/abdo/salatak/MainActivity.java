/*
 * Shows a form for adding a timed reminder, but sends the user to SetupActivity until setup is
 * done. Each opening recomputes today's prayer times, stores them for PrayerStatus, renders the
 * status notification and arms its refresh alarm. The form, built in code, reads a title, optional
 * details and an HH:mm time. add() turns the time into the next matching instant, appends the
 * reminder to the JSON list kept under Scheduler.KEY_JSON, and asks Scheduler to re-arm alarms for
 * the whole list, showing how many it armed.
 */
package eg.abdo.salatak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * These views are set only on the path of onCreate that builds the form; add() reads them and
     * runs only from that form's button.
     */
    private EditText title;
    private EditText body;
    private EditText time;
    private TextView result;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // Until the setup screen's last button has been pressed, that screen comes first.
        if (!getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE).getBoolean("setup_done", false)) {
            startActivity(new Intent(this, SetupActivity.class));
            // finish() removes this activity, and the return skips the prayer notification and the
            // form, so nothing below runs before setup.
            finish();
            return;
        }

        // save must come before update, which renders from the stored times; scheduleNext then
        // arms the refresh alarm that AlarmReceiver keeps re-arming.
        PrayerStatus.save(this, PrayerCalc.jsonForToday());
        PrayerStatus.update(this);
        PrayerStatus.scheduleNext(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels.
        box.setPadding(48, 110, 48, 48);
        scroll.setBackgroundColor(0xFFF7F5F0);

        TextView head = new TextView(this);
        head.setText("تذكير جديد");
        head.setTextSize(20);
        head.setTextColor(0xFF1F2C27);
        head.setGravity(Gravity.RIGHT);
        box.addView(head);

        // Fields are added to box in call order, so this order is the on-screen order; tests find
        // each field by its hint.
        title = field(box, "العنوان");
        body = field(box, "التفاصيل");
        time = field(box, "الساعة، زي 18:30");

        Button bAdd = new Button(this);
        bAdd.setText("ضيف التذكير");
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { add(); }
        });
        box.addView(bAdd);

        result = new TextView(this);
        result.setTextSize(14);
        result.setTextColor(0xFF5A6A63);
        result.setGravity(Gravity.RIGHT);
        result.setPadding(0, 12, 0, 0);
        box.addView(result);

        scroll.addView(box);
        setContentView(scroll);
    }

    /**
     * Makes a right-aligned input with the given hint and appends it to box.
     */
    private EditText field(LinearLayout box, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setGravity(Gravity.RIGHT);
        box.addView(e);
        return e;
    }

    private void add() {
        String t = title.getText().toString().trim();
        long at = nextAt(time.getText().toString().trim());
        // A blank title or an unparsable time stops here without touching storage; the details may
        // be empty.
        if (t.isEmpty() || at == 0) {
            result.setText("اكتب عنوان وساعة زي 18:30");
            return;
        }
        SharedPreferences p = getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE);
        try {
            // Existing reminders are read back and the new one appended, so every earlier entry is
            // kept; a missing key starts from an empty array.
            JSONArray arr = new JSONArray(p.getString(Scheduler.KEY_JSON, "[]"));
            // A random UUID makes each reminder's id, and so the notification number derived from
            // it, distinct even for identical titles and times.
            arr.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("title", t)
                    .put("body", body.getText().toString().trim()).put("at", at));
            Scheduler.save(this, arr.toString());
        } catch (Exception e) {
            result.setText("التذكيرات المتسجلة بايظة");
            return;
        }
        // reschedule arms the whole stored list, not just the new entry. Its count is shown in
        // Arabic-Indic digits, so after two future additions it reads 2.
        int n = Scheduler.reschedule(this);
        result.setText("المنبهات المتظبطة: " + PrayerStatus.arDigits(String.valueOf(n)));
    }

    /** The next time the clock shows "HH:mm": today, or tomorrow once it has passed; 0 if it
     *  doesn't parse. */
    private static long nextAt(String s) {
        // Here \d matches only ASCII 0–9, so "9:05" passes while "9:5", "18:305" or words fail. 0
        // is the failure value because no real reminder time is the epoch.
        if (!s.matches("\\d{1,2}:\\d{2}")) return 0;
        int colon = s.indexOf(':');
        int h = Integer.parseInt(s.substring(0, colon));
        int m = Integer.parseInt(s.substring(colon + 1));
        // The pattern allows up to 99 on either side, so the range is checked here; "25:00" or
        // "18:60" returns 0.
        if (h > 23 || m > 59) return 0;
        long now = System.currentTimeMillis();
        // Uses the device's default time zone, so the typed time is local wall-clock time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now also rolls over to tomorrow. At 03:00, "02:30" gives tomorrow 02:30
        // and "9:05" gives today 09:05. Adding a calendar day keeps the wall-clock time across a
        // daylight-saving change.
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }
}
