// Stands in for a part this project does not ship (com.tridium.driver.ui.point).
package com.tridium.driver.ui.point;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BProxyConversionFE edits a proxy conversion: a drop down of the concrete
 * conversion types registered; choosing another (listChanged) makes a new
 * conversion of that type.
 */
public class BProxyConversionFE
  extends BWbFieldEditor
{
  public static final Action listChanged = newAction(0, null);
  public void listChanged() { invoke(listChanged, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyConversionFE.class);

  public BProxyConversionFE()
  {
    types = Sys.getRegistry().getConcreteTypes(BProxyConversion.TYPE.getTypeInfo());
    for (int i = 0; i < types.length; ++i) list.getList().addItem(types[i].getTypeName());
    linkTo(list, BListDropDown.valueModified, listChanged);
    linkTo(list, BListDropDown.valueModified, setModified);
    setContent(list);
  }

  protected void doSetReadonly(boolean readonly)
  {
    list.setDropDownEnabled(!readonly);
  }

  protected void doLoadValue(BObject v, Context cx)
  {
    conv = (BProxyConversion)v;
    list.setSelectedItem(conv.getType().getTypeName());
  }

  protected BObject doSaveValue(BObject v, Context cx)
  {
    return conv;
  }

  public void doListChanged()
  {
    int i = list.getSelectedIndex();
    if (i >= 0 && (conv == null || !conv.getType().getTypeInfo().equals(types[i])))
      conv = (BProxyConversion)types[i].getInstance();
  }

  final TypeInfo[] types;
  final BListDropDown list = new BListDropDown();
  BProxyConversion conv;
}
