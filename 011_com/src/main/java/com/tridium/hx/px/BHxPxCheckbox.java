/*
 * Renders a check box as a button whose label cell holds a checkbox input beside the text span.
 * Update first sets the input's checked state and a pointer cursor through script, then runs the
 * base button update. The button style only shows or hides the input. A left-button press on a
 * writable check box toggles its selection on the server. Save emits an hx.poll call before the
 * base save.
 */
package com.tridium.hx.px;

import java.io.IOException;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * Hx Px widget for a check box, rendered as a button with an embedded checkbox input.
 */
public class BHxPxCheckbox
  extends BHxPxButton
{
  public Type getType() { return TYPE; }
  public static final BHxPxCheckbox INSTANCE = new BHxPxCheckbox();
  public static final Type TYPE = Sys.loadType(BHxPxCheckbox.class);
  protected BHxPxCheckbox() {}

  @Override
  public void writeLabelText(HxOp op) throws IOException
  {
    HtmlWriter out = op.getHtmlWriter();
    BCheckBox button = (BCheckBox) op.get();
    boolean checked = button.isSelected();

    out.w("<table cellspacing='0' cellpadding='0'><tr><td style='vertical-alignment: middle;'>");
    out.w("<input ")
       .attr("name", op.scope("value")).w(" ")
       .attr("id", op.scope("value")).w(" ")
       .attr("type", "checkbox").w(" ")
       .attr("value", "true").w(" ")
       .attr("style", "vertical-align: middle;").w(" ")
       .attr("onMouseUp", "return false;").w(" ");
    // Without write access the input is rendered disabled, and handle ignores its events.
    if (!op.canWrite())
      out.attr("disabled", "disabled");
    if (checked)
      out.attr("checked", "checked");
    out.w("/>");
    out.w("</td><td style='vertical-alignment: middle;'>");
    out.w("<a ").attr("id",op.scope("aText")).w(">");
    out.w("<span ").attr("id",op.scope("text")).w(">");
    out.w("</span>");
    out.w("</a>");
    out.w("</td></tr></table>");
  }

  @Override
  public void update(int width, int height, boolean isVisible, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    BCheckBox button = (BCheckBox)op.get();

    // The checked flag is pushed by script on every update, so the browser input follows
    // server-side changes after the initial render.
    out.write("document.getElementById('");
    out.write(op.scope("value"));
    out.write("').checked=");
    out.write(Boolean.toString(button.isSelected()));
    out.write(";");

    PropertiesCollection pc = new PropertiesCollection.Styles();
    pc.add("cursor", "pointer");
    pc.write(op);

    // The base update runs last, after the checkbox-specific script and cursor style have been
    // written.
    super.update(width, height, isVisible, op);
  }

  @Override
  protected void updateButtonStyle(HxOp op) throws Exception
  {
    BAbstractButton button = (BAbstractButton)op.get();

    PropertiesCollection pc = new PropertiesCollection.Styles();
    // Ordinals 1 and 2 show the input and ordinal 0 hides it. Unlike the base button, no CSS class
    // or mouse handlers are written.
    switch(button.getButtonStyle().getOrdinal()) {
      case 1 :
      case 2 :
        pc.add("display", "block");
        break;
      case 0 :
        pc.add("display", "none");
        break;
    }
    pc.write(op.scope("value"), op);
  }

  public void handle(BInputEvent input, HxOp op)
      throws IOException
  {
    if (!op.canWrite())
      return;

    if (input instanceof BMouseEvent)
    {
      BMouseEvent mouse = (BMouseEvent) input;

      // Only a left-button-down event toggles, so one click flips the selection once rather than
      // once for each press and release.
      if (mouse.isButton1Down())
      {
        BCheckBox button = (BCheckBox) op.get();
        button.setSelected(!button.getSelected());
      }
    }
  }

  public BObject save(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.write("hx.poll();");

    return super.save(op);
  }


}
