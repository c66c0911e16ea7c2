/*
 * Shows a summary of a station reached through a fox session, as a vertical split. The top half is
 * a nav container view of the session, and the bottom half is a titled key/value table. The rows
 * come from the session's system channel summary, with keys translated through the lexicon. A
 * placeholder label is shown until doLoadValue builds the real content. The key/value table is the
 * one offered for export.
 */
package com.tridium.workbench.util;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.nav.BNavContainerView;

import javax.baja.gx.BFont;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BWbView;

/**
 * BStationSummary provides a collated summary of a station's state.
 */
public class BStationSummary extends BWbView
  implements BIExportableTableView
{

////////////////////////////////////////////////////////////////
//// public methods
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStationSummary.class);

  public Type getType() { return TYPE; }

  public BStationSummary()
  {
    setContent(new BLabel("Station Summary"));
  }

  /**
   * propTable is null until doLoadValue has run.
   */
  public BTable getExportTable() { return propTable; }

////////////////////////////////////////////////////////////////
//// Callbacks
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject v, Context cx) throws Exception
  {
    // The loaded value must be a fox session. Any other value fails this cast.
    BFoxSession session = (BFoxSession)v;

    BNavContainerView routes = new BNavContainerView();
    routes.loadValue(session, cx);

    // An empty array is the fallback, so if fetching the summary throws, the stack trace is
    // printed and the table is shown with no rows.
    String[][] pairs = new String[0][0];
    try { pairs = session.getConnection().getChannels().getSysChannel().summary(); }
    catch (Exception e) { e.printStackTrace(); }
    propTable = new BTable(new PropertyModel(this, pairs));

    BSplitPane split = new BSplitPane(BOrientation.vertical, 50);
    split.setWidget1(routes);
    split.setWidget2(BTitlePane.makePane(lex.getText("stationSummary.props"), propTable));
    setContent(split);
  }

  static class PropertyModel extends TableModel
  {
    public PropertyModel(BStationSummary summary, String[][] pairs)
    {
      this.owner = summary;
      this.pairs    = pairs;
    }

    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
    {
      if (col == 0)
        return lex.getText("stationSummary.key");
      else
        return lex.getText("stationSummary.value");
    }

    public int getRowCount() { return pairs.length; }

    /**
     * Keys are treated as lexicon keys and translated. Values are shown exactly as the summary
     * returned them.
     */
    public Object getValueAt(int row, int col)
    {
      if (col == 0)
        return lex.getText(pairs[row][0]);

      return pairs[row][1];
    }

    private final BStationSummary owner;
    String[][] pairs;
  }


////////////////////////////////////////////////////////////////
//// Attributes
////////////////////////////////////////////////////////////////

  BTable propTable;
  static final BFont bold = Theme.widget().getBoldText();

  static final Lexicon lex = Lexicon.make(TYPE.getModule(), (Context)null);
  static final String lexStatus = lex.getText("serviceManager.status");

}
