package com.tridium.hx.px;

import javax.baja.gx.Point;
import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

/**
 * BHxPxLabelPane is a subclass of BHxPxWidget.
 * It overrides the write and update methods to draw a BLabelPane. For the write method
 * a label is drawn using a div tag. For the update method the display property in
 * the style for the div tag is set according to whether the BLabelPane is selected.
 *
 */
public class BHxPxLabelPane
        extends BHxPxWidget
{
  ////////////////////////////////////////////////////////////////
  // Write HTML
  ////////////////////////////////////////////////////////////////

  /**
   * Write necessary HTML div tag for this Widget.
   *
   * @param op     current hx operation.
   */
  public void write(int availW, int availH, HxOp op)
          throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The element is written empty; update fills in its position, borders, display and class each
    // time, so write and update must agree on the "tab" scope.
    out.w("<div ").attr("id", op.scope("tab")).w("></div>");
  }

  /**
   * Insure that the tab label style reflects the current state of the tab: selected or not.
   * Also update the "content" of this widget if appropriate for the current state.
   *
   * @param availW available width        used to position component.
   * @param availH available height       used to position component.
   * @param changed did widget state change.
   * @param op      current hx operation.
   */
  public void update(int availW, int availH, boolean changed, HxOp op)
          throws Exception
  {
    // The renderer is a shared singleton, so all state comes from op; the parent of the label pane
    // must be a BTabbedPane or this cast fails.
    BLabelPane lp = (BLabelPane) op.get();
    BTabbedPane tp = (BTabbedPane)lp.getParentWidget();

    // is this label pane selected?
    boolean selected = (tp.getSelectedLabelPane() == lp);

    // change the content of this widget if it is slotted and enabled
    if ((lp.getContent() != null) && lp.getEnabled())
    {
      // The content is styled through its own op, so these styles land on the content element
      // rather than on the tab label.
      HxOp childOp =   op.make(new OrdTarget(op, lp.getContent()));
      PropertiesCollection set =
              new PropertiesCollection.Styles();

      // label pane border
      if (tp.getPaintFullBorder())
      {
        Class clazz = bLabelPaneClass;
        // The name is an array class name, and loadClass with false returns its component type,
        // BLabelPane; the result is cached in a static field.
        if (clazz == null) { bLabelPaneClass = clazz = loadClass("[Ljavax.baja.ui.pane.BLabelPane;", false); }
        // A lone label pane with showSingleTab off has no tab drawn, so its content gets no border
        // either.
        if ((tp.getChildren(clazz).length == 1) && !tp.getShowSingleTab())
          set.add("borderWidth", "0px");
        else
        {
          set.add("borderWidth", "1px");
          set.add("borderStyle", "solid");
          set.add("borderColor", "black");
        }
      }
      else set.add("borderWidth", "0px");

      // Only the selected pane shows its content; every other pane's content is hidden, so one
      // content is visible at a time.
      if (lp.getLabel().getVisible() && selected)
        set.add("display", "block");
      else set.add("display", "none");

      set.write(childOp.getPath(), childOp);
    }

    // move the label, change the styles for this BTabbedPane
    BLabel label = lp.getLabel();
    if (label != null)
    {
      PropertiesCollection set = new PropertiesCollection.Styles();
      // class is used to modify style based on who is selected
      PropertiesCollection class_ = new PropertiesCollection.Properties();

      // get the BOx bounds of the label
      Point tl = lp.translateFromChild(label, new Point(0, 0));
      // tl and br are the label's corners in the label pane's space; subtracting them gives the
      // label size, e.g. corners (10,5) and (60,25) give 50 by 20 before padding.
      Point br = lp.translateFromChild(label, new Point(label.getWidth(), label.getHeight()));

      // pad the label inside the border
      int padtb = 3;
      // With 3px padding each side, a 50 by 20 label becomes a 56 by 26 box placed 3px up and left
      // of the label.
      int padlr = 3;

      // border attached to the area between the tabs and the content
      int nboffset = 0;

      // The ordinal picks which side of the tab has no border, the side facing the content, so the
      // tab joins the content area; nboffset is 0, so it adds nothing.
      switch (tp.getTabPlacement().getOrdinal())
      {

        case 2:
          set.add("width", (int)(br.x - tl.x + 2*padlr) + "px");
          set.add("height", (int)(br.y - tl.y + 2*padtb + nboffset) + "px");
          set.add("top", (int)(tl.y() - padtb - nboffset) + "px");
          set.add("left", (int)(tl.x() - padlr) + "px");
          set.add("borderTopWidth", "0px");
          set.add("borderRightWidth", "1px");
          set.add("borderBottomWidth", "1px");
          set.add("borderLeftWidth", "1px");
          break;

        case 3:
          set.add("width", (int)(br.x - tl.x + 2*padlr + nboffset) + "px");
          set.add("height", (int)(br.y - tl.y + 2*padtb) + "px");
          set.add("top", (int)(tl.y() - padtb) + "px");
          set.add("left", (int)(tl.x() - padlr - nboffset) + "px");
          set.add("borderTopWidth", "1px");
          set.add("borderRightWidth", "1px");
          set.add("borderBottomWidth", "1px");
          set.add("borderLeftWidth", "0px");
          break;

        case 1:
          set.add("width", (int)(br.x - tl.x + 2*padlr + nboffset) + "px");
          set.add("height", (int)(br.y - tl.y + 2*padtb) + "px");
          set.add("top", (int)(tl.y() - padtb) + "px");
          set.add("left", (int)(tl.x() - padlr) + "px");
          set.add("borderTopWidth", "1px");
          set.add("borderRightWidth", "0px");
          set.add("borderBottomWidth", "1px");
          set.add("borderLeftWidth", "1px");
          break;

        case 0:
        case 4:
          set.add("width", (int)(br.x - tl.x + 2*padlr) + "px");
          set.add("height", (int)(br.y - tl.y + 2*padtb + nboffset ) + "px");
          set.add("top", (int)(tl.y() - padtb) + "px");
          set.add("left", (int)(tl.x() - padlr) + "px");
          set.add("borderTopWidth", "1px");
          set.add("borderRightWidth", "1px");
          set.add("borderBottomWidth", "0px");
          set.add("borderLeftWidth", "1px");
          break;

      }

      // The tab shows when its label is visible and the pane is enabled, whether or not it is
      // selected; selection only changes the class below.
      if (lp.getLabel().getVisible() && lp.getEnabled())
          set.add("display", "block");
        else set.add("display", "none");

      set.add("overflow", "hidden");
      set.add("position", "absolute");

      // The class name lets stylesheet rules tell the selected tab from the others.
      if (selected)
        class_.add("className", "tabSelected");
      else
        class_.add("className", "tabUnselected");

      // Styles and class go to the same "tab" element that write emitted.
      set.write(op.scope("tab"), op);
      class_.write(op.scope("tab"), op);
    }

  }

  /**
   * Singleton instance of the HX hxRenderer.
   */
  public static final BHxPxLabelPane INSTANCE = new BHxPxLabelPane();

  /**
   * Construct a hxRenderer for BHxPxLabelPane. The hxRenderer is a singleton.
   */
  protected BHxPxLabelPane() { }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class labelPaneClass;
  static Class bLabelPaneClass;
  static { Class clazz = labelPaneClass; if (clazz == null) { labelPaneClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxLabelPane;", false); } TYPE = Sys.loadType(clazz); }
  
  // resolves an array class name, optionally to its component type
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      // The name is in array form, "[L...;", so Class.forName accepts it; keepArray false then
      // returns the component class. A missing class becomes NoClassDefFoundError.
      Class clazz = Class.forName(name);
      if (!keepArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
