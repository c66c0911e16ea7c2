/*
 * Prompts for a private key password entered twice and returns it to the caller. The open method
 * builds the dialog, centres it on its owner, shows it, and then returns whatever the OK handler
 * stored. Button presses and field edits reach the logic through links to actions, and their do
 * handlers react. Every text change compares the two fields and enables OK only while they match.
 * OK stores the confirm field's text and closes, while Cancel or closing the window closes without
 * storing anything.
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

public class BPrivateKeyPasswordDialog
    extends BDialog 
{

  //_____________________________________________________________________
  //  Actions
  //_____________________________________________________________________

  public static final Action okButtonPressed = newAction( 0, new BWidgetEvent(), null );
  /**
   * Linked from okButton's actionPerformed; invoke routes the event through the action to
   * doOkButtonPressed.
   */
  public void okButtonPressed( BWidgetEvent event ) { invoke( okButtonPressed, event, null ); }

  /**
   * Linked from cancelButton, so invoking this runs doCancelButtonPressed.
   */
  public static final Action cancelButtonPressed = newAction( 0, new BWidgetEvent(), null );
  public void cancelButtonPressed( BWidgetEvent event ) { invoke( cancelButtonPressed, event, null ); }

  public static final Action setModified = newAction( 0, new BWidgetEvent(), null );
  /**
   * Fired by textModified on both password fields, so every edit runs doSetModified.
   */
  public void setModified( BWidgetEvent event ) { invoke( setModified, event, null ); }


  //_____________________________________________________________________
  //  Type 
  //_____________________________________________________________________
  public static final Type TYPE = Sys.loadType( BPrivateKeyPasswordDialog.class );
  public Type getType()
  {
    return TYPE; 
  }

  //_____________________________________________________________________
  //  Constants and Public Members
  //_____________________________________________________________________

  private static Lexicon lex = Lexicon.make( "platCrypto" ) ;
  /**
   * Uses the same lexicon key as the PEM file view, but with a lock icon as the fallback when the
   * key has no entry.
   */
  private static final BImage logo = BImage.make( lex.get( "cert.x32.icon", "module://icons/x32/lock.png" ) );

  //_____________________________________________________________________
  //  Instance Members
  //_____________________________________________________________________

  protected BButton okButton;
  protected BButton cancelButton;
  
  /**
   * Stays null unless the OK handler runs, which is how callers of open detect a cancel or a
   * window close.
   */
  private BPassword password ;
  private BPasswordField passwordField;  
  private BPasswordField confirmField;

  //_____________________________________________________________________
  //  Open
  //_____________________________________________________________________  
  
  /**
   * Open the private key password dialog and wait for it to close.
   * 
   * @param owner   the dialog owner
   * @return the entered password, or null if the dialog was cancelled or closed
   */
  public static BPassword open( BWidget owner )
  {
      BPrivateKeyPasswordDialog dialog = new BPrivateKeyPasswordDialog( owner );
      // Centres the dialog relative to the owner passed to open.
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable( false );
      dialog.open();

      // Read only after open returns, so it is null unless OK was pressed.
      return dialog.getPassword() ;
  }
  
  //_____________________________________________________________________
  //  Construction
  //_____________________________________________________________________  


 
  private BPrivateKeyPasswordDialog( BWidget owner )
  {
      super( owner, "Private Key Password", true );
      
      // initialization
      initFields();
       
      // set content
      this.setContent( buildDialog() );
      
      // layout
      setDefaultButton( okButton );
      // Re-enables OK, which buildButtons had disabled, so OK is available before any typing until
      // the first text change re-evaluates it in doSetModified.
      okButton.setEnabled( true );     
  }
  
  /**
   * Initialize instance fields. 
   */
  private final void initFields()
  {
     //properties
     password = null ;
      
     //content 
     passwordField = null ;
     // Both fields are cleared here and then created by buildBody during buildDialog.
     confirmField = null;
  }
    
  //_____________________________________________________________________
  //  Construction Component Methods
  //_____________________________________________________________________  
  
  private final BWidget buildDialog()
  {
    // define root
    BEdgePane root = new BEdgePane();
    root.setTop( buildHeader() );
    root.setCenter( buildContent() );
            
    return root;
  }
  
  private final BWidget buildHeader()
  {
      // The header shows the dialog title, with a subtitle taken from the lexicon.
      return new BWizardHeader( logo, getTitle(), lex.get( "cert.export.privatekey.title" ) );
  }

  private final BWidget buildContent()
  {
      
      // A single column stacks the prompt, the password fields and the buttons from top to bottom.
      BGridPane gp = new BGridPane(1);
      gp.setHalign( BHalign.center ) ;
      gp.setColumnAlign( BHalign.center );
      
      gp.add( null, new BLabel( lex.get( "cert.export.password.prompt" ), BHalign.left ) ) ;
      gp.add( null, buildBody() );
      gp.add( null, buildButtons() );
      
      return new BBorderPane( gp, 7, 7, 7, 7);
  }
  
  private final BWidget buildBody() 
  {

      // Labels go in column 0 and fields in column 1; stretching column 1 gives the fields any
      // extra width.
      BGridPane body = new BGridPane( 2 );
      body.setRowGap( 5 );
      body.setColumnGap( 5 ) ;
      body.setColumnAlign( BHalign.left );
      body.setStretchColumn( 1 ) ;
      
      body.add( null, new BLabel( lex.get( "password.field.password" ) ) );
      body.add( null, (passwordField = new BPasswordField()));

      body.add( null, new BLabel( lex.get( "password.field.confirm" ) ) ) ;
      body.add( null, (confirmField = new BPasswordField() ) );
  
      // Linking both fields means an edit in either one re-runs the match check.
      linkTo( null, passwordField, BPasswordField.textModified, setModified );
      linkTo( null, confirmField, BPasswordField.textModified, setModified );
      
      return body ;
  }
  
  private final BWidget buildButtons()
  {
    BGridPane buttonGrid = new BGridPane(3);
    buttonGrid.setColumnAlign( BHalign.fill ) ;
    // Uniform column widths make both buttons the same size.
    buttonGrid.setUniformColumnWidth( true ) ;
    
    buttonGrid.add( null, okButton = new BButton( UiLexicon.bajaui().getText( "dialog.ok" ) ) );
    linkTo( "linkA", okButton, BButton.actionPerformed, okButtonPressed );
    okButton.setEnabled( false ) ;
    
    buttonGrid.add( null, cancelButton = new BButton( UiLexicon.bajaui().getText( "dialog.cancel" ) ) );
    linkTo( "linkC", cancelButton, BButton.actionPerformed, cancelButtonPressed );
    
    return new BBorderPane( buttonGrid, 7, 0, 0, 0 );
  }

  
  //_____________________________________________________________________
  //  Event Callbacks
  //_____________________________________________________________________  

  /**
   * This method is a widget event callback.
   * Respond to a windowClosing by closing this dialog.
   */
  public void windowClosing(BWindowEvent event)
  {
      // Closing the window this way leaves password null, so open returns null.
      close();
  }
  
  //___________________________________________________________________
  //  Property Accessors
  //___________________________________________________________________

  public BPassword getPassword()
  {
      return password ;
  }
 
  //___________________________________________________________________
  //  doAction handlers
  //___________________________________________________________________
  
  public void doOkButtonPressed( BWidgetEvent event )
     throws Exception
  {
     // Uses the confirm field's text; while OK is enabled by doSetModified the two fields match,
     // so this equals the password field.
     password = BPassword.make( confirmField.getText() ) ;
     close();
  }

  public void doCancelButtonPressed( BWidgetEvent event )
  {
    // Closes without setting password, so open returns null.
    close();
  }

  public void doSetModified( BWidgetEvent event )
  {
      // For example, "secret" against "secre" disables OK, and typing the final "t" enables it
      // again. Any exception is printed and leaves the button state unchanged.
      try{
          // OK is only allowed while both fields match
          if( passwordField.getText().equals( confirmField.getText() ) ) 
          {  
              okButton.setEnabled(true) ;
          }
          else {
              okButton.setEnabled( false ) ;
          }
      }
      catch( Exception e ) {e.printStackTrace(); } 
  }  
  
   
      
}
