package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.SingleLineParser;

/**
 * A single line text editor.  Enter fires actionPerformed, Escape
 * fires cancelled.
 */
public class BTextField
  extends BTextEditor
{

////////////////////////////////////////////////////////////////
// Properties and topics
////////////////////////////////////////////////////////////////

  /**
   * Number of columns the preferred width makes room for.
   */
  public static final Property visibleColumns = newProperty(0, 20, null);
  public int getVisibleColumns() { return getInt(visibleColumns); }
  public void setVisibleColumns(int v) { setInt(visibleColumns, v, null); }

  /**
   * When true, a pane that stretches the field taller than its line (a grid row
   * of taller widgets) gets its line centered in that height.
   */
  public static final Property expandHeight = newProperty(0, false, null);
  public boolean getExpandHeight() { return getBoolean(expandHeight); }
  public void setExpandHeight(boolean v) { setBoolean(expandHeight, v, null); }

  public static final Topic actionPerformed = newTopic(0, null);
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  public static final Topic cancelled = newTopic(0, null);
  public void fireCancelled(BWidgetEvent event) { fire(cancelled, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextField.class);

  private static final BIcon icon = BIcon.std("widgets/textField.png");
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BTextField()
  {
    // The other constructors chain through this(), so every field gets the single line parser.
    setParser(new SingleLineParser());
  }

  public BTextField(String text)
  {
    this();
    setText(text);
  }

  public BTextField(String text, int visibleColumns)
  {
    this();
    setText(text);
    setVisibleColumns(visibleColumns);
  }

  public BTextField(String text, int visibleColumns, boolean editable)
  {
    this(text, visibleColumns);
    setEditable(editable);
  }

////////////////////////////////////////////////////////////////
// BTextEditor
////////////////////////////////////////////////////////////////

  public boolean isSingleLine() { return true; }

  public String getStyleSelector() { return "text-field"; }

  protected BInsets getInsets()
  {
    BInsets insets = Theme.textField().getInsets();
    double extra = (getHeight() - getRenderer().getLineHeight() - insets.top - insets.bottom) / 2;
    // The theme insets are used unchanged unless expandHeight is set and there is spare height.
    if (!getExpandHeight() || extra <= 0) return insets;
    // BInsets.make takes top, right, bottom, left.
    return BInsets.make(insets.top + extra, insets.right, insets.bottom + extra, insets.left);
  }

  public void computePreferredSize()
  {
    // With expandHeight on a field taller than its line, these insets hold the spare height. The
    // preferred height then equals the current height.
    BInsets insets = getInsets();
    // Width for visibleColumns columns: 20 columns of 7 give 140, plus the left and right insets.
    double w = getVisibleColumns() * getRenderer().getColumnWidth(null, 0);
    double h = getRenderer().getLineHeight();
    setPreferredSize(w + insets.left + insets.right, h + insets.top + insets.bottom);
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    // A field with no parent widget is painted without the theme border.
    if (getParentWidget() != null)
      Theme.textField().paintBorder(g, this, getWidth(), getHeight());
  }

  public void keyPressed(BKeyEvent e)
  {
    // The editor handles the key first, so listeners see the text after it.
    super.keyPressed(e);
    if (e.getKeyCode() == 10)
      fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
    else if (e.getKeyCode() == 27)
      fireCancelled(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
  }
}
