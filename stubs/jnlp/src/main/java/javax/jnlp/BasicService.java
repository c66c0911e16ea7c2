// Stands in for a part this project does not ship: the Web Start services API (javax.jnlp).
package javax.jnlp;

import java.net.URL;

/**
 * BasicService gives the code base of the launched application and shows documents in the
 * platform's web browser.
 */
public interface BasicService
{
  /** The URL the application was launched from. */
  public URL getCodeBase();

  /** True when the platform has a web browser that showDocument can use. */
  public boolean isWebBrowserSupported();

  /** Shows the document in the platform's web browser; false when it could not. */
  public boolean showDocument(URL url);
}
