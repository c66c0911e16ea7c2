/*
 * Shows session details in a modal, fixed-size dialog. show stores the session info before
 * building the content, because buildBody reads it. It creates the OK button before
 * setDefaultButton refers to it, then centres the dialog and opens it. The body is a column of
 * icon-and-text rows, one each for identity verification, encryption and last connection, plus a
 * leading user row when a username is present. The OK button is linked to the okButtonPressed
 * action, whose handler closes the dialog, as does closing the window.
 */
package com.tridium.workbench.util;

import com.tridium.util.BSessionInfo;

import javax.baja.agent.BIAgent;
import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BSessionInfoDialog is an instance of a javax.baja.ui.BDialog
 * that displays information about a session.
 */
public class BSessionInfoDialog extends BDialog implements BIAgent
{

  /**
   * Pressing OK reaches doOkButtonPressed by way of this action, which the link made in
   * buildButtons invokes.
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

  public static final Type TYPE = Sys.loadType(BSessionInfoDialog.class);
  public Type getType() { return TYPE; }

  public void show(BSessionInfo info)
  {
    this.info = info;
    // The title is filled with the session's host name.
    setTitle(lex.getText("sessionInfoDialog.title", new Object[] {info.getHostname()}));
    setModal(true);
    this.setContent(buildDialog());
    setBoundsCenteredOnOwner();
    setResizable(false);
    setDefaultButton(okButton);
    open();
  }

  private BWidget buildDialog()
  {
    BEdgePane pane = new BEdgePane();
    pane.setCenter(buildContent());
    return pane;
  }

  private BWidget buildContent()
  {
    BGridPane g = new BGridPane(1);
    g.setHalign(BHalign.center);
    g.setColumnAlign(BHalign.center);
    g.add(null, buildBody());
    g.add(null, buildButtons());
    return new BBorderPane(g, 7, 7, 7, 7);
  }

  /**
   * The image sits in the first column and the widget in the second, stretchable column, so text
   * takes the spare width.
   */
  protected BWidget buildRow(BImage image, BWidget widget)
  {
    BGridPane g = new BGridPane(2);
    g.setRowGap(10);
    g.setColumnGap(10);
    g.setColumnAlign(BHalign.fill);
    g.setHalign(BHalign.fill);
    g.setStretchColumn(1);
    g.add(null, new BLabel(image));
    g.add(null, widget);
    return g;
  }

  protected BWidget wordWrappedLabel(String s, BHalign h, double width)
  {
    BLabel label = new BLabel(s, h);
    // Wrapping at a fixed width, 250 in every body row, keeps long messages from widening the
    // non-resizable dialog.
    label.setWordWrapEnabled(true, width);
    return label;
  }

  protected BWidget buildBody()
  {
    BGridPane g = new BGridPane(1);
    g.setStretchColumn(0);
    g.setHalign(BHalign.fill);
    g.setColumnAlign(BHalign.fill);

    String username = info.getUsername();
    // The connected-as row and its separator appear only when the session reports a username.
    if (username != null)
    {
      g.add(null, buildRow(BImage.make(userIcon), wordWrappedLabel(info.getConnectedAsMessage(username), BHalign.left, 250)));
      g.add(null, new BSeparator());
    }
    g.add(null, buildRow(BImage.make(info.getIdentityVerifiedIcon()), wordWrappedLabel(info.getIdentityVerifiedMessage(), BHalign.left, 250)));
    g.add(null, new BSeparator());

    g.add(null, buildRow(BImage.make(info.getSessionEncryptedIcon()), wordWrappedLabel(info.getSessionEncryptedMessage(), BHalign.left, 250)));
    g.add(null, new BSeparator());

    g.add(null, buildRow(BImage.make(info.getLastConnectedIcon()), wordWrappedLabel(info.getLastConnectedMessage(), BHalign.left, 250)));
    g.add(null, new BSeparator());

    return g;
  }

  private BWidget buildButtons()
  {
    BGridPane g = new BGridPane(1);
    g.setColumnAlign(BHalign.fill);
    g.setUniformColumnWidth(true);
    g.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    // Links the button's actionPerformed to okButtonPressed, so clicking OK ends in
    // doOkButtonPressed.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);
    return new BBorderPane(g, 7, 0, 0, 0);
  }

  /**
   * Closing the window closes the dialog, as OK does.
   */
  public void windowClosing(BWindowEvent event)
  {
    this.close();
  }

  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    this.close();
  }

////////////////////////////////////////////////////////////////
//// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Image to use for icon showing connected user.
   */
  protected static final BIcon userIcon = BIcon.make("module://icons/x32/user.png");

  private static Lexicon lex = Lexicon.make("workbench");

  protected BButton okButton;
  protected BSessionInfo info;
}
