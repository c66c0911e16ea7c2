/*
 * Edits a proxy conversion through a drop-down of conversion kinds plus, where one exists, a
 * nested field editor for the chosen conversion's own settings. The kinds are built once, in a
 * static block, from the registry: concrete proxy conversion types from the driver and nrio
 * modules, and the types listed as global proxy conversion defs, gathered in a map so a repeated
 * key keeps only one entry. Picking a kind swaps in a new conversion instance only when the type
 * differs, then rebuilds the nested editor; saving takes the nested editor's value when present,
 * otherwise the instance held by the drop-down.
 */
package com.tridium.nrio.ui;

import com.tridium.driver.ui.point.BProxyConversionFE;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.gx.BImage;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.nre.util.SortUtil;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BNrioProxyConversionFE
  extends BWbFieldEditor
{
  /**
   * Stays an empty array if the registry lookup in the static block throws, leaving the drop-down
   * with no items.
   */
  static Kind[] kinds = new Kind[0];

  public static final Action listChanged = newAction(0, null);
  public void listChanged() { invoke(listChanged, null, null); }
  
  
  public BNrioProxyConversionFE()
  {
    initList();
    // A change of selection both runs doListChanged through the action and marks this editor
    // modified; user actions are forwarded to this editor's listeners.
    linkTo(list, BListDropDown.valueModified, listChanged);
    linkTo(list, BListDropDown.valueModified, setModified);
    linkTo(list, BListDropDown.actionPerformed, actionPerformed);
    configPane = new BGridPane(1);
    configPane.setHalign(BHalign.left);
    BEdgePane pane = new BEdgePane();
    pane.setLeft(new BBorderPane(list, 0, 5, 0, 0));
    pane.setCenter(configPane);
    setContent(pane);
  }


  protected void initList()
  {
    list = new BListDropDown();
    for (int i=0; i<kinds.length; ++i)
    {
      list.getList().addItem(kinds[i].icon, kinds[i]);
    }
  }

  protected void doSetReadonly(boolean readonly)
  {
    list.setDropDownEnabled(!readonly);
    if (config != null) config.setReadonly(readonly);
  }

  protected void doLoadValue(BObject obj, Context cx)
  {
    conv = (BProxyConversion)obj;
    list.setSelectedItem(toKind(conv));
    loadConfig();
  }

  protected BObject doSaveValue(BObject cur, Context cx)
    throws Exception
  {
    if (config != null)
      this.conv = (BProxyConversion)config.saveValue();
    return this.conv;
  }

  public void doListChanged()
  {
    Kind kind = (Kind)list.getSelectedItem();
    // Reselecting the type already held keeps the existing instance and its settings; only a
    // different type is replaced by a fresh default instance.
    if (conv == null || !conv.getType().getTypeInfo().equals(kind.type))
      conv = (BProxyConversion)kind.type.getInstance();
    loadConfig();
  }

  public void loadConfig()
  {
    configPane.removeAll();
    config = null;
    BWbFieldEditor fe = BWbFieldEditor.makeFor(conv, null);
    // A conversion with no dedicated editor resolves to a drop-down editor, so none is nested and
    // only the drop-down shows.
    if (fe.getType() == TYPE || fe.getType() == BProxyConversionFE.TYPE)
      return;

    config = fe;
    config.loadValue(conv, null);
    config.setReadonly(isReadonly());

    configPane.add("config", config);
    // Changes in the nested editor mark this editor modified too, so edits to its settings are
    // saved.
    linkTo(config, BWbFieldEditor.pluginModified, setModified);
    linkTo(config, BWbFieldEditor.actionPerformed, actionPerformed);
    relayout();
  }

  static Kind toKind(BProxyConversion conv)
  {
    for (int i=0; i<kinds.length; ++i)
      if (kinds[i].type.equals(conv.getType().getTypeInfo()))
        return kinds[i];
    // A conversion whose type is not among the kinds cannot be loaded; the exception text names
    // its type.
    throw new IllegalStateException(""+conv.getType());
  }

  static class Kind
  {
    Kind(TypeInfo type)
    {
      this.type = type;
      this.icon = BImage.make(type.getIcon(null));
      this.display = type.getDisplayName(null);
    }

    /**
     * The drop-down displays items by this string, so users see the type's display name.
     */
    public String toString() { return display; }

    TypeInfo type;
    BImage icon;
    String display;
  }

  static
  {
    HashMap map = new HashMap();
    try
    {
      TypeInfo[] allTypes = Sys.getRegistry().getConcreteTypes(BProxyConversion.TYPE.getTypeInfo());
      for (int i=0; i<allTypes.length; ++i)
        if (allTypes[i].getModuleName().equals("driver") ||
            allTypes[i].getModuleName().equals("nrio"))
          map.put(allTypes[i].getTypeName()+':'+allTypes[i].getModuleName(), new Kind(allTypes[i]));

      String[] globals = Sys.getRegistry().getDefs("driver:ProxyConversion[global]");
      for (int i=0; i<globals.length; ++i)
        map.put(globals[i], new Kind(Sys.getRegistry().getType(globals[i])));

      Collection values = map.values();
      kinds = new Kind[values.size()];
      int j = 0;
      for (Iterator it = values.iterator(); it.hasNext(); ++j)
        kinds[j] = (Kind)it.next();
      // The key is the type name then module name, for example "Foo:nrio"; global defs use the def
      // string itself as their key.
      SortUtil.sort(kinds);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  BListDropDown list;
  BGridPane configPane;
  BWbFieldEditor config;
  BProxyConversion conv;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioProxyConversionFE.class);

}
