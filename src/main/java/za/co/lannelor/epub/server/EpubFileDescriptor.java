/*
 * Bundles an open input stream with its href, MIME type and byte size; href is stored but has no
 * getter.
 */
package za.co.lannelor.epub.server;

import java.io.InputStream;

public class EpubFileDescriptor {
    private InputStream inputStream;
    private String href;
    private String mime;
    private long size;

    public EpubFileDescriptor(InputStream inputStream, String href, String mime, long size) {
        this.inputStream = inputStream;
        this.href = href;
        this.mime = mime;
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getMime() {
        return mime;
    }

    public long getSize() {
        return size;
    }
}
