package javax.baja.ui.pane;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * A border pane wraps the content widget with a border and optional label.
 *
 * @see BBorder
 */
public class BBorderPane
        extends BPane
{
  /**
   * Optional widget to display the upper left.
   */
  public final static Property label = newProperty(0, new BNullWidget(), null);

  /**
   * Widget to display immediately inside the border.
   */
  public final static Property content = newProperty(0, new BNullWidget(), null);

  /**
   * Margin between border and widget bounds.
   */
  public final static Property margin = newProperty(0, BInsets.make(0.0, 0.0, 0.0, 0.0), null);

  /**
   * Padding between border and content.
   */
  public final static Property padding = newProperty(0, BInsets.make(10.0, 10.0, 10.0, 10.0), null);

  /**
   * The border to render around the content.
   */
  public final static Property border = newProperty(0, BBorder.none, null);

  /**
   * The brush to fill the content area.
   */
  public final static Property fill = newProperty(0, BBrush.NULL, null);
  
////////////////////////////////////////////////////////////////
// Property Accessors
////////////////////////////////////////////////////////////////

  /**
   * Get the optional widget to display in the upper left.
   */
  public BWidget getLabel() { return (BWidget)get(label); }
  
  /**
   * Set the label property.
   * @see #label
   */
  public void setLabel(BWidget v) { set(label, v, null); }
  
  /**
   * Get the widget to display immediately inside the border.
   */
  public BWidget getContent() { return (BWidget)get(content); }
  
  /**
   * Set the content property.
   * @see #content
   */
  public void setContent(BWidget v) { set(content, v, null); }
  
  /**
   * Get the margin between border and widget bounds.
   */
  public BInsets getMargin() { return (BInsets)get(margin); }
  
  /**
   * Set the margin property.
   * @see #margin
   */
  public void setMargin(BInsets v) { set(margin, v, null); }
  
  /**
   * Get the padding between content and border.
   */
  public BInsets getPadding() { return (BInsets)get(padding); }
  
  /**
   * Set the padding property.
   * @see #padding
   */
  public void setPadding(BInsets v) { set(padding, v, null); }
  
  /**
   * Get the border to render around the content.
   */
  public BBorder getBorder() { return (BBorder)get(border); }
  
  /**
   * Set the border property.
   * @see #border
   */
  public void setBorder(BBorder v) { set(border, v, null); }  
  
  /**
   * Get the brush to fill the background.
   */
  public BBrush getFill() { return (BBrush)get(fill); }
  
  /**
   * Set the fill property.
   * @see #fill
   */
  public void setFill(BBrush v) { set(fill, v, null); }  

////////////////////////////////////////////////////////////////
// Pane
////////////////////////////////////////////////////////////////

  /**
   * Return BBorderPane.TYPE.
   */
  public Type getType() { return TYPE; }

  /**
   * Sets the preferred size of the border pane widget. The preferred width
   * is the larger preferred width of the nested widget or label plus the
   * margin, padding and border. The preferred height is the preferred height
   * of the nested widget plus half the label's preferred height, the margin,
   * padding and border.
   */
  public void computePreferredSize()
  {
    // The content's preferred size is computed before it is read below, so the width and height
    // sums always use fresh values.
    BWidget nested = getContent();
    nested.computePreferredSize();
    
    // An empty label is a BNullWidget rather than null, so it can be asked for its size without a
    // null check; it adds only what that widget reports.
    BWidget lab = getLabel();
    lab.computePreferredSize();
    
    BInsets marg = getMargin();
    BInsets pad  = getPadding();
    BBorder bdr  = getBorder();
    
    // Width takes the wider of content and label, then adds both sides of margin, padding and
    // border. For example, content 80, label 60, margin 0, padding 10 per side and border 1 per
    // side gives 80 + 20 + 2 = 102.
    double pw = Math.max(nested.getPreferredWidth(), lab.getPreferredWidth()) +
      marg.left + marg.right + pad.left + pad.right + bdr.leftWidth + bdr.rightWidth;
    // Only half the label height is added because the label sits across the top border line, half
    // above it and half inside. For example, content 50, label 14, padding 10 per side and border
    // 1 per side gives 50 + 7 + 20 + 2 = 79.
    double ph = nested.getPreferredHeight() + lab.getPreferredHeight() / 2 + 
      marg.top + marg.bottom + pad.top + pad.bottom + bdr.topWidth + bdr.bottomWidth;    

    setPreferredSize(pw,ph);
  }

  /**
   * Layout the nested content and label 
   */
  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();
    double labelHeightAdjust = 0;
    
    BInsets marg = getMargin();
    BInsets pad  = getPadding();
    BBorder bdr  = getBorder();

    BWidget lab = getLabel();
    // Without a label, the adjustment stays zero and the border starts right at the top margin.
    if (!lab.isNull())
    {
      lab.computePreferredSize();
      // Half the label height is taken from the usable height and added to the top offset,
      // matching the half-label term in computePreferredSize.
      h -= lab.getPreferredHeight() / 2;
      labelHeightAdjust += lab.getPreferredHeight() / 2;
      // The label is inset 5 from the left margin and placed at the top margin, so its vertical
      // midpoint lines up with the shifted border top.
      lab.setBounds(5 + marg.left, marg.top, lab.getPreferredWidth(), lab.getPreferredHeight());
    }

    // Content sits inside margin, border and padding on every side; nothing clamps the width and
    // height, so a pane smaller than its insets yields negative content dimensions.
    double contentX = marg.left + pad.left + bdr.leftWidth;
    double contentY = marg.top  + pad.top  + bdr.topWidth + labelHeightAdjust;
    double contentW = w - (marg.left+marg.right) - (pad.left+pad.right) - (bdr.leftWidth+bdr.rightWidth);
    double contentH = h - (marg.top+marg.bottom) - (pad.top+pad.bottom) - (bdr.topWidth+bdr.bottomWidth);
    
    // The background rectangle covers the area inside the margin. It is the region the fill brush
    // paints and the rectangle the border is drawn on.
    double backX = marg.left;
    double backY = marg.top  + labelHeightAdjust;
    double backW = w - (marg.left+marg.right);
    double backH = h - (marg.top+marg.bottom);
    
    // Each side that has a border pulls the background rectangle in by one pixel, so the border
    // drawn on it is not covered by the fill.
    if (bdr.leftWidth > 0)
    {
      backX += 1;
      backW -= 1;
    }            
    if (bdr.topWidth > 0)
    {
      backY += 1;
      backH -= 1;
    }
    if (bdr.rightWidth > 0)
      backW -= 1;
    
    if (bdr.bottomWidth > 0)
      backH -= 1;

    getContent().setBounds(contentX, contentY, contentW, contentH);   
    // The background is stored rather than recomputed in paint, so paint depends on doLayout
    // having run first.
    background.set(backX, backY, backW, backH);
  }    
  
  /**
   * Paints the theme background and the fill region, then the content,
   * then the border and finally the label.
   */
  public void paint(Graphics g)
  {
    // The return values are discarded; these calls are made only for their effect before the theme
    // paints.
    getStyleClasses();
    getStyleSelector();

    Theme.pane().paintBackground(g, this);

    BBrush fill = getFill();
    if (!fill.isNull())
    {
      g.setBrush(fill);
      g.fill(background);
    }

    // Content is painted after the fill and before the border, so the border line draws over any
    // content that overflows into it.
    paintChild(g, getContent());

    RectGeom bg = background;
    
    BWidget lab = getLabel();
    // With a label, the border is given the label's x and width, so it can leave a gap in the top
    // edge where the label sits.
    if (lab.isNull())
      getBorder().paint(g, bg.x, bg.y, bg.width, bg.height);
    else
      getBorder().paint(g, bg.x, bg.y, bg.width, bg.height, lab.getX(), lab.getWidth());
    
    // The label is painted last so it stays above the border line it crosses.
    if (!getLabel().isNull())
      paintChild(g, getLabel());
  }  

