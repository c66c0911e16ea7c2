/*
 * Renders a toggle button as HTML on top of the parent button rendering, and keeps its selected
 * state in a hidden form field holding "on" or "off". write emits that field and registers it for
 * polling, and update pushes the current state into it. handle flips the state on a button-1 mouse
 * press from the field's posted value, restyles the button and triggers a poll. save copies the
 * field back into the widget, but only during an update op. The style applied depends on the
 * button style ordinal and on whether the button is selected.
 */
package com.tridium.hx.px;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

public class BHxPxToggleButton
  extends BHxPxButton
{

  ///////////////////////////////////////////////////////////////
  // BHxPxToggleButton
  ///////////////////////////////////////////////////////////////

  protected BHxPxToggleButton() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxToggleButton.class);
  public static final BHxPxToggleButton INSTANCE = new BHxPxToggleButton();


  ///////////////////////////////////////////////////////////////
  // BHxPxButton
  ///////////////////////////////////////////////////////////////
  @Override public void write(int w, int h, HxOp op) throws Exception
  {
    // The parent's button markup is written first, and the hidden input follows it.
    super.write(w, h, op);

    HtmlWriter out = op.getHtmlWriter();
    // The op's object must be a BToggleButton, or the cast throws ClassCastException.
    BToggleButton tb = (BToggleButton) op.get();

    // write out root hidden input element
    out.w("<input type='hidden' name='")
      .w(op.scope("value"))
      .w("' value='")
      .w(tb.getSelected() ? "on" : "off")
      .w("'>");

    // add hidden input to list of form elements polled at runtime
    out.w("<script type='text/javascript'>");
    // The field is registered under its scoped name, and handle and save read it back through
    // getFormValue("value").
    out.w("hx.addFormElementToPoll('" + op.scope("value") + "');");
    out.w("</script>");
  }

  @Override
  protected void updateButtonStyle(HxOp op)
    throws Exception
  {
    BToggleButton tb = (BToggleButton) op.get();

    // Styles are collected into styleProps and class names into classProps, and both are written
    // at the end. An ordinal outside 0..2 adds nothing to either collection.
    PropertiesCollection styleProps = new PropertiesCollection.Styles();
    PropertiesCollection classProps = new PropertiesCollection.Properties();
    // button style ordinal: 0 = plain, 1 = normal, 2 = toolbar
    switch(tb.getButtonStyle().getOrdinal())
    {
      case 0:
        // Plain style clears the class name and sets no background or border.
        classProps.add("className", "");
        break;

      case 1:
        if(tb.getSelected())
        {
          // The widget's own background is passed along with a fallback brush. A selected normal
          // button falls back to dark gray and an unselected one to light grey.
          HxUtil.makeBackground(
            tb.getBackground(),
            BBrush.makeSolid(BColor.darkGray),
            styleProps, op
          );

          classProps.add("className", "pxButtonNormalToggled");
        }
        else
        {
          HxUtil.makeBackground(
            tb.getBackground(),
            BBrush.makeSolid(BColor.lightGrey),
            styleProps, op
          );

          classProps.add("className", "pxButtonNormal");
        }

        // Only the normal style gets the 1px solid black border; the toolbar style sets no border.
        styleProps.add("borderWidth", "1px");
        styleProps.add("borderStyle", "solid");
        styleProps.add("borderColor", "black");
        break;

      case 2:
        if(tb.getSelected())
        {
          HxUtil.makeBackground(
            tb.getBackground(),
            BBrush.makeSolid(BColor.darkGrey),
            styleProps, op
          );

          classProps.add("className", "pxButtonToolbarToggled");
        }
        else
        {
          HxUtil.makeBackground(
            tb.getBackground(),
            BBrush.makeSolid(BColor.lightGrey),
            styleProps, op
          );

          classProps.add("className", "pxButtonToolbar");
        }

        break;
    }

    // The class name goes to the element scoped as "table", while the styles are written to the
    // op's default target.
    classProps.write(op.scope("table"), op);
    styleProps.write(op);
  }
  @Override public void update(int w, int h, boolean changed, HxOp op) throws Exception
  {
    BToggleButton tb = (BToggleButton) op.get();

    HtmlWriter out = op.getHtmlWriter();

    // update form value
    out.w("hx.setFormValue('").w(op.scope("value")).w("', '").w(tb.getSelected() ? "on" : "off").w("');");

    // The form-value script is emitted before the parent's update output.
    super.update(w, h, changed, op);
  }


  ///////////////////////////////////////////////////////////////
  // BHxPxButton
  ///////////////////////////////////////////////////////////////
  @Override protected BFont getDefaultFont()
  {
    // default font in bold
    return BFont.make(BFont.DEFAULT.getName(), BFont.DEFAULT.getSize(), BFont.DEFAULT.getStyle() | 1);
  }
  @Override public void handle(BInputEvent event, HxOp op) throws IOException
  {
    // Without write access the event does nothing: the state is unchanged and no script is
    // written.
    if (!op.canWrite())
      return;

    if (event instanceof BMouseEvent)
    {
      BMouseEvent me = (BMouseEvent) event;
      if (me.isButton1Down())
      {
        BToggleButton tb = (BToggleButton) op.get();
        // The new state is the opposite of the posted field value, not of the widget's stored
        // state. A posted "on" gives false, and "off" or any other value gives true.
        tb.setSelected(!"on".equals(op.getFormValue("value")));

        HtmlWriter out = op.getHtmlWriter();
        // The client field is updated to match, so the next poll posts the new state.
        out.w("hx.setFormValue('").w(op.scope("value")).w("', '").w(tb.getSelected() ? "on" : "off").w("');");

        try
        {
          // Style errors are swallowed, so the state change and the poll script are still emitted.
          updateButtonStyle(op);
        }
        catch(Exception e) {}

        out.w("hx.poll();");
      }
    }
  }
  public BObject save(HxOp op) throws Exception
  {
    BToggleButton tb = (BToggleButton) op.get();
    if(op.isUpdate())
    {
      // Any posted value other than "on" stores false. When the op is not an update, the widget is
      // returned unchanged.
      tb.setSelected("on".equals(op.getFormValue("value")));
    }
    return tb;
  }
}
