/*
 * Covers Scheduler.reschedule on entries stored by Scheduler.save: which entries earn an alarm,
 * the count it returns and the request codes it records under KEY_CODES. It also checks that a
 * later run cancels the alarms of the one before, including when the stored text is not JSON.
 * alarmed() reads back the id extra of every alarm on the shadow AlarmManager.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eg.abdo.salatak")
public class SchedulerTest {

    private static final long NOW = 1782000000000L;
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(NOW);
    }

    /** The ids of the reminders that have an alarm. */
    private List<String> alarmed() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager)
                c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("id"));
        }
        return ids;
    }

    @Test
    public void onlyFutureEntriesGetAnAlarm() {
        // A past entry, one only 3 s ahead, one with no time, and two later ones; only the last
        // two are armed, so an entry must lie more than 3000 ms ahead.
        Scheduler.save(c, "[{\"id\":\"past\",\"at\":" + (NOW - 1000) + "},"
                + "{\"id\":\"soon\",\"at\":" + (NOW + 3000) + "},{\"id\":\"none\"},"
                + "{\"id\":\"a\",\"at\":" + (NOW + 3001) + "},{\"id\":\"b\",\"at\":" + (NOW + 60000) + "}]");
        assertEquals(2, Scheduler.reschedule(c));
        assertEquals(List.of("a", "b"), alarmed());
        // Request codes are the absolute value of each id's hashCode, joined by commas in list
        // order.
        assertEquals(Math.abs("a".hashCode()) + "," + Math.abs("b".hashCode()),
                c.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE)
                        .getString(Scheduler.KEY_CODES, ""));
    }

    @Test
    public void aSecondRunCancelsTheAlarmsOfTheFirst() {
        Scheduler.save(c, "[{\"id\":\"a\",\"at\":" + (NOW + 60000) + "},"
                + "{\"id\":\"b\",\"at\":" + (NOW + 60000) + "}]");
        // The first run arms a and b; the second must cancel both through the recorded codes,
        // leaving only c.
        Scheduler.reschedule(c);
        Scheduler.save(c, "[{\"id\":\"c\",\"at\":" + (NOW + 60000) + "}]");
        assertEquals(1, Scheduler.reschedule(c));
        assertEquals(List.of("c"), alarmed());

        // Unparsable text arms nothing and still cancels c.
        Scheduler.save(c, "not json");
        assertEquals(0, Scheduler.reschedule(c));
        assertEquals(List.of(), alarmed());
    }
}
