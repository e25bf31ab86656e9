/*
 * Walks each zip entry once, skipping directories, and builds every resource in one of three ways:
 * entries named in the encrypted list become decrypting lazy resources, entries whose media type
 * is in the lazy list become plain lazy resources, and all others are read into memory at once.
 * XHTML resources then get the default encoding, and the filled collection is returned.
 */
package za.co.lannelor.epub.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.LazyResource;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.ResourceUtil;

/**
 * Loads the resources of an EPUB zip as epublib's ResourcesLoader does, except that every entry
 * listed as encrypted becomes an EncryptedLazyResource, decrypted with the cipher when first read.
 */
public class EncryptedResourcesLoader {
    /**
     * The one cipher handed to every encrypted resource this loader builds.
     */
    private final Cipher cipher;
    private final List<String> encryptedFiles;

    public EncryptedResourcesLoader(Cipher cipher, List<String> encryptedFiles) {
        this.cipher = cipher;
        this.encryptedFiles = encryptedFiles;
    }

    public Resources loadResources(ZipFile zipFile, String defaultHtmlEncoding, List<MediaType> lazyLoadedTypes) throws IOException {
        Resources resources = new Resources();
        Enumeration<?> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();

            if (entry == null || entry.isDirectory()) {
                continue;
            }

            String href = entry.getName();
            Resource resource;

            // Checked first, so an encrypted entry is never read as plain bytes, even when its
            // type is in the lazy list; the match is on the exact entry name.
            if (encryptedFiles.contains(href)) {
                resource = new EncryptedLazyResource(zipFile.getName(), entry.getSize(), href, cipher);
            } else if (lazyLoadedTypes != null && lazyLoadedTypes.contains(MediatypeService.determineMediaType(href))) {
                resource = new LazyResource(zipFile.getName(), entry.getSize(), href);
            } else {
                // Reads the entry now through the zip's stream; an I/O failure here ends the whole
                // load with IOException.
                resource = ResourceUtil.createResource(entry, zipFile.getInputStream(entry));
            }

            // Compared by identity with epublib's XHTML constant.
            if (resource.getMediaType() == MediatypeService.XHTML) {
                resource.setInputEncoding(defaultHtmlEncoding);
            }

            resources.add(resource);
        }

        return resources;
    }
}
