/*
 * Computes five prayer times for one local day at a fixed latitude and longitude and returns them
 * as a JSON array of name and epoch-millisecond pairs. jsonFor finds the date in the device's time
 * zone and uses midnight UTC of that date as its base. It evaluates the sun's position once, at
 * noon UT of that date. Each time is then solar noon plus or minus the hour angle, from hourAngle,
 * at which the sun reaches a given altitude. jsonForToday does the same for the current clock.
 */
package eg.abdo.salatak;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's five prayer times for Cairo, worked out from the sun's position: solar declination and
 * equation of time for the date, with the Egyptian General Authority of Survey's angles.
 */
public class PrayerCalc {

    /**
     * Degrees, with north and east positive; LAT feeds every hour angle, while LNG affects only
     * the time of solar noon.
     */
    private static final double LAT = 30.0444;
    private static final double LNG = 31.2357;
    /**
     * Depression angles in degrees below the horizon; each is negated into an altitude before
     * being passed to hourAngle.
     */
    private static final double FAJR_ANGLE = 19.5;
    private static final double ISHA_ANGLE = 17.5;
    private static final double SUNSET_ANGLE = 0.833;
    /**
     * Paired by index with the hours array below, so the two must keep the same order.
     */
    private static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    /** JSON array of {"n": name, "at": epoch millis}, in ascending order, for today. */
    public static String jsonForToday() {
        return jsonFor(System.currentTimeMillis());
    }

    /** The same for the day, in the device's time zone, that holds the given instant. */
    static String jsonFor(long instant) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(instant);
        // clear() zeroes the time fields, so midnightUtc is exactly 00:00 UTC of the local date.
        // The date comes from local because just after local midnight east of Greenwich the UTC
        // date is still the day before.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        long midnightUtc = utc.getTimeInMillis();

        // Days from the J2000 epoch (2000-01-01 12:00 UT) to noon of this date.
        double d = (midnightUtc - 946728000000L) / 86400000.0 + 0.5;
        // In degrees, g is the sun's mean anomaly, q its mean longitude, l its ecliptic longitude
        // and e the obliquity; ra is the right ascension in hours and decl the declination in
        // radians.
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double decl = Math.asin(Math.sin(e) * Math.sin(l));
        // Mean longitude in hours minus right ascension gives the equation of time. Because q
        // grows without bound, the difference is reduced by the nearest multiple of 24, so 23.9
        // becomes −0.1 hours.
        double eqt = q / 15 - ra;
        eqt -= 24 * Math.round(eqt / 24);

        double phi = Math.toRadians(LAT);
        double noon = 12 - LNG / 15 - eqt;   // hours after midnight UT
        // At noon the sun's zenith distance is |phi − decl|, so a stick's noon shadow is its
        // height times tan of that. This altitude is where the shadow equals the stick plus that
        // noon shadow, since cot(altitude) = 1 + tan|phi − decl|.
        double asrAltitude = Math.atan(1 / (1 + Math.tan(Math.abs(phi - decl))));
        // The first entry is the only one before noon, so its hour angle is subtracted. With eqt
        // 0, noon is 12 − 31.2357/15 ≈ 9.918 hours after UT midnight.
        double[] hours = {
                noon - hourAngle(-Math.toRadians(FAJR_ANGLE), phi, decl),
                noon,
                noon + hourAngle(asrAltitude, phi, decl),
                noon + hourAngle(-Math.toRadians(SUNSET_ANGLE), phi, decl),
                noon + hourAngle(-Math.toRadians(ISHA_ANGLE), phi, decl)};

        JSONArray arr = new JSONArray();
        // JSONObject.put declares the checked JSONException, hence the catch; the returned text
        // holds whatever entries were added.
        try {
            for (int i = 0; i < NAMES.length; i++) {
                arr.put(new JSONObject().put("n", NAMES[i])
                        .put("at", midnightUtc + Math.round(hours[i] * 3600000)));
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    /** Hours between solar noon and the time the sun stands at the given altitude. */
    private static double hourAngle(double altitude, double phi, double decl) {
        // cos H = (sin h − sin φ sin δ)/(cos φ cos δ), and degrees divided by 15 give hours. With
        // altitude 0 and decl 0 the result is 6.
        double cos = (Math.sin(altitude) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        return Math.toDegrees(Math.acos(cos)) / 15;
    }
}
