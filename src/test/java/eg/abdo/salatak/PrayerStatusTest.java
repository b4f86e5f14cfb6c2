/*
 * Pins down how PrayerStatus renders and refreshes its notification under a fixed zone and clock.
 * It covers which stored entry is counted down to, how remaining milliseconds become whole minutes
 * and wording, when the notification disappears, the fallback to computed times when nothing is
 * stored, and where the next refresh alarm lands. render() stores a list and renders it in one
 * step; headline() reduces that to a single entry a given number of milliseconds ahead.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eg.abdo.salatak")
public class PrayerStatusTest {

    private static final long NOW = 1782000000000L;   // 2026-06-21 03:00 in Cairo
    private final Context c = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        SystemClock.setCurrentTimeMillis(NOW);
    }

    /**
     * Returns the notification under PrayerStatus.ID, or null when update() removed it or never
     * posted it.
     */
    private Notification render(String times) {
        PrayerStatus.save(c, times);
        PrayerStatus.update(c);
        return shadowOf(nm).getNotification(PrayerStatus.ID);
    }

    private String headline(long left) {
        return render("[{\"n\":\"المغرب\",\"at\":" + (NOW + left) + "}]")
                .extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void countsDownToTheFirstFutureEntryAndListsTheRest() {
        // The entry a minute ago is skipped, so the countdown targets the one 5 minutes ahead. The
        // big text adds the remaining entries at local clock times, NOW + 35,100,000 ms being
        // 12:45, and leaves out the past one.
        Notification n = render("[{\"n\":\"العشاء\",\"at\":" + (NOW - 60000) + "},"
                + "{\"n\":\"الفجر\",\"at\":" + (NOW + 300000) + "},"
                + "{\"n\":\"الظهر\",\"at\":" + (NOW + 35100000) + "}]");
        assertEquals("فاضل ٥ دقايق على الفجر", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("فاضل ٥ دقايق على الفجر\nالفجر ٣:٠٥ · الظهر ١٢:٤٥",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void countingRulesRoundMinutesUp() {
        // Minutes round up: 1 ms and 60,000 ms both count as 1, 60,001 as 2 and 120,001 as 3. The
        // wording takes separate forms for 1, for 2, for 3 to 10, and for 11 and up.
        assertEquals("فاضل دقيقة على المغرب", headline(1));
        assertEquals("فاضل دقيقة على المغرب", headline(60000));
        assertEquals("فاضل دقيقتين على المغرب", headline(60001));
        assertEquals("فاضل ٣ دقايق على المغرب", headline(120001));
        assertEquals("فاضل ١٠ دقايق على المغرب", headline(600000));
        assertEquals("فاضل ١١ دقيقة على المغرب", headline(600001));
    }

    @Test
    public void nothingLeftTodayRemovesTheNotification() {
        // Posts a notification first, so the null result that follows shows it was cancelled
        // rather than never posted.
        render("[{\"n\":\"العشاء\",\"at\":" + (NOW + 60000) + "}]");
        // An entry due right now counts as passed.
        assertNull(render("[{\"n\":\"العشاء\",\"at\":" + NOW + "}]"));
    }

    @Test
    public void withNothingSavedTodaysComputedTimesAreUsed() throws Exception {
        // render(null) stores nothing, so update() must fall back to today's computed times. The
        // expected minutes use the same round-up, (ms + 59,999) / 60,000, and the wording for 11
        // and up, since the first computed time is over an hour after NOW.
        long fajr = new JSONArray(PrayerCalc.jsonForToday()).getJSONObject(0).getLong("at");
        assertEquals("فاضل " + PrayerStatus.arDigits(String.valueOf((fajr - NOW + 59999) / 60000))
                + " دقيقة على الفجر", render(null).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refreshIsArmedOnTheNextTenMinuteBoundary() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        // At 03:04:30 the next ten-minute boundary is 03:10:00, and the alarm is set 3 seconds
        // after it, at NOW + 603,000.
        SystemClock.setCurrentTimeMillis(NOW + 270000);   // 03:04:30
        PrayerStatus.scheduleNext(c);
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(NOW + 600000 + 3000, a.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName());

        // Here 03:10:03 would be only 18 seconds away, so the alarm is set a full ten minutes on
        // from now instead.
        SystemClock.setCurrentTimeMillis(NOW + 585000);   // 03:09:45: 03:10:03 is too near
        PrayerStatus.scheduleNext(c);
        assertEquals(NOW + 585000 + 600000, alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
