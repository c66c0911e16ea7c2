package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * Knob is the source side of a link: it is kept by the source
 * component and names the target component and slot to which
 * the source slot's value, action argument or event is passed.
 */
public interface Knob
{

  /**
   * Get the link which this knob stands for, or null if the link
   * is not (yet) present locally.
   */
  public BLink getLink();

  /**
   * The source accessors describe the end that keeps this knob; the target accessors describe the
   * end the value is passed to.
   */
  public BOrd getSourceOrd();

  public BComponent getSourceComponent();

  public String getSourceSlotName();

  public Slot getSourceSlot();

  public BOrd getTargetOrd();

  public BComponent getTargetComponent();

  public String getTargetSlotName();

  public Slot getTargetSlot();

}
