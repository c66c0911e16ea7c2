/*
 * Edits the name of a remote station as a string, chosen from a drop-down of the stations found
 * under the NiagaraNetwork of the active station. The first load creates the drop-down, links its
 * changes to setModified, and walks the network: loadStations leases each component and recurses
 * into BFolder children, adding the name of every NiagaraStation. Later loads only set the text. A
 * null or empty name shows a lexicon prompt, and saving that prompt gives back an empty string, so
 * the prompt is never stored as a station name.
 */
package com.tridium.alarm.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.NiagaraStation;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BList;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFolder;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRemoteStationFE 
  extends BWbFieldEditor 
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteStationFE.class);

  /**
   * Uses BAlarmDbView's lexicon to get the prompt text.
   */
  private static UiLexicon lex = new UiLexicon(BAlarmDbView.class);

  /**
   * Make read-only.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // Read-only mode replaces the drop-down with a 45-column text field that cannot be edited and
    // holds the current text, or is empty if nothing has loaded yet; passing false changes
    // nothing.
    if (readonly)
      setContent(new BTextField(remoteStation != null ? remoteStation.getText() : "", 45, false));
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    // Only the first load builds the drop-down and fills the station list; later loads only set
    // the name.
    if (!loaded) init();
    
    BString name = (BString)value;
    if (name != null && !name.isNull() && !name.toString().equals(""))
      remoteStation.setText(name.toString());
    else
      remoteStation.setText(lex.getText("stationRecipient.selectStation"));

    // Once the list has been filled, later loads return here and skip the network lookup.
    if (loaded) return;
    try
    {
      BWbShell wb = (BWbShell) getWbShell();
      BFoxSession foxs = (BFoxSession) BOrd.toSession(wb.getActiveOrdTarget().get());
      
      // The network is resolved relative to the shell's active ord, so the list reflects whichever
      // station the shell currently targets.
      BOrd ord2 = BOrd.make(wb.getActiveOrd(), "service:niagaraDriver:NiagaraNetwork");
      loadStations((BComponent) ord2.get(), remoteStation.getList());
    }
    catch (Exception ex)
    {
      // A failed lookup is only printed; loaded is still set below, so the lookup is not tried
      // again and the list keeps whatever was added before the failure.
      ex.printStackTrace();
    }
    
    loaded = true;
  }
  
  private void loadStations(BComponent bc, BList list)
  {
    // Leasing the component makes its children available before getChildComponents reads them.
    bc.lease();
    
    BComponent[] ar = bc.getChildComponents();
    for (int i = 0; i < ar.length; ++i)
    {
      BComponent child = ar[i];
      // Stations nested in folders are found by the recursion; children of any other type are
      // skipped.
      if ((Object) child instanceof NiagaraStation)
        list.addItem(child.getName());
      else if (child instanceof BFolder)
        loadStations(child, list);
    }   
  }

  protected BObject doSaveValue(BObject old, Context cx)
  {
    // The prompt text maps back to an empty string, the same empty value that made it appear.
    if (remoteStation.getText().equals(lex.getText("stationRecipient.selectStation")))
      return BString.make("");
    
    return BString.make(remoteStation.getText());
  }
  
  private void init()
  {
    this.remoteStation = new BTextDropDown();
    setContent(remoteStation);
    linkTo("l0", remoteStation, BTextDropDown.valueModified, setModified);
  }

  private BTextDropDown remoteStation;
  
  private boolean loaded = false;
}
