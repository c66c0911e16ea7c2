/*
 * Shows a facets filter as a label that lists its keys, plus an edit button that opens the facets
 * config panel in a dialog. The button's actionPerformed is linked to the editPressed action,
 * which ends in doEditPressed. On OK the config's saved filter is loaded back, which refreshes the
 * label, and the editor is marked modified. doSaveValue returns the held filter object.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFacetsFilter;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BFacetsFilterFE is the field editor for BFacetsFilter.
 */
public class BFacetsFilterFE extends BFilterFE
{

  /**
   * Action with no flags and no argument, fired by the edit button through a link.
   */
  public static final Action editPressed = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacetsFilterFE.class);
  
  public void editPressed()
  {
    invoke(editPressed, null, null);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFacetsFilterFE()
  {
    BFlowPane grid = new BFlowPane();

    edit = new BButton(editIcon);
    // Not focus traversable, so tabbing through a field sheet skips the button.
    edit.setFocusTraversable(false);
    button = new BToolBar();
    button.add("edit", edit);
    // Links the button's actionPerformed to editPressed, so a click is handled by doEditPressed.
    linkTo("editButtonLink", edit, BButton.actionPerformed, editPressed); 

    grid.add(null, label = new BLabel());
    grid.add(null, getEditButton());

    setContent(grid);
  }

  public BWidget getEditButton()
  { 
    return button;
  }
////////////////////////////////////////////////////////////////
// Filter
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
  {
    filter = (BFacetsFilter)obj;
    String[] keys = filter.keys();
    // With no keys, the label shows the "nofacets" text from the bajaui lexicon.
    if (keys.length == 0) label.setText(UiLexicon.bajaui().getText("nofacets"));
    else
    {
      StringBuffer buf = new StringBuffer();
      // Keys are joined with commas: {"units","precision"} gives "units, precision".
      for (int i = 0; i < keys.length; i++)
      {
        if (i > 0) buf.append(", ");
        buf.append(keys[i]);
      }
      label.setText(buf.toString());
    }
  }

  protected BObject doSaveValue(BObject obj, Context cx) throws Exception
  {
    // Ignores obj and returns the filter last loaded, including one replaced by the dialog.
    return filter;
  }
  
////////////////////////////////////////////////////////////////
// Editing
//////////////////////////////////////////////////////////////// 
  
  public void doEditPressed()
  {
    try
    {
      BFacetsFilterConfig config = new BFacetsFilterConfig();
      // The readonly flag is passed on, so the dialog still opens but its buttons and editors are
      // disabled.
      config.load(filter, isReadonly());
      // 3 = ok/cancel buttons, 1 = ok
      if (1 == BDialog.open(this, lex.getText("fieldSheet.facets.editFacets"), new BBorderPane(config), 3))
      {
        // loadValue with the saved filter updates both the held filter and the label through
        // doLoadValue.
        loadValue(config.save());
        setModified();
      }
    }
    catch(Exception e)
    {
      // Any failure, including an editor that cannot save, is shown as an error dialog and leaves
      // the current value unchanged.
      BDialog.error(this, "Error", "Error", e);
    }

  }
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static final BImage editIcon = BImage.make("module://icons/x16/doubleArrowRight.png");
  private static Lexicon lex = Lexicon.make("workbench");
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFacetsFilter filter;
  private BLabel label;
  private BToolBar button;
  private BButton edit;

}
