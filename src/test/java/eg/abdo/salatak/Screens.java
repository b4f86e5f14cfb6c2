/*
 * Lets tests reach views on screens built in code, which have no resource ids, by the text or hint
 * they show. The search runs depth-first from the window's decor view and returns the first match,
 * or null if none; callers treat null as a failure.
 */
package eg.abdo.salatak;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view on a screen built in code by the text or the hint that it shows. */
final class Screens {

    static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
