/*
 * Walks the app's startup as a launcher tap would. It resolves the launcher intent, builds that
 * activity and prints every text and hint on its screen, then repeats with whatever activity the
 * previous one started during setup. It asserts nothing and only writes to standard output.
 */
package eg.abdo.salatak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the app's host: opens the manifest's launcher activity, follows
 * each activity that it hands on to, and prints what every screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent next = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        while (next != null) {
            // asSubclass fails with ClassCastException if a started component is not an activity.
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume, so anything onCreate starts is already
            // recorded.
            Activity a = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("== " + type.getSimpleName());
            print(a.getWindow().getDecorView());
            // The loop ends once a screen starts nothing while being set up.
            next = shadowOf(a).getNextStartedActivity();
        }
    }

    /**
     * Depth-first walk; buttons and inputs are TextViews too, so a button prints its label and an
     * empty input prints its hint in brackets.
     */
    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
