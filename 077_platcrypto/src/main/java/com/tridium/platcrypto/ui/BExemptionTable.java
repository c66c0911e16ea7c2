package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * The host exemptions of a crypto manager (certificates a user accepted for a host though they
 * were not trusted): host, subject, approved and when; view and delete.
 */
public class BExemptionTable
  extends BCommandBoundTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionTable.class);

  /**
   * Always throws: a usable table is built only with a store.
   */
  public BExemptionTable()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The store may be null; load then shows no rows.
   */
  public BExemptionTable(ICoreExemptionStore store)
  {
    super(new Model());
    this.store = store;
    Command view = new ViewCommand();
    // View needs exactly one selected row, and the same command runs on a double click; delete
    // takes any selection.
    addCommand(view, BCommandEnablePolicy.singleSelection);
    setDoubleClickCommand(view);
    addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
    // Sets the command states for the empty starting selection.
    setCommandEnabledStates();
  }

  /** Reads the exemptions of the store (none if the manager has no exemption store). */
  public void load()
    throws Exception
  {
    ArrayList rows = new ArrayList();
    if (store != null)
      for (Enumeration e = store.exemptions(); e.hasMoreElements(); ) rows.add(e.nextElement());
    ((Model)getModel()).rows = rows;
    // Redraws only after the new list is in place.
    getModel().updateTable(true);
  }

  /**
   * The row indexes the current list, so an index past its end throws.
   */
  NHostExemption exemption(int row) { return (NHostExemption)((Model)getModel()).rows.get(row); }

  static class Model extends TableModel
  {
    public int getColumnCount() { return 4; }
    public int getRowCount() { return rows.size(); }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case 0: return lex.getText("exempt.field.host");
        case 1: return lex.getText("cert.field.subject");
        case 2: return lex.getText("exempt.field.approved");
        // The default case covers column 3 and any higher index.
        default: return lex.getText("exempt.field.created");
      }
    }

    public Object getValueAt(int row, int col)
    {
      NHostExemption e = (NHostExemption)rows.get(row);
      switch (col)
      {
        case 0: return e.getHost();
        case 1: return e.getCertificate().getSubject();
        case 2: return lex.getText(e.getApproved() ? "cert.field.valid.true" : "cert.field.valid.false");
        default: return e.getCreated();
      }
    }

    ArrayList rows = new ArrayList();
  }

  class ViewCommand extends Command
  {
    ViewCommand() { super(BExemptionTable.this, lex, "cert.button.view"); }

    public CommandArtifact doInvoke()
    {
      try { BExemptionViewDialog.show(BExemptionTable.this, exemption(getSelection().getRow())); }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
  }

  class DeleteCommand extends Command
  {
    DeleteCommand() { super(BExemptionTable.this, lex, "cert.button.delete"); }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Any answer other than 4 leaves the store unchanged.
        if (4 != BDialog.confirm(BExemptionTable.this, lex.getText("cert.delete.dialog.title"), lex.getText("cert.delete.dialog.info"), 12))
          return null;
        // Hosts are collected before any delete, so the selected rows still index the list as it
        // was loaded.
        int[] rows = getSelection().getRows();
        String[] hosts = new String[rows.length];
        for (int i=0; i<rows.length; ++i) hosts[i] = exemption(rows[i]).getHost();
        for (int i=0; i<hosts.length; ++i) store.deleteExemption(hosts[i]);
        // Saved once after all deletes, then reloaded; an exception stops this before the save and
        // the reload.
        store.save();
        load();
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  private static final Lexicon lex = Lexicon.make("platCrypto");
  private ICoreExemptionStore store;
}
