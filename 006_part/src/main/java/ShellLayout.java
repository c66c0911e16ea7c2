/*
 * Arranges a web view panel and an optional shell in one container: building it, adding, removing,
 * showing or hiding the shell, and pinning heights.
 */
import java.awt.Container;

import javafx.embed.swing.JFXPanel;

interface ShellLayout {

    Container makeContainer(JFXPanel webViewPanel);

    void addShell(WbShellPanel shellPanel);

    void removeShell(WbShellPanel shellPanel);

    void setShellVisible(boolean isVisible);

    void setShellOrientationBottom();

    void setShellOrientationFullClient();

    void fixBrowserDimension(int heightPixels);

    void fixAppletDimension(int heightPixels);

}
