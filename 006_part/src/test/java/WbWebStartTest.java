import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.Test;

/**
 * The web-start shell: its wbapp: urls (registered through its stream handler factory, as the
 * application registers it at start) read resources of its own class path, and outside a Web
 * Start launcher the application reports that it cannot start and opens nothing.
 */
public class WbWebStartTest
{
  static String read(URL url)
    throws Exception
  {
    try (InputStream in = url.openStream())
    {
      // This handler gives a null stream for a missing resource instead of throwing.
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toString("UTF-8");
    }
  }

  /** The job: wbapp: urls read class path resources; other protocols are left to the platform. */
  @Test public void wbappUrlsReadClassPathResources()
    throws Exception
  {
    WbAppStreamHandlerFactory factory = new WbAppStreamHandlerFactory();
    // Returning null for other protocols leaves them to the platform's own handlers.
    assertNull(factory.createURLStreamHandler("http"));
    // A JVM allows only one call to URL.setURLStreamHandlerFactory; a second call throws an Error.
    URL.setURLStreamHandlerFactory(factory);

    assertTrue(read(new URL("wbapp:/META-INF/module.xml")).contains("<module name=\"wbapplet\""));
    // without the leading slash too
    assertTrue(read(new URL("wbapp:META-INF/module.xml")).contains("wbapplet"));
    // a resource that is not there gives no stream
    assertNull(new URL("wbapp:/no/such/resource.css").openConnection().getInputStream());
    // a url without a path is refused
    try { new URL("wbapp:").openConnection().getInputStream(); fail("read wbapp:"); }
    catch (java.io.IOException e) { assertTrue(e.getMessage().contains("wbapp:")); }
  }

  /** Started without Web Start, the application says so and starts nothing. */
  @Test public void outsideWebStartTheAppDoesNotStart()
  {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Standard error is captured here and restored in finally, so later tests write to the real
    // stream.
    System.setErr(new PrintStream(buf, true));
    try
    {
      WbWebStartApp.main(new String[0]);
    }
    finally
    {
      System.setErr(err);
    }
    assertTrue(buf.toString().contains("must be started by Java Web Start"));
    // Outside Web Start there is no JNLP basic service.
    assertNull(WbWebStartApp.getJnlpBasicService());
  }
}
