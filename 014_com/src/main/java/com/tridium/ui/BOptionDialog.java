/*
 * Builds a dialog around a caller-supplied content widget, with an optional icon, a row of
 * standard buttons chosen by a bit mask, and a details toggle that shows or hides a text pane.
 * Every button's actionPerformed is linked to the buttonPressed action. Its handler either stores
 * a result code and closes the dialog, or toggles the details pane. Layout runs in two passes over
 * shared RectGeom fields. computePreferredSize sizes the icon, content, details and button
 * regions. doLayout then places the details at the bottom, the buttons above them and the content
 * and icon in the remaining space, each step reading positions set by the one before.
 * promptFileName reuses the dialog to ask for a file name.
 */
package com.tridium.ui;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextController;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BOptionDialog is a dialog showing a content widget with an optional
 * icon, a set of standard buttons, and optional details text.
 *
 */
public class BOptionDialog extends BDialog
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////
  /**
   * Slot for yesButton property.
   */
  public static final Property yesButton
    = newProperty(0, new BButton("_yes"), null);

  /**
   * Get yesButton property.
   */
  public BButton getYesButton() { return (BButton)get(yesButton); }

  /**
   * Set yesButton property.
   */
  public void setYesButton(BButton p) { set(yesButton, p, null); }

  /**
   * Slot for noButton property.
   */
  public static final Property noButton
    = newProperty(0, new BButton("_no"), null);

  /**
   * Get noButton property.
   */
  public BButton getNoButton() { return (BButton)get(noButton); }

  /**
   * Set noButton property.
   */
  public void setNoButton(BButton p) { set(noButton, p, null); }

  /**
   * Slot for okButton property.
   */
  public static final Property okButton
    = newProperty(0, new BButton("_ok"), null);

  /**
   * Get okButton property.
   */
  public BButton getOkButton() { return (BButton)get(okButton); }

  /**
   * Set okButton property.
   */
  public void setOkButton(BButton p) { set(okButton, p, null); }

  /**
   * Slot for cancelButton property.
   */
  public static final Property cancelButton
    = newProperty(0, new BButton("_cancel"), null);

  /**
   * Get cancelButton property.
   */
  public BButton getCancelButton() { return (BButton)get(cancelButton); }

  /**
   * Set cancelButton property.
   */
  public void setCancelButton(BButton p) { set(cancelButton, p, null); }

  /**
   * Slot for detailsButton property.
   */
  public static final Property detailsButton
    = newProperty(0, new BToggleButton("_details"), null);

  /**
   * Get detailsButton property.
   */
  public BToggleButton getDetailsButton() { return (BToggleButton)get(detailsButton); }

  /**
   * Set detailsButton property.
   */
  public void setDetailsButton(BToggleButton p) { set(detailsButton, p, null); }

  /**
   * Slot for buttonPressed action.
   */
  public static final Action buttonPressed
    = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke buttonPressed action.
   */
  public void buttonPressed(BWidgetEvent a) { invoke(buttonPressed, a, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionDialog.class);

////////////////////////////////////////////////////////////////
// BOptionDialog
////////////////////////////////////////////////////////////////

  public BOptionDialog() { initFields(); }

  /**
   * buttons is tested bit by bit against YES, NO, OK and CANCEL. A null details hides the details
   * toggle and leaves the pane empty. After the buttons are labelled, OK becomes the default
   * button if its bit is set, otherwise YES does. With neither bit set, no default button is
   * chosen.
   */
  public BOptionDialog(BWidget parent, String title,
                       BWidget content,
                       int buttons, BImage icon, String details)
  {
    super(parent, title, true, content);

    // Allocates the geometry objects that every layout step writes into, so it must run before any
    // sizing or layout.
    initFields();

    // The pane is created and added even when details is null, because layoutDetails calls
    // setBounds on it in both branches.
    detailsDisplay = new BTextEditorPane("", 15, 45, false);
    add("detailsDisplay", detailsDisplay);

    this.buttons = buttons;
    this.icon    = icon;
    this.details = details;


    // Each link needs a distinct name. All five route to the same action, and doButtonPressed
    // tells the buttons apart by comparing the event's source widget.
    linkTo("linkA", getOkButton(), BButton.actionPerformed, buttonPressed);
    linkTo("linkB", getCancelButton(), BButton.actionPerformed, buttonPressed);
    linkTo("linkC", getYesButton(), BButton.actionPerformed, buttonPressed);
    linkTo("linkD", getNoButton(), BButton.actionPerformed, buttonPressed);
    linkTo("linkE", getDetailsButton(), BButton.actionPerformed, buttonPressed);

    // The pane starts hidden whatever the toggle state is. toggleDetails makes it visible only
    // while the toggle is selected.
    detailsDisplay.setVisible(false);
    if( details != null ) detailsDisplay.setText(details);

    UiLexicon lex = UiLexicon.bajaui();
    // A button whose bit is missing is hidden here and also gets zero bounds in layoutButtons.
    if ((buttons & YES)!= 0) getYesButton().setText(lex.getText("dialog.yes"));
    else getYesButton().setVisible(false);

    if ((buttons & NO) != 0) getNoButton().setText(lex.getText("dialog.no"));
    else getNoButton().setVisible(false);

    if ((buttons & OK) != 0) getOkButton().setText(lex.getText("dialog.ok"));
    else getOkButton().setVisible(false);

    if ((buttons & CANCEL) != 0) getCancelButton().setText(lex.getText("dialog.cancel"));
    else getCancelButton().setVisible(false);

    if( details != null )
        getDetailsButton().setText(lex.getText("dialog.details"));
    else
      getDetailsButton().setVisible(false);

    // set default key binding
    if( (buttons & OK ) != 0 )  setDefaultButton( getOkButton() );
    else if( (buttons & YES) != 0 )  setDefaultButton( getYesButton() );
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // These calls refresh iconRect, contentRect, detailsRect, buttonsRect and buttonDim, which the
    // sums below and the later layout steps read.
    computeIconPrefSize();
    computeContentPrefSize();
    computeDetailsPrefSize();
    computeButtonsPrefSize();

    double iw = iconRect.width;
    double ih = iconRect.height;

    double cw = contentRect.width;
    double ch = contentRect.height;

    double bw = buttonsRect.width;
    double bh = buttonsRect.height;

    double dw = detailsRect.width;
    double dh = detailsRect.height;

    // Width is the widest of three things: the icon plus content row, the details pane and the
    // button row. Example: icon 40, content 300, details 0, buttons 196 gives 340.
    double w = Math.max(iw+cw, dw);
    w = Math.max(w, bw);

    // Height stacks the taller of icon and content, then the button row, then the details pane,
    // which is 0 while collapsed. Example: max(40, 200) + 38 + 0 = 238.
    double h = Math.max(ih, ch)+bh+dh;

    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    // Recomputing first means the rectangles reflect the current details toggle before anything is
    // positioned.
    computePreferredSize();

    double w = getWidth();
    double h = getHeight();

    // The order is required. layoutButtons reads detailsRect.y, and layoutContentAndIcon reads
    // buttonsRect.y.
    layoutDetails(w, h);
    layoutButtons(w, h);
    layoutContentAndIcon(w, h);
  }

  private final void computeIconPrefSize()
  {
    if( icon == null ) {
      iconRect.width = iconRect.height = 0.0;
    } else {
      // The icon gets GAP padding on each side. For example, a 32 by 32 image yields 40 by 40.
      iconRect.width = icon.getWidth() + (2 * GAP);
      iconRect.height = icon.getHeight()  + (2 * GAP);
    }
  }

  private final void computeContentPrefSize()
  {
    BWidget parent = getContent();
    parent.computePreferredSize();
    contentRect.width = parent.getPreferredWidth() + (3 * GAP);
    contentRect.height = parent.getPreferredHeight() + (2 * GAP);

    // A scroll pane or tabbed pane gets a fixed 400 by 300, which replaces its computed preferred
    // size. A BTextEditorPane is excluded from this override.
    if (!(parent instanceof BTextEditorPane)) 
    {
      if ((parent instanceof BScrollPane)||(parent instanceof BTabbedPane))
      {
        contentRect.width = 400;
        contentRect.height =  300;
      }
    }
  }

  private final void computeButtonsPrefSize()
  {
    // All shown buttons share the largest preferred width and height found. maxB counts how many
    // are shown, including the details toggle when details exist.
    double maxW = 0.0;
    double maxH = 0.0;
    int maxB = 0;

    if ((buttons & YES) != 0)
    {
      BButton b = getYesButton();
      b.computePreferredSize();
      maxW = Math.max(maxW, b.getPreferredWidth());
      maxH = Math.max(maxH, b.getPreferredHeight());
      maxB++;
    }

    if ((buttons & NO) != 0)
    {
      BButton b = getNoButton();
      b.computePreferredSize();
      maxW = Math.max(maxW, b.getPreferredWidth());
      maxH = Math.max(maxH, b.getPreferredHeight());
      maxB++;
    }

    if ((buttons & OK) != 0)
    {
      BButton b = getOkButton();
      b.computePreferredSize();
      maxW = Math.max(maxW, b.getPreferredWidth());
      maxH = Math.max(maxH, b.getPreferredHeight());
      maxB++;
    }

    if ((buttons & CANCEL) != 0)
    {
      BButton b = getCancelButton();
      b.computePreferredSize();
      maxW = Math.max(maxW, b.getPreferredWidth());
      maxH = Math.max(maxH, b.getPreferredHeight());
      maxB++;
    }

    if( details != null ) {
      BToggleButton b = getDetailsButton();
      b.computePreferredSize();
      maxW = Math.max(maxW, b.getPreferredWidth());
      maxH = Math.max(maxH, b.getPreferredHeight());
      maxB++;
    }

    buttonDim.width = maxW;
    buttonDim.height = maxH;
    // The width is maxB buttons plus the gaps between them plus one GAP at each end. Example:
    // three buttons 60 wide give 180 + 8 + 8 = 196.
    buttonsRect.width  = (maxW * maxB) + (GAP * ( maxB - 1) )+ (2 * GAP);
    buttonsRect.height = maxH +  (2 * GAP);
  }

  private final void computeDetailsPrefSize()
  {
    // When details exist, the pane's width still counts while it is collapsed, so expanding it
    // needs no extra width. Its height counts only while the toggle is selected.
    if( details == null ) {
      detailsRect.width = detailsRect.height = 0.0;
    } else {
      BTextEditorPane det = detailsDisplay;
      det.computePreferredSize();
      detailsRect.width = det.getPreferredWidth() + (2 * GAP);
      if( getDetailsButton().getSelected() )
        detailsRect.height = det.getPreferredHeight() + (2 * GAP);
      else
        detailsRect.height = 0.0;
    }
  }

  private final void layoutDetails(double w, double h)
  {
    BTextEditorPane det = detailsDisplay;
    if (details != null && (getDetailsButton().getSelected() ))
    {
      // The details get everything below the icon and content row and the button row. Example: h =
      // 400, top = max(40, 230) + 38 + 4 = 272, so height = 128 and y = 400 - 128 - 4 = 268.
      double top = Math.max(iconRect.height, contentRect.height);
      top += buttonsRect.height + GAP;

      detailsRect.width = w - (2.0 * GAP);
      detailsRect.height = h - top;
      detailsRect.x = GAP;
      detailsRect.y = h - detailsRect.height - GAP;

      det.setBounds(detailsRect.x, detailsRect.y,
                          detailsRect.width, detailsRect.height);
    }
    else
    {
      // With y set to h, layoutButtons anchors the button row to the bottom edge.
      detailsRect.x = 0.0;
      detailsRect.y = h;
      det.setBounds(0, h, 0, 0);
    }
  }

  private final void layoutButtons(double w, double h)
  {
    // Centers the row horizontally. Adding GAP skips the left padding that buttonsRect.width
    // includes. Example: (300 - 196) / 2 + 4 = 56.
    double x = (w - buttonsRect.width)/2 + GAP;
    // The row sits GAP above the details pane, or GAP above the bottom when the pane is collapsed.
    double y = detailsRect.y - buttonDim.height - GAP;
    double bw = buttonDim.width;
    double bh = buttonDim.height;

    buttonsRect.x = x;
    buttonsRect.y = y;

    // Buttons are placed left to right as Yes, No, OK, Cancel, Details. x advances only past a
    // button that is placed, so missing buttons leave no holes.
    if ((buttons & YES) != 0)
    {
      getYesButton().setBounds(x, y, bw, bh);
      x += bw + GAP;
    }
    else getYesButton().setBounds(0, 0, 0, 0);

    if ((buttons & NO) != 0)
    {
      getNoButton().setBounds(x, y, bw, bh);
      x += bw + GAP;
    }
    else getNoButton().setBounds(0, 0, 0, 0);

    if ((buttons & OK) != 0)
    {
      getOkButton().setBounds(x, y, bw, bh);
      x += bw + GAP;
    }
    else getOkButton().setBounds(0, 0, 0, 0);

    if ((buttons & CANCEL) != 0)
    {
      getCancelButton().setBounds(x, y, bw, bh);
      x += bw + GAP;
    }
    else getCancelButton().setBounds(0, 0, 0, 0);

    if( details != null ) {
      getDetailsButton().setBounds(x, y, bw, bh);
      x += bw + GAP;
    } else
      getDetailsButton().setBounds(0, 0, 0, 0);
  }

  private final void layoutContentAndIcon(double w, double h)
  {
    // The content band ends 2*GAP above the button row.
    double y = buttonsRect.y - (2 * GAP);

    if( icon == null ) {
      iconRect.x = iconRect.y = 0.0;
    } else {
      iconRect.x = GAP;
      // Centers the icon vertically in that band. Example: y = 300 and icon height 40 give (300 -
      // 40) / 2 + 4 = 134.
      iconRect.y = (y - iconRect.height) / 2 + GAP;
    }

    // remove gap for wizard header
    double contentGap = GAP;
    BWidget content = getContent();
    // Content whose top edge is a BWizardHeader is placed with no padding, so the header runs
    // flush to the edges.
    if( content instanceof BEdgePane && ((BEdgePane)content).getTop() instanceof BWizardHeader)
      contentGap = 0.0;

    // With no icon, iconRect.x and iconRect.width are both 0, so the content starts at contentGap.
    double x = iconRect.x + iconRect.width + contentGap;
    double cw = w - x - contentGap ;
    double ch = y ;

    contentRect.x = x;
    contentRect.y = contentGap;
    contentRect.width = cw;
    contentRect.height = ch;

    getContent().setBounds(x, contentRect.y, cw, ch);
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // The icon is not a child widget. It is drawn directly at iconRect after the children, so it
    // paints on top of them.
    paintChildren(g);

    if( icon != null)  g.drawImage( icon, iconRect.x, iconRect.y);
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public int getResult() { return result; }

  public void close(int button)
  {
    // The code is stored before closing, so getResult reports which button ended the dialog.
    result = button;
    close();
  }

  public void toggleDetails()
  {
     // The window is then resized to the preferred size, whose height includes the details only
     // while the toggle is selected.
     detailsDisplay.setVisible( getDetailsButton().getSelected() );
     setScreenSizeToPreferredSize();
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  public void doButtonPressed(BWidgetEvent ev)
  {
    // Each test is independent, and at most one can match. The details toggle only expands or
    // collapses the pane and never closes the dialog.
    BWidget src = ev.getWidget();
    if( src == getOkButton() )     close(OK);
    if( src == getCancelButton() ) close(CANCEL);
    if( src == getYesButton() )    close(YES);
    if( src == getNoButton() )     close(NO);
    if( src == getDetailsButton()) toggleDetails();
  }

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window picks a result by priority among the buttons offered: CANCEL, then OK,
    // then NO, then YES. An empty mask falls back to CANCEL.
    if ((buttons & CANCEL) != 0) result = CANCEL;
    else if ((buttons & OK) != 0) result = OK;
    else if ((buttons & NO) != 0) result = NO;
    else if ((buttons & YES) != 0) result = YES;
    else result = CANCEL;
    close();
  }

////////////////////////////////////////////////////////////////
// Command - promptFileName
////////////////////////////////////////////////////////////////

  public static String promptFileName(BWidget parent, String title, String text)
  {
    BTextField f = new BTextField(text, 40);
    f.setController( new FileNameController() );
    // Any result other than CANCEL, OK included, returns the edited text. CANCEL returns null.
    int result = open(parent, title, f, OK_CANCEL, QUESTION_ICON);
    if (result == CANCEL) return null;
    return f.getText();
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  public static class FileNameController extends TextController
  {
    public void focusGained(BFocusEvent ev)
    {
      super.focusGained(ev);

      String text = getEditor().getText();
      int dot = text.lastIndexOf('.');
      if( dot > 0 )
        getEditor().getSelection().select(new Position(0, dot),
                                          new Position(0, 0));
    }
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private final void initFields() {
    // Each of these objects is reused and overwritten on every compute and layout pass.
    iconRect = new RectGeom();
    contentRect = new RectGeom();
    detailsRect = new RectGeom();
    buttonsRect = new RectGeom();
    buttonDim = new Size();
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  private BTextEditorPane detailsDisplay;
  /**
   * The mask of YES, NO, OK and CANCEL bits given to the constructor. It decides which buttons are
   * labelled, sized, placed and chosen on window close.
   */
  private int buttons;
  private BImage icon;
  private RectGeom iconRect;
  private RectGeom contentRect;
  private RectGeom detailsRect;
  private RectGeom buttonsRect;
  private Size buttonDim;
  private String details;
  /**
   * Holds the code from close(int) or windowClosing, which getResult returns.
   */
  private int result;

  /**
   * The padding unit used around the icon, content, details and button regions and between the
   * buttons.
   */
  private static final int GAP = 4;
}
