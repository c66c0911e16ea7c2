/*
 * Login splash for kiosk mode: a username and password form with a login button, a hidden error
 * banner, and a splash image and background taken from the kiosk service when it supplies them.
 * Pressing the button or Enter in either field runs tryLogin through a reflect command. When login
 * fails, the banner is shown and a clock action is scheduled ten seconds out, and its handler
 * hides the banner again. The layout's height is measured while the banner is still visible, so
 * showing or hiding it later does not resize the form.
 */
package com.tridium.workbench.kiosk;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.WbMain;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.PasswordRenderer;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.kiosk.BKioskSplash;

/**
 * BDefaultKioskSplash provides a simple login form.
 *
 */
public class BDefaultKioskSplash
  extends BKioskSplash

{

  /**
   * Fired by the clock ten seconds after a failed login and handled by doErrorTimerExpired.
   */
  public static final Action errorTimerExpired = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BDefaultKioskSplash.class);

  public void errorTimerExpired() { invoke(errorTimerExpired, null, null); }

  public Type getType() { return TYPE; }

  public BDefaultKioskSplash()
  {
    // lexicon
    UiLexicon l = UiLexicon.bajaui();

    // bold text font
    BFont bold = Theme.widget().getBoldText();

    // form
    username = new BTextField("", 16);
    password = new BTextField("", 16);
    // The password renderer draws the typed text hidden.
    password.setRenderer(new PasswordRenderer());
    login = new BButton(new ReflectCommand(this, l.getText("login"), "tryLogin"));
    // Enter in either text field fires the button's invoke action, so it runs tryLogin the same
    // way a click does.
    login.linkTo(username, BTextField.actionPerformed, BButton.invokeAction);
    login.linkTo(password, BTextField.actionPerformed, BButton.invokeAction);

    // center
    BGridPane cf = new BGridPane(2);
    cf.add(null, new BLabel(l.getText("username"), bold));
    cf.add(null, username);
    cf.add(null, new BLabel(l.getText("password"), bold));
    cf.add(null, password);

    BGridPane f = new BGridPane(1);
    f.setColumnAlign(BHalign.center);
    f.setRowGap(10);
    f.add(null, cf);
    f.add(null, login);

    BBorderPane center = new BBorderPane(f, BBorder.solid);
    center.setFill(BBrush.make("#ddd"));

    // center2
    BLabel errorMsg = new BLabel(l.getText("loginFailed"), bold);
    loginError = new BBorderPane(errorMsg);
    loginError.setFill(BColor.make(0x00ffeeee).toBrush());
    loginError.setBorder(BBorder.make(1, 1, BColor.make(0x00800000).toBrush()));

    // vp
    BLabel top = new BLabel(getSplashImage());
    BGridPane vp = new BGridPane(1);
    vp.setValign(BValign.top);
    vp.setColumnAlign(BHalign.fill);
    vp.setRowGap(14);
    vp.add(null, top);
    vp.add(null, center);
    vp.add(null, loginError);

    // The preferred size is computed before the banner is hidden at the later step, so the minimum
    // height includes the banner's row.
    vp.computePreferredSize();
    BConstrainedPane cp = new BConstrainedPane(vp);
    cp.setMinHeight(vp.getPreferredHeight());

    loginError.setVisible(false);

    // full
    BBorderPane full = new BBorderPane(new BGridPane(1, new BWidget[] { cp }));
    full.setFill(getSplashFill());

    setContent(full);
  }

////////////////////////////////////////////////////////////////
// Internal Utils
////////////////////////////////////////////////////////////////

  /**
   * Look up custom splash image from the kiosk service.
   */
  private BImage getSplashImage()
  {
    try
    {
      // Any failure here, such as a missing service, a bad ord or an image that can't be made, is
      // swallowed and falls through to the brand splash. A relative ord is resolved against the
      // service's own absolute ord.
      BKioskService service = (BKioskService)Sys.getService(BKioskService.TYPE);
      BOrd ord = service.getSplashImage();
      if (!ord.isNull()) return BImage.make(BOrd.make(service.getAbsoluteOrd(), ord));
    }
    catch(Exception e) {}
    return BImage.make(WbMain.brandSplash);
  }

  /**
   * Look up custom splash fill from the kiosk service.
   */
  private BBrush getSplashFill()
  {
    try
    {
      // A null fill, or any exception while fetching it, falls back to a light gray brush.
      BBrush fill = ((BKioskService)Sys.getService(BKioskService.TYPE)).getSplashFill();
      if (!fill.isNull()) return fill;
    }
    catch(Exception e) {}
    return BColor.make("#eee").toBrush();
  }

// publish //

  /**
   * Callback for pressing the login button.
   */
  public void tryLogin()
    throws Exception
  {
    // On success nothing changes here; only a failed login shows the banner.
    if (!login(username.getText(), password.getText()))
    {
      loginError.setVisible(true);
      loginError.relayout();
      // Each failure schedules its own timer, so after two quick failures the first timer can hide
      // the banner sooner than ten seconds after the second.
      Clock.schedule(this, BRelTime.make(10000L), errorTimerExpired, null);
    }
  }

  public void doErrorTimerExpired()
  {
    loginError.setVisible(false);
    // Relayout is needed after the visibility change so the pane redraws without the banner.
    loginError.relayout();
  }

// attribs //

  BKioskService kioskService;
  BTextField username;
  BTextField password;
  BBorderPane loginError;
  BButton login;
}
