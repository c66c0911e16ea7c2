/*
 * Builds a pane that reports an error with an icon, a title, the ord, a message, a back button
 * bound to the shell's back command, and a toggle that reveals a text pane holding the throwable's
 * dump. The constructor creates and adds the children. doLayout places them by their preferred
 * sizes inside fixed pixel gaps. paint fills the background, lets the children draw, then strokes
 * a border. DetailsToggle shows or hides the details pane and asks the panel to lay itself out
 * again.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;
import com.tridium.util.ThrowableUtil;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;

/**
 * Panel for displaying error message to user.
 *
 */
public class BErrorPanel
  extends BPane
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BErrorPanel.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BErrorPanel()
  {
    // The no-argument form always throws, so a usable panel exists only through the constructors
    // that take a shell and an ord.
    throw new IllegalStateException();
  }

  public BErrorPanel(BWbShell shell, String msg, BOrd ord, Throwable thrown)
  {
    // The title text comes from the bajaui lexicon key errorPanel.title.
    this(shell, UiLexicon.bajaui().getText("errorPanel.title"), msg, ord, thrown);
  }

  /**
   * shell and ord must not be null because both are dereferenced below, while thrown may be null.
   */
  public BErrorPanel(BWbShell shell, String title, String msg, BOrd ord, Throwable thrown)
  {
    super();
    this.icon    = new BLabel(BDialog.ERROR_ICON);
    this.title   = new BLabel(title);
    this.ord     = new BLabel(ord.toString());
    this.ord.setStyleClasses("trace");
    this.message = new BLabel(msg);
    this.back    = new BButton(shell.getBackCommand());
    // The same panel is passed twice, once as the command's owner widget and once as the panel
    // whose details the toggle flips.
    this.expand  = new BToggleButton(new DetailsToggle(this, this), true, false);
    this.details = new BTextEditorPane();
    this.title.setFont(titleFont);
    this.ord.setFont(ordFont);
    this.ord.setForeground(Theme.label().getTextBrush(this.ord));
    message.setFont(messageFont);
    message.setHalign(BHalign.left);
    // With no throwable the toggle is hidden and the details pane stays empty.
    if (thrown == null)
    {
      expand.setVisible(false);
    }
    else
    {
      details.getEditor().setText(ThrowableUtil.dumpToString(thrown));
    }
    // Details always start hidden, and only the toggle can reveal them.
    details.setVisible(false);

    setStyleClasses("errorPanel");

    add("icon", icon);
    add("title", this.title);
    add("ord", this.ord);
    add("message", message);
    add("back", back);
    add("expand", expand);
    add("details", details);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();

    icon.computePreferredSize();
    title.computePreferredSize();
    ord.computePreferredSize();
    message.computePreferredSize();
    back.computePreferredSize();
    expand.computePreferredSize();

    double iw = icon.getPreferredWidth();
    double ih = icon.getPreferredHeight();
    double tw = title.getPreferredWidth();
    double th = title.getPreferredHeight();
    double odw = ord.getPreferredWidth();
    double odh = ord.getPreferredHeight();
    double mw = message.getPreferredWidth();
    double mh = message.getPreferredHeight();
    double bw = back.getPreferredWidth();
    double bh = back.getPreferredHeight();
    double ew = expand.getPreferredWidth();
    double eh = expand.getPreferredHeight();

    // Ten-pixel margin from the top-left corner.
    double y = 10;
    double x = 10;

    // Height of the text column: title, 4 px gap, ord, 4 px gap, message.
    double textHeight = th + 4 + odh + 4 + mh;

    // icon, centered on the title and ord lines
    icon.setBounds(x, y + (th + 4 + odh - ih)/2, iw, ih);
    // The text column starts 5 px right of the icon.
    x += iw + 5;

    // title
    title.setBounds(x, y, tw, th);

    // ord
    ord.setBounds(x, y + th + 2, odw, odh);

    // message
    message.setBounds(x, y + th + 4 + odh + 8, mw, mh);

    // Back to the text column's left edge for the button row.
    x = 10 + iw + 5;
    // The button row sits 14 px below the text block; with th=20, odh=12 and mh=14, textHeight is
    // 54 and y becomes 78.
    y += textHeight + 14;

    // back
    double hb = Math.max(bh, eh);
    // Both buttons take the taller of the two preferred heights so they line up.
    back.setBounds(x, y, bw, hb);
    x += bw + 5;

    // expand
    expand.setBounds(x, y, ew, hb);

    // details
    y += eh  + 10;
    // Details fill what is left above a 10 px bottom margin, and a negative result is clamped to
    // 0; with h=100 and y=112 the result is -22, which becomes 0.
    h = h - y - 10;
    if (h < 0) h = 0;
    // Full width less 10 px on each side.
    details.setBounds(10, y, w - 10 - 10, h);
  }

////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // background
    double w = getWidth();
    double h = getHeight();
    // The background is filled first so the children paint over it.
    g.setBrush(Theme.pane().getControlBackground(this));
    g.fillRect(0, 0, w, h);

    super.paint(g);

    // border
    g.setBrush(Theme.pane().getControlForeground(this));
    // The border is stroked after the children so it stays on top, with highlight lines on the
    // right and bottom and shadow lines on the top and left.
    g.strokeRect(1, 1, w-3, h-3);
    g.setBrush(Theme.pane().getControlHighlight(this));
    g.strokeLine(w-1, 0, w-1, h);
    g.strokeLine(0, h-1, w-1, h-1);
    g.setBrush(Theme.pane().getControlShadow(this));
    g.strokeLine(0, 0, w-1, 0);
    g.strokeLine(0, 0, 0, h-1);
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////
  static class DetailsToggle extends ToggleCommand
  {
    DetailsToggle(BErrorPanel owner, BErrorPanel error)
    {
      // The button label comes from the lexicon key dialog.details.
      super(error, UiLexicon.bajaui().getText("dialog.details"));
      this.owner = owner;
    }

    public void setSelected(boolean state)
    {
      // The new state is stored first, then the pane's visibility follows it and relayout lets
      // doLayout recompute the bounds.
      super.setSelected(state);
      BErrorPanel error = owner;
      error.details.setVisible(state);
      error.relayout();
    }

    private final BErrorPanel owner;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static BFont titleFont   = Theme.widget().getLargeBoldFont();
  /**
   * The fonts are read from the theme once, at class load, and all panels share them.
   */
  static BFont ordFont     = Theme.widget().getTextFont();
  static BFont messageFont = Theme.widget().getTextFont();

  private BLabel icon;
  private BLabel title;
  private BLabel ord;
  private BLabel message;
  private BButton back;
  private BToggleButton expand;
  private BTextEditorPane details;
}
