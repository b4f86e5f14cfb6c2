/*
 * Exercises MainActivity under a fixed time zone and clock: the setup gate, the prayer
 * notification rendered on opening, and the add form end to end, from typed text through stored
 * JSON to armed alarms. open() writes the setup flag before building the activity. The helpers
 * fill the form by hint and click by label through Screens, then read back the alarms whose
 * intents carry a title.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eg.abdo.salatak")
public class MainActivityTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Fixes the zone so nextAt and PrayerCalc produce the expected instants whatever the
        // host's zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        SystemClock.setCurrentTimeMillis(1782000000000L);   // 2026-06-21 03:00 in Cairo
    }

    private MainActivity open(boolean setupDone) {
        // apply() updates the in-memory preferences at once, so onCreate reads the flag just
        // written.
        c.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("setup_done", setupDone).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<Long> reminderAlarms() {
        List<Long> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager)
                c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only reminder alarms carry a "title" extra; this drops the prayer refresh alarm that
            // opening the activity arms.
            if (shadowOf(a.operation).getSavedIntent().hasExtra("title")) at.add(a.triggerAtTime);
        }
        // Sorted so the assertion does not depend on the shadow's ordering.
        Collections.sort(at);
        return at;
    }

    /**
     * Leaves the details field empty, which add() accepts.
     */
    private void add(MainActivity a, String title, String time) {
        Screens.find(a, "العنوان").setText(title);
        Screens.find(a, "الساعة، زي 18:30").setText(time);
        Screens.find(a, "ضيف التذكير").performClick();
    }

    @Test
    public void beforeSetupTheLauncherHandsOnToSetup() {
        MainActivity a = open(false);
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The activity finished instead of showing the form, so nothing after the gate ran.
        assertTrue(a.isFinishing());
    }

    @Test
    public void afterSetupTheStatusNotificationShowsTheNextPrayer() {
        open(true);
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // At 03:00 the first computed time is still ahead, so the headline ends with the first
        // name in PrayerCalc's list.
        assertTrue(shadowOf(nm).getNotification(PrayerStatus.ID).extras
                .getString(Notification.EXTRA_TEXT).endsWith("على الفجر"));
    }

    @Test
    public void addedRemindersEachSetAnAlarm() {
        MainActivity a = open(true);
        add(a, "الدوا", "02:30");   // passed already today: tomorrow
        add(a, "المية", "9:05");
        // 09:05 today, and 02:30 tomorrow.
        assertEquals(Arrays.asList(1782021900000L, 1782084600000L), reminderAlarms());
        // The result line shows the count of 2 armed alarms in Arabic-Indic digits.
        assertNotNull(Screens.find(a, "المنبهات المتظبطة: ٢"));
    }

    @Test
    public void anEmptyTitleOrABadTimeStoresNothing() {
        MainActivity a = open(true);
        // A blank title trims to empty, 25:00 fails the hour range and a word fails the pattern;
        // each is refused before anything is stored.
        add(a, " ", "10:00");
        add(a, "الدوا", "25:00");
        add(a, "الدوا", "بكرة");
        assertTrue(reminderAlarms().isEmpty());
        assertEquals("[]", c.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE)
                .getString(Scheduler.KEY_JSON, "[]"));
        assertNotNull(Screens.find(a, "اكتب عنوان وساعة زي 18:30"));
    }
}
