/*
 * Builds the "from" clause of a BQL query by letting the user pick a component type, either from a
 * dropdown of common types or, through its last entry, from a type spec editor. Dropdown
 * selections and editor edits are both linked to the specChanged action, which is handled in
 * doSpecChanged: it swaps the grid's "editor" slot between the editor and an empty widget and
 * notifies the agent support through fireChanged. toBql and getBaseType read whichever source is
 * active, and setExtent restores the selection from a saved type string. The wasNull flag records
 * whether the editor is the widget currently shown.
 */
package com.tridium.workbench.bql.builder;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BExtentTypeChooser represents a query extent with a BTypeSpec.
 */
public class BExtentTypeChooser
  extends BExtentChooser
{
  public static final Action specChanged = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BExtentTypeChooser.class);

  //////////////////////////////////////////////////////////////////////////
  // Public API
  //////////////////////////////////////////////////////////////////////////

  public void specChanged()
  {
    invoke(specChanged, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * The custom entry must stay last, with a null type: setExtent, getBaseType, toBql and
   * doSpecChanged all treat the null type, or the last index, as meaning "use the editor".
   */
  public BExtentTypeChooser()
  {
    // common
    common = new BListDropDown();
    BList list = common.getList();
    addItem(list, "common.component", BComponent.TYPE);
    addItem(list, "common.folder", BFolder.TYPE);
    addItem(list, "common.control", Sys.getType("control:ControlPoint"));
    addItem(list, "common.boolean", Sys.getType("control:BooleanPoint"));
    addItem(list, "common.enum", Sys.getType("control:EnumPoint"));
    addItem(list, "common.numeric", Sys.getType("control:NumericPoint"));
    addItem(list, "common.string", Sys.getType("control:StringPoint"));
    addItem(list, "common.alarmClass", Sys.getType("alarm:AlarmClass"));
    addItem(list, "common.program", Sys.getType("program:Program"));
    addItem(list, "common.schedule", Sys.getType("schedule:AbstractSchedule"));
    addItem(list, "common.custom", null);
    list.setSelectedIndex(0);
    linkTo(common, BListDropDown.listActionPerformed, specChanged);

    // editor
    editor = new BTypeSpecFE();
    // History is not saved automatically, so cleanup saves it explicitly.
    editor.setAutoSaveHistory(false);
    editor.loadValue(BComponent.TYPE.getTypeSpec(), facets);
    linkTo(editor, BTypeSpecFE.pluginModified, specChanged);

    // pane
    grid = new BGridPane(3);
    grid.add(null, new BLabel(text("ofType")));
    grid.add(null, common);
    grid.add("editor", nullWidget);
    setCenter(grid);
  }

  /**
   * Reads the display name and icon from the "bqlQueryBuilder.<s>.label" and
   * "bqlQueryBuilder.<s>.icon" lexicon keys.
   */
  private void addItem(BList list, String s, Type type)
  {
    String name = text(s + ".label");
    BImage icon = BImage.make(text(s+".icon"));
    list.addItem(icon, new CommonType(name, type));
  }

  /**
   * Callback to save editor history prior to destruction.
   */
  public void cleanup()
  {
    editor.saveHistory();
  }


  /**
   * Update the chooser for the specified extent String.
   */
  public void setExtent(String extent)
  {
    // look for a common type
    BList list = common.getList();
    // The custom entry is skipped because its type is null and cannot be compared.
    for (int i=0; i<list.getItemCount()-1; ++i)
    {
      CommonType common = (CommonType)list.getItem(i);
      // A match requires the extent to equal the Type's string form exactly; anything else falls
      // through to the custom editor.
      if (common.type.toString().equals(extent))
      {
        list.setSelectedIndex(i);
        grid.set("editor", nullWidget);
        getParentWidget().relayout();
        return;
      }
    }

    // initialize editor and set custom
    list.setSelectedIndex(list.getItemCount()-1);
    // The editor slot is set directly here, without going through doSpecChanged.
    editor.loadValue(BTypeSpec.make(extent), facets);
    grid.set("editor", editor);
    getParentWidget().relayout();
  }

  /**
   * Return the current BaseType.
   */
  public Type getBaseType()
  {
    CommonType common = (CommonType)this.common.getList().getSelectedItem();
    if (common.type != null) return common.type;
    // When the editor's value cannot be saved or resolved, the error is printed and BComponent is
    // used instead.
    try { BTypeSpec spec = (BTypeSpec)editor.saveValue(); return spec.getResolvedType(); }
    catch(Exception e) { e.printStackTrace(); return BComponent.TYPE; }
  }

  /**
   * Return the BQL String for this chooser.
   */
  public String toBql()
  {
    CommonType common = (CommonType)this.common.getList().getSelectedItem();
    if (common.type != null) return "from " + common.type.toString();
    try
    {
      String s = "from ";
      BTypeSpec spec = (BTypeSpec)editor.saveValue(); 
      s += spec.toString();
      // A custom spec naming the abstract schedule type gets " stop" appended, giving "from
      // schedule:AbstractSchedule stop"; the matching dropdown entry yields only "from " plus its
      // type.
      if (spec.toString().equals("schedule:AbstractSchedule")) s += " stop";
      return s;
    }
    catch(Exception e) { e.printStackTrace(); return null; }
  }

  public void doSpecChanged()
  {
    CommonType common = (CommonType)this.common.getList().getSelectedItem();
    if (common.type == null)
    {
      // The grid slot is swapped only when the mode changes; saveValue is still called on each
      // custom change so that a bad spec is reported at once.
      if (!wasNull) { wasNull = true; grid.set("editor", editor); }
      try { editor.saveValue(); } catch(Exception e) { e.printStackTrace(); }
    }
    else
    {
      if (wasNull) { wasNull = false; grid.set("editor", nullWidget); }
    }
    fireChanged();
    getParentWidget().relayout();
  }

  //////////////////////////////////////////////////////////////////////////
  // CommonType
  //////////////////////////////////////////////////////////////////////////

  class CommonType
  {
    public CommonType(String displayName, Type type)
    {
      this.displayName = displayName;
      this.type = type;
    }

    public String toString()
    {
      return displayName;
    }

    public String displayName;
    public Type type;
  }

  //////////////////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////////////////

  static String text(String key)
  {
    return lex.getText("bqlQueryBuilder." + key);
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields 
  //////////////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("workbench");

  private BGridPane grid;
  private BListDropDown common;
  private BTypeSpecFE editor;
  private BNullWidget nullWidget = new BNullWidget();
  /**
   * Starts false because the constructor first places the empty widget in the editor slot.
   */
  private boolean wasNull = false;

  static BFacets facets;

  static
  {
    HashMap map = new HashMap();
    map.put("targetType", BString.make("baja:Value"));
    map.put("allowNull",  BBoolean.FALSE);
    map.put("showAbstract", BBoolean.TRUE);
    facets = BFacets.make(map);
  }

}
