/*
 * Shows a certificate manager view with three tabs over a title label: server certificates from
 * the key store, CA certificates from the trust store, and exemptions. The constructor builds the
 * fixed layout once. doLoadValue then gets an ICoreCryptoManager from the loaded object, warns
 * about a non-secure connection and about restricted policy files, sets the title, and fills each
 * tab through loadPane. loadPane, makeButtonBorder and buildCommandPane reuse the same edge panes
 * and button grids on every load, so a reload replaces their contents instead of adding more tabs.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.core.ICryptoManagerProvider;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.BScrollingWidgetPane;
import com.tridium.workbench.shell.WbMain;

import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.tool.BWbTool;
import javax.baja.workbench.view.BWbComponentView;

public class BCertManagerView extends BWbComponentView {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerView.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final int BUTTONS_PER_ROW = 4;

  public static final Lexicon lex = Lexicon.make("platCrypto");

  /**
   * Called when this view is initially loaded.  This method assume the InOut object
   * is either an instance of {@link ICryptoManagerProvider} or
   * {@link BDaemonSession}.
   * If the crypto manager is non-secure, the user is warned with a yes/no
   * dialog; answering no aborts the load.
   *
   * @param inOut an object providing a {@link ICoreCryptoManager}
   */
  protected void doLoadValue(BObject inOut, Context cx) throws Exception {
    // First attempt to get CryptoManager
    String windowTitle = "";
    // A provider hands over its manager directly, and a BCertManagerService is polled first. The
    // title depends on what else the provider is: a BWbTool gets the long title plus the workbench
    // brand, a BComponent gets the long title plus its session host in quotes, and anything else
    // gets the short title.
    if(inOut instanceof ICryptoManagerProvider) {
      ICryptoManagerProvider cp = (ICryptoManagerProvider) inOut;
      mgr = cp.getCoreCryptoManager();

      if(inOut instanceof BCertManagerService)
        ((BCertManagerService)inOut).poll();

      if(cp instanceof BWbTool)
        windowTitle = lex.get("CertManagerView.longTitle")+' '+WbMain.brandTitle;
      else if(cp instanceof BComponent) {
        BISession session = ((BComponent)cp).getSession();
        windowTitle = lex.get("CertManagerView.longTitle")+" \""+session.getHost()+'\"';
      }
      else
        windowTitle = lex.get("CertManagerView.shortTitle");
    } else if(inOut instanceof BDaemonSession) {
      // A daemon session is wrapped in a new BPlatCryptoManager, and the title names the session
      // host in quotes.
      mgr = new BPlatCryptoManager((BDaemonSession)inOut);
      windowTitle = lex.get("CertManagerView.longTitle")+" \""+((BDaemonSession) inOut).getHost()+'\"';
    }

    if(!mgr.isSecure()) {
      // 12 = yes/no buttons, 8 = "no" answer
      int result = BDialog.open(this, lex.getText("nonsecure.warning.dialog.title"),
                                    lex.getText("nonsecure.warning.dialog.msg"),
                                12, BDialog.WARNING_ICON,
                                (String)null);
      // Throwing here stops the load before any tab is filled, so a refused non-secure connection
      // shows no certificates.
      if(result == 8)
        throw new Exception("non-secure connection aborted");
    }

    // This only warns; the load goes on whatever the user clicks.
    if(!CertUtils.hasUnrestrictedPolicyFiles())
      BDialog.warning(this, lex.getText("unlimited.strength.title"),
                            lex.getText("unlimited.strength.msg"));

    titleLabel.setText(windowTitle);

    // Each store gets its own table, and each table is wrapped into its pane before it is loaded.
    // On the first load the tabs are appended in this order: server, CA, exemptions.
    BCertsTable table = new BLocalCertsTable(mgr.getKeyStore());
    loadPane(serverCertsPane, table, serverCertsButtons, tabbedPane, "cert.view.tab.title", cx);
    table.load();

    table =  new BTrustCertsTable(mgr.getTrustStore());
    loadPane(caCertsPane, table, caCertsButtons, tabbedPane, "cacert.view.tab.title", cx);
    table.load();

    BExemptionTable exemptionTable = new BExemptionTable(mgr.getExemptionStore());
    loadPane(exemptionsPane, exemptionTable, exemptionsButtons, tabbedPane, "exempt.view.tab.title", cx);
    exemptionTable.load();

  }

  /**
   * Rebuilds the button grid from the table's commands, wraps the table in a titled pane with the
   * buttons below, and appends a new tab unless the pane is already in one.
   */
  private final void loadPane(BEdgePane contentPane, BCommandBoundTable table, BGridPane buttonGrid, BTabbedPane tabPane, String tabKey, Context cx)
    throws Exception {
    BGridPane buttonPane = buildCommandPane(buttonGrid, table.getCommands());
    BTitlePane tablePane = BTitlePane.makePane(lex.getText(tabKey), table);
    makeButtonBorder(tablePane, buttonPane);
    contentPane.setCenter(new BBorderPane(tablePane, BInsets.make(0, 7, 7, 7)));
    // On the first load the content pane has no parent, so it becomes a new tab. On later loads it
    // is already inside the tabbed pane, so only its center is replaced and no duplicate tab
    // appears.
    if(contentPane.getParent() == null)
      addTab(tabPane, contentPane, tabKey, cx);
  }

  private final void addTab(BTabbedPane tabPane, BWidget content, String tabKey, Context cx) {
    // The tab text is looked up through this type's lexicon in the given context and drawn in the
    // theme's bold text.
    BLabel label = new BLabel(LexiconText.make(TYPE, tabKey).getText(cx), Theme.widget().getBoldText());
    tabPane.addPane(label, content);
  }

  private final void makeButtonBorder(BTitlePane tablePane, BGridPane buttons) {
    // On a reload the buttons are taken out of the border of the earlier load.
    if(buttons.getParent() != null)
      ((BBorderPane)buttons.getParent()).setContent(new BNullWidget());
    // The button rows get 5 units of padding above and below, then sit in a scrolling pane at the
    // bottom of the table's title pane.
    BBorderPane bp = new BBorderPane(buttons);
    bp.setPadding(BInsets.make(5, 0, 5, 0));
    tablePane.setBottom(new BScrollingWidgetPane(bp));
  }

  private final BGridPane buildCommandPane(BGridPane cmds, Command[] buttons) {
    // Clearing the grid first lets the same grid be rebuilt on each load. For example, 9 commands
    // give row "buttons0" with commands 0 to 3, "buttons4" with commands 4 to 7, and "buttons8"
    // with command 8.
    cmds.removeAll();
    BButtonPane bp = new BButtonPane();
    cmds.setColumnAlign(BHalign.center);
    cmds.add("buttons0", bp);
    for(int i = 0; i < buttons.length; i++) {
      if((i > 0) && (i % BUTTONS_PER_ROW == 0)) {
        bp = new BButtonPane();
        cmds.add("buttons" + i, bp);
      }
      bp.add(buttons[i]);
    }
      return cmds;
  }

  private final BWidget left(BWidget w)
  {
    // A one-column grid with left alignment keeps each description label at the left edge of its
    // pane.
    BGridPane g = new BGridPane(1);
    g.setHalign(BHalign.left);
    g.setColumnAlign(BHalign.left);
    g.add(null, w);

    return g;
  }

  /**
   * Builds the layout shared by every load: the title label in a large bold font above the tabbed
   * pane, plus one edge pane per tab with its description at the top. doLoadValue fills in the
   * centers and the tabs.
   */
  public BCertManagerView()
  {
    tabbedPane = new BTabbedPane();
    caCertsButtons = new BGridPane(1);
    serverCertsButtons = new BGridPane(1);
    exemptionsButtons = new BGridPane(1);

    caDescription = new BLabel(lex.getText("cacert.view.tab.description"), Theme.widget().getBoldText());
    caCertsPane = new BEdgePane();
    caCertsPane.setTop(new BBorderPane(left(caDescription)));

    serverCertsDescription = new BLabel(lex.getText("cert.view.tab.description"), Theme.widget().getBoldText());
    serverCertsPane = new BEdgePane();
    serverCertsPane.setTop(new BBorderPane(left(serverCertsDescription)));

    exemptionsDescription = new BLabel(lex.getText("exempt.view.tab.description"), Theme.widget().getBoldText());
    exemptionsPane = new BEdgePane();
    exemptionsPane.setTop(new BBorderPane(left(exemptionsDescription)));

    BEdgePane content = new BEdgePane();
    titleLabel = new BLabel("", BHalign.left);
    content.setTop(new BBorderPane(titleLabel, 0, 0, 10, 0));
    titleLabel.setFont(Theme.label().getLargeBoldFont());
    content.setCenter(tabbedPane);
    setContent(new BBorderPane(content));
  }

  ///////////////////////////////////////////////////////////////////
  // Instance Fields
  ///////////////////////////////////////////////////////////////////

  protected BLabel titleLabel;
  protected BLabel caDescription;
  protected BEdgePane caCertsPane;
  protected BGridPane caCertsButtons;
  protected BLabel serverCertsDescription;
  protected BEdgePane serverCertsPane;
  protected BGridPane serverCertsButtons;
  protected BEdgePane exemptionsPane;
  protected BLabel exemptionsDescription;
  protected BGridPane exemptionsButtons;
  protected BLabel clientKeysDescription;
  protected BEdgePane clientKeysPane;
  protected BGridPane clientKeysButtons;
  protected BTabbedPane tabbedPane = null;

  /**
   * Set by doLoadValue from the loaded object; its key, trust and exemption stores feed the three
   * tables.
   */
  ICoreCryptoManager mgr = null;

}
