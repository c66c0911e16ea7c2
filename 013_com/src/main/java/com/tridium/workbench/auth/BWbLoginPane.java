/*
 * Builds the login dialog content: a realm section listing the realm name and authentication
 * scheme, then a credentials section holding an input pane chosen by scheme, with either a wizard
 * header or a login-failed banner on top. The three shorter constructors delegate to the
 * four-argument one, passing null for a missing error message or Kerberos info. buildCredInputPane
 * picks the pane and prefills it from the credentials AuthUtil has for the realm, and callers read
 * the user's entries back through getCredInputPane.
 */
package com.tridium.workbench.auth;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.auth.kerb.BKerbSelectCredPane;
import com.tridium.workbench.auth.kerb.BKerbSimpleCredPane;
import com.tridium.workbench.auth.kerb.KerberosInfo;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * WbLoginPane is the workbench login Pane that provides
 * credential input by the user when needed.
 */
public class BWbLoginPane
  extends BEdgePane
{
////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings({"rawtypes", "unchecked"})
  public static final Type TYPE = Sys.loadType(BWbLoginPane.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
//  Setup
////////////////////////////////////////////////////////////////

  public BWbLoginPane(AuthenticationRealm realm, boolean unauthorized)
  {
    // No error message and no Kerberos info; a null errorMsg later selects the lexicon's default
    // failure text.
    this(realm, unauthorized, null, null);
  }
  public BWbLoginPane(AuthenticationRealm realm, boolean unauthorized, String errorMsg)
  {
    this(realm, unauthorized, errorMsg, null);
  }

  public BWbLoginPane(AuthenticationRealm realm, boolean unauthorized, KerberosInfo kInfo)
  {
    this(realm, unauthorized, null, kInfo);
  }
  public BWbLoginPane(AuthenticationRealm realm, boolean unauthorized, String errorMsg, KerberosInfo kInfo)
  {
    UiLexicon lex = UiLexicon.bajaui();
    String lexTitle                 = lex.getText("auth.title");
    String lexDescription           = lex.getText("auth.description");
    String lexRealm                 = lex.getText("auth.realm");
    String lexRealmName             = lex.getText("auth.realmName");
    String lexScheme                = lex.getText("auth.scheme");
    String lexCredentials           = lex.getText("auth.credentials");

    // The theme's bold font is reused for both section titles and for the failure banner.
    BFont font = Theme.widget().getBoldText();

    // authentication realm section
    BGridPane p = new BGridPane(2);
    p.setHalign(BHalign.left);
    p.setColumnGap(20);
    p.add(null, new BLabel(lexRealmName));
    p.add(null, new BLabel(realm.getAuthenticationRealmName()));
    p.add(null, new BLabel(lexScheme));
    p.add(null, new BLabel(realm.getAuthenticationScheme()));
    // The border pane with no border or margin and a 10-pixel left padding indents the name and
    // scheme rows under the bold realm title; the credentials pane gets the same indent below.
    BBorderPane realmPane = new BBorderPane(p);
    realmPane.setBorder(BBorder.none);
    realmPane.setMargin(BInsets.NULL);
    realmPane.setPadding(BInsets.make(0,0,0,10));
    BGridPane realmVertPane = new BGridPane(1);
    realmVertPane.add(null, new BLabel(lexRealm,font));
    realmVertPane.add(null, realmPane);

    // Kept in a field so callers can reach the entered credentials through getCredInputPane.
    credInputPane = buildCredInputPane(realm, kInfo);
    BGridPane vpCredPane = new BGridPane(1);
    vpCredPane.setHalign(BHalign.left);
    vpCredPane.add(null, new BLabel(lexCredentials, font));
    vpCredPane.add(null, new BBorderPane(credInputPane, 0, 0, 0, 10));

    // Stacks the realm section above the credentials section with a 10-pixel row gap.
    BGridPane vp = new BGridPane(1);
    vp.setHalign(BHalign.left);
    vp.setRowGap(10);
    vp.add(null, realmVertPane);
    vp.add(null, vpCredPane);

    // top level layout
    setCenter(new BBorderPane(vp, 5, 5, 5, 5));
    setTop(new BWizardHeader(icon, lexTitle, lexDescription));

    // When unauthorized is true the header is replaced by the failure banner, so the top slot ends
    // up holding one or the other.
    if (!unauthorized)
    {
      setTop(new BWizardHeader(icon, lexTitle, lexDescription));
    }
    else
    {
      // An explicit errorMsg takes precedence over the generic lexicon text.
      String loginFailedTxt = (errorMsg != null) ? errorMsg : lex.getText("loginFailed");
      BLabel loginFailed = new BLabel(icon, loginFailedTxt);
      loginFailed.setHalign(BHalign.left);
      loginFailed.setFont(font);

      BBorderPane fail = new BBorderPane(loginFailed);
      // A pale red fill and a one-pixel dark red border set the banner apart as an error.
      fail.setFill(BColor.make(0xffeeee).toBrush());
      fail.setBorder(BBorder.make(1, 1, BColor.make(0x800000).toBrush()));
      fail.computePreferredSize();

      setTop(fail);
    }
  }

  protected BCredInputPane buildCredInputPane(AuthenticationRealm realm, KerberosInfo kInfo)
  {
    // The prefill comes from AuthUtil's stored credentials for this realm and goes to whichever
    // pane is built.
    BICredentials prefill = AuthUtil.getCredentials(realm);

    // A case-sensitive substring test, so any scheme name containing "kerberos" takes this branch;
    // kInfo is dereferenced here, so this branch requires it to be non-null.
    if (realm.getAuthenticationScheme().contains("kerberos"))
    {
      // Kerberos info that already carries credentials gets the selection pane; otherwise the
      // simple Kerberos pane is used.
      if (kInfo.getCreds() != null)
        return new BKerbSelectCredPane(prefill, kInfo);
      else
        return new BKerbSimpleCredPane(prefill, kInfo);
    }
    else
    {
      // Every other scheme gets the username/password pane with its save-credentials check box.
      return new BSaveCredInputPane(prefill);
    }
  }

  public BCredInputPane getCredInputPane() { return credInputPane; }

  private BCredInputPane credInputPane;

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  final static BImage icon = BImage.make("module://icons/x32/keys.png");
}
