/*
 * Offers email retrieval of a lost password when a fox login fails. canAccept admits a failure
 * only when the remote station's hello reports app.version 3.7 or newer and "email" as its
 * password retrieval mode, and only when the attempted credentials are a username and password
 * with a non-empty username. AuthUtil.handleAuthResponse calls processResponse only after
 * canAccept agrees. processResponse shows a dialog asking for username and email, stores them on
 * the failed realm and returns true, or rethrows the original failure on cancel.
 */
package com.tridium.workbench.auth;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.user.BRetrievePasswordCredential;

import javax.baja.gx.BInsets;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Version;

/**
 * Default BIAuthResponseHandler implementation.
 */
public class BAuthResponseHandler
  extends BObject
  implements BIAuthResponseHandler
{
  public static final Type TYPE = Sys.loadType(BAuthResponseHandler.class);
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////

  @Override
  public boolean canAccept(AuthenticationException cause, BICredentials creds)
  {
    // Only fox failures carry the session whose remote hello holds the version and retrieval
    // settings checked below.
    if (cause.getCause() instanceof FoxAuthenticationException)
    {
      FoxAuthenticationException fex = (FoxAuthenticationException)cause.getCause();

      FoxSession session = fex.session;
      Version ver = new Version(session.getRemoteHello().getString("app.version", ""));
      // Any result other than -1 counts as at least 3.7, so "3.7" and "3.8" pass while "3.6" falls
      // through to false.
      if (ver.compareTo(new Version("3.7"))!=-1)
      {
        if ("email".equals(session.getRemoteHello().getString("user.passRetrieval", null)))
          {
          // A blank username is refused, so the retrieval dialog only follows a login attempt that
          // named an account.
          if (creds != null && creds instanceof BUsernameAndPassword)
            return ((BUsernameAndPassword)creds).getUsername().length() > 0;
          }
      }

    }

    return false;
  }

  public boolean processResponse(AuthenticationException aex, BWidgetShell shell, BICredentials creds) 
  {

    BGridPane body = new BGridPane(1);

    UiLexicon.bajaui();

    Theme.widget().getBoldText();
    
    BEdgePane dialogPane = new BEdgePane();
    BWizardHeader header =
    new BWizardHeader(BCnxConfigPane.logo, "Lost password", "Retrieve lost credentials");
    dialogPane.setTop(header);
    dialogPane.setCenter(body);
    
    //Label
    String labelTxt = "You can retrieve your lost password by email. \nEnter your account username and associated email\naddress, if they match a valid account then your\ncredentials will be sent to you.";
    BLabel label = new BLabel(labelTxt);
    BBorderPane labelBorderPane = new BBorderPane(label);
    labelBorderPane.setBorder(BBorder.none);
    labelBorderPane.setMargin(BInsets.NULL);
    labelBorderPane.setPadding(BInsets.make(10, 10, 10, 10));
    label.setHalign(BHalign.left);
    body.add(null, labelBorderPane);
    
    
    // required fields
    BGridPane content = new BGridPane(1);
    BBorderPane rpBorderPane = new BBorderPane(content);
    rpBorderPane.setBorder(BBorder.none);
    rpBorderPane.setMargin(BInsets.NULL);
    rpBorderPane.setPadding(BInsets.make(0, 0, 0, 10));
    body.add(null, rpBorderPane);
    
    // Account
    BGridPane grid = new BGridPane(2);
    // With two columns, cells fill row by row, so each label sits beside its field.
    grid.add(null, new BLabel("Username"));
    BTextField usernameField = new BTextField("",20);
    grid.add(null, usernameField);
    
    grid.add(null, new BLabel("Email"));
    BTextField emailField = new BTextField("",20);
    grid.add(null, emailField);
    
    rpBorderPane.setContent(grid);
    
    int ret = BDialog.open(shell, "Retrieve Password", dialogPane, BDialog.OK_CANCEL);
    
    if (ret == BDialog.OK)
    {
      String email = emailField.getText();
      String username = usernameField.getText();
            
      // Replacing the realm's credentials makes the caller's retry send the username and email
      // instead of a password.
      aex.getAuthenticationRealm().setCredentials(new BRetrievePasswordCredential(username, email));
      System.out.println("store retrieve password credential " + aex.getAuthenticationRealm().hashCode());
      return true;
    }
    // Cancelling rethrows the original failure rather than returning false.
    throw aex;
    
  }

}
