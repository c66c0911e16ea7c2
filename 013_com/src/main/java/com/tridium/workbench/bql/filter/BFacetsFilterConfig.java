/*
 * Builds an editing panel for a facets filter: one row per facet key with a label and the field
 * editor made for that key's filter value, and Add and Remove buttons above the rows. load
 * rebuilds the whole panel from a filter and records the keys and their editors, and save reads
 * every editor back into a new filter in key order. Add and Remove never edit rows in place: each
 * saves the current state, changes the resulting filter, then reloads the panel from it.
 * Predefined facet keys come from a properties file under the Baja home, read once and cached, and
 * feed the key suggestions and type selection in the Add dialog.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFacetsFilter;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.bql.BIBqlFilter;
import javax.baja.data.DataTypes;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextModel;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BFacetsFilterConfig configures the facets for a query.  The
 * config displays each facet as label/value pair.
 *
 */
public class BFacetsFilterConfig
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacetsFilterConfig.class);

  /**
   * Lazily filled, static cache of the predefined keys, shared by every instance and by
   * FacetKeyModel.
   */
  private static Properties predefinedKeys;

  /**
   * Return the predefined facet keys.
   *
   * @return properties of predefined key names and types.
   */
  public static Properties getPredefinedKeys()
  {
    if (predefinedKeys == null)
    {
      // Assigned before the read, so a failed read still leaves a non-null cache and the file is
      // not read again.
      predefinedKeys = new Properties();
      try
      {
        // Resolves to workbench/facetKeys.properties under the Baja home directory.
        File f =
          new File(Sys.getBajaHome(), "workbench" + File.separator + "facetKeys.properties");
        FileInputStream in = new FileInputStream(f);
        predefinedKeys.load(in);
        in.close();
      }
      catch(Exception e)
      {
        // A read failure is only printed; callers then get whatever properties were loaded,
        // possibly none.
        e.printStackTrace();
      }
    }
    return predefinedKeys;
  }

  /**
   * Text model for the key field in the Add dialog: when the typed text matches a predefined key,
   * it selects that key's data type in the type list.
   */
  static class FacetKeyModel
    extends TextModel
  {
    FacetKeyModel(BListDropDown list)
    {
      this.list = list;
    }

    public void textModified()
    {
      super.textModified();
      String key = getText();
      String symbol = getPredefinedKeys().getProperty(key);
      if (symbol != null)
      {
        // Only the first character of the property value is used, as a DataTypes symbol; an
        // unknown symbol leaves the current type selection unchanged.
        Type type = DataTypes.getBySymbol(symbol.charAt(0));
        if (type != null) list.setSelectedItem(type.getTypeName());
        list.relayout();
      }
    }

    BListDropDown list;
  }

  public static void addPredefinedKeys(BList list)
  {
    Properties props = getPredefinedKeys();
    String[] predefined = props.keySet().toArray(new String[props.size()]);
    // Sorted so that the key suggestions appear in order rather than in hash order.
    SortUtil.sort(predefined);

    for(int i=0; i<predefined.length; ++i)
      list.addItem(predefined[i]);
  }

  /**
   * Initialize and layout the config for the filter.
   */
  public void load(BFacetsFilter filter)
  {
    load(filter, false);
  }

  public void load(BFacetsFilter filter, boolean readonly)
  {
    // Both the editor map and the child widgets are cleared because load runs again after every
    // Add and Remove.
    editors.clear();
    removeAll();

    // A null filter is treated as an empty one, giving no rows but still the two buttons.
    if (filter == null) filter = new BFacetsFilter();

    // keys
    keys = filter.keys();

    BGridPane layout = new BGridPane(2);
    if (keys.length > 0)
    {
      BIBqlFilter[] values = new BIBqlFilter[keys.length];
      for (int i = 0; i < keys.length; i++)
        values[i] = filter.getValue(keys[i]);

      for (int i = 0; i < keys.length; i++)
      {
        String k = keys[i];
        BIBqlFilter v = values[i];
        try
        {
          // A key whose editor cannot be made or loaded is printed and left out of both the layout
          // and the editors map.
          BFilterFE fieldEditor = BFilterFE.makeFor(v);
          fieldEditor.loadValue((BObject)v);
          fieldEditor.setReadonly(readonly);
          layout.add(null, new BLabel(k));
          layout.add(null, fieldEditor);
          editors.put(k, fieldEditor);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // The panel acts both as the sheet the commands change and as their owner widget.
    BButton addButton = new BButton(new Add(this, this));
    BButton removeButton = new BButton(new Remove(this, this));
    // In read-only mode both buttons are disabled and every row editor is set read-only.
    addButton.setEnabled(!readonly);
    removeButton.setEnabled(!readonly);

    BGridPane buttonGrid = new BGridPane(2);
    buttonGrid.setHalign(BHalign.left);
    buttonGrid.add(null, addButton);
    buttonGrid.add(null, removeButton);

    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(buttonGrid, 0, 0, 10, 0));
    edge.setCenter(layout);

    setCenter(edge);

    // Walks up the parent widgets to the nearest dialog and recenters it, since the rebuilt rows
    // can change its size; if the panel has no dialog ancestor yet, nothing is moved.
    BWidget bw = this.getParentWidget();
    while((bw != null) && !(bw instanceof BDialog))
      bw = bw.getParentWidget();

    if (bw instanceof BDialog)
      ((BDialog)bw).setBoundsCenteredOnOwner();
  }

  /**
   * Save the facets.
   */
  public BFacetsFilter save()
    throws Exception
  {
    // Builds values parallel to keys, one saveValue per editor, and passes the keys array itself
    // to the new filter.
    BIBqlFilter values[] = new BIBqlFilter[keys.length];
    String keys2[] = new String[keys.length];
    for (int i = 0; i < keys.length; i++)
    {
      String key = keys[i];
      // An exception from any editor propagates, so the caller gets no filter at all.
      values[i] = (BIBqlFilter)((BFilterFE)editors.get(key)).saveValue();
    }
    return new BFacetsFilter(keys, values);
  }

  ///////////////////////////////////////////////////////////
  // Key Management Commands:  Add, Remove
  ///////////////////////////////////////////////////////////

  /**
   * Add a new key.
   */
  static class Add extends Command
  {
    public Add(BFacetsFilterConfig sheet, BWidget w)
    {
      // The command's text comes from the module's lexicon under the key given here.
      super(w, MODULE, "fieldSheet.facets.add");
      this.sheet = sheet;
    }

    public CommandArtifact doInvoke()
    {
      String title = lex.getText("fieldSheet.facets.add.label");

      // type names
      Type[] types = DataTypes.getTypes();
      String[] typeNames = new String[types.length];
      for (int i = 0; i < typeNames.length; ++i)
        typeNames[i] = types[i].getTypeName();
      // Names are sorted before they are added, so the list is alphabetical and index 0 is the
      // first name, not the first type.
      SortUtil.sort(typeNames);

      BListDropDown list = new BListDropDown();
      for (int i = 0; i < types.length; ++i)
        list.getList().addItem(typeNames[i]);
      list.getList().setSelectedIndex(0);

      BTextDropDown keyDropDown = new BTextDropDown();
      // Typing a predefined key into the key field drives the type list through FacetKeyModel.
      keyDropDown.getEditor().setModel(new FacetKeyModel(list));
      addPredefinedKeys(keyDropDown.getList());

      BGridPane grid = new BGridPane(2);
      grid.setColumnAlign(BHalign.fill);

      // key
      grid.add(null, new BLabel(lex.getText("fieldSheet.facets.key")));
      grid.add(null, keyDropDown);
      // type
      grid.add(null, new BLabel(lex.getText("fieldSheet.facets.type")));
      grid.add(null, list);

      BBorderPane border = new BBorderPane(grid);
      // 3 = ok/cancel buttons, 1 = ok
      int option = BDialog.open(getOwner(),
        title, border, 3);
      // Cancel returns without touching the panel.
      if (option != 1) return null;

      try
      {
        // check duplicates
        String key = keyDropDown.getText();
        // The chosen type name is resolved in the "baja" module and instantiated to give a sample
        // value for the filter.
        BObject value = BTypeSpec.make("baja", (String)list.getSelectedItem()).getInstance();
        // Keys are compared with exact, case-sensitive equals; a duplicate shows an error and adds
        // nothing.
        for (int i = 0; i < sheet.keys.length; i++)
          if (sheet.keys[i].equals(key))
          {
            BDialog.error(getOwner(), title, lex.getText("fieldSheet.facets.duplicateKeys"));
            return null;
          }

        // Look for an agent for the type
        AgentList agents = value.getAgents().filter(AgentFilter.is(BIBqlFilter.TYPE));
        // If the value's type has no agent that is a BIBqlFilter, the command returns silently
        // with nothing added.
        if (agents.size() == 0)
          return null;

        // The default agent is instantiated and initialized with the sample value.
        BIBqlFilter filter = (BIBqlFilter)agents.getDefault().getInstance();
        filter.init(value);

        // The current rows are saved first so that edits already made in them survive the reload.
        BFacetsFilter newFilter = sheet.save();
        newFilter.addFacetFilter(key, filter);

        sheet.load(newFilter);
      }
      catch (Exception e)
      {
        // Any failure while making, saving or reloading is reported in an error dialog instead of
        // being thrown.
        BDialog.error(getOwner(), title, lex.getText("fieldSheet.facets.notAdded"), e);
      }

      return null;
    }

    private final BFacetsFilterConfig sheet;
  }

  /**
   * Remove a selected key.
   */
  static class Remove extends Command
  {
    public Remove(BFacetsFilterConfig sheet, BWidget w)
    {
      super(w, MODULE, "fieldSheet.facets.remove");
      this.sheet = sheet;
    }

    public CommandArtifact doInvoke()
    {
      String title = lex.getText("fieldSheet.facets.remove.label");

      // select boxes
      BCheckBox[] boxes = new BCheckBox[sheet.keys.length];
      BGridPane gridPane = new BGridPane(1);
      for (int i = 0; i < sheet.keys.length; ++i)
        gridPane.add(null, boxes[i] = new BCheckBox(sheet.keys[i]));

      BEdgePane edgePane = new BEdgePane();
      edgePane.setTop(new BLabel(lex.getText("fieldSheet.facets.selectToRemove")));
      edgePane.setCenter(gridPane);

      BBorderPane border = new BBorderPane(edgePane);
      // 3 = ok/cancel buttons, 1 = ok
      int option = BDialog.open(getOwner(),
        title, border, 3);
      if (option != 1) return null;

      try
      {
        // The filter is saved before removal so the checked indices still line up with sheet.keys,
        // which the following load replaces.
        BFacetsFilter filter = sheet.save();
        // remove
        for (int i = 0; i < boxes.length; ++i)
          if (boxes[i].isSelected())
            filter.removeFacetFilter(sheet.keys[i]);
        sheet.load(filter);
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), title, lex.getText("fieldSheet.facets.notRemoved"), e);
      }

      return null;
    }

    private final BFacetsFilterConfig sheet;
  }

  ///////////////////////////////////////////////////////////
  // Attriubtes
  ///////////////////////////////////////////////////////////


  static BModule MODULE = Sys.getModuleForClass(BFacetsFilterConfig.class);

  /**
   * Workbench lexicon for the dialog texts; MODULE supplies the command labels.
   */
  static Lexicon lex = Lexicon.make("workbench");

  String[] keys;
  HashMap comparisons = new HashMap();
  /**
   * Maps each key to the BFilterFE shown for it; save looks editors up by key.
   */
  HashMap editors = new HashMap();
}
