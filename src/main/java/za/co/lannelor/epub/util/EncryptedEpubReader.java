/*
 * Reads an EPUB whose listed entries are encrypted and decrypts them with a supplied cipher.
 * readEpubLazy first collects the entry names from META-INF/encryption.xml. It passes them with
 * the cipher to a resources loader and then builds the book from those resources through the
 * parent reader.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncryptedEpubReader extends EpubReader {
    private static final String TAG = EncryptedEpubReader.class.getSimpleName();

    private Cipher cipher;

    public EncryptedEpubReader(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public Book readEpubLazy(ZipFile zipFile, String encoding, List<MediaType> lazyLoadableTypes) throws IOException {
        List<String> encryptedFiles = readEncryptionList(zipFile);
        EncryptedResourcesLoader resourcesLoader = new EncryptedResourcesLoader(cipher, encryptedFiles);
        Resources resources = resourcesLoader.loadResources(zipFile, encoding, lazyLoadableTypes);

        return readEpub(resources);
    }

    /**
     * Any failure, including a missing encryption.xml, is logged and returns the names gathered so
     * far, which may be none.
     */
    private List<String> readEncryptionList(ZipFile zipFile) {
        List<String> files = new ArrayList<>();

        try {
            ZipEntry encryptionList = zipFile.getEntry("META-INF/encryption.xml");
            Resource resource = ResourceUtil.createResource(encryptionList, zipFile.getInputStream(encryptionList));
            Document dom = ResourceUtil.getAsDocument(resource);

            if (dom == null) {
                throw new Exception("Could not load the encryption list as dom document");
            }

            NodeList encryptedData = dom.getDocumentElement().getElementsByTagName("encrypted-data");

            for (int i = 0; i < encryptedData.getLength(); i++) {
                Element item = (Element) encryptedData.item(i);
                // The entry name is taken from the value of the first child node of each
                // encrypted-data element, so that node must be the text holding the path.
                files.add(item.getChildNodes().item(0).getNodeValue());
            }

            Log.v(TAG, dom.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error reading encryption list", e);
        }

        return files;
    }

}
