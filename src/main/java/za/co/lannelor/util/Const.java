package za.co.lannelor.util;

import android.os.Environment;
import android.util.Patterns;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Const {

    /**
     * Download / synchronizing stuff
     */
    public static final String EXTERNAL_FILE_TYPE_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    /**
     * Networking stuff
     */
    public static final long API_TIMEOUT_NORMAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * Anchored only at the end. The characters allowed are letters, digits, @, _, - and the dot.
     */
    public static final Pattern PATTERN_USERNAME = Pattern.compile("([A-Za-z0-9\\@\\_\\-\\.]+){1,75}$");
    /**
     * Like the username pattern, but it also allows #, and its A-z range also takes [ \ ] ^ and `.
     */
    public static final Pattern PATTERN_PASSWORD = Pattern.compile("([A-z0-9\\#\\@\\_\\-\\.]+){1,75}$");
    public static final Pattern PATTERN_EMAIL = Patterns.EMAIL_ADDRESS;
}
