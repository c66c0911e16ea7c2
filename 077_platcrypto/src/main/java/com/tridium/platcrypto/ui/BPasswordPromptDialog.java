/*
 * A modal dialog that asks for one password and gives it back as a `BPassword`, or null when the
 * user does not confirm. `open` builds the dialog, centres it on its owner, blocks until it closes
 * and then returns the stored `response`. The constructor clears the fields, sets the prompt text,
 * builds the header, field and buttons, and then makes OK the default button. The OK and Cancel
 * buttons are linked to actions whose `do` handlers set or clear `response` before closing.
 * Closing the window leaves `response` null.
 */
package com.tridium.platcrypto.ui;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

public class BPasswordPromptDialog
        extends BDialog
{
   private String msg;

   /////////////////////////////////////////////////////////////////
// Action dispatching
////////////////////////////////////////////////////////////////
   public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
   /**
    * Invoking the action dispatches to `doOkButtonPressed` through the framework's action
    * mechanism.
    */
   public void okButtonPressed(BWidgetEvent event) {invoke(okButtonPressed, event, null);}
   public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
   public void cancelButtonPressed(BWidgetEvent event) {invoke(cancelButtonPressed, event, null);}

////////////////////////////////////////////////////////////////
// BOC
////////////////////////////////////////////////////////////////

   public static final Type TYPE = Sys.loadType(BPasswordPromptDialog.class);
   public Type getType() {return TYPE;}

   public static BPassword open(BWidget parent, String title, String msg)
   {
      BPasswordPromptDialog dialog = new BPasswordPromptDialog(parent, title, msg);
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      // The dialog is modal, so `getPassword` is read only after OK, Cancel or a window close has
      // ended it.
      dialog.open();
      return dialog.getPassword();
   }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   private final BWidget buildDialog()
   {
      BEdgePane panel = new BEdgePane();
      panel.setTop(buildHeader());
      panel.setCenter(buildContent());
      return panel;
   }

   private final BWidget buildHeader()
   {
      // The header shows `msg`, so `msg` must be set before `buildDialog` runs.
      return new BWizardHeader(logo, getTitle(), msg);
   }

   private final BWidget buildContent()
   {
      BGridPane gpane = new BGridPane(1);
      gpane.setHalign(BHalign.center);
      gpane.setColumnAlign(BHalign.center);
      gpane.add(null, buildBody());
      gpane.add(null, buildButtons());
      BBorderPane bpane = new BBorderPane(gpane, 17, 7, 7, 7);
      return bpane;
   }

   private final BWidget buildBody()
   {
      BEdgePane panel = new BEdgePane();
      panel.setLeft(new BLabel(lex.get("password.field.password")));
      // The field is kept so that `doOkButtonPressed` can read it later.
      passwordField = new BPasswordField();
      panel.setCenter(new BBorderPane(passwordField, 4, 4, 4, 4));
      return panel;
   }

   private final BWidget buildButtons()
   {
      BGridPane pane = new BGridPane(2);
      pane.setColumnAlign(BHalign.fill);
      pane.setUniformColumnWidth(true);

      okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
      pane.add(null, okButton);
      okButton.setPreferredSize(50, okButton.getPreferredHeight());
      // Pressing the button fires the OK action and, through it, `doOkButtonPressed`.
      linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
      // The button starts disabled here; the constructor enables it once it is the default button.
      okButton.setEnabled(false);

      cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
      pane.add(null, cancelButton);
      cancelButton.setPreferredSize(50, cancelButton.getPreferredHeight());
      linkTo("linkC", cancelButton, BButton.actionPerformed, cancelButtonPressed);

      BBorderPane bpane = new BBorderPane(pane, 7, 0, 0, 0);
      
      return bpane;
   }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////
   public void windowClosing(BWindowEvent event) {close();}

   public BPassword getPassword()
   {
      // Null after Cancel, after a window close, or before the dialog has been answered.
      return response;
   }

///////////////////////////////////////////////////////////////////////////
// Dispatch
///////////////////////////////////////////////////////////////////////////

   public void doOkButtonPressed(BWidgetEvent event)
           throws Exception
   {
      // The typed text is captured before `close()` returns control to `open`.
      response = passwordField.getPassword();
      close();
   }

   public void doCancelButtonPressed(BWidgetEvent event)
           throws Exception
   {
      response = null;
      close();
   }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   private void initFields()
   {
      // Every field is cleared so the dialog starts with no password and no prompt.
      passwordField = null;
      response = null;
      msg = null;
   }

   protected BButton okButton;
   protected BButton cancelButton;
   private BPasswordField passwordField;
   private BPassword response;

   private static Lexicon lex = Lexicon.make("platCrypto");
   /**
    * The lexicon can override the icon; otherwise the lock image is used.
    */
   private static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

 ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
   private BPasswordPromptDialog(BWidget owner, String title, String promptText)
   {
      // The third argument `true` makes the dialog modal, which `open` relies on.
      super(owner, title, true);
      initFields();
      msg = promptText;
      setContent(buildDialog());
      // OK becomes the default button, so pressing Enter accepts the password.
      setDefaultButton(okButton);
      okButton.setEnabled(true);
   }
 }
