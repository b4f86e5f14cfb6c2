/*
 * Drives AlarmReceiver through real alarms. Each test stores data with Scheduler or PrayerStatus,
 * lets them arm alarms on the shadow AlarmManager, fires those alarms and idles the main looper so
 * the broadcasts reach onReceive, then inspects the shadow NotificationManager. One test covers
 * the reminder path: two reminders posted as separate notifications on the high-importance
 * channel. The other covers the refresh path, which must render the countdown and arm the next
 * refresh.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's own classes are instrumented so that their clock is the one the test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eg.abdo.salatak")
public class AlarmReceiverTest {

    /**
     * Fixed clock that both tests measure from; every stored time is an offset from it.
     */
    private static final long NOW = 1782000000000L;
    private final Context c = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // Runs before each test, so the clock reads made by Scheduler and PrayerStatus see NOW.
        SystemClock.setCurrentTimeMillis(NOW);
    }

    @Test
    public void firedRemindersArePostedSideBySide() {
        // Two reminders, one and one and a half minutes ahead; "b" has no body, which the receiver
        // passes on as null text.
        Scheduler.save(c, "[{\"id\":\"a\",\"title\":\"الدوا\",\"body\":\"بعد الأكل\",\"at\":"
                + (NOW + 60000) + "},{\"id\":\"b\",\"title\":\"المية\",\"at\":" + (NOW + 90000) + "}]");
        // Both are in the future, so both get an alarm.
        assertEquals(2, Scheduler.reschedule(c));
        // Fires the two armed reminders in turn; the broadcasts are delivered only once the main
        // looper idles.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(c.getMainLooper()).idle();

        // Distinct ids give distinct notification numbers, so neither replaces the other.
        assertEquals(2, shadowOf(nm).size());
        // Looks up the notification under Math.abs("a".hashCode()), the number the receiver
        // derives from id "a".
        Notification n = shadowOf(nm).getNotification(Math.abs("a".hashCode()));
        assertEquals("الدوا", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بعد الأكل", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlarmReceiver.CHANNEL, n.getChannelId());
        // The channel is created on the first reminder, with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(AlarmReceiver.CHANNEL).getImportance());
    }

    @Test
    public void refreshRendersTheStatusAndArmsTheNextOne() {
        // One entry exactly an hour ahead, so the headline counts 60 minutes.
        PrayerStatus.save(c, "[{\"n\":\"العصر\",\"at\":" + (NOW + 3600000) + "}]");
        PrayerStatus.scheduleNext(c);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(c.getMainLooper()).idle();

        assertEquals("فاضل ٦٠ دقيقة على العصر", shadowOf(nm).getNotification(PrayerStatus.ID)
                .extras.getString(Notification.EXTRA_TEXT));
        // After the refresh, the receiver must have armed another alarm whose intent carries
        // PrayerStatus.ACTION and targets AlarmReceiver, which keeps the cycle going.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(PrayerStatus.ACTION, shadowOf(next.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}
