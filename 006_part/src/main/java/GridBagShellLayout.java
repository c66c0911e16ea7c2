/*
 * Places a JavaFX web view panel and an optional shell panel in one white JPanel managed by a
 * GridBagLayout. The web view sits at column 1, row 1, and the shell sits at row 2. Vertical glue
 * at row 3 takes up spare height whenever a height has been pinned. makeContainer must run first,
 * because every other method uses the container and layout it creates; addShell must run before
 * any method that reads shellPanel. The orientation chosen through the setters decides how the
 * browser constraints are set, and whether the two fix methods act at all. Each public change ends
 * with revalidate and repaint so Swing lays out again.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javafx.embed.swing.JFXPanel;

import javax.swing.Box;
import javax.swing.JPanel;

class GridBagShellLayout implements ShellLayout {

    /**
     * FULL_CLIENT is the default; only BOTTOM lets the web view stretch sideways beside a shown
     * shell and makes fixBrowserDimension and fixAppletDimension do anything.
     */
    private enum ShellOrientation {
        FULL_CLIENT,
        BOTTOM;
    }

    private JFXPanel webViewPanel;
    private Container container;
    private GridBagLayout layout;
    private WbShellPanel shellPanel;
    private ShellOrientation orientation = ShellOrientation.FULL_CLIENT;
    /**
     * Glue component at row 3, or null when absent; addVerticalGlue adds at most one, and
     * configureLayoutToHideShell removes it and resets the field.
     */
    private Component glue;

    /**
     * Stores the panel and layout that the other methods depend on. The web view fills its cell
     * with weight 1 both ways, so it takes all the space until a shell is added.
     */
    public Container makeContainer(JFXPanel webViewPanel) {

        this.webViewPanel = webViewPanel;
        this.layout = new GridBagLayout();
        container = new JPanel();
        container.setBackground(Color.white);
        container.setLayout(layout);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        container.add(webViewPanel, gbc);

        return container;

    }

    /**
     * The shell is stored before configuring because configureLayoutToShowShell reads shellPanel;
     * the true flag adds the panel to the container instead of only updating its constraints.
     */
    public void addShell(WbShellPanel panel) {

        this.shellPanel = panel;

        configureLayoutToShowShell(true);

        container.revalidate();
        container.repaint();

    }

    public void removeShell(WbShellPanel panel) {

        // Hiding runs before the field is cleared because it removes that panel from the
        // container.
        configureLayoutToHideShell(true);
        this.shellPanel = null;

        container.revalidate();
        container.repaint();

    }

    /**
     * Keeps the shell in the container and only rewrites sizes and constraints, so addShell must
     * have run first; both paths use shellPanel.
     */
    public void setShellVisible(boolean isVisible) {

        if (isVisible) {
            configureLayoutToShowShell(false);
        } else {
            configureLayoutToHideShell(false);
        }

        container.revalidate();
        container.repaint();

    }

    /**
     * Weight 1 on row 3 lets the glue absorb leftover height, so a fixed-height row above keeps
     * its size instead of stretching.
     */
    private void addVerticalGlue() {

        if (glue==null) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridx = 1;
            gbc.gridy = 3;
            glue = Box.createVerticalGlue();
            container.add(glue, gbc);
        }

    }

    /*
     * Call this when the HTML content's preferred height has changed
     */

    public void fixBrowserDimension(int heightPixels) {

        // Only bottom orientation pins the web view height; the width stays open. For example,
        // heightPixels 300 gives minimum 0×300, maximum MAX_VALUE×300 and preferred screen
        // width×300.
        if (orientation==ShellOrientation.BOTTOM) {

            int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;

            webViewPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, heightPixels));
            webViewPanel.setMinimumSize(new Dimension(0, heightPixels));
            webViewPanel.setPreferredSize(new Dimension(screenWidth, heightPixels));

            // Glue is added only once the shell has also been given a maximum size, so that both
            // rows are pinned and the spare height needs somewhere to go.
            if (shellPanel!=null && shellPanel.isMaximumSizeSet() && glue==null) {
                addVerticalGlue();
            }

            container.revalidate();
            container.repaint();

        }

    }

    /*
     * Call this when the applet preferred height has changed
     */

    public void fixAppletDimension(int heightPixels) {

        if (orientation==ShellOrientation.BOTTOM) {

            int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;

            // getConstraints hands back a copy, so the edits below take effect only through the
            // later setConstraints call; shellPanel must be non-null here.
            GridBagConstraints gbc = layout.getConstraints(shellPanel);

            switch (orientation) {

            // The shell gets a fixed height, horizontal fill and zero vertical weight, so it never
            // grows taller than heightPixels.
            case BOTTOM:
                shellPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, heightPixels));
                shellPanel.setMinimumSize(new Dimension(0, heightPixels));
                shellPanel.setPreferredSize(new Dimension(screenWidth, heightPixels));
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1;
                gbc.weighty = 0;
                break;

            default:
                shellPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, heightPixels));
                shellPanel.setMinimumSize(new Dimension(0, heightPixels));
                shellPanel.setPreferredSize(new Dimension(screenWidth, heightPixels));
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0;
                gbc.weighty = 0;
                break;

            }

            layout.setConstraints(shellPanel, gbc);

            // Mirrors fixBrowserDimension: glue is added only when the web view height has also
            // been fixed.
            if (webViewPanel.isMaximumSizeSet() && glue==null) {
                addVerticalGlue();
            }

            container.revalidate();
            container.repaint();

        }

    }

    /**
     * Changing orientation does not relayout anything; it takes effect the next time constraints
     * are computed or a fix method runs.
     */
    public void setShellOrientationBottom() {
        orientation = ShellOrientation.BOTTOM;
    }

    public void setShellOrientationFullClient() {
        orientation = ShellOrientation.FULL_CLIENT;
    }

    /**
     * Every orientation puts the shell at column 1, row 2, between the web view and the glue.
     */
    private void setGridCoordinatesForShell(GridBagConstraints gbc) {

        switch (orientation) {

            case BOTTOM:
            case FULL_CLIENT:
            default:
                gbc.gridx = 1;
                gbc.gridy = 2;
                break;

        }

    }

    /**
     * Works on a copy of the web view's constraints. Bottom orientation lets it stretch
     * horizontally with no vertical weight; otherwise it gets no fill and no weight, leaving the
     * space to the shell.
     */
    private void adjustBrowserConstraintsForShell() {

        GridBagConstraints gbc = layout.getConstraints(webViewPanel);

        switch (orientation) {

            case BOTTOM:
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1;
                gbc.weighty = 0;
                break;

            default:
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0;
                gbc.weighty = 0;

        }

        layout.setConstraints(webViewPanel, gbc);

    }

    /**
     * With appendToContainer true the shell is added with the new constraints; with false only the
     * constraints of an already added shell are replaced.
     */
    private void configureLayoutToShowShell(boolean appendToContainer) {

        GridBagConstraints gbc = new GridBagConstraints();

        setGridCoordinatesForShell(gbc);
        gbc.weightx = 1;
        gbc.weighty = 1;

        // A shell that is not zero-sized is sized from its applet dimensions, where a value above
        // -1 fixes that axis and -1 leaves it open.
        if (!shellPanel.isZeroSized()) {

            int shellHeight = shellPanel.getAppletHeightPixels();
            int shellWidth = shellPanel.getAppletWidthPixels();

            // For example, width -1 and height 200 give maximum MAX_VALUE×200, minimum 0×200,
            // preferred screen width×200, horizontal fill, zero vertical weight and glue. With
            // both axes given the fill is NONE, so the shell keeps exactly its size.
            if (shellHeight>-1 || shellWidth>-1) {

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                int maxWidth = shellWidth>-1 ? shellWidth : Integer.MAX_VALUE;
                int maxHeight = shellHeight>-1 ? shellHeight : Integer.MAX_VALUE;

                int minWidth = shellWidth>-1 ? shellWidth : 0;
                int minHeight = shellHeight>-1 ? shellHeight : 0;

                int prefWidth = shellWidth>-1 ? shellWidth : screenSize.width;
                int prefHeight = shellHeight>-1 ? shellHeight : screenSize.height;

                shellPanel.setMaximumSize(new Dimension(maxWidth, maxHeight));
                shellPanel.setMinimumSize(new Dimension(minWidth, minHeight));
                shellPanel.setPreferredSize(new Dimension(prefWidth, prefHeight));

                if (shellHeight>-1 && shellWidth>-1) {
                    gbc.fill = GridBagConstraints.NONE;
                } else if (shellWidth==-1) {
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                } else if (shellHeight==-1) {
                    gbc.fill = GridBagConstraints.VERTICAL;
                }

                // A fixed height drops the shell's vertical weight and adds glue, so extra height
                // goes to row 3 rather than the shell.
                if (shellHeight>-1) {
                    gbc.weighty = 0;
                    if (glue==null) {
                        addVerticalGlue();
                    }
                }

            } else {

                // With neither dimension given, the shell fills its cell both ways with weight 1.
                gbc.fill = GridBagConstraints.BOTH;

            }

            if (appendToContainer) {
                container.add(shellPanel, gbc);
            } else {
                layout.setConstraints(shellPanel, gbc);
            }

            // The web view collapses to zero preferred and maximum size, so the shell gets the
            // space.
            webViewPanel.setPreferredSize(new Dimension(0, 0));
            webViewPanel.setMaximumSize(new Dimension(0, 0));

            adjustBrowserConstraintsForShell();

        } else {

            // A zero-sized shell gets a zero preferred size and no fill or weight, and the web
            // view's constraints are left as they were.
            shellPanel.setPreferredSize(new Dimension(0, 0));
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.weighty = 0;

            if (appendToContainer) {
                container.add(shellPanel, gbc);
            } else {
                layout.setConstraints(shellPanel, gbc);
            }

        }

    }

    /**
     * With removeFromContainer true the shell is removed; with false it stays but is shrunk to
     * zero size, its maximum is cleared and its fill and weights are dropped.
     */
    private void configureLayoutToHideShell(boolean removeFromContainer) {

        // The glue goes in both cases, so a later show can add fresh glue.
        if (glue!=null) {
            container.remove(glue);
            glue = null;
        }

        if (removeFromContainer) {
            container.remove(shellPanel);
        } else {
            shellPanel.setPreferredSize(new Dimension(0, 0));
            shellPanel.setMaximumSize(null);
            shellPanel.setMinimumSize(new Dimension(0, 0));
            GridBagConstraints gbc = layout.getConstraints(shellPanel);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.weighty = 0;
            layout.setConstraints(shellPanel, gbc);
        }

        // Null sizes let the web view fall back to its computed sizes, and its constraints return
        // to the row 1 fill-everything state set by makeContainer.
        webViewPanel.setVisible(true);
        webViewPanel.setPreferredSize(null);
        webViewPanel.setMaximumSize(null);

        GridBagConstraints gbc = layout.getConstraints(webViewPanel);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        layout.setConstraints(webViewPanel, gbc);

    }

}
