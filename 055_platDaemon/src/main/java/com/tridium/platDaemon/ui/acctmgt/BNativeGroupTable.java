/*
 * Shows a one-column table of the groups on a daemon-connected host, with the selected group's
 * members in a second table below it, both inside a vertical split pane. The table is built around
 * a BUserManager, and loadSession must then supply the session before anything that talks to the
 * host runs. GroupsModel fetches the group list as XML, and GroupsController reacts to selection
 * by enabling delete and filling the member table. The add, delete and drag-and-drop paths each
 * send a request through BUserManager.checkStatus and then reload or refresh the views, so the
 * table, member table, label and command states stay in step.
 */
package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.net.HttpUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;

import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BNativeGroupTable
  extends BTable
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNativeGroupTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BNativeGroupTable()
  {
    // The no-argument form always throws, so every instance must be built with a BUserManager that
    // supplies the member-selection dialog.
    throw new UnsupportedOperationException();
  }

  public BNativeGroupTable(BUserManager m)
  {
    manager = m;

    // Model and controller both keep a reference to this table, so they can reach the session, the
    // member table and the label created further down.
    setModel(new GroupsModel(this));
    setController(new GroupsController(this));

    BButtonPane bp = new BButtonPane();
    bp.add(addGroupCommand = new AddGroupCommand(this));
    bp.add(delGroupCommand = new DelGroupCommand(this));

    // The groups pane goes in the first split widget and the members pane in the second, with the
    // split initially at 60.0.
    split = new BSplitPane(BOrientation.vertical, 60.0);

    // groups
    BFlowPane fp = new BFlowPane(BHalign.left);
    fp.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE,"UserManager.label.groups"),true));
    // The table itself sits in the center of the edge pane, with the heading above it and the add
    // and delete buttons below it.
    split.setWidget1(new BEdgePane(
                       new BBorderPane(fp, 4.0, 0.0, 0.0, 4.0), // top
                       new BBorderPane(bp, 4.0, 0.0, 4.0, 0.0), // bottom
                       null, null,
                       new BBorderPane(this, BBorder.inset, BInsets.DEFAULT)));

    // members
    fp = new BFlowPane(BHalign.left);
    // The label starts with the no-selection text; the controller, the drop handler and load later
    // swap it between that text and the named-group text.
    fp.add(null, membersLabel = LabelUtil.makeLabel(LexiconText.make(TYPE,"UserManager.label.members.null"),true));
    mTable = new BNativeGroupMemberTable(this);
    split.setWidget2(new BEdgePane(
                       new BBorderPane(fp, 4.0, 0.0, 0.0, 4.0), // top
                       new BBorderPane(mTable.getButtonPane(), 4.0, 0.0, 0.0, 0.0), // bottom
                       null, null,
                       new BBorderPane(mTable, BBorder.inset, BInsets.DEFAULT)));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BSplitPane getSplitPane() { return split; }

  private BDaemonSession getDaemonSession() { return session; }

  /**
   * The session must be stored before load, because load reads it through getDaemonSession; add is
   * enabled only after load has set the model's canModify from the host's reply.
   */
  public void loadSession(BDaemonSession s) throws Exception
  {
    session = s;
    getGroupsModel().load();
    addGroupCommand.setEnabled(getGroupsModel().canModify);
  }

  public BUserManager getUserManager() { return manager; }

  public WinNtAccount getSelectedGroup()
  {
    return getGroup( getSelection().getRow() );
  }

  public BNativeGroupMemberTable getMemberTable() { return mTable; }

  /**
   * Each selected row index is mapped to its account in the selection's order; an empty selection
   * yields an empty array.
   */
  public WinNtAccount[] getSelectedGroups()
  {
    int[] sel = getSelection().getRows();
    WinNtAccount[] result = new WinNtAccount[ sel.length ];
    for (int i=0; i<sel.length; i++)
      result[i] = getGroup(sel[i]);
    return result;
  }

  public WinNtAccount getGroup(int row)
  {
    return getGroupsModel().getGroup(row);
  }

  public boolean canDeleteGroup(int row)
  {
    return getGroupsModel().canDeleteGroup(row);
  }

  public boolean canModifyGroup(int row)
  {
    return getGroupsModel().canModifyGroup(row);
  }

  private GroupsModel getGroupsModel()
  {
    return (GroupsModel)getModel();
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  public int dragOver(TransferContext cx)
  {
    int row = getRowAt( cx.getY() );
    if (cx.isCopy() && (row >= 0) && cx.getEnvelope().supports( TransferFormat.string))
    {
      WinNtAccount acct = WinNtAccount.decode( (String)cx.getEnvelope().getData( TransferFormat.string));
      if (!acct.equals( getGroup(row)) && canModifyGroup(row))
        return 16;
    }
    return 0;
  }

  /**
   * Adds the dropped account to the group under the pointer; on success that row is selected and
   * its members are reloaded so the new member shows at once. The returned artifact is never
   * assigned, so it is always null.
   */
  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    CommandArtifact result = null;
    int row = getRowAt( cx.getY() );
    if (cx.isCopy() && (row >= 0) && cx.getEnvelope().supports( TransferFormat.string))
    {
      WinNtAccount acct = WinNtAccount.decode( (String)cx.getEnvelope().getData( TransferFormat.string));
      // On failure, BUserManager.checkStatus takes care of reporting, and nothing on screen
      // changes here.
      if (BUserManager.checkStatus( this, getDaemonSession(),
          new BUserManager.AddMemberMessage(getGroup(row), acct)))
      {
        getSelection().select( row, true);
        mTable.loadGroup( getDaemonSession(), getGroup(row), canModifyGroup(row));
        membersLabel.setText( getLexicon().getText("UserManager.label.members", new Object[] { getGroup(row) }));
      }
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// GroupAccount
////////////////////////////////////////////////////////////////

  private static class GroupAccount
    extends WinNtAccount
  {
    public GroupAccount(String n, String s, boolean del, boolean modif)
    {
      super(n, s);
      canDelete = del;
      canModify = modif;
    }

    public boolean canDelete = false;
    public boolean canModify = false;
  }


////////////////////////////////////////////////////////////////
// Add Group
////////////////////////////////////////////////////////////////

  private static class AddGroupMessage
    extends XmlResponseMessage
  {
    public AddGroupMessage(BNativeGroupTable t, String groupName)
    {
      table = t;
      buf = new StringBuffer("acctmgt?update=addgrp&group=");
      buf.append( HttpUtil.encodeUrl( groupName ) );
    }

    public String getMessageString()
    {
      return buf.toString();
    }

    StringBuffer buf;
    private BNativeGroupTable table;
  }

  private static class AddGroupCommand
    extends Command
  {
    public AddGroupCommand(BNativeGroupTable table)
    {
      super( table, table.getLexicon(), "UserManager.AddGroupCommand");
      this.table= table;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The selection is made with true as its argument, and it supplies both the new group name
        // and any accounts to add as members.
        BUserManager.MemberSelection sel = table.getUserManager().makeMemberSelection(true);
        if (1 == BDialog.open( table,
                               table.getLexicon().getText("UserManager.AddGroupCommand.dlgTitle"),
                               sel.getContent(),
                               3, null))
        {
          String groupName = sel.getGroupName();
          // A blank or whitespace-only name is rejected before any request is sent.
          if (groupName.trim().length() == 0)
          {
            BDialog.error( table, table.getLexicon().getText("UserManager.error.groupNameRequired"));
            return null;
          }
          if (!BUserManager.checkStatus( table, table.getDaemonSession(), new AddGroupMessage(table, groupName)))
            return null;

          // Reloading here puts the new group into the rows, so getGroup(groupName) below can look
          // it up by name to address the member additions.
          table.getGroupsModel().load();

          // see if there any members to add to the group
          WinNtAccount[] accts = sel.getMemberAccounts();
          // The result of each member addition is not checked, so one failed addition does not
          // stop the ones after it.
          for (int i=0; i<accts.length; i++)
          {
            BUserManager.checkStatus( table, table.getDaemonSession(), new BUserManager.AddMemberMessage( table.getGroupsModel().getGroup(groupName), accts[i]));
          }

          // A second reload picks up the final state; load also clears the selection and the
          // member table.
          table.getGroupsModel().load();
        }
      }
      catch(Throwable e) { CommandUtil.error(this, e); }
      return null;
    }

    BNativeGroupTable table;
  }

////////////////////////////////////////////////////////////////
// Delete group
////////////////////////////////////////////////////////////////

  private static class DelGroupMessage
    extends XmlResponseMessage
  {
    public DelGroupMessage(BNativeGroupTable t, WinNtAccount acct)
    {
      table = t;
      // The request names the group by sid when one was reported and by name otherwise, giving
      // either acctmgt?update=delgrp&groupsid=... or acctmgt?update=delgrp&group=..., each value
      // URL-encoded.
      buf = new StringBuffer("acctmgt?update=delgrp&");
      // address the group by sid when known, otherwise by name
      if (acct.sid == null)
      {
        buf.append("group=");
        buf.append( HttpUtil.encodeUrl( acct.name) );
      }
      else
      {
        buf.append("groupsid=");
        buf.append( HttpUtil.encodeUrl( acct.sid) );
      }
    }

    public String getMessageString()
    {
      return buf.toString();
    }

    StringBuffer buf;
    private BNativeGroupTable table;
  }

  private static class DelGroupCommand
    extends Command
  {
    public DelGroupCommand(BNativeGroupTable table)
    {
      super(table, table.getLexicon(), "UserManager.DelGroupCommand");
      this.table = table;
      // Delete starts disabled; only the controller enables it, once a selection is made up
      // entirely of deletable groups.
      setEnabled(false);
    }

    public CommandArtifact doInvoke() throws Exception
    {
      try
      {
        int result = BDialog.confirm( table,
                                      table.getLexicon().getText("UserManager.DelGroupCommand.confirmTitle"),
                                      table.getLexicon().getText("UserManager.DelGroupCommand.confirmMessage"));
        // Any other answer from the confirm dialog cancels without sending anything.
        if (4 != result)
          return null;
        int[] sel = table.getSelection().getRows();
        // Groups are deleted in selection order, and the loop stops at the first request that
        // fails.
        for (int i=0; i<sel.length; i++)
        {
          GroupAccount account = table.getGroupsModel().getGroup(sel[i]);
          // invoke the delete group message on the device
          if (!BUserManager.checkStatus( table, table.getDaemonSession(), new DelGroupMessage(table, account)))
            break;
        }
        // The reload runs whether or not the loop stopped early, so groups that were already
        // deleted drop out of the table.
        table.getGroupsModel().load();
        return null;
      }
      catch(Throwable e) { CommandUtil.error(this, e); }
      return null;
    }

    BNativeGroupTable table;
  }

////////////////////////////////////////////////////////////////
// GroupsController
////////////////////////////////////////////////////////////////

  private static class GroupsController
    extends TableController
  {
    private GroupsController(BNativeGroupTable table)
    {
      this.table = table;
    }

    /**
     * A click on empty space below the rows clears the selection-dependent state: delete goes off,
     * the member table is emptied and the label reverts.
     */
    protected final void backgroundPressed(BMouseEvent me)
    {
      super.backgroundPressed(me);
      table.delGroupCommand.setEnabled(false);
      table.mTable.clear();
      table.membersLabel.setText(table.getLexicon().getText("UserManager.label.members.null"));
    }

    protected void checkSelection(BMouseEvent me, int row)
    {
      super.checkSelection(me, row);
      // With exactly one row selected, delete needs both the model-wide modify right and that
      // group's own delete flag, and the member table loads that group as editable only if
      // canModifyGroup holds.
      if (getTable().getSelection().getRowCount() == 1)
      {
        int selRow = getTable().getSelection().getRow();
        GroupAccount group = table.getGroupsModel().getGroup(selRow);
        boolean canDelete = table.getGroupsModel().canDeleteGroup(selRow);
        boolean canModify = table.getGroupsModel().canModifyGroup(selRow);
        table.delGroupCommand.setEnabled(table.getGroupsModel().canModify && canDelete);
        table.mTable.loadGroup( table.getDaemonSession(), group, canModify);
        table.membersLabel.setText(table.getLexicon().getText("UserManager.label.members", new Object[] { group }));
      }
      // multiselect
      else if (getTable().getSelection().getRowCount() > 1)
      {
        int[] selRows = getTable().getSelection().getRows();
        // With several rows selected, delete starts from the model-wide right and stays on only if
        // every selected group is deletable; the first group that is not settles it as off.
        boolean allowDel = table.getGroupsModel().canModify;
        if (table.getGroupsModel().canModify)
        {
          for (int i=0; i<selRows.length; i++)
          {
            if (!table.getGroupsModel().canDeleteGroup(selRows[i]))
            {
              allowDel = false;
              break;
            }
          }
        }
        table.delGroupCommand.setEnabled(allowDel);
        table.mTable.clear();
        table.membersLabel.setText(table.getLexicon().getText("UserManager.label.members.null"));
      }
      else
      {
        // No selection leaves nothing to act on, so this resets the same state as a background
        // click.
        table.delGroupCommand.setEnabled(false);
        table.mTable.clear();
        table.membersLabel.setText(table.getLexicon().getText("UserManager.label.members.null"));
      }
    }

    private BNativeGroupTable table;
  }

////////////////////////////////////////////////////////////////
// GroupsModel
////////////////////////////////////////////////////////////////

  public static class GroupsModel
    extends TableModel
  {
    public GroupsModel(BNativeGroupTable table)
    {
      this.table = table;
      canModify = false;
      // The Array is typed to GroupAccount, and the class is looked up once and cached in the
      // static groupAccountClass.
      rows = new Array(groupAccountClass == null ? (groupAccountClass = classForName("com.tridium.platDaemon.ui.acctmgt.BNativeGroupTable$GroupAccount")) : groupAccountClass);
    }

    public void load()
    throws Exception
    {
      // load all groups, and check the response to see if we're authorized to modify them
      XElem resp = XParser.make( table.getDaemonSession().getInputStream(
        new NativeGroupTableGroupsModelGroupsMessage(this))).parse();

      // Modifying needs full host access and a reply whose canModify attribute is true; an absent
      // attribute counts as true, so the host's access level decides.
      canModify = table.getDaemonSession().getHostProperties().hasFullAccess() && resp.getb("canModify", true);
      XElem[] groups = resp.elems("group");
      synchronized(rows)
      {
        rows.clear();
        for (int i=0; i<groups.length; i++)
        {
          // A missing sid is kept as null, which makes DelGroupMessage fall back to the name;
          // missing canDelete or canModify flags default to false, which makes the group
          // read-only.
          rows.add( new GroupAccount( groups[i].get("name"), groups[i].get("sid", null), groups[i].getb("canDelete", false), groups[i].getb("canModify", false)));
        }
        // Rows are replaced and sorted under the lock, so readers never see a list that is only
        // partly rebuilt.
        rows.sort();
      }
      // After refreshing, any earlier selection could point at the wrong row, so the selection,
      // member table and label are reset together.
      updateTable(true);
      getTable().getSelection().deselectAll();
      table.mTable.clear();
      table.membersLabel.setText(table.getLexicon().getText("UserManager.label.members.null"));
    }

    private BNativeGroupTable table;
    private Array rows;
    public boolean canModify;

    public int getRowCount()
    {
      synchronized(rows) { return rows.size(); }
    }

    public int getColumnCount()
    {
      return 1;
    }

    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0:
          return lex.getText("UserManager.groupsTable.col.name");
      }
      throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Both checks combine the model-wide canModify with the row's own flag, so a group the host
     * marks deletable still cannot be deleted without modify rights.
     */
    public boolean canDeleteGroup(int row)
    {
      return canModify && getGroup(row).canDelete;
    }

    public boolean canModifyGroup(int row)
    {
      return canModify && getGroup(row).canModify;
    }

    public GroupAccount getGroup(int row)
    {
      GroupAccount account = null;
      synchronized(rows) { account = (GroupAccount) rows.get(row); }
      return account;
    }

    /**
     * A name without a backslash matches any account of the form domain\name; for example, Admins
     * matches HOST\Admins but not Admins on its own. A name with a backslash must match exactly,
     * and null is returned when no row matches.
     */
    public GroupAccount getGroup(String group)
    {
      for (int i=0; i<rows.size(); i++)
      {
        GroupAccount account = getGroup(i);
        // strip off domain for comparison
        if(group.indexOf('\\') < 0)
        {
          if (account.name.endsWith("\\"+group))
            return account;
        }
        else if (account.name.equals(group))
          return account;
      }
      return null;
    }

    /**
     * The single column holds the GroupAccount itself, so the cell shows the account's own text;
     * any other column index throws.
     */
    public Object getValueAt(int row, int column)
    {
      switch(column)
      {
        case 0:
          return getGroup(row);
      }
      throw new ArrayIndexOutOfBoundsException();
    }
  } // GroupsModel

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

static { lex = Lexicon.make( "platDaemon" ); }

  private BUserManager manager; // my parent
  /**
   * Owned by this table; it is cleared or reloaded every time the group selection or the group
   * list changes.
   */
  private BNativeGroupMemberTable mTable;
  private BDaemonSession session;

  private Command addGroupCommand, delGroupCommand;
  private BSplitPane split;
  private BLabel membersLabel;

  /**
   * Shared by every instance and set in the static initializer; GroupsModel uses it only for its
   * column heading.
   */
  private static Lexicon lex;
  /**
   * Cache for the GroupAccount class used to type the rows Array; it is filled on first use by
   * GroupsModel's constructor.
   */
  static Class groupAccountClass;

  /**
   * A missing class is turned into NoClassDefFoundError.
   */
  static Class classForName(String className) { try { return Class.forName(className); } catch (ClassNotFoundException x) { throw new NoClassDefFoundError(x.getMessage()); } }
}
