package za.co.lannelor.epub;

import android.text.Html;
import android.text.Spanned;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Turns an HTML page into styled text.
 */
public class HtmlSpanner {
    public Spanned fromHtml(Reader reader) throws IOException {
        // Reads the whole page into one string before converting it; the reader is not closed
        // here.
        return Html.fromHtml(IOUtils.toString(reader));
    }
}
