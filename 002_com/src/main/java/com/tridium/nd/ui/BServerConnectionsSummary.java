/*
 * Shows a component as a table with four columns, read from the fox server connection's last login
 * address, user name, connect time and application properties. The table is built once in the
 * constructor and reloaded from each new value.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxServerConnection;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BServerConnectionsSummary provides a table view of the server connections.
 */
public class BServerConnectionsSummary
  extends BWbComponentView
{

  /**
   * Constructor
   */
  public BServerConnectionsSummary()
  {
    // Column headers are looked up by key in the bajaui lexicon, so they follow the user's locale.
    UiLexicon lex = UiLexicon.bajaui();
    table = new BComponentTable(new ComponentTableModel.Column[]{
      new ComponentTableModel.PropertyColumn(lex.getText("address"), BFoxServerConnection.lastLoginAddress),
      new ComponentTableModel.PropertyColumn(lex.getText("user"), BFoxServerConnection.lastLoginUsername),
      new ComponentTableModel.PropertyColumn(lex.getText("connectTime"), BFoxServerConnection.lastConnectTime),
      new ComponentTableModel.PropertyColumn(lex.getText("application"), BFoxServerConnection.lastLoginApp)
    });
        
    attach(table);
    setContent(table);
  }

  /**
   * Load value
   */
  public void doLoadValue(BObject obj, Context cx)
  {
    // The loaded value must be a BComponent, or the cast throws a ClassCastException.
    table.load((BComponent)obj, cx);
  }

  /**
   * Get type.
   */
  public Type getType()
  {
    return TYPE;
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  
  public static final Type TYPE =
    Sys.loadType(BServerConnectionsSummary.class);

  
  /**
   * Created once in the constructor and reused on every load, so the columns never change after
   * construction.
   */
  private BComponentTable table;

}
