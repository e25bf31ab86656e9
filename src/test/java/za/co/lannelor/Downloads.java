package za.co.lannelor;

import android.content.Intent;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.OpenReaderActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The readers' tests' shared start: user 1 (reader) signed in, an item downloaded as DownloadService
 * leaves it, and opened as a tap in the browse list opens it.
 */
public final class Downloads {
    private Downloads() {
    }

    /** Starts the app server, mounts the storage and signs user 1 in. */
    public static void signIn() {
        TestHost.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AuthCredentials auth = new AuthCredentials();
        auth.setUserId(1);
        auth.setUsername("reader");
        auth.setAuthToken("token-reader");
        auth.setAuthenticated(true);
        UserRepo.save(auth);
        LannelorApplication.one().startUserSession(auth);
    }

    /** The file DownloadService writes for user 1 and the product. */
    public static File file(int entityId) {
        return new File(LannelorApplication.one().getDownloadsDir(), "1_" + entityId);
    }

    /** The served file, downloaded. */
    public static File copy(String served, int entityId) throws IOException {
        File file = file(entityId);
        FileUtils.copyFile(new File("stubs/server/data/files", served), file);
        return file;
    }

    /** The product and its library row COMPLETE with its file and jacket; returns the product's _id. */
    public static long download(int entityId, String label, Product.DOCUMENT_TYPE type, File file, boolean encrypted) {
        Product product = new Product();
        product.setEntityId(entityId);
        product.setLabel(label);
        product.setAssetType("asset");
        product.setDocumentType(type);
        product.setProductImageURL(AppServer.BASE + "/jackets/" + entityId + ".png");
        ProductRepo.saveProducts(Collections.singletonList(product));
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

    /** The screen OpenReaderActivity started, once it has, which must be of the given class. */
    public static Intent started(Class<?> screen) {
        LannelorApplication app = LannelorApplication.one();
        TestHost.waitFor("the reader to start", 30000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
