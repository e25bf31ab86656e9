/*
 * Makes a copy of a served EPUB with one extra display-options entry, then reads both books
 * through EpubReader and Package. Only the copy must be reported as pre-paginated.
 */
package za.co.lannelor.epub;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import za.co.lannelor.Downloads;
import za.co.lannelor.epub.readium.model.Package;
import za.co.lannelor.epub.util.EpubReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EpubLayoutTest {
    /**
     * The JUnit rule creates the folder that holds the rewritten book and deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A reflowable book turns fixed-layout with Apple's fixed-layout display option; the package tells the renderer. */
    @Test
    public void appleFixedLayoutOptionMakesTheBookPrePaginated() throws Exception {
        File plain = Downloads.served("coastal-route.epub");
        File apple = folder.newFile("apple.epub");
        try (java.util.zip.ZipFile source = new java.util.zip.ZipFile(plain);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apple))) {
            for (Enumeration<? extends ZipEntry> entries = source.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Each entry is copied by name and content only. The new ZipEntry takes none of
                // the source entry's other fields, so every entry is written with
                // ZipOutputStream's default deflate compression.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(source.getInputStream(entry).readAllBytes());
            }
            // The added entry sets fixed-layout to true for every platform name.
            out.putNextEntry(new ZipEntry("META-INF/com.apple.ibooks.display-options.xml"));
            out.write(("<display_options><platform name=\"*\"><option name=\"fixed-layout\">true</option>"
                    + "</platform></display_options>").getBytes(StandardCharsets.UTF_8));
        }

        assertEquals("reflowable", layoutOf(plain));
        assertEquals("pre-paginated", layoutOf(apple));
    }

    private static String layoutOf(File file) throws Exception {
        // The book is read lazily through the jazzlib ZipFile, not java.util.zip, and the layout
        // is the rendition_layout value of the Package's JSON form.
        Book book = new EpubReader().readEpubLazy(new ZipFile(file), "UTF-8");
        return new Package(book).toJSON().getString("rendition_layout");
    }
}
