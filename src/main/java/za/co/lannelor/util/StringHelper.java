/*
 * String helpers for bind placeholder lists, repetition, search-match highlighting, whitespace
 * collapsing and null-tolerant reads of Gson elements.
 */
package za.co.lannelor.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper
{
    /**
     * For example, n = 3 gives "?, ?, ?" and n = 0 gives an empty string; a negative n throws
     * NegativeArraySizeException.
     */
    public static String makePlaceHolders(int n)
    {
        String[] placeHolders = new String[n];
        Arrays.fill(placeHolders, "?");
        return TextUtils.join(", ", placeHolders);
    }

    public static String repeat(String val, int count)
    {
        // The buffer is presized to the final length; a negative count makes the capacity
        // negative, which throws.
        StringBuilder buf = new StringBuilder(val.length() * count);

        while (count-- > 0)
        {
            buf.append(val);
        }
        return buf.toString();
    }

    public static Spannable highlightText(Pattern pattern, String text){
        Spannable wordSpan = new SpannableString(text);
        Matcher highlight = pattern.matcher(text);
        while (highlight.find()) {
            // Each match gets a yellow background span; a zero-length match adds an empty span.
            wordSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), highlight.start(), highlight.end(), 0);
        }

        return wordSpan;
    }

    public static String removeExtraSpaces(String text){
        // Collapses every run of whitespace, tabs and newlines included, into one space without
        // trimming the ends; null is returned unchanged.
        return (text != null ? text.replaceAll("\\s+", " ") : text);
    }

    public static String getNullAsEmptyString(JsonElement jsonElement) {
        // A JSON null maps to "" here and to -1 in getNullAsInt; a Java null argument throws
        // NullPointerException.
        return jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
    }

    public static int getNullAsInt(JsonElement jsonElement) {
        return jsonElement.isJsonNull() ? -1 : jsonElement.getAsInt();
    }
}
