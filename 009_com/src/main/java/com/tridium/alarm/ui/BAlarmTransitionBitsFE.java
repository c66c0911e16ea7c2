/*
 * Edits an alarm transition bit set with four check boxes for offnormal, fault, normal and alert,
 * or shows the value's string form in a read-only text field. The check boxes are built lazily on
 * the first editable load, taking their labels, visibility and layout from context facets, and
 * every box's actionPerformed is linked to setModified. doSaveValue rebuilds the bits from the box
 * states. doSetReadonly clears init, so the next load rebuilds the boxes after the read-only field
 * may have replaced them.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAlarmTransitionBitsFE is the Workbench field editor
 * for BAlarmTransitionBits, shown as a set of check boxes.
 */
public class BAlarmTransitionBitsFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * @param   readonly  Set as readonly.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // Clearing init makes the next editable load rebuild the grid, since a read-only text field
    // may now be the content.
    init = false;
    if(readonly)
      setContent(new BTextField("", 45, false));
  }

  protected void doLoadValue(BObject v, Context cx)
  {
    BAlarmTransitionBits alarmBits = (BAlarmTransitionBits)v;
    // This branch relies on doSetReadonly having installed a BTextField as the content.
    if (isReadonly())
      ((BTextField)getContent()).setText(v.toString(cx));
    else
    {
      // The boxes are built only once per init, so facets in later contexts are not reapplied
      // until doSetReadonly runs again.
      if (!init) initCheckBoxes(cx);

      offnormal.setSelected(alarmBits.isToOffnormal());
      fault.setSelected(alarmBits.isToFault());
      normal.setSelected(alarmBits.isToNormal());
      alert.setSelected(alarmBits.isToAlert());
    }
  }

  protected BObject doSaveValue(BObject val, Context cx)
  {
    // Each box adds the same bit whose tag gives its default label. For example, fault and alert
    // checked give 2 | 8 = 10.
    int bits = 0;
    if(offnormal.isSelected()) bits |= 1;
    if(fault.isSelected())     bits |= 2;
    if(normal.isSelected())    bits |= 4;
    if(alert.isSelected())     bits |= 8;

    return BAlarmTransitionBits.make(bits);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  private void initCheckBoxes(Context cx)
  {
    init = true;
    // the "multiLine" facet stacks the check boxes in a single column
    int lines;
    // The facet defaults to false, which gives four columns and puts all the boxes in one row.
    if(getBooleanFacetValue(cx, "multiLine", false))
      lines = 1;
    else
      lines = 4;

    BGridPane grid = new BGridPane(lines);

    offnormal = new BCheckBox(getStringFacetValue(cx, OFF_NORMAL_LABEL, offnormalText));
    fault     = new BCheckBox(getStringFacetValue(cx, FAULT_LABEL, faultText));
    normal    = new BCheckBox(getStringFacetValue(cx, NORMAL_LABEL, normalText));
    alert     = new BCheckBox(getStringFacetValue(cx, ALERT_LABEL, alertText));

    // Each show facet defaults to true. A hidden box is still created and loaded, so its bit is
    // kept on save.
    if(getBooleanFacetValue(cx, SHOW_OFF_NORMAL, true)) grid.add("offNormal", offnormal, null);
    if(getBooleanFacetValue(cx, SHOW_FAULT, true))      grid.add("fault", fault, null);
    if(getBooleanFacetValue(cx, SHOW_NORMAL, true))     grid.add("normal", normal, null);
    if(getBooleanFacetValue(cx, SHOW_ALERT, true))      grid.add("alert", alert, null);

    setContent(grid);

    // Any click on a box marks the editor modified, and the slot names l0 to l3 must stay unique,
    // so the links of the boxes an earlier load built are removed first.
    if (get("l0") != null) { remove("l0"); remove("l1"); remove("l2"); remove("l3"); }
    linkTo("l0", offnormal, BCheckBox.actionPerformed, setModified);
    linkTo("l1", fault,     BCheckBox.actionPerformed, setModified);
    linkTo("l2", normal,    BCheckBox.actionPerformed, setModified);
    linkTo("l3", alert,     BCheckBox.actionPerformed, setModified);
  }

  /**
   * Return the facet specified from the context - or the default
   * if not specified.
   */
  private boolean getBooleanFacetValue(Context cx, String facetName, boolean dflt)
  {
    // A null context gives all the defaults: tag labels, all four boxes shown, and one row.
    if (cx==null) return dflt;
    // A facet of any other type would throw a ClassCastException here.
    BBoolean tv = (BBoolean)cx.getFacet(facetName);
    return (tv==null)?dflt:tv.getBoolean();
  }

  /**
   * Return the facet specified from the context - or the default
   * if not specified.
   */
  private String getStringFacetValue(Context cx, String facetName, String dflt)
  {
    if (cx==null) return dflt;
    BString tv = (BString)cx.getFacet(facetName);
    return (tv==null)?dflt:tv.toString();
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final String SHOW_OFF_NORMAL = "showOffNormal";
  public static final String SHOW_NORMAL     = "showNormal";
  public static final String SHOW_FAULT      = "showFault";
  public static final String SHOW_ALERT      = "showAlert";
  public static final String OFF_NORMAL_LABEL = "offNormalLabel";
  public static final String NORMAL_LABEL = "normalLabel";
  public static final String FAULT_LABEL = "faultLabel";
  public static final String ALERT_LABEL = "alertLabel";

  private boolean init = false;
  private BCheckBox offnormal;
  private BCheckBox fault;
  private BCheckBox normal;
  private BCheckBox alert;

  static final String offnormalText = BAlarmTransitionBits.ALL.getTag(1);
  static final String faultText     = BAlarmTransitionBits.ALL.getTag(2);
  static final String normalText    = BAlarmTransitionBits.ALL.getTag(4);
  static final String alertText     = BAlarmTransitionBits.ALL.getTag(8);

  public static final Type TYPE = Sys.loadType(BAlarmTransitionBitsFE.class);
}
