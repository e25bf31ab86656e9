/*
 * Holds shared locale, currency and date formats fixed to a South African English locale, so that
 * parsing and display don't depend on the device settings.
 */
package za.co.lannelor.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Locale Utilities.
 *
 */
public abstract class LocaleUtil {

    public static final Locale DEFAULT_LOCALE               = new Locale("ENG", "ZA");
    public static final NumberFormat DEFAULT_PRICE_FORMAT   = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);
    /**
     * Used to parse licence expiry strings: date, T, time with milliseconds, then a numeric zone
     * offset such as +0200.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", DEFAULT_LOCALE);
    public static final SimpleDateFormat DATETIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
    public static final SimpleDateFormat DATETIME_FORMAT_DMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", DEFAULT_LOCALE);
    /**
     * Display format with a short year and a 12-hour clock plus an AM/PM marker.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_DISPLAY = new SimpleDateFormat("dd/M/yy hh:mm a", DEFAULT_LOCALE);

}
