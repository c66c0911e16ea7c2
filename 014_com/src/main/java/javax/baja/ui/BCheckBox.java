package javax.baja.ui;

import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;

/**
 * BCheckBox is a button that displays a box which is either
 * checked or unchecked.
 *
 */
public class BCheckBox
  extends BToggleButton
{
  @Override
  public Type getType() { return TYPE; }

/*-
  properties
  {
    halign : Enum <BHalign> [left halign]
    {
      m|public|
    }
  }
-*/


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
    Construct a checkbox with the indicated label text.
  */
  public BCheckBox(String text) { setText(text); }

  /**
    Construct a checkbox with the indicated label text and state.
  */
  public BCheckBox(String text, boolean selected) { setText(text); setSelected(selected); }

  /**
    Construct a checkbox with the indicated command callback object.
  */
  public BCheckBox(ToggleCommand c) { super(c, true, false); }

  /**
    Construct a checkbox, no label text, no callback.
  */
  public BCheckBox() {}

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  @Override
  public void computePreferredSize()
  {
    super.computePreferredSize();

    // The theme's box size is a floor on both dimensions; a label-less checkbox still gets a
    // square big enough to draw the box.
    int    size   = Theme.checkBox().getCheckBoxSize();
    double width  = getPreferredWidth();
    double height = getPreferredHeight();
    boolean create = false;
    // Only grow, never shrink: a long label keeps the width computed by the superclass.
    if (width < size)  { width = size; create = true; }
    if (height < size) { height = size; create = true; }

    // Preferred size is reset only when a dimension was raised, so the superclass result stands
    // untouched otherwise.
    if (create) setPreferredSize(width, height);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////
  
  @Override
  public void mousePressed(BMouseEvent e)
  {
     // Focus is requested after the superclass has handled the press, so keyboard toggling works
     // on the checkbox that was just clicked.
     super.mousePressed(e);
     requestFocus();
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  @Override
  AbstractButtonTheme buttonTheme() { return Theme.checkBox(); }

////////////////////////////////////////////////////////////////
// StyleElement
////////////////////////////////////////////////////////////////
  
  /**
   * Style selector for this Widget.
   */
  public String getStyleSelector() { return "button checkbox"; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final static BIcon icon = BIcon.std("widgets/checkBox.png");
  @Override
  public BIcon getIcon() { return icon; }

  //region Automatically generated code
////////////////////////////////////////////////////////////////
// BCheckBox
////////////////////////////////////////////////////////////////

  public static final Property halign = newProperty(0, BHalign.left);

  /**
   * The halign default of left overrides the inherited button alignment so the box and label hug
   * the left edge.
   */
  public static final Type TYPE = Sys.loadType(BCheckBox.class);

  //endregion

}
