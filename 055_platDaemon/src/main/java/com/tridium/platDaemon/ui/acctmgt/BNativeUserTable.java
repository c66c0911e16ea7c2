package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BNativeUserTable lists the user accounts of the daemon's host, as the daemon answers
 * "acctmgt?query=users".
 */
public class BNativeUserTable
  extends BTable
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNativeUserTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BNativeUserTable()
  {
    // Same model as the group member table, with the users' column heading.
    setModel(new AccountsModel("UserManager.usersTable.col.name"));
    buttonPane = new BButtonPane();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** The pane of the table's commands, which the view puts under the table. */
  public BButtonPane getButtonPane() { return buttonPane; }

  public void loadSession(BDaemonSession s) throws Exception
  {
    ((AccountsModel)getModel()).load( XParser.make( s.getInputStream(new UsersMessage())).parse().elems("user"));
    // The rows are replaced and sorted, so any selected index would point at another account.
    getSelection().deselectAll();
  }

////////////////////////////////////////////////////////////////
// UsersMessage
////////////////////////////////////////////////////////////////

  /** The request of the host's user accounts: "user" elements with name, type and sid. */
  static class UsersMessage
    extends XmlResponseMessage
  {
    public String getMessageString()
    {
      return "acctmgt?query=users";
    }
  }

////////////////////////////////////////////////////////////////
// AccountsModel
////////////////////////////////////////////////////////////////

  /** A column of accounts by name, sorted: the users here, a group's members in its table. */
  static class AccountsModel
    extends TableModel
  {
    AccountsModel(String columnKey)
    {
      this.columnKey = columnKey;
    }

    /** Shows the accounts of the elements (name and sid). */
    void load(XElem[] accounts)
    {
      // Every access to the rows holds this lock, so the table never reads a list that is half
      // loaded. updateTable runs outside the lock.
      synchronized(rows)
      {
        rows.clear();
        for (int i=0; i<accounts.length; i++)
          rows.add( new WinNtAccount( accounts[i].get("name"), accounts[i].get("sid", null)));
        // Sorted so the order does not depend on the order of the daemon's reply.
        rows.sort();
      }
      updateTable(true);
    }

    boolean contains(WinNtAccount account)
    {
      synchronized(rows) { return rows.contains(account); }
    }

    public int getRowCount()
    {
      synchronized(rows) { return rows.size(); }
    }

    public int getColumnCount() { return 1; }

    public String getColumnName(int column)
    {
      // Only column 0 exists. Any other column throws.
      if (column != 0) throw new ArrayIndexOutOfBoundsException();
      return lex.getText(columnKey);
    }

    public Object getValueAt(int row, int column)
    {
      // Only column 0 exists. Any other column throws.
      if (column != 0) throw new ArrayIndexOutOfBoundsException();
      synchronized(rows) { return rows.get(row); }
    }

    private final String columnKey;
    private final Array rows = new Array(WinNtAccount.class);
  } // AccountsModel

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make( "platDaemon" );

  private BButtonPane buttonPane;
}
