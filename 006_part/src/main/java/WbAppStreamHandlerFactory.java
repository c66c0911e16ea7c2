import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stream handler factory that supplies the resource stream handler for the
 * wbapp protocol.
 */
public class WbAppStreamHandlerFactory implements URLStreamHandlerFactory {

    static {
        // Creates one handler when the class loads.
        new ResourceUrlStreamHandler();
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals(ResourceUrlStreamHandler.PROTOCOL)) {
            return new ResourceUrlStreamHandler();
        }
        // Returning null for other protocols leaves them to the platform's default handlers.
        return null;
    }

}
