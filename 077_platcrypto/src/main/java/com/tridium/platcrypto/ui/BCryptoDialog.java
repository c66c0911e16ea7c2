/*
 * Lays out a modal dialog as a header over a padded body and a row of buttons. buildDialog puts
 * buildHeader in the top of an edge pane and buildContent in its center. buildContent stacks
 * buildBody above buildButtons in a one-column grid wrapped in a 7-pixel border. Subclasses supply
 * the header, body, buttons and OK handling, and call buildDialog themselves once the state their
 * builders read is set, since nothing here calls it. Running the okButtonPressed action dispatches
 * to doOkButtonPressed.
 */
package com.tridium.platcrypto.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BCryptoDialog is the base of the platCrypto dialogs: a header above
 * a body and a row of buttons.
 *
 */
public abstract class BCryptoDialog
  extends BDialog
{
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent ev) { invoke(okButtonPressed, ev, null); }
  public abstract void doOkButtonPressed(BWidgetEvent evt);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCryptoDialog.class);

  /**
   * Always throws, so a dialog can only be made through the protected constructor with an owner
   * and a title.
   */
  public BCryptoDialog() { throw new UnsupportedOperationException(); }
  protected BCryptoDialog(BWidget owner, String title)
          throws Exception
  {
    // The third argument, true, asks for a modal dialog.
    super(owner, title, true);
  }

  protected static BWidget createPaddedLabel(String text)
  {
    BLabel temp = new BLabel(text, BHalign.left);
    
    // Uses the same 0,5,0,15 insets as the BLabel overload, so both kinds of padded label line up.
    BBorderPane pane = new BBorderPane(temp,0,5,0,15);
    return pane;
  }

  protected static BWidget createPaddedLabel(BLabel bLabel)
  {
    // Changes the caller's own label to left alignment before wrapping it.
    bLabel.setHalign(BHalign.left);

    BBorderPane pane = new BBorderPane(bLabel,0,5,0,15);
    return pane;
  }

  protected BWidget createHeaderLabel(String text)
  {
    BLabel temp = new BLabel(text, BHalign.left);
    // The theme's large bold font sets the header apart from the padded labels.
    temp.setFont(Theme.label().getLargeBoldFont(temp));
    return temp;
  }

  protected BWidget buildDialog()
          throws Exception
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());

    return pane;
  }

  protected abstract BWidget buildHeader();

  protected BWidget buildContent()
    throws Exception
  {
    BGridPane pane = new BGridPane(1);
    pane.setHalign(BHalign.left);
    // Fill alignment stretches the body and the button row to one shared width.
    pane.setColumnAlign(BHalign.fill);
    // The body is added before the buttons, so the buttons sit below it.
    pane.add(null, buildBody());
    pane.add(null, buildButtons());
    BBorderPane borderPane = new BBorderPane(pane, 7, 7, 7, 7);
    return borderPane;
  }

  protected abstract BWidget buildBody()
    throws Exception;

  protected abstract BWidget buildButtons();

  static Lexicon lex = Lexicon.make("platCrypto");
  /**
   * If the lexicon has no cert.x32.icon entry, the lock icon path given here is used.
   */
  static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));
}
