/*
 * Turns a fired alarm broadcast into work. An intent carrying PrayerStatus.ACTION re-renders the
 * prayer-times notification and arms the next refresh. Any other intent is treated as a reminder,
 * and its "id", "title" and "body" extras become a notification. Reminder notifications share one
 * high-importance channel, created on first use, and each is keyed by a number derived from the
 * reminder id, so every reminder gets its own notification and tapping it opens MainActivity.
 */
package eg.abdo.salatak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives both kinds of alarm: the ten-minute refresh of the prayer-times notification, and the
 * reminders that {@link Scheduler} sets, which it posts on a channel with sound.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Channel id that reminder notifications are posted to; tests also look it up to check the
     * channel's importance.
     */
    public static final String CHANNEL = "masar_reminders";

    @Override
    public void onReceive(Context c, Intent intent) {
        // Refresh alarms are told apart by their action alone; the return keeps them from reaching
        // the reminder path below.
        if (PrayerStatus.ACTION.equals(intent.getAction())) {
            PrayerStatus.update(c);
            PrayerStatus.scheduleNext(c);
            return;
        }
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist only from Android O on, so older devices skip this and take their sound
        // and priority from the builder further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "التذكيرات", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("تذكيراتك في معادها");
            nm.createNotificationChannel(ch);
        }
        // The same number Scheduler uses as the alarm's request code, one for each reminder.
        int id = Math.abs(String.valueOf(intent.getStringExtra("id")).hashCode());

        // A missing "id" extra still yields a number, because String.valueOf turns null into the
        // text "null". NEW_TASK is needed to start an activity from a receiver's context, and
        // CLEAR_TOP clears any activities above an existing MainActivity in its task.
        Intent open = new Intent(c, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The reminder's number is the request code as well, so two reminders' content intents
        // stay separate. FLAG_UPDATE_CURRENT refreshes an existing one with the same code, and
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Below O there is no channel, so high priority and the default sound, vibration and
        // lights take the channel's place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        // Posting again under the same number replaces that reminder's earlier notification, while
        // different numbers stay side by side.
        nm.notify(id, b.build());
    }
}