////////////////////////////////////////////////////////////////
// Resource Access
////////////////////////////////////////////////////////////////

  /**
   * Return the icon used to visualize this widget.
   *
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("widgets/borderPane.png");

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct a borderpane instance with no content, using the
   * default padding of 10 and no border.
   */
  public BBorderPane() { initFields(); }  
  
  /**
   * Construct a borderpane around the specified content, using the
   * default padding of 10 and no border.
   *
   * @param content Widget to nested inside the pane and border.
   */
  public BBorderPane(BWidget content)
  {
    // initFields must run before any setter, because doLayout and paint use the background
    // rectangle it creates.
    initFields();
    setContent(content);
  }

  /**
   * Construct a borderpane around the specified content with the
   * specified padding and no border.
   *
   * @param content Widget to nested inside the pane and border.
   * @param padding Amount of space between the content and border.
   */
  public BBorderPane(BWidget content, BInsets padding)
  {
    initFields();
    setContent(content);
    setPadding(padding);
  }

  /**
   * Construct a borderpane around the specified content with the
   * specified padding and no border.
   *
   * @param content Widget to nested inside the pane and border.
   * @param top padding
   * @param left padding
   * @param bottom padding
   * @param right padding
   */
  public BBorderPane(BWidget content, double top, double left, double bottom, double right)
  {
    initFields();
    setContent(content);
    setPadding(BInsets.make(top, left, bottom, right));
  }

  /**
   * Construct a borderpane around the content with the specified
   * padding and border.
   *
   * @param content Widget to nested inside the pane and border.
   * @param border Border to draw around content and padding. 
   * @param padding Amount of space between the content and border. 
   */
  public BBorderPane(BWidget content, BBorder border, BInsets padding)
  {
    initFields();
    setContent(content);
    setBorder(border);
    setPadding(padding);
  }

  /**
   * Construct a borderpane around the specified content, with the
   * default padding and the specified border.
   *
   * @param content Widget to nested inside the pane and border.
   * @param border Border to draw around content and padding.
   */
  public BBorderPane(BWidget content, BBorder border)
  {
    initFields();
    setContent(content);
    setBorder(border);
  }
  
  /**
   * Construct a borderpane around the specified content, with the
   * specified label and border, and the default padding.
   * @param content Widget to nested inside the pane and border.
   * @param label The label to place in the upper left of border.
   * @param border Border to draw around content and padding. 
   */
  public BBorderPane(BWidget content, BLabel label, BBorder border)
  {
    initFields();
    setContent(content);
    setLabel(label);
    setBorder(border);
  }

  /**
   * Construct a borderpane around the specified content, with the
   * specified label and a border made with BBorder.make(4).
   * @param content Widget to nested inside the pane and border.
   * @param label The label to place in the upper left of border.
   */
  public BBorderPane(BWidget content, BLabel label)
  {
    // This chains to the label-and-border constructor, which runs initFields.
    this(content, label, BBorder.make(4));
  }
  
  /**
   * Construct a borderpane around the specified content, with a label
   * showing the specified text in the theme's bold text font and a
   * border made with BBorder.make(4).
   *
   * @param content Widget to nested inside the pane and border.
   * @param label The string label to display at top of border.
   */
  public BBorderPane(BWidget content, String label)
  {
    this(content, new BLabel(label, Theme.widget().getBoldText()));
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private void initFields() { background = new RectGeom(); }
  /**
   * This field is not a property; it holds layout state shared between doLayout and paint.
   */
  private RectGeom background;  
  
////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////  
  
  static Class borderPaneClass;
  public static final Type TYPE;
  static
  {
    Class cls = borderPaneClass;
    if (borderPaneClass == null)
    {
      // The array signature is resolved and then reduced to its component type, which yields this
      // class itself.
      cls = loadClass("[Ljavax.baja.ui.pane.BBorderPane;", false);
      borderPaneClass = cls;
    }
    TYPE = Sys.loadType(cls);
  }

  /**
   * With array false, the array class named by typeSig is loaded and its element class is
   * returned. A missing class becomes NoClassDefFoundError.
   */
  static Class loadClass(String typeSig, boolean array)
  {
    try
    {
      Class cls = Class.forName(typeSig);
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }



}
