/*
 * Builds a Workbench editor for an SNMP network manager configuration. It shows two checkboxes and
 * four child field editors (manager address, traps port, SNMP version and traps community) in a
 * two-column grid. The child editors, their links and the grid rows are created on the first
 * doLoadValue and reused on later loads. doSaveValue writes the edited values and both checkbox
 * states back into the same configuration object. Two toggle commands bound to the checkboxes
 * switch the four child editors between editable and read-only.
 */
package com.tridium.snmp.plugins;

import com.tridium.snmp.datatypes.BNetworkManagerConfiguration;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BNetworkManagerConfigurationPlugin extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkManagerConfigurationPlugin.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BNetworkManagerConfigurationPlugin()
  {
    // routeAlarmsToggle already exists here because field initializers run before the constructor
    // body; useDefaultToggle is created on the next line so it exists before it is bound.
    isRouteAlarms.setCommand(routeAlarmsToggle,false,false);
    useDefaultToggle = new UseDefaultToggle(this, this);
    isUseDefault.setCommand(useDefaultToggle, false, false);
    // Two columns: each checkbox is followed by an empty label in doLoadValue, so every text label
    // and its editor share one row.
    editPane = new BGridPane(2);
    editPane.setHalign(BHalign.left);
    setContent(editPane);
  }

