/*
 * Renders a BSplitPane's divider as HTML and keeps its position in step with the browser. write
 * emits a draggable divider, a static copy, and a script init function that seeds a hidden
 * "divider.position" field with the current position and registers it for polling. On an update
 * request, update applies the posted position to the pane and lays out its children. It then
 * writes script that places the divider and sets its drag limit and title. The divider position is
 * handled as a percentage from 0 to 100: the offset scales the available length by position / 100,
 * and the title shows position and 100 - position.
 */
package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BSplitPane;

public class BHxPxSplitPane
        extends BHxPxWidget {

  /**
   * Shared instance, used because the constructor is protected.
   */
  public static final BHxPxSplitPane INSTANCE = new BHxPxSplitPane();

  static Class splitPaneClass;

  /**
   * The array class name resolves through classForName to BHxPxSplitPane, which is cached in
   * splitPaneClass.
   */
  public final static Type TYPE = Sys.loadType((splitPaneClass == null) ? (splitPaneClass = classForName("[Lcom.tridium.hx.px.BHxPxSplitPane;", false)) : splitPaneClass);

  public Type getType() {
    return TYPE;
  }

  protected BHxPxSplitPane() {
  }

  /**
   * Write controls for splitpane
   *
   * @param width  initial final width
   * @param height initial final height
   */
  public void write(int width, int height, HxOp op)
          throws Exception {

    HtmlWriter out = op.getHtmlWriter();

    // Write out the splitpane divider
    out.w("<div onmousedown='px.splitPane.doStartDrag(event, \"")
            .w(op.scope("divider"))
            .w("\")' ")
            .attr("id", op.scope("divider"))
            .w("></div>");
    // A static copy sits under the draggable divider at the same place.
    out.w("<div ")
            .attr("id", op.scope("staticDivider"))
            .w("></div>");
    BSplitPane pane = (BSplitPane) op.get();

    // Write the onload call for addOnload
    int i = Math.abs(op.getPath().hashCode());
    // The init function name carries the absolute hash of this op's path, so each split pane on a
    // page gets its own function.
    op.addOnload("init" + i + "();");


    // Write the init function that registers the form element for polling

    out.w("<script type='text/javascript'>");
    out.w("function init").w(i).w("() {");
    // The field is seeded with the current position, truncated to int, so the first poll sends
    // back the existing value.
    out.w("hx.setFormValue('")
            .w(op.scope("divider.position"))
            .w("', ")
            .w((int) pane.getDividerPosition())
            .w(");");
    out.w("hx.addFormElementToPoll('").w(op.scope("divider.position")).w("');");
    out.w("}");
    out.w("</script>");

  }


  public boolean needsUpdate(BAbsTime oldTime, BAbsTime newTime)
  {
    // Always true, so update runs on every poll and picks up client drags.
    return true;
  }

  /**
   * Update controls for splitpane
   *
   * @param width  intial final width
   * @param height initial final height
   * @param force  whether the update must happen
   */
  public void update(int width, int height, boolean force, HxOp op)
          throws Exception {
    BSplitPane pane = (BSplitPane) op.get();

    PropertiesCollection dividerStyles = new PropertiesCollection.Styles();
    PropertiesCollection staticDividerStyles = new PropertiesCollection.Styles();
    PropertiesCollection dividerProps = new PropertiesCollection.Properties();

    // Check for divider
    if (op.isUpdate()) {
      String divPos = op.getFormValue("divider.position");

      if (divPos != null) {

        // Set the new divider value.
        int val = Integer.parseInt(divPos);
        // The parsed int is compared with the pane's current position; only a change is applied
        // and laid out.
        if(val != pane.getDividerPosition()) {
          pane.setDividerPosition(val);
          pane.doLayout(getChildWidgets(op));
        }
      }
    }

    int x;
    int y;
    int divHeight;
    int divWidth;
    if (pane.getOrientation().equals(BOrientation.horizontal)) {
      // The divider width is taken off the span before scaling; with position 30, width 206 and a
      // 6 px divider, x = 30 * 200 / 100 = 60.
      x = (int) (pane.getDividerPosition() * (width - pane.getDividerWidth()) / 100.0);
      y = 0;
      divHeight = height;
      divWidth = (int) (pane.getDividerWidth());
      dividerProps.add("dividerOrient", "horiz");
      // dividerMax is the farthest offset the divider can be dragged to: the full length minus the
      // divider's thickness.
      dividerProps.add("dividerMax", (int) (width - pane.getDividerWidth()) + "");
      dividerStyles.add("borderLeft", "1px solid black");
      dividerStyles.add("borderRight", "1px solid black");
      dividerStyles.add("cursor", "e-resize");
    } else {
      // Vertical panes use the same calculation on height to give the top offset.
      y = (int) (pane.getDividerPosition() * (height - pane.getDividerWidth()) / 100.0);
      x = 0;
      divHeight = (int) (pane.getDividerWidth());
      divWidth = width;
      dividerProps.add("dividerOrient", "vert");
      dividerProps.add("dividerMax", (int) (height - pane.getDividerWidth()) + "");
      dividerStyles.add("borderTop", "1px solid black");
      dividerStyles.add("borderBottom", "1px solid black");
      dividerStyles.add("cursor", "n-resize");
    }

    // The title reads, for example, "Split 30/70" when the position is 30.
    dividerProps.add("title", new StringBuffer()
            .append("Split ")
            .append(Integer.toString((int) pane.getDividerPosition()))
            .append('/')
            .append(Integer.toString(100 - (int) pane.getDividerPosition())).toString());

    dividerStyles.add("position", "absolute");
    dividerStyles.add("top", y + "px");
    dividerStyles.add("left", x + "px");
    dividerStyles.add("height", divHeight + "px");
    dividerStyles.add("width", divWidth + "px");
    // The draggable divider (z 99) stays above the static one (z 98).
    dividerStyles.add("zIndex", "99");

    HxUtil.makeBackground(BBrush.makeSolid(BColor.make(204, 204, 204, 191)), null, dividerStyles, op);

    staticDividerStyles.add("position", "absolute");
    staticDividerStyles.add("top", y + "px");
    staticDividerStyles.add("left", x + "px");
    staticDividerStyles.add("height", divHeight + "px");
    staticDividerStyles.add("width", divWidth + "px");
    staticDividerStyles.add("backgroundColor", "#CCCCCC");

    staticDividerStyles.add("zIndex", "98");
    HtmlWriter out = op.getHtmlWriter();

    // Write scripts to change the splitpane's divider location...
    out.write("if(px.splitPane.dragObj.elNode==null) {");

    // The draggable divider's styles are applied only when the client has no drag in progress, so
    // a poll does not move it while it is being dragged.
    dividerStyles.write(op.scope("divider"), op);
    out.write("};");

    // The static divider and the divider's properties are written on every update, whether or not
    // a drag is in progress.
    staticDividerStyles.write(op.scope("staticDivider"), op);
    dividerProps.write(op.scope("divider"), op);
  }

  /**
   * Load the named class; return its component type unless asType is set.
   */
  static Class classForName(String name, boolean asType) {
    try {
      Class cls = Class.forName(name);
      return !asType ? cls.getComponentType() : cls;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
