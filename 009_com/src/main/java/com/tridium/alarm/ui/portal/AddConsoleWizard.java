/*
 * Drives a two-step wizard that adds or edits alarm console records in a BConsoleRecordList. Step
 * 0 is a host pane that supplies host, port, the foxs flag and credentials. next() builds step 1
 * by opening a fox session and listing the slot paths of the station's alarm:ConsoleRecipient
 * components in a one-row-selection table; if any part of that fails, step 1 instead offers a text
 * field for typing a console ord. finish() turns the selected rows, or the typed ord, into records
 * added to the list, which callers read back through getConsoleRecordList(). The online flag set
 * while building step 1 decides which path finish takes.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.broker.BFoxStationSpace;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.CredentialsList;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BICollection;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.WizardModel;

public class AddConsoleWizard
  extends WizardModel
  implements BFoxClientConnection.Interest
{

  static UiLexicon lex = new UiLexicon(AddConsoleWizard.class);
  static UiLexicon uiLex = UiLexicon.bajaui;

  static BImage banner =
    BImage.make("module://bajaui/com/tridium/ui/images/wizard/wizardShortcut.png");

  /**
   * 0 while the host pane is shown and 1 once step 1 is displayed; back() and next() switch on it.
   */
  int currentStep = 0;
  BWidget step0;
  BWidget step1;

  /**
   * Only the five-argument constructor sets this. It picks the edit title and pre-fills step 1
   * from consoleOrd.
   */
  boolean edit = false;
  /**
   * Set by buildStep1: true when the console table was built, false when the manual ord field is
   * shown instead.
   */
  boolean online = true;
  BHostSelectPane openPane;

  BTable acTable;
  BOrd consoleOrd;
  CollectionTableModel acTableModel;
  BTextField offlineOrdField;

  BICredentials credentials;
  BConsoleRecordList list;
  BOrd ord;
  String station;
  BOrd hostOrd;
  int port;
  boolean useFoxs;

  public AddConsoleWizard(BConsoleRecordList list)
  {
    this.list = list;
    buildStep0();
  }

  /**
   * Edit mode: the host pane is built from the given host and port so step 0 opens already filled
   * in.
   */
  public AddConsoleWizard(BConsoleRecordList list,
                          BOrd hostOrd,
                          int port,
                          boolean useFoxs,
                          BOrd consoleOrd)
  {
    this.list = list;
    this.hostOrd = hostOrd;
    this.port = port;
    this.consoleOrd = consoleOrd;
    this.useFoxs = false;
    edit = true;
    this.openPane = new BHostSelectPane(hostOrd, port, useFoxs);
    step0 = openPane;
  }

  private void buildStep0()
  {
    openPane = new BHostSelectPane();
    step0 = openPane;
  }

  private void buildStep1()
    throws Exception
  {
    // These defaults remain if reading the pane throws before they are overwritten.
    port = 1911;
    useFoxs = false;
    boolean rememberCredentials = false;
    BFoxSession session = null;
    try
    {
      credentials = openPane.getCredentials();
      BUsernameAndPassword uAndP = (BUsernameAndPassword)credentials;
      port = openPane.getPort();
      useFoxs = openPane.getUseFoxs();
      hostOrd = openPane.getHostOrd();
      rememberCredentials = openPane.getRememberCredentials();
      // Credentials are saved or forgotten under the realm named in the pane; the finally block
      // repeats this for the session's realm.
      if (rememberCredentials)
        AuthUtil.saveCredentials(openPane.getRealm(), credentials);
      else
        CredentialsList.INSTANCE.remove(openPane.getRealm());
    }
    catch (Exception e)
    {
      if (e.getCause() != null)
        e.getCause().printStackTrace();
      BDialog.error(getWizard(), uiLex.getText("dialog.error"),
                    e.getMessage(), e);
      // Returning here leaves step1 and online unchanged, so on a first attempt step1 is still
      // null and updateTo1 stays on step 0.
      return;
    }

    getWizard().enterBusy();
    try
    {
      BOrd stationOrd = BOrd.make("station:");
      session = BFoxSession.make((BHost)hostOrd.get(), port, useFoxs);
      // Three cases: a new session connects with the pane's credentials, a live session under
      // another user is reconnected, and a live session under the same user has its password
      // checked.
      if (!session.isConnected())
      {
        BUsernameAndPassword uAndP = (BUsernameAndPassword)credentials;
        session.setCredentials(credentials);
        session.connect();
      }
      else
      {
        BUsernameAndPassword uAndP = (BUsernameAndPassword)credentials;
        String username = uAndP.getUsername();
        if (!username.equals(session.getUsername()))
        {
          Log.getLog("alarm").message(lex.getText("portal.reconnectingAs", new Object[]{username}));
          session.disconnect();
          session.setCredentials(credentials);
          session.connect();
        }
        else
        {
          // No reconnect happens here, so the typed password is compared with the one the open
          // session holds; a mismatch throws and step 1 becomes the offline pane.
          BICredentials srcF = session.getCredentials();
          if (!(srcF instanceof BUsernameAndPassword))
          {
            throw new Exception("Unsupported credential type for re-validation.");
          }
          BUsernameAndPassword dst = (BUsernameAndPassword)srcF;
          if (!uAndP.getPassword().getValue().equals(dst.getPassword().getValue()))
          {
            throw new Exception("Invalid username/password");
          }
        }
      }

      BFoxStationSpace handler = (BFoxStationSpace)stationOrd.get(session);

      // Each result row holds one console's slotPathOrd; doit later reads column 0 of the selected
      // rows as the console ord text.
      BOrd query = BOrd.make("station:|slot:/|bql:select slotPathOrd from alarm:ConsoleRecipient");
      BICollection consoles = (BICollection)query.get(handler.getRootComponent());

      acTable = new BTable();
      acTable.setController(new Controller(this));
      acTableModel = new CollectionTableModel(consoles, null);
      acTable.setModel(acTableModel);
      // Every selection call is routed to the single-row form with true as its second argument, so
      // a range keeps its end row and an array keeps its first element.
      acTable.setSelection(new TableSelection()
      {
        public void select(int i, boolean ignore)
        {
          super.select(i, true);
        }

        public void select(int startRow, int endRow, boolean ignore)
        {
          super.select(endRow, true);
        }

        public void select(int[] sel)
        {
          super.select(sel[0], true);
        }
      });

      BEdgePane ftp = new BEdgePane();
      ftp.setCenter(acTable);
      step1 = ftp;
      online = true;
      // With exactly one console it is selected right away and update(5) is sent, the same value
      // the controller sends for a one-row selection.
      if (acTableModel.getRowCount() == 1)
      {
        TableSelection sel = (TableSelection)acTable.getSelection();
        sel.selectAll();
        acTable.setSelection(sel);
        update(5);
      }
      else if (edit)
      {
        // In edit mode the row whose first column equals consoleOrd's string form is selected.
        TableSelection sel = (TableSelection)acTable.getSelection();
        for (int i = 0; i < acTableModel.getRowCount(); i++)
        {
          if (acTableModel.getValueAt(i, 0).equals(consoleOrd.toString()))
            sel.select(i);
        }
        acTable.setSelection(sel);
        update(5);
      }
    }
    catch (Exception e)
    {
      // Any failure while connecting, validating or querying falls through to here, so the user
      // can still enter an ord by hand.
      online = false;
      BLabel connectionError =
        new BLabel(lex.getText("messages.connectionError", new Object[]{openPane.getHostOrd()}));
      BLabel errorText = new BLabel(e.toString());
      BLabel alSel = new BLabel(lex.getText("portal.wizard.alarmConsoleOrd"));
      // Editing pre-fills the existing console ord; adding starts from "slot:/".
      if (edit)
        offlineOrdField = new BTextField(consoleOrd.toString(), 40);
      else
        offlineOrdField = new BTextField("slot:/", 40);
      BGridPane gp = new BGridPane(1);
      gp.add(null, connectionError);
      gp.add(null, errorText);
      gp.add(null, new BLabel(""));
      gp.add(null, alSel);
      gp.add(null, offlineOrdField);
      step1 = gp;
    }
    finally
    {
      // When the station reports a realm other than the one typed, the remember choice is applied
      // under that realm too. This runs on success and failure once a session object exists.
      if ((session != null) &&
          (!openPane.getRealm().equals(session.getAuthenticationRealmName())))
      {
        if (rememberCredentials)
          AuthUtil.saveCredentials(session.getAuthenticationRealmName(),
                                   credentials);
        else
          CredentialsList.INSTANCE.remove(session.getAuthenticationRealmName());
      }
      // Matches the enterBusy call above, including when the try block throws.
      getWizard().exitBusy();
    }
  }

  public String getTitle()
  {
    if (edit)
      return lex.getText("portal.wizard.editTitle");
    else
      return lex.getText("portal.wizard.addTitle");
  }

  public Size getPreferredSizeOfSteps()
  {
    // 360 by 180.
    return new Size(720.0 / 2.0, 360.0 / 2.0);
  }

  public void init()
  {
    updateTo0();
  }

  public void back()
  {
    switch (currentStep)
    {
      case 0: // cannot go back from 0
        break;
      case 1:
        updateTo0();
    }
  }

  public void next()
  {
    switch (currentStep)
    {
      case 0:
        // Captured before step 1 is built; buildStep1 reads it from the pane again.
        hostOrd = openPane.getHostOrd();
        updateTo1();
        break;
    }
  }

  public boolean finish()
  {
    try
    {
      // Offline, the typed ord is always added; online, records are added only when the table has
      // a selection object. Any exception is printed and finish still returns true.
      if (!online)
        doit();
      else if (acTable.getSelection() != null)
        doit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return true;
  }

  private void updateTo0()
  {
    update(step0, 2);
    getWizard().setNextAsDefault();
    currentStep = 0;
  }

  private void updateTo1()
  {
    try
    {
      buildStep1();
    }
    catch (Exception e)
    {
      BDialog.error(getWizard().getOwner(), "", e.toString(), e);
    }

    // Starts at 1 and gains 4 when exactly one row is selected; a single auto-selected console
    // yields 5.
    int flags = 1;

    if (acTable != null &&
        acTable.getSelection().getRowCount() == 1)
    {
      flags |= 4;
    }

    if (step1 != null)
    {
      update(step1, flags);
      currentStep = 1;
    }
    // The offline pane gets update(5) after being shown, without needing any selection.
    if (!online)
      update(5);
  }

  /**
   * Adds a record for each selected console, or for the typed ord when offline.
   */
  private void doit() throws Exception
  {
    if (online)
    {
      // Each selected row becomes one record sharing the host, port and foxs flag from step 0.
      int[] sel = acTableModel.getSelection().getRows();

      for (int i = 0; i < sel.length; i++)
      {
        String temp = (String) acTableModel.getValueAt(sel[i], 0);
        BConsoleRecord record = new BConsoleRecord();
        record.setHostOrd(hostOrd);
        record.setPort(port);
        record.setUseFoxs(useFoxs);
        record.setConsoleOrd(BOrd.make(temp));
        // add returns a list that replaces the field, so getConsoleRecordList reflects each
        // addition.
        list = BConsoleRecordList.add(list, record);
      }
    }
    else // offline
    {
      BConsoleRecord record = new BConsoleRecord();
      record.setHostOrd(hostOrd);
      record.setPort(port);
      record.setUseFoxs(useFoxs);
      // The typed text is turned into an ord exactly as entered.
      record.setConsoleOrd(BOrd.make(offlineOrdField.getText()));
      list = BConsoleRecordList.add(list, record);
    }
  }

  public BConsoleRecordList getConsoleRecordList()
  {
    return list;
  }

  static class Model extends CollectionTableModel
  {
    private final AddConsoleWizard wizard;

    public Model(AddConsoleWizard wizard, final BICollection collection)
    {
      super(collection, null);
      this.wizard = wizard;
    }

    public Object getValueAt(int row, int col)
    {
      // Column values are turned back from escaped slot-path text into plain text.
      return SlotPath.unescape(super.getValueAt(row, col).toString());
    }
  }

  /**
   * Re-checks the selection after each key or mouse release so the wizard is told the current
   * selection state.
   */
  static class Controller extends TableController
  {
    private final AddConsoleWizard wizard;

    Controller(AddConsoleWizard wizard)
    {
      this.wizard = wizard;
    }

    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);
      updateFinish();
    }

    public void mouseReleased(BMouseEvent event)
    {
      super.mouseReleased(event);
      updateFinish();
    }

    private void updateFinish()
    {
      // Sends 5 for exactly one selected row, otherwise 1, matching the flags updateTo1 computes.
      if (wizard.acTable.getSelection().getRowCount() == 1)
        wizard.update(5);
      else
        wizard.update(1);
    }

  }

}
