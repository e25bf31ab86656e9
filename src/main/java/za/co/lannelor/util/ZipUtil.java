/*
 * Zip helpers: one searches an open ZipFile for an entry by partial name, and the other packs a
 * directory's contents into a new archive with zip4j.
 */
package za.co.lannelor.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.lang.StringUtils;

public class ZipUtil {
    /**
     * Returns the first entry, in the archive's entry order, whose path contains any of the given
     * strings ignoring case, or null when nothing matches or the list is empty. Example:
     * ["index.html"] matches OEBPS/Index.HTML.
     */
    public static ZipEntry findZipEntry(ZipFile zipFile, List<String> filenames) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        ZipEntry matchedEntry = null;
        boolean contains = false;
        while (entries.hasMoreElements()) {
            matchedEntry = entries.nextElement();

            for(String s : filenames) {
                // case-insensitive substring match anywhere in the entry path
                if (StringUtils.containsIgnoreCase(matchedEntry.getName(), s)) {
                    contains = true;
                    break;
                }
            }

            if(contains) {
                break;
            }
        }

        if(!contains) {
            matchedEntry = null;
        }
        return matchedEntry;
    }

    /**
     * Throws IOException before anything is written when dir is missing or is not a directory.
     */
    static File zipDir(File dir, File out) throws ZipException, IOException {
        if (!dir.exists()) {
            throw new IOException("Directory to zip doesn't exist: " + dir);
        }
        if(!dir.isDirectory()) {
            throw new IOException("Not a dir, not zipping: " + dir);
        }
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
        // Without the root folder, entries are stored relative to dir, so dir/a.txt becomes a.txt.
        zipParams.setIncludeRootFolder(false);

        net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(out);
        zipFile.addFolder(dir, zipParams);
        return zipFile.getFile();
    }
}
