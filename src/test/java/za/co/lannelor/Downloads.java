package za.co.lannelor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.OpenReaderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The readers' tests' shared start: user 1 (reader) signed in, an item downloaded as DownloadService
 * leaves it, and opened as a tap in the browse list opens it; the screens a reader asks for a
 * result, and what the reader and DownloadService leave behind.
 */
public final class Downloads {
    /**
     * Only static helpers; no instances.
     */
    private Downloads() {
    }

    /** Signs user 1 in, as a sign-in saves and starts the session. */
    public static void signIn() {
        AuthCredentials auth = new AuthCredentials();
        // User id 1 matches the "1_" file prefix and the library rows download() adds.
        auth.setUserId(1);
        auth.setUsername("reader");
        auth.setAuthToken("token-reader");
        auth.setAuthenticated(true);
        UserRepo.save(auth);
        LannelorApplication.one().startUserSession(auth);
    }

    /** The file DownloadService writes for user 1 and the product. */
    public static File file(int entityId) {
        // The name is user id, underscore, entity id: product 42 downloads to "1_42" in the
        // downloads directory.
        return new File(LannelorApplication.one().getDownloadsDir(), "1_" + entityId);
    }

    /** A file the app server serves. */
    public static File served(String name) {
        // The path is relative to the test run's working directory.
        return new File("stubs/server/data/files", name);
    }

    /** The served file, downloaded. */
    public static File copy(String served, int entityId) throws IOException {
        File file = file(entityId);
        // An existing file is overwritten.
        FileUtils.copyFile(served(served), file);
        return file;
    }

    /** The product with its jacket on the app server, not saved. */
    public static Product product(int entityId, String label, Product.DOCUMENT_TYPE type) {
        Product product = new Product();
        product.setEntityId(entityId);
        product.setLabel(label);
        product.setAssetType("asset");
        product.setDocumentType(type);
        // The jacket URL follows the entity id: product 42 gets BASE/jackets/42.png.
        product.setProductImageURL(AppServer.BASE + "/jackets/" + entityId + ".png");
        return product;
    }

    /** The product and its library row COMPLETE with its file and jacket; returns the product's _id. */
    public static long download(int entityId, String label, Product.DOCUMENT_TYPE type, File file, boolean encrypted) {
        Product product = product(entityId, label, type);
        ProductRepo.saveProducts(Collections.singletonList(product));
        // The row's _id is known only after saving, so it is read back by entity id.
        long productId = ProductRepo.findOneByEntityId(entityId).getId();

        UserLibraryItem item = new UserLibraryItem();
        item.setProductId(productId);
        item.setEntityId(entityId);
        item.setUserId(1);
        item.setLabel(label);
        item.setImageUrl(product.getProductImageURL());
        item.setFilePath(file);
        item.setStatus(UserLibraryItem.STATUS.COMPLETE);
        item.setDocumentType(type);
        item.setEncrypted(encrypted);
        LannelorApplication.one().getContentResolver().insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                LannelorContract.UserLibraryItems.toValues(item));
        return productId;
    }

    /** What a tap in the browse list starts: OpenReaderActivity with the product id. */
    public static void open(long productId) {
        Robolectric.buildActivity(OpenReaderActivity.class, new Intent(LannelorApplication.one(), OpenReaderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtra("id", productId)).setup();
    }

    /** The screen the app started, once it has, which must be of the given class. */
    public static Intent started(Class<?> screen) {
        // Waiting comes first, since the app may ask for the next screen only after running
        // services and the looper. getNextStartedActivity then consumes the intent, so the next
        // call sees the one after it.
        TestHost.awaitStartedActivity();
        Intent intent = shadowOf(LannelorApplication.one()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the product as a tap in the browse list does and shows the reader OpenReaderActivity starts, of the given class. */
    public static <T extends Activity> ActivityController<T> openReader(long productId, Class<T> cls) {
        open(productId);
        return Robolectric.buildActivity(cls, started(cls)).setup();
    }

    /** Shows the screen the reader asked for a result, as the system does; it must be of the given class. */
    public static <T extends Activity> T startedForResult(Activity reader, Class<T> cls) {
        // This takes the next request for a result. If the reader asked for none, it fails on a
        // null.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is registered with TestHost, so finish() closes it when the test ends.
        return TestHost.opened(Robolectric.buildActivity(cls, intent).setup()).get();
    }

    /** Hands the finished screen's result back to the reader for its request. */
    public static void returnResult(Activity reader, Activity screen, Intent request) {
        // The screen must have finished. The result is what it passed to setResult, or the
        // defaults if it never did.
        assertTrue(screen.isFinishing());
        // receiveResult finds the request code by the intent the reader sent, so pass that same
        // intent.
        shadowOf(reader).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The one highlight stored for the product. */
    public static Highlight storedHighlight(int entityId) {
        // asset_id is matched against the entity id as text. Any count other than one fails the
        // test.
        List<Highlight> highlights = HighlightRepo.findBy("asset_id = ?", new String[]{String.valueOf(entityId)});
        assertEquals(1, highlights.size());
        return highlights.get(0);
    }

    /** The finished download's notification, which DownloadService posts once the item is COMPLETE. */
    public static Notification notification(int entityId) {
        NotificationManager manager = (NotificationManager) LannelorApplication.one().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the entity id. Waiting runs services and the looper for up to 30
        // s.
        TestHost.waitFor("the notification", 30000, () -> shadowOf(manager).getNotification(entityId) != null);
        return shadowOf(manager).getNotification(entityId);
    }
}
