/*
 * Renders a BSlider as HTML and keeps its value in step with the browser. write emits a draggable
 * thumb div, a static copy of the thumb, a track div, and a hidden input whose value the client
 * sends back on every poll. On an update request, update and save read that input as a percentage,
 * turn it into a slider value, set the value and fire the action event. update then writes script
 * that positions the thumb and the track. All element ids pass through op.scope, so the names
 * "slider", "staticSlider", "track" and "slider.position" must match across both methods.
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
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BSliderEvent;

public class BHxPxSlider
  extends BHxPxWidget
{

  /**
   * Shared instance, used because the constructor is protected.
   */
  public static final BHxPxSlider INSTANCE = new BHxPxSlider();

  static Class sliderClass;

  /**
   * The array class name resolves through classForName to the BHxPxSlider class, which is cached
   * in sliderClass.
   */
  public final static Type TYPE = Sys.loadType((sliderClass == null) ? (sliderClass = classForName("[Lcom.tridium.hx.px.BHxPxSlider;", false)) : sliderClass);

  public Type getType()
  {
    return TYPE;
  }

  protected BHxPxSlider()
  {
  }

  /**
   * Write controls for slider
   *
   * @param width  initial final width
   * @param height initial final height
   */
  public void write(int width, int height, HxOp op)
    throws Exception
  {
    // The thumb hands its own scoped id and the static thumb's id to the client drag handler.
    HtmlWriter out = op.getHtmlWriter();
    // Write out the slider thumb
    out.w("<div onmousedown='px.splitPane.doStartDrag(event, \"").w(op.scope("slider")).w("\", \"")
            .w(op.scope("staticSlider"))
            .w("\")' ")
            .attr("id", op.scope("slider"))
            .w("></div>");

    out.w("<div ")
            .attr("id", op.scope("staticSlider"))
            .w("></div>");

    out.w("<div ")
            .attr("id", op.scope("track"))
            .w("></div>");

    BSlider slider = (BSlider) op.get();
    // Write the form element for polling
    out.w("<input type='hidden' id='")
            .w(op.scope("slider.position"))
            .w("' value=''>");
    // Registering the hidden input on load makes the client include it in each poll, where update
    // and save read it as "slider.position".
    op.addOnload(" hx.addFormElementToPoll(\"" + op.scope("slider.position") + "\");");
  }

  public boolean needsUpdate(BAbsTime oldTime, BAbsTime newTime)
  {
    // Always reporting a change makes update run on every poll, so client drags are picked up.
    return true;
  }

  /**
   * Update controls for slider
   *
   * @param width  intial final width
   * @param height initial final height
   * @param force  whether the update must happen
   */
  public void update(int width, int height, boolean force, HxOp op)
    throws Exception
  {
    BSlider slider = (BSlider) op.get();
    HtmlWriter out = op.getHtmlWriter();

    PropertiesCollection thumbStyles = new PropertiesCollection.Styles();
    PropertiesCollection staticThumbStyles = new PropertiesCollection.Styles();
    PropertiesCollection trackStyles = new PropertiesCollection.Styles();
    PropertiesCollection thumbProps = new PropertiesCollection.Properties();

    String position;
    // Check for a new slider position
    if(op.isUpdate())
    {
      // An empty string counts as no movement; the client clears the field after each change is
      // applied.
      if((position = op.getFormValue("slider.position")) != null && position.length() > 0)
      {

        // Client only sends back position as a percentage
        double perc = Double.parseDouble(position);

        // Compute the new slider value.
        double val = slider.getMin() + (perc / 100) * (slider.getMax() - slider.getMin());
        // For example, min 0, max 200 and a posted "25" give val 50; the value is set, the event
        // fired and the layout redone only when that differs from the current value.
        if(val != slider.getValue())
        {
          // Set the value of the BSlider and fire
          slider.set(BSlider.value, BDouble.make(val), op);
          BSliderEvent event = new BSliderEvent(602, slider, val);
          slider.fire(BSlider.actionPerformed, event, op);
          // The slider is laid out again after its value changes.
          slider.doLayout(getChildWidgets(op));
        }
        // The emitted script clears the hidden field so the same position is not applied again on
        // the next poll.
        out.w("hx.setFormValue('").w(op.scope("slider.position")).w("','');");
      }
    }

    thumbStyles.add("border", "1px solid black");
    thumbStyles.add("overflow", "hidden");

    staticThumbStyles.add("overflow", "hidden");
    staticThumbStyles.add("border", "1px solid black");

    thumbStyles.add("padding", "-1px");

    // Border for track
    trackStyles.add("border", "1px solid black");
    trackStyles.add("overflow", "hidden");

    int thumbX;
    int thumbY;
    int thumbHeight;
    int thumbWidth;
    int trackX;
    int trackY;
    int trackHeight;
    int trackWidth;

    // A horizontal thumb is 11 px wide, and its height plus its 1 px borders fills the widget. It
    // can travel width - 13 pixels, which is written as dividerMax.
    if(slider.getOrientation().equals(BOrientation.horizontal))
    {
      thumbHeight = height - 2;
      thumbWidth = 11;
      thumbY = 0;
      thumbProps.add("dividerOrient", "horiz");
      thumbProps.add("dividerMax", (width - thumbWidth - 2) + "");
      thumbStyles.add("cursor", "e-resize");
      // The value's fraction of the range sets the thumb offset; with width 113, range 0..100 and
      // value 50, thumbX = 100 * 50 / 100 = 50.
      thumbX = (int) ((width - thumbWidth - 2) * (slider.getValue() - slider.getMin()) / (slider.getMax() - slider.getMin()));

      trackHeight = 5;
      trackWidth = width - 2;
      trackX = 0;
      // The 5 px track is centered vertically; a height of 25 gives trackY = 10.
      trackY = (height - trackHeight) / 2;
    }
    else
    {
      thumbHeight = 11;
      thumbWidth = width - 2;
      thumbX = 0;
      // Vertically the offset grows with the value, so the minimum sits at the top.
      thumbY = (int) ((height - thumbHeight - 2) * (slider.getValue() - slider.getMin()) / (slider.getMax() - slider.getMin()));
      thumbProps.add("dividerOrient", "vert");
      thumbProps.add("dividerMax", (height - thumbHeight - 2) + "");
      thumbStyles.add("cursor", "n-resize");

      trackWidth = 5;
      trackHeight = height - 2;
      trackY = 0;
      trackX = (width - trackWidth) / 2;
    }

    // The title attribute shows the current value on the thumb.
    thumbProps.add("title", Double.toString(slider.getValue()));
    thumbStyles.add("position", "absolute");
    thumbStyles.add("top", thumbY + "px");
    thumbStyles.add("left", thumbX + "px");
    thumbStyles.add("height", thumbHeight + "px");
    thumbStyles.add("width", thumbWidth + "px");
    // The draggable thumb (z 99) is stacked above the static thumb (z 98) at the same place.
    thumbStyles.add("zIndex", "99");
    HxUtil.makeBackground(slider.getThumbBrush(), BBrush.makeSolid(BColor.make(211, 211, 211, 191)), thumbStyles, op);

    staticThumbStyles.add("position", "absolute");
    staticThumbStyles.add("top", thumbY + "px");
    staticThumbStyles.add("left", thumbX + "px");
    staticThumbStyles.add("height", thumbHeight + "px");
    staticThumbStyles.add("width", thumbWidth + "px");
    HxUtil.makeBackground(slider.getThumbBrush(), BBrush.makeSolid(BColor.lightGray), staticThumbStyles, op);
    staticThumbStyles.add("zIndex", "98");

    trackStyles.add("position", "absolute");
    trackStyles.add("top", trackY + "px");
    trackStyles.add("left", trackX + "px");
    trackStyles.add("height", trackHeight + "px");
    trackStyles.add("width", trackWidth + "px");

    HxUtil.makeBackground(slider.getTrackBrush(), BBrush.makeSolid(BColor.gray), trackStyles, op);

    // Write scripts to change the slider's thumb location...
    out.write("if(px.splitPane.dragObj.elNode==null) {");

    // Only the draggable thumb's styles are wrapped in a client-side check that no drag is in
    // progress, so a poll does not move the thumb while the user holds it; the track, static thumb
    // and properties are always rewritten.
    thumbStyles.write(op.scope("slider"), op);
    out.write("};");


    trackStyles.write(op.scope("track"), op);
    staticThumbStyles.write(op.scope("staticSlider"), op);
    // Orientation, travel limit and title are written onto the draggable thumb element.
    thumbProps.write(op.scope("slider"), op);
  }

  public BObject save(HxOp op) throws Exception
  {
    // Returns the value to save, using the same conversion from a percentage as update; with no
    // posted position, or an unchanged value, it returns the slider's current value.
    BSlider slider = (BSlider) op.get();
    BObject returnObject;
    String position;
    if(op.isUpdate())
    {
      // Check for slider
      if((position = op.getFormValue("slider.position")) != null && position.length() > 0)
      {
        double perc = Double.parseDouble(position);
        // Compute the new slider value.
        double val = perc / 100 * (slider.getMax() - slider.getMin()) + slider.getMin();
        returnObject = BDouble.make(val);
        // Only a changed value is set, fired and laid out, and it is returned at once.
        if(val != slider.getValue()) {
          // Set the value of the BSlider and fire
          slider.set(BSlider.value, (BDouble)returnObject, op);
          BSliderEvent event = new BSliderEvent(602, slider, val);
          slider.fire(BSlider.actionPerformed, event, op);
          slider.doLayout(getChildWidgets(op));
          return returnObject;
        }
      }
    }
    // Used when there is nothing new: no update request, an empty field, or the same value.
    returnObject = BDouble.make(slider.getValue());
    return returnObject;
  }

  /**
   * Load the named class; return its component type unless asType is set.
   */
  static Class classForName(String name, boolean asType) {
    try {
      Class cls = Class.forName(name);
      return !asType ? cls.getComponentType() : cls;
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
