package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFilterEntry;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFilterEntryFE is an editor for an entry in a set of filters.
 *
 */
public class BFilterEntryFE extends BWbFieldEditor
{

  //region Action: checkEditorState
  public static final Action checkEditorState = newAction(0, null);

  public void checkEditorState() { invoke(checkEditorState, null, null); }
  //endregion

  ////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFilterEntryFE.class);

  //region Type

  @Override
  public Type getType() { return TYPE; }

  //endregion

  //region Constructor

  /**
   * Make filter entry editor.
   */
  public BFilterEntryFE()
  {
    // The check box fires two links on each click: one re-applies the editor's readonly state, the
    // other marks this editor modified.
    activeCheck = new BCheckBox();
    add("active", activeCheck);
    filterEd = null;
    add("checkLink",  new BLink(activeCheck, BCheckBox.actionPerformed, checkEditorState));
    add("checkMod",  new BLink(activeCheck, BCheckBox.actionPerformed, setModified));

  }

  //endregion

  //region Editor

  public boolean hasFilterEditor() { return filterEd != null; }

  //endregion

  //region Operations

  /**
   * Enable/disable the filter.
   */
  public void setFilterEnabled(boolean e)
  {
    // Assumes a filter editor was loaded; filterEd is dereferenced without a null check here.
    activeCheck.setSelected(e);
    filterEd.setReadonly(!e);
    setModified();
  }

  //endregion

  //region DataBinding

  @Override
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    // cleanup last time
    if (filterEd != null)
    {
      // A reload replaces the previous filter editor, so its widget and its modified link are
      // removed first; otherwise "filter" and "edLink" would be added twice.
      remove(filterEd);
      remove("edLink");
    }

    BFilterEntry entry = (BFilterEntry)obj;
    activeCheck.setSelected(entry.getActive());
    activeCheck.setText(entry.getLabel());
    BIBqlFilter f = entry.toFilter();
    try
    {
      // If no agent editor exists for this filter type, NoSuchAgentException leaves filterEd null;
      // the entry then shows only its check box and hasFilterEditor reports false.
      filterEd = BFilterFE.makeFor(f);
      filterEd.loadValue((BObject)f, cx);
      add("filter", filterEd);
      // Edits inside the plug-in editor propagate up as a modification of this entry.
      add("edLink", new BLink(filterEd, BFilterFE.pluginModified, setModified));
    }
    catch (NoSuchAgentException no)
    {
      filterEd = null;
    }
    // Runs after the load so an inactive entry starts with a readonly filter editor.
    checkEditorState();
    relayout();
  }

  @Override
  protected BObject doSaveValue(BObject obj, Context cx) throws CannotSaveException, Exception
  {
    BFilterEntry entry = (BFilterEntry)obj;
    entry.setActive(activeCheck.getSelected());
    // An entry without a filter editor saves only its active flag and keeps its existing filter.
    if (filterEd != null) entry.setFilter((BValue)filterEd.saveValue(cx));
    return obj;
  }

  //endregion

  //region Layout

  @Override
  public void computePreferredSize()
  {
    activeCheck.computePreferredSize();
    double fw = 0;
    double fh = 0;
    if (filterEd != null)
    {
      filterEd.computePreferredSize();
      fw = filterEd.getPreferredWidth();
      fh = filterEd.getPreferredHeight();
    }
    double w = 0;
    double h = 0;
    // With no shared location set (-1), the editor sits 6 pixels right of the check box; otherwise
    // it starts at the shared location, e.g. editorLoc 80 and editor width 120 give width 200.
    if (editorLoc == -1) w = activeCheck.getPreferredWidth() + fw + 6;
    else                 w = editorLoc + fw;
    h = Math.max(activeCheck.getPreferredHeight(), fh);
    setPreferredSize(w, h);
  }

  /**
   * Preferred location for my editor, which must
   * be set uniformly across all BFilterEntryFE
   * in the set to ensure left edge lines up.
   */
  public double getPreferredEditorLocation()
  {
    activeCheck.computePreferredSize();
    // The 6 pixel gap matches the one used when no shared location is set, so both layouts agree.
    return activeCheck.getPreferredWidth() + 6;
  }

  /**
   * Set the editor location uniformly across all BFilterEntryFE
   * in the set to ensure left edge lines up.  Defaults to -1.
   */
  public void setEditorLocation(double loc)
  {
    editorLoc = loc;
  }

  /**
   * BFilterSetEditor.doLayout will set editorLoc
   * then we layout ourself to line up with the
   * other BFilterEntryFE.
   */
  @Override
  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();

    activeCheck.computePreferredSize();
    double ax = 0;
    // Check box and editor are each centred vertically within this entry's height.
    double ay = (h - activeCheck.getPreferredHeight())/2;
    double aw = activeCheck.getPreferredWidth();
    double ah = activeCheck.getPreferredHeight();
    activeCheck.setBounds(ax, ay, aw, ah);

    if (filterEd != null)
    {
      filterEd.computePreferredSize();
      double fx = 0;
      double fy = (h - filterEd.getPreferredHeight())/2;
      double fw = filterEd.getPreferredWidth();
      double fh = filterEd.getPreferredHeight();
      if (editorLoc == -1)
      {
        fx = activeCheck.getPreferredWidth() + 6;
        filterEd.setBounds(fx, fy, fw, fh);
      }
      else
      {
        fx = editorLoc;
        filterEd.setBounds(fx, fy, fw, fh);
      }
    }
  }

  //endregion

  //region Readonly

  @Override
  public void doSetReadonly(boolean b)
  {
    // Readonly disables the check box too, so the active flag cannot change while readonly.
    activeCheck.setEnabled(!b);
    if (filterEd != null) filterEd.setReadonly(b);
    relayout();
  }

  //endregion

  //region Actions

  public void doCheckEditorState()
  {
    if (filterEd == null) return;
    // An unchecked entry keeps its filter editor readonly; nothing to do when no editor was
    // loaded.
    filterEd.setReadonly(!activeCheck.getSelected());
  }

  //endregion

  ////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////

  private BCheckBox activeCheck;
  private BFilterFE filterEd;
  private double editorLoc = -1;

} // BFilterEntryFE
