/*
 * Collects the distinguished-name fields, a validity window, a key size and a usage choice for a
 * new self-signed certificate, then has the supplied key store generate it. The static show method
 * builds the dialog, opens it and then calls getResult. getResult calls generateSelfSignedCert
 * only if the OK handler cleared the canceled flag. Edits to the required text fields and the date
 * editors run setModified, which keeps OK disabled until every check passes. The OK handler then
 * settles keySize, keyUsage and an optional private key password in fields that getResult reads.
 * The key store reference is used by both, since the OK handler may delete an entry that has the
 * same alias.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import java.util.Date;
import java.util.Locale;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

public class BSelfSignedDialog
  extends BDialog
{
  ////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  /**
   * Each public wrapper below calls invoke with its action, which runs the matching do method; the
   * OK and cancel actions are linked to button presses in buildButtons.
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  /**
   * Fired through the links made at the end of buildBody by the required text fields and both date
   * editors.
   */
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BTextField alias;
  /**
   * Distinguished-name inputs: cn, o and c are required, and any of these that is blank after
   * trimming is passed to the generator as null.
   */
  private BTextField cn;
  private BTextField ou;
  private BTextField o;
  private BTextField l;
  private BTextField st;
  private BTextField c;
  /**
   * Editors for the validity window; setModified requires ends to be strictly later, and getResult
   * converts both saved BAbsTime values to Date.
   */
  private BAbsTimeFE starts;
  private BAbsTimeFE ends;

  /**
   * Four radio buttons in one toggle group; doOkButtonPressed turns the selected one into keySize.
   */
  private BRadioButton keySize1024;
  private BRadioButton keySize2048;
  private BRadioButton keySize3072;
  private BRadioButton keySize4096;
  /**
   * A second toggle group, so the usage choice is independent of key size; the selection becomes
   * the keyUsage bit mask.
   */
  private BRadioButton serverCert;
  private BRadioButton caCert;
  /**
   * Optional; it is passed as null only when empty, is not trimmed and is never checked by
   * setModified.
   */
  private BTextField emailAltName;
  private com.tridium.crypto.core.io.ICoreKeyStore mgr;

  private BButton okButton;
  private BButton cancelButton;

  private int keySize;
  private int keyUsage;
  /**
   * Stays true unless doOkButtonPressed runs to its end, so Cancel, closing the window or an
   * aborted password prompt all make getResult return null.
   */
  private boolean canceled;
  /**
   * Set only when keyUsage includes the bit with value 4; its value is handed to the generator as
   * the private key password.
   */
  private BPassword pkPassword;

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Event Handlers
////////////////////////////////////////////////////////////////

  private final void clearFields()
  {
    // Resets every field to a default, including keySize 2048, keyUsage 0 and canceled true; the
    // constructor calls it before assigning mgr and building the widgets, so those later
    // assignments are the ones that remain.
    alias = null;
    cn = null;
    ou = null;
    o = null;
    l = null;
    st = null;
    c = null;
    starts = null;
    ends = null;
    keySize1024 = null;
    keySize2048 = null;
    keySize3072 = null;
    keySize4096 = null;
    serverCert = null;
    caCert = null;
    emailAltName = null;
    pkPassword = null;
    okButton = null;
    cancelButton = null;
    mgr = null;
    keySize = 2048;
    keyUsage = 0;
    canceled = true;
  }

  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }
  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Collects one dash-prefixed line per failed check, so every problem is shown together in a
    // single error dialog.
    StringBuffer errorDesc = new StringBuffer();
    // These length checks do not trim, unlike setModified, so text made only of spaces passes
    // here.
    if (alias.getText().length() <= 0)
    {
      errorDesc.append("- ").append(lex.getText("cert.generate.error.requiredAlias")).append('\n');
    }
    if (cn.getText().length() <= 0)
    {
      errorDesc.append("- ").append(lex.getText("cert.generate.error.requiredCommonName")).append('\n');
    }
    if (o.getText().length() <= 0)
    {
      errorDesc.append("- ").append(lex.getText("cert.generate.error.requiredOrganization")).append('\n');
    }
    // The country code must be two characters matching an ISO country from Locale; see
    // isValidCountryCode.
    if (!isValidCountryCode(c.getText()))
    {
      errorDesc.append("- ").append(lex.getText("cert.generate.error.requiredCountryCode")).append('\n');
    }
    // Report errors if any
    if (errorDesc.length() > 0)
    {
      BDialog.error(this, lex.getText("cert.generate.error.failure"),
                         lex.getText("cert.generate.error.failure.description"),
                         errorDesc.toString());
      // Returning without close leaves the dialog open with the entered values, so the user can
      // correct them.
      return;
    }

    // A 1024-bit key needs confirmation: the warning is opened with option value 12, and a
    // returned selection of 8 exits early, keeping the dialog open and keySize unchanged.
    if (keySize1024.getSelected())
    {
      int selection = BDialog.open(this, lex.getText("cert.generate.warning.weakKeySize"),
          lex.getText("cert.generate.warning.weakKeySize.description"),
          12, BDialog.WARNING_ICON, (String)null);
      if (selection == 8)
      {
        return;
      }
      keySize = 1024;
    }
    else if (keySize2048.getSelected())
    {
      keySize = 2048;
    }
    else if (keySize3072.getSelected())
    {
      keySize = 3072;
    }
    else if (keySize4096.getSelected())
    {
      keySize = 4096;
    }

    // Reset on every OK press so a value from an earlier attempt that exited early does not carry
    // over; if neither usage button is selected it stays 0.
    keyUsage = 0;
    if (serverCert.getSelected())
    {
      // digitalSignature | keyEncipherment
      keyUsage = 160;
    }
    else if (caCert.getSelected())
    {
      // keyCertSign | cRLSign
      keyUsage = 6;
    }

    // certificates with the keyCertSign usage need a private key password; one from an OK whose
    // replacement was declined below is not carried forward
    pkPassword = null;
    // The CA mask passes this test because 6 & 4 = 4, so it prompts; the server mask does not,
    // because 160 & 4 = 0.
    if ((keyUsage & 4) != 0)
    {
      pkPassword = BPrivateKeyPasswordDialog.open(this);
      if (pkPassword == null)
      {
        // Cancelling the password prompt closes the whole dialog with canceled still true, so no
        // certificate is generated and no existing entry is deleted.
        close();
        return;
      }
    }

    // check if alias already exists and deleteEntry
    try
    {
      // If a certificate already exists under this alias, the user is asked to confirm, and
      // accepting deletes that entry now, before getResult generates the new one. Exceptions from
      // the lookup or the delete are caught and ignored, so the dialog still closes as confirmed.
      if (mgr.getCertificate(alias.getText()) != null)
      {
        int selection = BDialog.open(this, lex.getText("cert.generate.warning.matchingAlias"),
          lex.getText("cert.generate.warning.matchingAlias.description",
          new Object[] { alias.getText() }), 12, BDialog.WARNING_ICON);
        // A selection of 8 returns with the dialog still open and the existing entry untouched.
        if (selection == 8)
        {
          return;
        }
        mgr.deleteEntry(alias.getText());
      }
    }
    catch (Exception e)
    {
    }

    // This is the only place canceled becomes false, which is what lets getResult generate the
    // certificate when show calls it.
    canceled = false;
    close();
  }

  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    // Closes without touching canceled, which is still true from clearFields, so getResult returns
    // null.
    close();
  }

  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }
  public void doSetModified(BWidgetEvent event)
  {
    // Recomputed from scratch on every linked edit; any failed check, or any exception while
    // reading the fields or editors, leaves OK disabled.
    boolean enabled = true;

    try
    {
      if (alias.getText().trim().length() == 0) enabled = false;
      if (cn.getText().trim().length() == 0) enabled = false;
      if (o.getText().trim().length() == 0) enabled = false;
      if (!isValidCountryCode(c.getText())) enabled = false;
      BAbsTime t0 = (BAbsTime)ends.saveValue();
      BAbsTime t1 = (BAbsTime)starts.saveValue();
      // End must be strictly after start. With the defaults, ends is 365 * 24 = 8760 hours, about
      // 31,536,000,000 ms, after starts, so this passes; equal times disable OK.
      if (t0.getMillis() <= t1.getMillis()) enabled = false;
    }
    catch (Exception e)
    {
      enabled = false;
    }
    okButton.setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  private final BWidget buildDialog()
  {
    BEdgePane edge = new BEdgePane();
    edge.setTop(buildHeader());
    edge.setCenter(buildContent());
    return edge;
  }

  private final BWidget buildHeader()
  {
    // Uses the title passed to the superclass by the constructor and the logo loaded from the
    // lexicon.
    return new BWizardHeader(logo, getTitle(),
      lex.getText("cert.generate.dialog.info"));
  }

  private final BWidget buildContent()
  {
    // A single column stacks the field grid above the button row, both centered.
    BGridPane grid = new BGridPane(1);
    grid.setHalign(BHalign.center);
    grid.setColumnAlign(BHalign.center);

    grid.add(null, buildBody());
    grid.add(null, buildButtons());

    // 7 pixel border around grid
    return new BBorderPane(grid, 7, 7, 7, 7);
  }

  /**
   * Puts the text field in a stretching first column and either the required marker or an empty
   * label in the second, so every row has the same two-cell shape.
   */
  private final BWidget buildDnTextField(BTextField textField, boolean isRequired)
  {
    BGridPane p = new BGridPane(2);
    p.setStretchColumn(0);
    p.setColumnAlign(BHalign.fill);
    p.add(null, textField);
    if (isRequired)
    {
      p.add(null, new BLabel(lex.getText("cert.field.required")));
    }
    else
    {
      p.add(null, new BLabel());
    }

    return p;
  }

  private final BWidget buildBody()
  {
    // Each row adds exactly two widgets, a label and an editor, which is why the common-name hint
    // row starts with an empty label.
    BGridPane grid = new BGridPane(2);
    grid.setRowGap(5);
    grid.setColumnGap(5);
    grid.setColumnAlign(BHalign.left);
    grid.setStretchColumn(1);

    grid.add(null, new BLabel(lex.getText("cert.field.alias")));
    alias = new BTextField("", 40);
    grid.add(null, buildDnTextField(alias, true));

    grid.add(null, new BLabel(lex.getText("cert.field.commonName")));
    cn = new BTextField("", 40);
    grid.add(null, buildDnTextField(cn, true));

    grid.add(null, new BLabel(""));
    grid.add(null, new BLabel(lex.getText("cert.field.commonName.desc")));

    grid.add(null, new BLabel(lex.getText("cert.field.organizationalUnit")));
    ou = new BTextField("", 40);
    grid.add(null, buildDnTextField(ou, false));

    grid.add(null, new BLabel(lex.getText("cert.field.organization")));
    o = new BTextField("", 40);
    grid.add(null, buildDnTextField(o, true));

    grid.add(null, new BLabel(lex.getText("cert.field.locality")));
    l = new BTextField("", 40);
    grid.add(null, buildDnTextField(l, false));

    grid.add(null, new BLabel(lex.getText("cert.field.stateProvince")));
    st = new BTextField("", 40);
    grid.add(null, buildDnTextField(st, false));

    grid.add(null, new BLabel(lex.getText("cert.field.countryCode")));
    // Sized for three characters; isValidCountryCode accepts only two.
    c = new BTextField("", 3);
    grid.add(null, buildDnTextField(c, true));

    // Set up portion of the GUI that contains the date fields
    grid.add(null, new BLabel(lex.getText("cert.field.notBefore")));
    starts = new BAbsTimeFE();
    starts.loadValue(BAbsTime.now());
    grid.add(null, starts);

    grid.add(null, new BLabel(lex.getText("cert.field.notAfter")));
    ends = new BAbsTimeFE();
    // valid for one year by default
    ends.loadValue(BAbsTime.make(Clock.millis() + BRelTime.makeHours(365 * 24).getMillis()));
    grid.add(null, ends);

    // Four columns keep all key size buttons on one row.
    BGridPane p = new BGridPane(4);
    p.setColumnGap(7.f);
    ToggleCommandGroup toggleGroup = new ToggleCommandGroup();

    keySize1024 = new BRadioButton(toggleGroup, lex.getText("cert.field.1024bits"), false);
    p.add(null, keySize1024);
    keySize2048 = new BRadioButton(toggleGroup, lex.getText("cert.field.2048bits"), true);
    p.add(null, keySize2048);
    keySize3072 = new BRadioButton(toggleGroup, lex.getText("cert.field.3072bits"), true);
    p.add(null, keySize3072);
    keySize4096 = new BRadioButton(toggleGroup, lex.getText("cert.field.4096bits"), false);
    p.add(null, keySize4096);

    // Set up portion of the GUI that contains the key size fields
    grid.add(null, new BLabel(lex.getText("cert.field.keySize")));
    grid.add(null, p);

    // Selects 2048 after all four buttons exist, making it the key size shown when the dialog
    // opens.
    keySize2048.setSelected(true);

    p = new BGridPane(2);
    toggleGroup = new ToggleCommandGroup();
    // Server is the preselected usage, giving keyUsage 160 unless the CA button is chosen.
    serverCert = new BRadioButton(toggleGroup, lex.getText("cert.field.serverCert"), true);
    p.add(null, serverCert);
    caCert = new BRadioButton(toggleGroup, lex.getText("cert.field.caCert"), false);
    p.add(null, caCert);

    grid.add(null, new BLabel(lex.getText("cert.field.certUsage")));
    grid.add(null, p);
    grid.add(null, new BLabel(lex.getText("cert.field.emailAddress")));
    emailAltName = new BTextField("", 40);
    grid.add(null, emailAltName);

    BGridPane body = new BGridPane(1);
    body.add(null, grid);

    // Listen for updates to the various controls
    linkTo(null, alias, BTextField.textModified, setModified);
    // Edits to ou, l, st or the email field are not linked, so they never change the OK button's
    // state.
    linkTo(null, cn, BTextField.textModified, setModified);
    linkTo(null, o, BTextField.textModified, setModified);
    linkTo(null, c, BTextField.textModified, setModified);
    linkTo(null, starts, BAbsTimeFE.pluginModified, setModified);
    linkTo(null, ends, BAbsTimeFE.pluginModified, setModified);

    return body;

  }

  private final BWidget buildButtons()
  {
    BGridPane grid = new BGridPane(2);
    grid.setColumnAlign(BHalign.fill);
    grid.setUniformColumnWidth(true);

    grid.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    linkTo("linkA", okButton,   BButton.actionPerformed, okButtonPressed);
    // OK starts disabled and only setModified enables it, so the dialog cannot be confirmed until
    // a linked field has been edited and every check passes.
    okButton.setEnabled(false);

    grid.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    // Cancel has no validation and is always enabled.
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    // 7 pixel top border
    return new BBorderPane(grid, 7, 0, 0, 0);

  }

////////////////////////////////////////////////////////////////
// Utility Methods
////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window leaves canceled true, so it has the same result as Cancel.
    close();
  }


  private final static boolean isValidCountryCode(String countryCode)
  {
    boolean isValid = true;
    // Blank input, a trimmed length other than two, or a code missing from Locale.getISOCountries
    // each gives false.
    if (countryCode.trim().length() <= 0) {
      isValid = false;
    } else {
      if (countryCode.trim().length() != 2) {
        isValid = false;
      } else {
        String[] isoCodes = Locale.getISOCountries();
        int i = 0;
        for (; i < isoCodes.length; i++) {
          // Worked cases: "us" matches "US" ignoring case; "USA" fails the length test; " us"
          // trims to length 2, but the untrimmed string is compared here, so it matches nothing.
          if (countryCode.equalsIgnoreCase(isoCodes[i])) {
            break;
          }
        }
        // An index equal to the array length means the loop finished without a match.
        if (i == isoCodes.length) {
          isValid = false;
        }
      }
    }

    return (isValid);
  }

  public BCertsTable.CertGenRequest getResult()
  {
    if (canceled)
    {
      return null;
    }
    else
    {
      int certIdx = -1;
      try
      {
        // Reads the widgets after the dialog has closed; blank optional parts become null, though
        // the country code and email are tested without trimming, and both dates become Date
        // values from their BAbsTime millis.
        certIdx = mgr.generateSelfSignedCert(alias.getText(),
                                            (cn.getText().trim().length() > 0) ? cn.getText() : null,
                                            (ou.getText().trim().length() > 0) ? ou.getText() : null,
                                            (o.getText().trim().length() > 0) ? o.getText() : null,
                                            (l.getText().trim().length() > 0) ? l.getText() : null,
                                            (st.getText().trim().length() > 0) ? st.getText() : null,
                                            (c.getText().length() > 0) ? c.getText() : null,
                                            new Date(((BAbsTime)starts.saveValue()).getMillis()),
                                            new Date(((BAbsTime)ends.saveValue()).getMillis()),
                                            keySize,
                                            keyUsage,
                                            (emailAltName.getText().length() > 0) ? emailAltName.getText() : null,
                                            (pkPassword != null) ? pkPassword.getValue() : null);
        // The generator returning -1 means no certificate was made, so no request is built.
        if (certIdx == -1) return null;
        BCertsTable.CertGenRequest result = new BCertsTable.CertGenRequest(certIdx, alias.getText());
        return result;
      }
      catch (Exception ex)
      {
        // A failure is printed and falls through to return null, which the caller cannot tell
        // apart from a cancel.
        ex.printStackTrace();
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static BCertsTable.CertGenRequest show(BWidget owner, ICoreKeyStore mgr)
  {
    // getResult runs after open returns and reads the fields set by the OK handler; called
    // earlier, it would see canceled still true.
    BSelfSignedDialog dialog = new BSelfSignedDialog(owner, mgr);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected BSelfSignedDialog(BWidget owner, ICoreKeyStore mgr)
  {
    // clearFields must run before buildDialog because it nulls every widget field; only after
    // buildDialog does okButton exist to be made the default button.
    super(owner, lex.getText("cert.generate.dialog.title"), true);
    clearFields();
    this.mgr = mgr;
    setContent(buildDialog());

    // Set the default button
    setDefaultButton(okButton);
  }
////////////////////////////////////////////////////////////////
// Class helper methods
////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean resolve)
  {
    Class c;
    try
    {
      // The name is an array descriptor, so a missing class surfaces as NoClassDefFoundError.
      c = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }

    if (resolve) return c;
    // With resolve false the element type is returned, so
    // "[Lcom.tridium.platcrypto.ui.BSelfSignedDialog;" yields BSelfSignedDialog itself.
    return c.getComponentType();
  }

////////////////////////////////////////////////////////////////
// Class Initialization
////////////////////////////////////////////////////////////////

  static Class dialogClass = loadClass("[Lcom.tridium.platcrypto.ui.BSelfSignedDialog;", false);

  static
  {
    // Static initializers run in textual order, so dialogClass is set before this block registers
    // the Type returned by getType.
    TYPE = Sys.loadType(dialogClass);
  }

  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("platCrypto");
  /**
   * Uses the lock icon path as the default when the lexicon returns none; lex is declared just
   * above, so it is initialized first.
   */
  private static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));
}
