package za.co.lannelor.startui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing a deployment package chosen through the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class DeploymentImportTest {
    /**
     * Jacket images are read from the stub server's data folder, relative to the working
     * directory.
     */
    private static final File SEED = new File("stubs/server/data");
    private File deploy;
    private AppDeployment deployment;

    @Before
    public void setUp() {
        TestHost.newProcess();
        // Packages and the preload folder are written under this folder on external storage.
        deploy = new File(Environment.getExternalStorageDirectory(), "Deploy");
        // The deployment setting is not cleared here, so the launcher goes on to the deployment
        // screen that these tests drive.
        TestHost.start(LannelorMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        deployment = TestHost.startNext(AppDeployment.class);
    }

    /** Selects the file as a user does: the select button, then the chooser's result. */
    private void choose(File zip) {
        // button1 is the select button. The chooser's intent is taken back unanswered and given a
        // file: URI result.
        deployment.findViewById(android.R.id.button1).performClick();
        Intent chooser = shadowOf(deployment).getNextStartedActivityForResult().intent;
        shadowOf(deployment).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Idling lets the result's handling run before the status text is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) deployment.findViewById(android.R.id.text1)).getText().toString();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    @Test
    public void aPackageImportsTheUserAndTheProductsDownloadedAndEndsOnTheBrowseScreen() throws Exception {
        File preload = new File(deploy, "preload");
        preload.mkdirs();
        // The preload folder holds a file named by its entity id and one by its product name.
        Files.copy(Downloads.served("coastal-route.epub").toPath(), new File(preload, "101.epub").toPath());
        Files.copy(Downloads.served("karoo-atlas.pdf").toPath(), new File(preload, "9780000000102.pdf").toPath());
        // The package carries a freshly generated RSA key pair. getEncoded gives X.509 for the
        // public key and PKCS#8 for the private one, and these are written as Base64 without line
        // breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair device = generator.generateKeyPair();
        JsonObject app = new JsonObject();
        app.addProperty("appId", LannelorApplication.APP_ID);
        app.addProperty("publicKey", Base64.getEncoder().encodeToString(device.getPublic().getEncoded()));
        app.addProperty("privateKey", Base64.getEncoder().encodeToString(device.getPrivate().getEncoded()));
        JsonObject user = new JsonObject();
        user.addProperty("id", 1);
        user.addProperty("token", "token-reader");
        JsonArray assets = new JsonArray();
        assets.add(asset(101, "9780000000101", "The Coastal Route", "coastal-route.epub"));
        assets.add(asset(102, "9780000000102", "Karoo Atlas", "karoo-atlas.pdf"));
        JsonObject travel = new JsonObject();
        travel.addProperty("id", "travel");
        travel.addProperty("label", "Travel");
        JsonArray children = new JsonArray();
        children.add("9780000000101");
        children.add("9780000000102");
        travel.add("children", children);
        JsonArray collections = new JsonArray();
        collections.add(travel);
        JsonObject appJson = new JsonObject();
        appJson.addProperty("version", "1.0");
        appJson.add("app", app);
        appJson.add("user", user);
        appJson.add("assets", assets);
        appJson.add("collections", collections);
        appJson.add("licenses", new JsonArray());
        // Jacket entries are named by the asset's thumbnail value plus ".jpg", although their
        // bytes are PNG. The check on 101.jpg further down depends on that name.
        File zip = zip("package/deploy.zip", "app.json", appJson.toString().getBytes(StandardCharsets.UTF_8),
                "101.jpg", Files.readAllBytes(new File(SEED, "jackets/101.png").toPath()),
                "102.jpg", Files.readAllBytes(new File(SEED, "jackets/102.png").toPath()));

        choose(zip);
        // Nothing is imported until button2 confirms.
        assertEquals("Waiting for confirmation ...", status());
        deployment.findViewById(android.R.id.button2).performClick();
        // Each poll advances the main looper by 100 ms so posted work goes on. The import counts
        // as done once the deployment screen is finishing, and the wait gives up after 20 s.
        TestHost.waitFor("the import", 20000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return deployment.isFinishing();
        });
        BrowseActivity browse = TestHost.startNext(BrowseActivity.class);
        assertTrue(LannelorApplication.isAuthenticated());
        assertEquals(1, LannelorApplication.getAuthCredentials().getUserId());

        ((TabLayout) browse.findViewById(R.id.tabs)).getTabAt(1).select();
        // This is the tag FragmentPagerAdapter gives the page at position 1, which is the tab just
        // selected.
        View reading = browse.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        RecyclerView list = reading.findViewById(R.id.list_view);
        // One row is expected per asset in the package.
        TestHost.waitFor("the downloaded products", 10000, () -> list.getChildCount() == 2);
        assertArrayEquals(Files.readAllBytes(Downloads.served("coastal-route.epub").toPath()), Files.readAllBytes(Downloads.file(101).toPath()));
        assertArrayEquals(Files.readAllBytes(Downloads.served("karoo-atlas.pdf").toPath()), Files.readAllBytes(Downloads.file(102).toPath()));
        assertTrue(new File(LannelorApplication.one().getDownloadsDir(), "101.jpg").isFile());

        // The device's own account can't remove what it is entitled to.
        BrowseTest.select(BrowseTest.contextMenu(list.getChildAt(0)), 2);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browse.getString(R.string.alert_dialog_desc_require_account_to_delete),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The refusal starts no service, and both rows stay in their order.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals("The Coastal Route", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Karoo Atlas", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aZipWithoutAppJsonOrASectionOrForAnotherAppIsRefused() throws Exception {
        // This zip has no app.json entry at all.
        choose(zip("package/other.zip", "readme.txt", "not a package".getBytes(StandardCharsets.UTF_8)));
        assertEquals("The app.json was not found in the package file.", status());
        // After a refusal, confirm is hidden and select is shown again so another file can be
        // picked.
        assertFalse(deployment.findViewById(android.R.id.button2).isShown());
        assertTrue(deployment.findViewById(android.R.id.button1).isShown());

        // Every section is present, but appId differs from LannelorApplication.APP_ID. This gives
        // a different message from a missing app.json.
        String otherApp = "{\"version\":\"1.0\",\"app\":{\"appId\":\"another\"},\"user\":{},\"assets\":[],\"collections\":[],\"licenses\":[]}";
        choose(zip("package/another.zip", "app.json", otherApp.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Could not read the package file another.zip!", status());
        assertFalse(deployment.findViewById(android.R.id.button2).isShown());

        // The replace depends on the exact text of otherApp. If the text changes and no longer
        // matches, licenses stays in and this case no longer tests a missing section.
        choose(zip("package/nolicenses.zip", "app.json", otherApp.replace(",\"licenses\":[]", "").getBytes(StandardCharsets.UTF_8)));
        assertEquals("Could not read archive!", status());
        assertTrue(deployment.findViewById(android.R.id.button1).isShown());
    }

    /**
     * name doubles as the ISBN. size must equal the served file's length, and thumbnail must match
     * a jacket entry name in the zip.
     */
    private static JsonObject asset(int id, String name, String title, String file) {
        JsonObject asset = new JsonObject();
        asset.addProperty("id", id);
        asset.addProperty("name", name);
        asset.addProperty("title", title);
        asset.addProperty("isbn", name);
        asset.addProperty("authors", "Lannelor Test Press");
        asset.addProperty("assetUrl", AppServer.BASE + "/files/" + file);
        asset.addProperty("size", Downloads.served(file).length());
        asset.addProperty("thumbnail", String.valueOf(id));
        asset.addProperty("encrypted", false);
        return asset;
    }

    /** Writes a zip under the deployment folder from name and content pairs. */
    private File zip(String path, Object... entries) throws Exception {
        File zip = new File(deploy, path);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return zip;
    }
}
