/*
 * Edits a 500-ohm shunt conversion by nesting a proxy conversion editor for its sub-conversion.
 * Loading hands the sub-conversion to the nested editor, and saving wraps whatever that editor
 * returns in a new shunt conversion. Modified and action events of the nested editor are
 * forwarded, and a change of its kind triggers a relayout.
 */
package com.tridium.nrio.ui;

import com.tridium.driver.ui.point.BProxyConversionFE;
import com.tridium.nrio.conv.BNrioShunt500OhmConversion;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BNrioShunt500OhmConvFE
  extends BWbFieldEditor
{
  public static final Action proxyListChanged = newAction(0, null);
  public void proxyListChanged() { invoke(proxyListChanged, null, null); }
  
  
  public BNrioShunt500OhmConvFE()
  {
    proxyConversionFE = new BNrioProxyConversionFE();

    // Without these links, edits in the nested editor would not mark this editor modified or reach
    // its action listeners.
    linkTo("lk0", proxyConversionFE, BWbPlugin.pluginModified, setModified);
    linkTo("lk1", proxyConversionFE, BWbPlugin.actionPerformed, actionPerformed);
    linkTo("lk2", proxyConversionFE, BProxyConversionFE.listChanged, proxyListChanged);
    
    BGridPane pane = new BGridPane(1);
    pane.add(null, proxyConversionFE);
    pane.setStretchColumn(0);
    pane.setColumnAlign(BHalign.fill);
    setContent(pane);
  }

  protected void doSetReadonly(boolean b)
  {
    proxyConversionFE.setReadonly(b);
  }

  protected void doLoadValue(BObject val, Context cx)
  {
    BNrioShunt500OhmConversion conv = (BNrioShunt500OhmConversion)val;
    proxyConversionFE.loadValue(conv.getSubConversion(), cx);
  }

  protected BObject doSaveValue(BObject cur, Context cx)
    throws Exception
  {
    BProxyConversion proxy = (BProxyConversion)proxyConversionFE.saveValue();
    // A new shunt conversion is built on each save rather than altering the loaded one.
    return BNrioShunt500OhmConversion.make(proxy);
  }


  public void doProxyListChanged()
  {
    // Relayout starts two widgets up so that a nested editor that grew or shrank fits; a missing
    // parent or any other failure is ignored.
    try { getParentWidget().getParentWidget().relayout(); } catch (Exception ignore) {}
  }

  BNrioProxyConversionFE proxyConversionFE;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioShunt500OhmConvFE.class);

}
