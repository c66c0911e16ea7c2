/*
 * Builds a workbench status bar as an edge pane. The left side holds a padded text label, and the
 * right side holds a two-column grid with a replaceable supplement widget followed by a job status
 * bar tied to the shell. showStatus writes into the label, and setSupplement swaps the widget
 * stored under the "supplement" name that the constructor reserves.
 */
package javax.baja.workbench;

import com.tridium.workbench.shell.BJobStatusBar;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * BWbStatusBar is the workbench's status bar widget.
 *
 */
public class BWbStatusBar
  extends BEdgePane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbStatusBar.class);

  /**
   * Public constructor is prohibited.
   */
  public BWbStatusBar() { throw new IllegalStateException(); }

  /**
   * Constructor
   */
  public BWbStatusBar(BWbShell shell)
  {
    label = new BLabel(" ", BHalign.left);
    right = new BGridPane(2);
    right.setColumnGap(1);
    // A null widget reserves the "supplement" name, which keeps the supplement ahead of the job
    // bar and gives setSupplement an entry to replace.
    right.add("supplement", new BNullWidget());
    right.add("job",        new BJobStatusBar(shell));

    this.setLeft(new BBorderPane(label, 3, 3, 3, 3));
    this.setRight(right);
  }

/////////////////////////////////////////////////////////////////
// StatusBar
/////////////////////////////////////////////////////////////////

  /**
   * Show the specified status text.
   */
  public void showStatus(String s)
  {
    // Null or empty text becomes a single space, the same text the label starts with, so the label
    // never holds an empty string.
    if (s == null || s.length() == 0) s = " ";
    label.setText(s);
  }

  /**
   * Set the supplement widget.
   */
  public void setSupplement(BWidget widget)
  {
    right.set("supplement", widget);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  BLabel label;
  BGridPane right;
}
