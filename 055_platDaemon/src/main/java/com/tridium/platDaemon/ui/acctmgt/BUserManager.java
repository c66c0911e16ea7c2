/*
 * Builds a daemon-session view with the local user table and the group pane side by side in a
 * horizontal split, and loads both from the daemon session. The nested MemberSelection builds a
 * picker. It queries the daemon for user accounts and, depending on two toggle filters, takes
 * groups either from the group table's rows or from a per-domain daemon query. It skips accounts
 * already in the current group's member table unless a group-name field is present, then fills a
 * sorted check list. Toggling either filter runs the load again. AddMemberMessage builds the
 * request that adds one member to a group, and checkStatus turns error text in a daemon response
 * into an error dialog.
 */
package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.net.HttpUtil;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import java.net.ConnectException;

import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * This view is designed to manipulate local user
 * accounts and local group objects.
 */
public class BUserManager    
    extends      BDaemonSessionView
{
/*-class-BUserManager----------------------------------------*/

  public static final Type TYPE = Sys.loadType(BUserManager.class);

  public Type getType() { return TYPE; }

/*-instance-BUserManager--------------------------------------*/

  private BNativeUserTable uTable;
  private BNativeGroupTable gTable;

  public BUserManager()
  {
    BSplitPane splitPane = new BSplitPane(BOrientation.horizontal, 60);
    BFlowPane pane = new BFlowPane(BHalign.left);
    pane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "UserManager.label.users"), true));
    uTable = new BNativeUserTable();
    BEdgePane ep = new BEdgePane(new BBorderPane(pane, 4, 0, 0, 4), new BBorderPane(uTable.getButtonPane(), 4, 0, 0, 0), null, null,
        new BBorderPane(uTable, BBorder.inset, BInsets.DEFAULT));
    splitPane.setWidget1(ep);
    // The group table receives this view, which gives it access to members such as
    // makeMemberSelection.
    gTable = new BNativeGroupTable(this);
    splitPane.setWidget2(gTable.getSplitPane());
    setContent(splitPane);
  }

  /**
   * Returns true when getErrorText yields null. Otherwise it shows that text in an error dialog
   * over w and returns false, so the caller can stop.
   */
  static boolean checkStatus(BWidget w, BDaemonSession daemonSession, 
      XmlResponseMessage response)
    throws Exception
  {
    String error = daemonSession.getErrorText(response);
    if (error != null)
    {
      BDialog.error(w, error);
      return false;
    }
    else
      return true;
  }
  
  /**
   * Each call builds a fresh picker, and its constructor already queries the daemon, so connection
   * or parse failures surface as exceptions here.
   */
  MemberSelection makeMemberSelection(boolean addGroupName) throws Exception
  {
    return new MemberSelection(addGroupName);
  }
  
  /**
   * The user table loads before the group table. A ConnectException is swallowed, leaving the view
   * with whatever loaded. Authentication and runtime exceptions pass through unchanged, and any
   * other checked exception is wrapped in a BajaRuntimeException.
   */
  protected final void doLoadSession(BDaemonSession daemonSession, Context cx)
    throws AuthenticationException
  {
    try
    {
      uTable.loadSession(daemonSession);
      gTable.loadSession(daemonSession);
    }
    catch (ConnectException e)
    {
      // ignore
    }
    catch (AuthenticationException e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * A list entry that pairs an account with its kind. It compares by name only, so users and
   * groups sort together alphabetically.
   */
  private class MemberSelectionItem
    implements Comparable
  {
    public MemberSelectionItem(String name, String sid, boolean isUser)
    {
      this.account = new WinNtAccount(name, sid);
      this.isUser = isUser;
    }

    public WinNtAccount account;
    public boolean isUser;

    public String toString()
    {
      // The label is the account name followed by a lexicon suffix marking it as a user or a
      // group.
      if (isUser)
        return account.name + " " + lex.getText("UserManager.MemberSelectionItem.user");
      else
        return account.name + " " + lex.getText("UserManager.MemberSelectionItem.group");
    }

    public int compareTo(Object o)
    {
      MemberSelectionItem item = (MemberSelectionItem)o;
      return account.name.compareTo(item.account.name);
    }
  }

  /**
   * The class is static, so it holds both the view and the selection explicitly.
   */
  private static class MemberSelectionToggleCommand
    extends ToggleCommand
  {
    private MemberSelection selection;
    private final BUserManager manager;

    public MemberSelectionToggleCommand(BUserManager m, MemberSelection selection, String key)
    {
      super(m, lex, key);
      this.manager = m;
      this.selection = selection;
      // Both filters start selected, so the first load shows only local users.
      setSelected(true);
    }

    /**
     * Reloads the list with the current filter states. Failures go to CommandUtil.error instead of
     * propagating, and no artifact is returned.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        selection.load();
      }
      catch (Throwable e)
      {
        CommandUtil.error(this, e);
      }

      return null;
    }
  }
  
  class MemberSelection
  {
    public MemberSelection(boolean addGroupName)
      throws Exception
    {
      BFlowPane namePane = null;
      // The group-name field exists only in this mode. load treats its non-null presence as a
      // signal to skip every already-a-member check.
      if (addGroupName)
      {
        namePane = new BFlowPane(BHalign.left);
        namePane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "UserManager.MemberSelection.label.group"), true));
        namePane.add(null, groupNameTextField = new BTextField("", 20));
      }
      BFlowPane filterPane = new BFlowPane(BHalign.left);
      filterPane.add(null, new BCheckBox(localOnlyCommand = new MemberSelectionToggleCommand(BUserManager.this, this,
          "UserManager.MemberSelection.LocalOnlyCommand")));
      filterPane.add(null, new BCheckBox(userOnlyCommand = new MemberSelectionToggleCommand(BUserManager.this, this,
          "UserManager.MemberSelection.UserOnlyCommand")));
      BScrollPane sPane = new BScrollPane(membersList = new BCheckList());
      sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
      sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
      // Setting equal minimum and maximum sizes pins the list at 300 by 200.
      BConstrainedPane cPane = new BConstrainedPane(sPane);
      cPane.setMaxWidth(300);
      cPane.setMinWidth(300);
      cPane.setMaxHeight(200);
      cPane.setMinHeight(200);
      // With a group name, the filters and list sit inside a titled border below the name row.
      // Otherwise the filters sit directly above the list.
      if (addGroupName)
        content = new BEdgePane(namePane, null, null, null,        
            new BBorderPane(new BEdgePane(filterPane, null, null, null, cPane), lex.getText("UserManager.MemberSelection.label.members")));
      else
        content = new BEdgePane(filterPane, null, null, null, cPane);
      // The toggles are created before this call, so load can read their state during
      // construction.
      load();
    }

    public void load()
      throws Exception
    {
      // The list is rebuilt from scratch on every call, so earlier check marks are lost.
      Array items = new Array(MemberSelectionItem.class);
      // query the user accounts
      XElem[] arr = XParser.make(getDaemonSession().getInputStream(
          new UserManagerMemberSelectionUsersMessage(this))
          ).parse().elems("user");
      for (int i = 0; i < arr.length; i++)
      {
        // With local-only selected, only user elements whose type attribute is "local" are kept.
        if ((!localOnlyCommand.isSelected()) || (arr[i].get("type").equals("local")))
        {
          // An absent sid attribute defaults to null, and WinNtAccount also turns an empty one
          // into null.
          WinNtAccount account = new WinNtAccount(arr[i].get("name"), arr[i].get("sid", null));
          // Membership is tested with WinNtAccount.equals, which compares SIDs when both sides
          // have one and names otherwise.
          if ((groupNameTextField != null) || (!gTable.getMemberTable().hasMember(account)))
            items.add(new MemberSelectionItem(account.name, account.sid, true));
        }
      }
      // Groups are offered only when users-only is cleared.
      if (!userOnlyCommand.isSelected())
      {
        // In local-only mode, groups come from the rows already in the group table, with no daemon
        // query.
        if (localOnlyCommand.isSelected())
        {
          for (int i = 0; i < gTable.getModel().getRowCount(); i++)
          {
            // The group currently shown in the member table is also excluded, so it is never
            // offered as a member of itself.
            if ((groupNameTextField != null) || (!gTable.getMemberTable().hasMember(gTable.getGroup(i)) &&
                !gTable.getMemberTable().getGroup().equals(gTable.getGroup(i))))
              items.add(new MemberSelectionItem(gTable.getGroup(i).name, gTable.getGroup(i).sid, false));
          }
        }
        else
        {
          // query the groups of each domain
          XElem[] domains = XParser.make(getDaemonSession().getInputStream(
              new UserManagerMemberSelectionDomainGroupsMessage(this))).parse().elems("domain");
          // Each domain's group elements are flattened into one list, using the same exclusions as
          // the local case.
          for (int i = 0; i < domains.length; i++)
          {
            XElem[] groups = domains[i].elems("group");
            for (int j = 0; j < groups.length; j++)
            {
              WinNtAccount account = new WinNtAccount(groups[j].get("name"), groups[j].get("sid", null));
              if ((groupNameTextField != null) || (!gTable.getMemberTable().hasMember(account) &&
                  !gTable.getMemberTable().getGroup().equals(account)))
                items.add(new MemberSelectionItem(account.name, account.sid, false));
            }
          }
        }
      }
      // Sorting uses MemberSelectionItem.compareTo, so the result is alphabetical by account name.
      Array sitems = items.sort();
      membersList.removeAllItems();
      for (int i = 0; i < sitems.size(); i++)
        membersList.addItem(sitems.get(i));
    }

    public String getGroupName()
    {
      // Returns null when there is no group field. Otherwise it returns the trimmed text, which
      // may be empty.
      return groupNameTextField == null ? null : groupNameTextField.getText().trim(); 
    }
    
    public WinNtAccount[] getMemberAccounts()
    {
      // The accounts are returned in the order the list reports its selected items.
      Object[] objs = membersList.getSelectedItems();
      WinNtAccount[] names = new WinNtAccount[objs.length];
      for (int i = 0; i < objs.length; i++)
        names[i] = ((MemberSelectionItem)objs[i]).account;
      return names;
    }
    
    public BWidget getContent() { return content; }
    
    private BTextField groupNameTextField = null;
    private ToggleCommand localOnlyCommand, userOnlyCommand;

    private BCheckList membersList;

    private BWidget content;
  }
  
  static class AddMemberMessage
    extends XmlResponseMessage
  {
    public AddMemberMessage(WinNtAccount group, WinNtAccount member)
    {
      buf.append("acctmgt?update=addgrpmbr&");
      // The group and the member are each identified by SID when known and by name otherwise. For
      // example, a group with SID S-1-5-32-545 and a member named guest without a SID give
      // "acctmgt?update=addgrpmbr&groupsid=S-1-5-32-545&member=guest".
      if (group.sid == null)
      {
        buf.append("group=");
        buf.append(HttpUtil.encodeUrl(group.name));
      }
      else
      {
        buf.append("groupsid=");
        buf.append(HttpUtil.encodeUrl(group.sid));
      }
      if (member.sid == null)
      {
        buf.append("&member=");
        buf.append(HttpUtil.encodeUrl(member.name));
      }
      else
      {
        buf.append("&membersid=");
        buf.append(HttpUtil.encodeUrl(member.sid));
      }
    }

    /**
     * The whole message is assembled in the constructor, and this method only returns it.
     */
    public String getMessageString()
    {
      return buf.toString();
    }

    StringBuffer buf = new StringBuffer();
  }
  
  /**
   * The lexicon is shared by the item labels and the toggle commands.
   */
  private static Lexicon lex = Lexicon.make("platDaemon");
}
