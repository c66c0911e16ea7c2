import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for the wbapp protocol.  The file part of the URL is resolved as a
 * class path resource through the class loader, with a leading slash stripped.
 */
public class ResourceUrlStreamHandler extends URLStreamHandler {

    /**
     * Protocol name matched by WbAppStreamHandlerFactory when deciding which handler to supply.
     */
    static String PROTOCOL = "wbapp";


    ResourceUrlStreamHandler() {
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new ResourceUrlConnection(u);
    }


    static class ResourceUrlConnection extends URLConnection {

        ResourceUrlConnection(URL url) {
            super(url);
        }

        /**
         * There is nothing to open ahead of time; the resource is looked up in getInputStream.
         */
        public void connect() throws IOException {
        }

        public InputStream getInputStream() throws IOException {
            String uri = url.getFile();
            // An empty file part throws, while an unknown resource returns null from
            // getResourceAsStream instead of throwing.
            if (!uri.isEmpty()) {
                // Class loader resource names take no leading slash, so "wbapp:/a/b.png" looks up
                // "a/b.png".
                if (uri.charAt(0) == '/') {
                    uri = uri.substring(1);
                }
                return getClass().getClassLoader().getResourceAsStream(uri);
            }
            throw new IOException("Could not get resource " + url.toExternalForm());
        }

    }

}
