package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * The <code>BCertImportDialog</code> class extends the 
 * functionality of the <code>BCertViewDialog</code> enabling the 
 * inspection /viewing of the certificate, along with entry of a
 *  alias for this certificate.
 */
public class BCertImportDialog
  extends BCertViewDialog
{

/**
 * A modal dialog for importing a certificate with an alias name.
 * If the user cancels the dialog, null is returned; otherwise, 
 * the alias name is returned.
 * 
 * @param owner the owning widget.
 * @param cert the certificate.
 * @param alias the default alias name.
 * @param readOnly if true, then the alias field is not writeable.
 * @return the alias name.
 * @throws Exception
 */
  public static String prompt( BWidget owner, 
                               NX509Certificate cert, 
                               String alias,
                               boolean readOnly )
    throws Exception
  {
    // Returns the alias typed when OK was pressed, null on cancel, or the initial alias if the
    // window is closed another way.
    BCertImportDialog dialog = new BCertImportDialog(owner, cert, 
                                                     alias, readOnly );
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable( false );
    dialog.open();
    return dialog.getAlias();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

/*-
  class BCertImportDialog
  {
    public static final Action cancelButtonPressed = newAction( 0, new BWidgetEvent(), null );
    public static final Action setModified = newAction( 0, new BWidgetEvent(), null );
   }
 -*/

/*+
 ------------BEGIN BAJA AUTO GENERATED CODE------------
+*/
/*@ $com.tridium.platcrypto.ui.BCertImportDialog(4115256558)1.0$ @*/

  //region Action "cancelButtonPressed"
  
  /**
   * Slot for the <code>cancelButtonPressed</code> action.
   * @see com.tridium.platcrypto.ui.BCertImportDialog#doCancelButtonPressed
   */
  public static final Action cancelButtonPressed = newAction( 0, new BWidgetEvent(), null );

  /**
   * Invoke the <code>cancelButtonPressed</code> action.
   * @see com.tridium.platcrypto.ui.BCertImportDialog#cancelButtonPressed(BWidgetEvent)
   */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  //endregion Action "cancelButtonPressed"

  //region Action "setModified"
  
  /**
   * Slot for the <code>setModified</code> action.
   * @see com.tridium.platcrypto.ui.BCertImportDialog#doSetModified
   */
  public static final Action setModified = newAction( 0, new BWidgetEvent(), null );

  /**
   * Invoke the <code>setModified</code> action.
   * @see com.tridium.platcrypto.ui.BCertImportDialog#setModified(BWidgetEvent)
   */
  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }

  //endregion Action "setModified"

  //region Type
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertImportDialog.class);

  //endregion Type


/*+
 ------------END BAJA AUTO GENERATED CODE--------------
+*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final BImage logo = 
    BImage.make( lex.get( "cert.x32.icon",
                          "module://icons/x32/lock.png" ) );

  private BButton cancelButton;
  private BTextField aliasTextField;
  private String alias;
  private boolean readonly;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getAlias() { return alias; }

////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  /**
   * Builds the header for the dialog.
   * @return a BWizardHeader.
   */
  protected BWidget buildHeader()
  {
    return new BWizardHeader( logo,
                              getTitle( ),
                              lex.getText( "cert.import.dialog.info",
                                            new Object[] { cert.getSubject() } )
                            );
  }


  /**
   * Builds the certificate content for the dialog.
   * @return a BWidget.
   */
  protected BWidget buildContent()
    throws Exception
  {
    BEdgePane panel = new BEdgePane();
    panel.setTop( buildAliasPrompt() );
    panel.setCenter( super.buildContent() );
    return panel;
  }


  private final BWidget buildAliasPrompt()
  {
    BEdgePane prompt = new BEdgePane();
    prompt.setLeft( createPaddedLabel( lex.getText( "cert.field.aliasPrompt" ) ) );
    // A null default alias shows as an empty field, which leaves OK disabled until text is
    // entered.
    prompt.setCenter( aliasTextField = new BTextField( alias == null ? "" : alias, 30, true ) );
    aliasTextField.setEditable(!readonly);
    linkTo(null, aliasTextField, BTextField.textModified, setModified);
    // The padding separates the alias prompt from the certificate view below it.
    return new BBorderPane( prompt, 20, 20, 20, 0 );
  }




  /**
   * Builds the buttons to exist on the dialog.
   */
  protected BWidget buildButtons()
  {
    BGridPane bp = new BGridPane(2);
    bp.setColumnAlign(BHalign.fill);
    bp.setUniformColumnWidth(true);

    // Ok (Done) button
    this.okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    bp.add(null, this.okButton);
    this.linkTo("linkA",okButton,BButton.actionPerformed,this.okButtonPressed);
    okButton.setEnabled(true);

    // Cancel button
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    bp.add(null, this.cancelButton);
    this.linkTo("linkB",cancelButton, BButton.actionPerformed, this.cancelButtonPressed);
    cancelButton.setEnabled(true);
    
    return new BBorderPane(bp, 7, 0, 0, 0);
  }





////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void windowClosing( BWindowEvent e ) { close(); }


////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doOkButtonPressed( BWidgetEvent we )
  {
    // alias is read from the field after close; prompt reads it only once open returns.
    close();
    alias = aliasTextField.getText();
  }

  public void doCancelButtonPressed( BWidgetEvent we )
  {
    close();
    // Null tells the caller the import was cancelled.
    alias = null;
  }

  public void doSetModified( BWidgetEvent we )
  {
    try
    {
      // Any non-empty alias enables OK; whitespace-only text is accepted.
      if ( aliasTextField.getText().length() > 0 )
        okButton.setEnabled(true);
      else
        okButton.setEnabled(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a BCertImportDialog with an owner, a
   * certificate and default alias. If the flag
   * readOnly is true, then the alias is not user
   * editable.
   * @param owner a BWidget owner.
   * @param cert the NX509Certificate object.
   * @param alias the default alias name.
   * @param readOnly if true, the alias field is not user
   * writeable; otherwise, it is.
   * @throws Exception
   */
  private BCertImportDialog( BWidget owner, 
                             NX509Certificate cert, 
                             String alias,
                             boolean readOnly )
    throws Exception
  {
    super( owner, lex.getText( "cert.import.dialog.title" ) );
    // Resets alias before the caller's default is assigned; the fields must be set before
    // buildDialog uses them.
    initDefaults();
    this.cert = cert;
    this.alias = alias;
    this.readonly = readOnly;
    setContent( buildDialog( ) );
    setDefaultButton( okButton );
    // Matches the OK state to the initial alias, since no text change has fired setModified yet.
    if ( aliasTextField.getText().length() > 0 )
      okButton.setEnabled(true);
    else
      okButton.setEnabled(false);
  }
  
  //region Defaults
  
  private final void initDefaults()
  {
    alias = null;
  } 
  
  //endregion Defaults
}
