package za.co.lannelor.epub.server;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves a book's files to the reader's web view over HTTP on a local port. Each request path,
 * decoded and without its leading "/", goes to the file resolver; HTML and XHTML pages go through
 * the pre-processor before they are sent.
 */
public class EpubServer {
    private final String host;
    private final int port;
    private final EpubFileResolver resolver;
    private final EpubHtmlPreprocessor preprocessor;
    private final NanoHTTPD httpd;

    public EpubServer(String host, int port, EpubFileResolver resolver, EpubHtmlPreprocessor preprocessor) {
        this.host = host;
        this.port = port;
        this.resolver = resolver;
        this.preprocessor = preprocessor;
        this.httpd = new NanoHTTPD(host, port) {
            @Override
            public Response serve(IHTTPSession session) {
                // Only the URI is used, so every method and header set gets the same answer.
                return respond(session.getUri());
            }
        };
    }

    /**
     * Binds the port and serves on background threads; throws when the port can't be bound.
     */
    public void start() throws IOException {
        // True makes the server threads daemons, so they don't keep the process alive.
        httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public void stop() {
        httpd.stop();
    }

    public String getBaseUri() {
        return "http://" + host + ":" + port + "/";
    }

    private NanoHTTPD.Response respond(String path) {
        // Paths go to the resolver relative to the root: "/OEBPS/ch1.xhtml" becomes
        // "OEBPS/ch1.xhtml".
        String uri = path.startsWith("/") ? path.substring(1) : path;
        EpubFileDescriptor descriptor = resolver.handle(new Uri.Builder().path(uri).build());

        if (descriptor == null) {
            // The 404 body echoes the requested path.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found: " + uri);
        }

        String mime = descriptor.getMime();
        InputStream body = descriptor.getInputStream();

        // startsWith also matches types with parameters, like "text/html; charset=utf-8"; a null
        // type is sent unprocessed.
        if (mime != null && (mime.startsWith("text/html") || mime.startsWith("application/xhtml+xml"))) {
            body = preprocessor.handle(descriptor, uri);
        }

        // Chunked, since the length after pre-processing is not known.
        return NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, mime, body);
    }

    public interface EpubFileResolver {
        /**
         * @param url the requested path, relative to the server root
         * @return the file, or null when there is none (the server answers 404)
         */
        EpubFileDescriptor handle(Uri url);
    }

    public interface EpubHtmlPreprocessor {
        InputStream handle(EpubFileDescriptor descriptor, String uri);
    }
}
