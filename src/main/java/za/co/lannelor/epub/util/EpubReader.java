/*
 * Extends the epublib reader so that lazily read books also take layout hints from the Apple
 * iBooks display-options file. After the parent reads the book, readAppleDisplayOptions looks for
 * that entry. If it is present and a fixed-layout option is true, the rendition layout is set to
 * pre-paginated.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EpubReader extends nl.siegmann.epublib.epub.EpubReader {
    public static final String TAG = EpubReader.class.getSimpleName();

    @Override
    public Book readEpubLazy(ZipFile zipFile, String encoding) throws IOException {
        Book book = super.readEpubLazy(zipFile, encoding);

        readAppleDisplayOptions(book, zipFile, encoding);

        return book;
    }

    private void readAppleDisplayOptions(Book book, ZipFile zipFile, String encoding) {
        try {
            ZipEntry displayOptionsEntry = zipFile.getEntry("META-INF/com.apple.ibooks.display-options.xml");

            // A missing entry, or one that is a directory, is skipped and the book is returned
            // unchanged.
            if (displayOptionsEntry != null && !displayOptionsEntry.isDirectory()) {
                Resource resource = ResourceUtil.createResource(displayOptionsEntry, zipFile.getInputStream(displayOptionsEntry));
                Document displayOptionsDoc = ResourceUtil.getAsDocument(resource);

                if (displayOptionsDoc != null) {
                    RenditionLayout renditionLayout = new RenditionLayout(book.getMetadata());
                    NodeList optionNodes = displayOptionsDoc.getElementsByTagName("option");

                    for (int i = 0; i < optionNodes.getLength(); i++) {
                        Node optionNode = optionNodes.item(i);
                        String optname = optionNode.getAttributes().getNamedItem("name").getNodeValue();
                        String optval = optionNode.getTextContent();

                        switch (optname.toLowerCase()) {
                            case "fixed-layout":
                                // The value counts as true for "true" in any letter case or for
                                // "1"; "TRUE" and "1" select pre-paginated, while "yes" leaves the
                                // layout unchanged.
                                if (Boolean.valueOf(optval) || optval.equalsIgnoreCase("1")) {
                                    renditionLayout.setLayout("pre-paginated");
                                }

                                break;
                            // Other named options, and any unknown names, are read but ignored.
                            case "open-to-spread":
                            case "specified-fonts":
                            case "interactive":
                            case "orientation-lock":
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (SAXException | ParserConfigurationException | IOException e) {
            // Parse and read errors are only logged, so the book still loads when the options file
            // is malformed.
            Log.e(TAG, "Error parsing META-INF/com.apple.ibooks.display-options.xml", e);
        }
    }
}
