package za.co.lannelor.epub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EpubServerTest {
    /** The resolver gets decoded paths without "/"; only pages go through the pre-processor; 404; a taken port throws. */
    @Test
    public void servesResolvedFilesPreprocessesPagesOnlyAndRefusesATakenPort() throws Exception {
        List<String> asked = new ArrayList<>();
        // Any other extension gives null, which the server turns into a 404, as the cover.png
        // request shows. The 4 passed to the descriptor is the length of "body".
        EpubServer.EpubFileResolver resolver = uri -> {
            asked.add(uri.getPath());
            String mime = uri.getPath().endsWith(".xhtml") ? "application/xhtml+xml" : uri.getPath().endsWith(".css") ? "text/css" : null;
            return mime == null ? null : new EpubFileDescriptor(stream("body"), uri.getPath(), mime, 4);
        };
        EpubServer server = new EpubServer("127.0.0.1", 7993, resolver, (descriptor, uri) -> stream("page " + uri));
        server.start();
        try {
            // %20 reaches the resolver decoded and without the leading slash. The pre-processor
            // then turns "OEBPS/a b.xhtml" into "page OEBPS/a b.xhtml".
            assertEquals("page OEBPS/a b.xhtml", get(server.getBaseUri() + "OEBPS/a%20b.xhtml", 200));
            assertEquals("body", get(server.getBaseUri() + "style.css", 200));
            get(server.getBaseUri() + "cover.png", 404);
            assertEquals(Arrays.asList("OEBPS/a b.xhtml", "style.css", "cover.png"), asked);
            try {
                // A second server on the same port, with a null pre-processor, must fail in
                // start() with an IOException.
                new EpubServer("127.0.0.1", 7993, resolver, null).start();
                fail("a taken port must throw");
            } catch (IOException expected) {
            }
        } finally {
            server.stop();
        }
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static String get(String url, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, status, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream on a 4xx reply, so other statuses are read
        // from the error stream.
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
