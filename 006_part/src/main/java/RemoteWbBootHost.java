/*
 * Declares what a boot host supplies: logging, base URLs, named parameters, status text, the root
 * component, image loading and launch-mode flags.
 */
import java.awt.Component;
import java.awt.Image;
import java.net.URL;

public interface RemoteWbBootHost {

    public void log(String msg);

    public void log(String msg, Throwable e);

    public URL getCodeBase();

    public URL getDocumentBase();

    public String getParameter(String name);

    public void showStatus(String msg);

    public Component getRootComponent();

    public void onJceFilesConfigured();

    public boolean isApplet();

    public boolean isWebStart();

    public Image getImage(URL imageUrl);

}
