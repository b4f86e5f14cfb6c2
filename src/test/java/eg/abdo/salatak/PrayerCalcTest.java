/*
 * Checks PrayerCalc.jsonFor against reference instants for one local day in Cairo. It expects five
 * entries with the expected names in order, each time within two minutes of its reference, and the
 * times strictly increasing.
 */
package eg.abdo.salatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerCalcTest {

    @Test
    public void cairoTimesFollowTheSunOnTheLocalDay() throws Exception {
        // The date must be taken in this zone, not in UTC, for the instant below to select the
        // intended day.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        // 2026-06-21 in Cairo's summer time (UTC+3), worked out once from the same formulas with
        // the sun's position taken at each time: 04:08, 12:57, 16:32, 19:59, 21:33.
        long[] expected = {1782004092488L, 1782035811917L, 1782048743350L, 1782061161095L,
                1782066776569L};
        String[] names = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
        // 00:30 local on that day is still the day before in UTC.
        JSONArray arr = new JSONArray(PrayerCalc.jsonFor(1781991000000L));
        assertEquals(5, arr.length());
        for (int i = 0; i < 5; i++) {
            long at = arr.getJSONObject(i).getLong("at");
            assertEquals(names[i], arr.getJSONObject(i).getString("n"));
            // 120000 ms is two minutes. The slack covers the code evaluating the sun once at noon,
            // while the reference took its position at each time. The failure message shows the
            // name and the error in milliseconds.
            assertTrue(names[i] + " " + (at - expected[i]), Math.abs(at - expected[i]) <= 120000);
            if (i > 0) assertTrue(at > arr.getJSONObject(i - 1).getLong("at"));
        }
    }
}
