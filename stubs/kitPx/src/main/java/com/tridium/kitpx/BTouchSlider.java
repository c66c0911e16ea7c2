// Stands in for a part this project does not ship (com.tridium.kitpx).
package com.tridium.kitpx;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BSliderEvent;

/**
 * BTouchSlider is a slider that the user moves in steps: each move (not a
 * value set by code) rounds the value to a whole number of steps from min
 * and fires valueModified.
 */
public class BTouchSlider
  extends BSlider
{
  public static final Property step = newProperty(0, 1d, null);
  public double getStep() { return getDouble(step); }
  public void setStep(double v) { setDouble(step, v, null); }

  public static final Topic valueModified = newTopic(0, null);
  public void fireValueModified(BSliderEvent e) { fire(valueModified, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTouchSlider.class);

  public BTouchSlider() {}

  public BTouchSlider(double min, double max, double step, double value)
  {
    super(BOrientation.horizontal, min, max, value);
    setStep(step);
  }

  public void mousePressed(BMouseEvent e)
  {
    double before = getValue();
    super.mousePressed(e);
    moved(before);
  }

  public void mouseDragged(BMouseEvent e)
  {
    double before = getValue();
    super.mouseDragged(e);
    moved(before);
  }

  private void moved(double before)
  {
    double s = getStep();
    if (s > 0) setValue(getMin() + Math.round((getValue() - getMin()) / s) * s);
    if (getValue() != before) fireValueModified(new BSliderEvent(BSliderEvent.VALUE_CHANGED, this, getValue()));
  }
}
