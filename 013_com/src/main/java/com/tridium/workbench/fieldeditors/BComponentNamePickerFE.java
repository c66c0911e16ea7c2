package com.tridium.workbench.fieldeditors;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BComponentNamePickerFE edits a BString that names a component: a
 * drop-down offers the names of the components list() gives (those of
 * a service, for the subclasses); any text may be typed too.
 */
public abstract class BComponentNamePickerFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentNamePickerFE.class);

  public BComponentNamePickerFE()
  {
    field = new BTextDropDown("", 20, true);
    linkTo(null, field, BTextDropDown.valueModified, setModified);
    linkTo(null, field, BTextDropDown.actionPerformed, actionPerformed);
    setContent(field);
  }

  /**
   * The components whose names may be picked.
   */
  public abstract BComponent[] list()
    throws Exception;

  /**
   * The type of the service the components are found in, or null.
   */
  public Type getServiceType()
  {
    return null;
  }

  /**
   * The text of an entry first in the list that picks no component, or
   * null for none.
   */
  public String getNoItemName()
  {
    return null;
  }

  /**
   * The service of the type: the running station's, else the one in the
   * station the shell shows (found by a walk from its root).
   */
  protected BComponent loadService(Type type)
    throws Exception
  {
    // A running station answers from its own services; otherwise the station the shell's active
    // ord points at is searched.
    if (Sys.getStation() != null) return Sys.getService(type);
    BWbShell shell = getWbShell();
    if (shell == null) throw new ServiceNotFoundException(type.toString());
    // This resolves to the root component of that station, where the walk starts.
    BComponent root = (BComponent)BOrd.make(shell.getActiveOrd(), "station:|slot:/").get();
    BComponent found = find(root, type);
    if (found == null) throw new ServiceNotFoundException(type.toString());
    return found;
  }

  private static BComponent find(BComponent c, Type type)
  {
    // Each component is leased before its type and children are read, so the walk sees them
    // loaded.
    c.lease();
    // Depth-first: the root itself may match, and the first match in that order is returned.
    if (c.getType().is(type)) return c;
    BComponent[] kids = c.getChildComponents();
    for (int i=0; i<kids.length; ++i)
    {
      BComponent f = find(kids[i], type);
      if (f != null) return f;
    }
    return null;
  }

  /**
   * Show the name, and fill the list with the no-item entry and the
   * names of list(); a list that cannot be made stays empty.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    field.setText(value.toString());
    // The list is cleared on every load so that entries from earlier loads do not pile up.
    field.getList().removeAllItems();
    if (getNoItemName() != null) field.getList().addItem(getNoItemName());
    BComponent[] comps;
    // Only a missing service is caught. Any other exception from list() leaves doLoadValue.
    try { comps = list(); }
    catch (ServiceNotFoundException e) { comps = new BComponent[0]; }
    for (int i=0; i<comps.length; ++i) field.getList().addItem(comps[i].getName());
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return BString.make(saveName());
  }

  /**
   * The name picked: the text of the field; the no-item entry is "".
   */
  public String saveName()
  {
    String s = field.getText();
    // With no no-item name, equals(null) is false and the text is kept. Typed text equal to the
    // no-item entry is also saved as "".
    if (s.equals(getNoItemName())) s = "";
    return s;
  }

  BTextDropDown field;
}
