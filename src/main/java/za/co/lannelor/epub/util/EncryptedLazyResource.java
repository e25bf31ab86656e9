/*
 * A resource whose bytes are read from the EPUB zip on first access, decrypted whole with a cipher
 * and then kept in memory. getData loads once through getDecryptedData, which opens the entry
 * through getResourceStream and runs cipher.doFinal over all of its bytes. getInputStream wraps
 * the decrypted bytes in a fresh stream on every call.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.LazyResource;
import nl.siegmann.epublib.domain.ResourceInputStream;
import nl.siegmann.epublib.util.IOUtil;

public class EncryptedLazyResource extends LazyResource {
    private String filename;
    private Cipher cipher;

    /**
     * Starts as the size passed in, is replaced by the entry's size whenever the entry is opened,
     * and sets how many bytes are read before decryption.
     */
    private long cachedSize;

    public EncryptedLazyResource(String fileName, long size, String href, Cipher cipher) {
        super(fileName, size, href);

        this.filename = fileName;
        this.cachedSize = size;
        this.cipher = cipher;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(getData());
    }

    /**
     * The contents of the resource as a byte[]
     * If this Resource was lazy-loaded and the data was not yet loaded, then this call will cause the data to be loaded from the zip file.
     * @return The contents of the resource
     * @throws IOException
     */
    @Override
    public byte[] getData() throws IOException {
        // Once a load succeeds the bytes are cached, so later calls neither reopen the zip nor
        // decrypt again; a failed load leaves data null, so the next call tries again.
        if (data == null) {
            Log.v("EncryptedLazyResource", "Initializing resource " + filename + "#" + getHref());
            byte[] readData = getDecryptedData();

            if (readData == null) {
                throw new IOException("Could not load the contents of entry " + getHref() + " from epub file " + filename);
            }

            data = readData;
        }

        return data;
    }

    public InputStream getResourceStream() throws IOException {
        // Each call opens its own ZipFile by file name and passes it along with the entry stream.
        ZipFile zipFile = new ZipFile(filename);
        ZipEntry zipEntry = zipFile.getEntry(originalHref);

        if (zipEntry == null) {
            zipFile.close();
            throw new IllegalStateException("Cannot find entry " + originalHref + " in epub file " + filename);
        }

        cachedSize = zipEntry.getSize();

        return new ResourceInputStream(zipFile.getInputStream(zipEntry), zipFile);
    }

    private byte[] getDecryptedData() throws IOException {
        InputStream zipInputStream = getResourceStream();
        byte[] decryptedData;

        try {
            byte[] data = IOUtil.toByteArray(zipInputStream, (int) cachedSize);

            // doFinal decrypts the whole entry in one step and returns the cipher to its
            // initialised state, so the same cipher can decrypt the next resource.
            decryptedData = cipher.doFinal(data);

            Log.v("EncryptedLazyResource", "Reading encrypted data " + cachedSize + "bytes");
        } catch (Exception e) {
            zipInputStream.close();
            throw new IOException("Unable decrypt contents of entry " + getHref() + " from epub file " + filename, e);
        }

        zipInputStream.close();

        return decryptedData;
    }
}
