/*
 * Checks SetupActivity's buttons, found by their labels. The final button must store setup_done
 * and hand on to MainActivity. Each numbered step must ask for its permission: the first through a
 * runtime permission request, the other two by opening a settings screen for this package.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly built activity.
     */
    private final SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();

    @Test
    public void doneStoresTheFlagAndOpensTheApp() {
        Screens.find(a, "تمام، افتح مسار").performClick();
        // This is the flag MainActivity checks before showing its form.
        assertTrue(a.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE)
                .getBoolean("setup_done", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachStepAsksForItsPermission() {
        ShadowActivity s = shadowOf(a);
        Screens.find(a, "١) اسمح بالإشعارات").performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                s.getLastRequestedPermission().requestedPermissions);

        Screens.find(a, "٢) اسمح بالمنبهات الدقيقة").performClick();
        // Started intents are taken from the shadow's queue in order, so each step's intent is
        // checked right after its click.
        Intent exact = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The data URI names this app's package so the settings screen opens on it.
        assertEquals("package:eg.abdo.salatak", exact.getDataString());

        Screens.find(a, "٣) شيل تحسين البطارية لمسار").performClick();
        Intent battery = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:eg.abdo.salatak", battery.getDataString());
    }
}
