/*
 * Builds the body of a session information dialog for an SSL connection. It shows rows for the
 * signed-in user when known, verified identity, encryption and last connection, each with an icon
 * and a word-wrapped message from the session info. buildBody casts the inherited info to
 * BSslSessionInfo and stores it. The identity row's hyperlink command later uses that stored value
 * to fetch the certificate and open it in a certificate view dialog.
 */
package com.tridium.platcrypto.ui;

import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.util.BSessionInfoDialog;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BSslSessionInfoDialog extends BSessionInfoDialog
{
  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  ////////////////////////////////////////////////////////////////
  // Widgets
  ////////////////////////////////////////////////////////////////

  @Override
  protected BWidget buildBody()
  {
    // The cast throws ClassCastException if info is not a BSslSessionInfo; the stored reference is
    // what CertificateCommand reads when it is clicked.
    sslInfo =(BSslSessionInfo) info ;
    BGridPane grid = new BGridPane(1);
    grid.setStretchColumn(0);
    grid.setHalign(BHalign.fill);
    grid.setColumnAlign(BHalign.fill);

    String username = info.getUsername();
    // The user row and its separator appear only when a username is known.
    if (username != null)
    {
      grid.add(null, buildRow(BImage.make(userIcon),
        wordWrappedLabel(info.getConnectedAsMessage(username), BHalign.left, 250.0)));
      grid.add(null, new BSeparator());
    }

    grid.add(null, buildRow(BImage.make(info.getIdentityVerifiedIcon()), createCertLinkRow()));
    grid.add(null, new BSeparator());

    grid.add(null, buildRow(BImage.make(info.getSessionEncryptedIcon()),
        wordWrappedLabel(info.getSessionEncryptedMessage(), BHalign.left, 300)));
    grid.add(null, new BSeparator());

    grid.add(null, buildRow(BImage.make(info.getLastConnectedIcon()),
        wordWrappedLabel(info.getLastConnectedMessage(), BHalign.left, 300)));
    grid.add(null, new BSeparator());

    return grid;
  }

  private BWidget createCertLinkRow()
  {
    BEdgePane pane = new BEdgePane();
    pane.setCenter(wordWrappedLabel(info.getIdentityVerifiedMessage(), BHalign.left, 300.0));

    // A hyperlink-styled button whose label and action come from CertificateCommand.
    BButton certLink = new BButton(new CertificateCommand());
    certLink.setButtonStyle(BButtonStyle.hyperlink);
    certLink.setHalign(BHalign.left);
    pane.setBottom(certLink);

    return pane;
  }

  class CertificateCommand extends Command
  {
    public CertificateCommand()
    {
      // The label comes from the workbench lexicon set in the static block, with English text as
      // the fallback.
      super(BSslSessionInfoDialog.this, lex.get("sessionInfoDialog.certificateInfo.label", "Certificate Information"));
    }

    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        // Any exception from fetching or showing the certificate is reported through CommandUtil
        // rather than propagated; null is returned either way.
        BCertViewDialog.show(dialog, sslInfo.getCertificate());
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
    /**
     * The outer dialog instance, used as the owner of the certificate view.
     */
    final BSslSessionInfoDialog dialog = BSslSessionInfoDialog.this;
  }
  ////////////////////////////////////////////////////////////////
  // Class helper methods
  ////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean resolve)
  {
    Class c;
    try
    {
      c = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }

    if (resolve) return c;
    // With resolve false the array descriptor yields its element class, here
    // BSslSessionInfoDialog.
    return c.getComponentType();
  }

  ////////////////////////////////////////////////////////////////
  // Class Initialization
  ////////////////////////////////////////////////////////////////

  static Class dialogClass = loadClass("[Lcom.tridium.platcrypto.ui.BSslSessionInfoDialog;", false);

  static
  {
    TYPE = Sys.loadType(dialogClass);
    // lex is assigned here rather than where it is declared; it must be set before any
    // CertificateCommand is built.
    lex = Lexicon.make("workbench");
  }

  public static final Type TYPE;

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  BSslSessionInfo sslInfo;
  private static Lexicon lex;
}
