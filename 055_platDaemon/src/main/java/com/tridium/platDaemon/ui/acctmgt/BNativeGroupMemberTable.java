package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.net.HttpUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.BTable;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BNativeGroupMemberTable lists the members of the group selected in the group table, as the
 * daemon answers "acctmgt?query=grpmbrs", and adds members to it.
 */
public class BNativeGroupMemberTable
  extends BTable
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNativeGroupMemberTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BNativeGroupMemberTable(BNativeGroupTable t)
  {
    groupTable = t;
    // Uses the same model as the user table. Only the column heading key differs.
    setModel(new BNativeUserTable.AccountsModel("UserManager.membersTable.col.name"));
    buttonPane = new BButtonPane();
    // The command starts disabled and is enabled only when a group loads.
    buttonPane.add(addMemberCommand = new AddMemberCommand(this));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BButtonPane getButtonPane() { return buttonPane; }

  /** The group whose members are shown, or null when none is. */
  public WinNtAccount getGroup() { return group; }

  /** Shows the members of the group; members can be added when the group may be modified. */
  public void loadGroup(BDaemonSession s, WinNtAccount g, boolean canModify)
  {
    // The session and group are set before loadMembers(), which builds its request from both.
    session = s;
    group = g;
    try
    {
      loadMembers();
      // Enabled only once the members have loaded. On a failure clear() disables it again and
      // empties the list.
      addMemberCommand.setEnabled(canModify);
    }
    catch(Throwable e)
    {
      clear();
      // String.valueOf shows a null message as "null" instead of throwing.
      BDialog.error(this, BDialog.TITLE_ERROR, String.valueOf(e.getMessage()), e);
    }
  }

  /** Shows no group. */
  public void clear()
  {
    // After this, getGroup() returns null and nothing can be added.
    group = null;
    addMemberCommand.setEnabled(false);
    getMembersModel().load(new XElem[0]);
  }

  public boolean hasMember(WinNtAccount account)
  {
    // Uses WinNtAccount equality, so an account built from the same reply data is found.
    return getMembersModel().contains(account);
  }

  private BNativeUserTable.AccountsModel getMembersModel()
  {
    return (BNativeUserTable.AccountsModel)getModel();
  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  /** The request of a group's members, the group addressed by sid when known, otherwise by name. */
  private static class MembersMessage
    extends XmlResponseMessage
  {
    public MembersMessage(WinNtAccount group)
    {
      // The sid is preferred when known and the value is URL-encoded. With no sid, a group named
      // "Users" gives "acctmgt?query=grpmbrs&group=Users".
      message = "acctmgt?query=grpmbrs&" + (group.sid == null ?
        "group=" + HttpUtil.encodeUrl(group.name) : "groupsid=" + HttpUtil.encodeUrl(group.sid));
    }

    public String getMessageString()
    {
      return message;
    }

    private final String message;
  }

  private void loadMembers()
    throws Exception
  {
    // The group must be set, since building the request reads its fields. Only the root's "member"
    // elements become rows.
    getMembersModel().load( XParser.make( session.getInputStream(new MembersMessage(group))).parse().elems("member"));
  }

////////////////////////////////////////////////////////////////
// Add Member
////////////////////////////////////////////////////////////////

  private static class AddMemberCommand
    extends Command
  {
    public AddMemberCommand(BNativeGroupMemberTable table)
    {
      super( table, lex, "UserManager.AddMemberCommand");
      this.table = table;
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // the selection leaves out the group itself and its members
        BUserManager.MemberSelection sel = table.groupTable.getUserManager().makeMemberSelection(false);
        if (1 == BDialog.open( table,
                               lex.getText("UserManager.AddMemberCommand.dlgTitle", new Object[] { table.group }),
                               sel.getContent(),
                               3, null))
        {
          WinNtAccount[] accts = sel.getMemberAccounts();
          for (int i=0; i<accts.length; i++)
            BUserManager.checkStatus( table, table.session, new BUserManager.AddMemberMessage( table.group, accts[i]));
          // Reads the members again so the table shows what the daemon now holds.
          table.loadMembers();
        }
      }
      catch(Throwable e) { CommandUtil.error(this, e); }
      // Nothing is kept to undo.
      return null;
    }

    BNativeGroupMemberTable table;
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make( "platDaemon" );

  private BNativeGroupTable groupTable;
  private BDaemonSession session;
  private WinNtAccount group;
  private BButtonPane buttonPane;
  private Command addMemberCommand;
}