//////////////////////////////////////////////////////////////////
// Rule
//////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BNetworkManagerConfiguration nm = (BNetworkManagerConfiguration) obj;

    // Each setting is wrapped as a plain BString or BInteger so that makeFor can choose a simple
    // editor for its type; edits reach the configuration only through doSaveValue.
    BString netManAddrSlot = BString.make(nm.getNetworkManagerIpAddress());
    BInteger netManPortSlot = BInteger.make(nm.getNetworkManagerTrapsPort());
    // The wrapped BIntegers carry no facets, so the facets of the port and version slots are read
    // here and passed in with the load context below.
    BFacets netManPortfacets = nm.getSlotFacets(BNetworkManagerConfiguration.networkManagerTrapsPort);
    BInteger netManSnmpVersionSlot = BInteger.make(nm.getNetworkManagerSnmpVersion());
    BFacets netManVersionfacets = nm.getSlotFacets(BNetworkManagerConfiguration.networkManagerSnmpVersion);
    BString netManCommunitySlot  = BString.make(nm.getNetworkManagerTrapsCommunity());


    // Editors, links and grid rows are built only on the first load; later loads skip this block
    // and only reload values.
    if (addressEditor == null || portEditor == null || communityEditor == null || versionEditor == null)
    {
      addressEditor = BWbFieldEditor.makeFor(netManAddrSlot);
      portEditor = BWbFieldEditor.makeFor(netManPortSlot);
      versionEditor = BWbFieldEditor.makeFor(netManSnmpVersionSlot);
      communityEditor = BWbFieldEditor.makeFor(netManCommunitySlot);

      // Each child's pluginModified and actionPerformed are forwarded to this editor, and both
      // checkboxes' selected events mark it modified, so a change anywhere flags the whole
      // configuration; link names must stay distinct, hence lk0 to lk9.
      linkTo("lk0",addressEditor,BWbFieldEditor.pluginModified,setModified);
      linkTo("lk1",addressEditor,BWbFieldEditor.actionPerformed,actionPerformed);
      linkTo("lk2",portEditor,BWbFieldEditor.pluginModified,setModified);
      linkTo("lk3",portEditor,BWbFieldEditor.actionPerformed,actionPerformed);
      linkTo("lk8",versionEditor,BWbFieldEditor.pluginModified,setModified);
      linkTo("lk9",versionEditor,BWbFieldEditor.actionPerformed,actionPerformed);
      linkTo("lk4",communityEditor,BWbFieldEditor.pluginModified,setModified);
      linkTo("lk5",communityEditor,BWbFieldEditor.actionPerformed,actionPerformed);
      linkTo("lk6", isRouteAlarms, BCheckBox.selected, setModified);
      linkTo("lk7", isUseDefault, BCheckBox.selected, setModified);

      // The add order sets the grid order: route alarms and use default each with a blank cell,
      // then label and editor pairs for address, port, version and community.
      editPane.add("routeAlarms", isRouteAlarms);
      editPane.add("label1", new BLabel(""));
      editPane.add("useDefault", isUseDefault);
      editPane.add("label2", new BLabel(""));
      editPane.add("label3", new BLabel(lex.getText("managerPlugin.strings.ipAddress")));
      editPane.add("managerAddress",addressEditor);
      editPane.add("label4", new BLabel(lex.getText("managerPlugin.strings.port")));
      editPane.add("managerPort",portEditor);
      editPane.add("label6", new BLabel(lex.getText("managerPlugin.strings.version")));
      editPane.add("managerVersion",versionEditor);
      editPane.add("label5", new BLabel(lex.getText("managerPlugin.strings.community")));
      editPane.add("managerCommunity",communityEditor);
    }

    addressEditor.loadValue(netManAddrSlot,cx);
    // BasicContext layers the slot facets over the caller's context, so the port and version
    // editors work with the facets declared on those slots.
    portEditor.loadValue(netManPortSlot,new BasicContext(cx,netManPortfacets));
    versionEditor.loadValue(netManSnmpVersionSlot,new BasicContext(cx,netManVersionfacets));
    communityEditor.loadValue(netManCommunitySlot,cx);

    isRouteAlarms.setSelected(nm.getRouteAlarmsToNetworkManager());
    isUseDefault.setSelected(nm.getUseDefaultNetworkManager());
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    BNetworkManagerConfiguration nm = (BNetworkManagerConfiguration) obj;

    // A load must come first, because the four editors are only created in doSaveValue's
    // counterpart, doLoadValue.
    BValue val0 = (BValue)addressEditor.saveValue(cx);
    BValue val1 = (BValue)portEditor.saveValue(cx);
    BValue val2 = (BValue)versionEditor.saveValue(cx);
    BValue val3 = (BValue)communityEditor.saveValue(cx);

    // Values are written slot by slot with the caller's context, and the same object is returned
    // rather than a new one.
    nm.set(BNetworkManagerConfiguration.networkManagerIpAddress, val0, cx);
    nm.set(BNetworkManagerConfiguration.networkManagerTrapsPort, val1, cx);
    nm.set(BNetworkManagerConfiguration.networkManagerSnmpVersion, val2, cx);
    nm.set(BNetworkManagerConfiguration.networkManagerTrapsCommunity, val3, cx);
    nm.set(BNetworkManagerConfiguration.routeAlarmsToNetworkManager, BBoolean.make(isRouteAlarms.isSelected()), cx);
    nm.set(BNetworkManagerConfiguration.useDefaultNetworkManager, BBoolean.make(isUseDefault.isSelected()), cx);

    return nm;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  BGridPane editPane;
  /**
   * lex is static, so it is ready before these instance initializers run even though it is
   * declared further down.
   */
  BCheckBox isRouteAlarms = new BCheckBox(lex.getText("managerPlugin.strings.route"));
  BCheckBox isUseDefault = new BCheckBox(lex.getText("managerPlugin.strings.useDefault"));
  RouteAlarmsToggle routeAlarmsToggle = new RouteAlarmsToggle(this, this);
  UseDefaultToggle useDefaultToggle;
  /**
   * The four child editors stay null until the first doLoadValue creates them.
   */
  BWbFieldEditor addressEditor;
  BWbFieldEditor portEditor;
  BWbFieldEditor versionEditor;
  BWbFieldEditor communityEditor;
  private static final UiLexicon lex = new UiLexicon(BNetworkManagerConfigurationPlugin.class);

  // Inner classes
  static class UseDefaultToggle extends ToggleCommand
  {
    private final BNetworkManagerConfigurationPlugin owner;

    UseDefaultToggle(BNetworkManagerConfigurationPlugin owner, BWidget widget)
    {
      super(widget, "useDefault");

      this.owner = owner;
    }

    /**
     * Checking use default makes all four manager editors read-only and unchecking makes them
     * editable; the null checks cover a toggle that happens before the first load.
     */
    public void setSelected(boolean newVal)
    {
      super.setSelected(newVal);
     
      if (owner.addressEditor != null)
        owner.addressEditor.setReadonly(newVal);
      if (owner.portEditor != null)
        owner.portEditor.setReadonly(newVal);
      if (owner.versionEditor != null)
        owner.versionEditor.setReadonly(newVal);
      if (owner.communityEditor != null)
        owner.communityEditor.setReadonly(newVal);
    }
  }

  /**
   * Keeps the manager editors editable only while alarms are routed and the default manager is not
   * used.
   */
  static class RouteAlarmsToggle extends ToggleCommand
  {
    private final BNetworkManagerConfigurationPlugin owner;

    RouteAlarmsToggle(BNetworkManagerConfigurationPlugin owner, BWidget widget)
    {
      super(widget, "routeAlarms");

      this.owner = owner;
    }

    public void setSelected(boolean newVal)
    {
      super.setSelected(newVal);
      // For example, route checked with use default unchecked gives false, so the editors are
      // editable; route checked with use default checked gives true; route unchecked gives true in
      // both cases.
      boolean isReadOnly = !newVal || owner.isUseDefault.isSelected();
      if (owner.addressEditor != null)
        owner.addressEditor.setReadonly(isReadOnly);
      if (owner.portEditor != null)
        owner.portEditor.setReadonly(isReadOnly);
      if (owner.versionEditor != null)
        owner.versionEditor.setReadonly(isReadOnly);
      if (owner.communityEditor != null)
        owner.communityEditor.setReadonly(isReadOnly);
      // Unchecking route alarms also disables the use-default checkbox, and checking it enables it
      // again.
      if (owner.isUseDefault != null)
        owner.isUseDefault.setEnabled(newVal);
    }
  }
}
