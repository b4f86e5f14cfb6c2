/*
 * This screen walks the user through three system settings so reminders can fire while the app is
 * in the background. The layout is built in code as a scroll view holding one vertical column.
 * There is a button for notification permission and one for exact alarms, with a help note and a
 * button that opens the app's settings page. A further button handles battery optimisation. The
 * last button records that setup is done and opens `MainActivity`. Each button opens a system
 * screen, and when that screen is unavailable it falls back to a more general one or does nothing.
 */
package eg.abdo.salatak;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SetupActivity extends Activity {

    /**
     * Request code attached to the notification permission request so its result can be
     * identified.
     */
    private static final int REQ_NOTIF = 11;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp, so the spacing differs between screen
        // densities.
        box.setPadding(48, 110, 48, 48);
        scroll.setBackgroundColor(0xFFF7F5F0);

        TextView head = new TextView(this);
        head.setText("عشان التذكيرات توصل وانت بره التطبيق");
        head.setTextSize(20);
        head.setTextColor(0xFF1F2C27);
        // Right gravity aligns the Arabic text to the right edge, as expected for right-to-left
        // reading.
        head.setGravity(Gravity.RIGHT);
        box.addView(head);

        TextView sub = new TextView(this);
        sub.setText("محتاجين ٣ حاجات بسيطة، وبعدها التطبيق بيشتغل من غير نت خالص.");
        sub.setTextSize(14);
        sub.setTextColor(0xFF5A6A63);
        sub.setGravity(Gravity.RIGHT);
        sub.setPadding(0, 12, 0, 28);
        box.addView(sub);

        // 1 — notification permission (Android 13+)
        Button bNotif = new Button(this);
        bNotif.setText("١) اسمح بالإشعارات");
        bNotif.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Before Android 13 there is no runtime notification permission, so on those
                // versions the button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQ_NOTIF);
                }
            }
        });
        box.addView(bNotif);

        // 2 — exact alarms (Android 12+)
        Button bExact = new Button(this);
        bExact.setText("٢) اسمح بالمنبهات الدقيقة");
        bExact.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // The package URI targets this app's own entry; if no activity handles the
                        // intent, `startActivity` throws and the app settings page is opened
                        // instead.
                        startActivity(new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        openAppSettings();
                    }
                } else {
                    // Before Android 12 exact alarms need no grant, so the general app settings
                    // page is shown instead.
                    openAppSettings();
                }
            }
        });
        box.addView(bExact);

        TextView help = new TextView(this);
        // The note explains how to allow restricted settings from the app details page, which is
        // the page the next button opens.
        help.setText("لو الزرار ده مش بيتفتح: أندرويد بيقفل «الإعدادات المقيدة» على "
                + "التطبيقات اللي مش من المتجر. من صفحة إعدادات التطبيق اللي تحت، "
                + "دوس على النقطتين ⋮ فوق يمين ← «السماح بالإعدادات المقيدة»، "
                + "وبعدها ارجع للزرار ده تاني.");
        help.setTextSize(12.5f);
        help.setTextColor(0xFF7D8B85);
        help.setGravity(Gravity.RIGHT);
        help.setPadding(0, 4, 0, 12);
        box.addView(help);

        Button bSettings = new Button(this);
        bSettings.setText("افتح إعدادات التطبيق في أندرويد");
        bSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openAppSettings(); }
        });
        box.addView(bSettings);

        // 3 — battery optimization
        Button bBatt = new Button(this);
        bBatt.setText("٣) شيل تحسين البطارية لمسار");
        bBatt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The per-app exemption dialog is tried first; on failure the general optimisation
                // list is opened, and if that also fails the tap does nothing.
                try {
                    startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception ignore) {}
                }
            }
        });
        box.addView(bBatt);

        Button bDone = new Button(this);
        bDone.setText("تمام، افتح مسار");
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag is written to the same file as `Scheduler` and is set even if none of
                // the permissions were granted.
                getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE)
                        .edit().putBoolean("setup_done", true).apply();
                startActivity(new Intent(SetupActivity.this, MainActivity.class));
                // Finishing removes this screen from the back stack, so Back in `MainActivity`
                // doesn't return here.
                finish();
            }
        });
        box.addView(bDone);

        scroll.addView(box);
        setContentView(scroll);
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            // A failure here is swallowed, so when no settings screen is available the tap simply
            // does nothing.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }
}
