/*
 * A form step that collects the target host, the platform and station ports, and a username and
 * password for each, then stores them in the wizard model. enter fills the widgets from the model
 * with loading set, so the change handlers ignore that fill. exit parses the fields back and
 * refuses to leave if parsing fails. Edits to the host or a port clear the model's platform and
 * fill in any stored credentials found for that address, and edits to those fields or a username
 * recompute the mode that lets the user go on.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.CredentialsList;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;

public class BFirstStep
  extends BUpgradeWizardStep
{
  /**
   * Both calls go through the action framework, which sends addressModified to doAddressModified
   * and checkMode to doCheckMode.
   */
  public void addressModified(BWidgetEvent event) { invoke(addressModified, event, null); }
  public void checkMode() { invoke(checkMode, null, null); }

  public Type getType() { return TYPE; }

  public String getSectionName() { return "first"; }
  public String getStepName() { return "first"; }

  /**
   * Expects the model's ports and credentials to be non-null; only the host may be missing, and
   * then the host field keeps its current text.
   */
  public void enter()
  {
    loading = true;
    try
    {
      if (getWizardModel().host != null)
        hostTextField.setText(getWizardModel().host.getHostname());
      platformPortTextField.setText(getWizardModel().platformPort.toString());
      platformUsernameTextField.setText((getWizardModel().platformCredentials).getUsername());
      platformPasswordFE.loadValue(getWizardModel().platformCredentials.getPassword());
      stationPortTextField.setText(getWizardModel().stationPort.toString());
      stationUsernameTextField.setText((getWizardModel().stationCredentials).getUsername());
      stationPasswordFE.loadValue(getWizardModel().stationCredentials.getPassword());
    }
    finally
    {
      loading = false;
    }
    checkMode();
  }

  /**
   * Any failure, such as a port text BInteger.make rejects or a host name bound to a non-IP host,
   * keeps the wizard on this step. The model is written field by field, so values stored before
   * the failure remain.
   */
  public boolean exit(int action)
  {
    try
    {
      // An unknown host name is created as a BIpHost and mounted, so later lookups find it.
      BIpHost host = (BIpHost) BHost.getHost(hostTextField.getText());
      if (host == null)
      {
        host = new BIpHost(hostTextField.getText());
        BHost.mount(host);
      }
      getWizardModel().host = host;
      getWizardModel().platformPort = BInteger.make(platformPortTextField.getText());
      getWizardModel().stationPort = BInteger.make(stationPortTextField.getText());
      getWizardModel().platformCredentials = new BUsernameAndPassword(platformUsernameTextField.getText(), (BPassword) platformPasswordFE.saveValue());
      getWizardModel().stationCredentials = new BUsernameAndPassword(stationUsernameTextField.getText(), (BPassword) stationPasswordFE.saveValue());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Mode 2 needs the host, both ports and both usernames to be non-empty; passwords may be blank.
   * Anything else, including an exception, gives mode 0, and unless loading is set the result is
   * pushed to the model.
   */
  public void doCheckMode()
  {
    if (loading) return;
    try
    {
      if (hostTextField.getText().length() != 0
        && platformPortTextField.getText().length() != 0
        && platformUsernameTextField.getText().length() != 0
        && stationPortTextField.getText().length() != 0
        && stationUsernameTextField.getText().length() != 0)
      {
        mode = 2;
      }
      else
        mode = 0;
    }
    catch (Exception e)
    {
      mode = 0;
    }
    getWizardModel().update(mode);
  }
  public int getMode()
  {
    return mode;
  }

  public void doAddressModified(BWidgetEvent event)
  {
    // Skipped while enter loads values, so filling the form cannot replace the loaded credentials
    // with stored ones.
    if (loading) return;

    // forget the platform connection when the address changes
    getWizardModel().platform = null;

    // fill in stored credentials for the station and the platform
    try
    {
      // A host change refreshes both sets of credentials, a station port change only the station
      // set, and a platform port change only the platform set. Credentials are found by the
      // handler's authentication realm and cast to a username and password; any failure leaves the
      // fields unchanged.
      if (event.getWidget() == hostTextField ||
          event.getWidget() == stationPortTextField)
      {
        AuthUtil.OpenHandler oh = saveStationAddress();
        String realm;
        if (oh != null && ((realm = oh.toAuthenticationRealm()) != null))
        {
          BICredentials cred = CredentialsList.INSTANCE.lookup(realm);
          if (cred != null)
          {
            BUsernameAndPassword uap = (BUsernameAndPassword) cred;
            stationUsernameTextField.setText(uap.getUsername());
            stationPasswordFE.loadValue(uap.getPassword());
          }
        }
      }
      if (event.getWidget() == hostTextField ||
          event.getWidget() == platformPortTextField)
      {
        AuthUtil.OpenHandler oh = savePlatformAddress();
        String realm;
        if (oh != null && ((realm = oh.toAuthenticationRealm()) != null))
        {
          BICredentials cred = CredentialsList.INSTANCE.lookup(realm);
          if (cred != null)
          {
            BUsernameAndPassword uap = (BUsernameAndPassword) cred;
            platformUsernameTextField.setText(uap.getUsername());
            platformPasswordFE.loadValue(uap.getPassword());
          }
        }
      }
    }
    catch (Exception e) { }

    // recheck the mode
    checkMode();
  }
  public AuthUtil.OpenHandler saveStationAddress()
  {
    AuthUtil.OpenHandler oh = new AuthUtil.OpenHandler("", "",
      null, "fox", 1911, new BUsernameAndPassword(), null);
    try
    {
      if (hostTextField.getText().length() == 0)
        oh.hostOrd = BOrd.NULL;
      else
      {
        oh.hostOrd = BOrd.make("ip:" + hostTextField.getText());
        oh.port = Integer.parseInt(stationPortTextField.getText());
      }
    }
    catch (Exception e) { }
    return oh;
  }
  /**
   * Works like saveStationAddress but uses the platform scheme, defaults to port 3011 and reads
   * platformPortTextField.
   */
  public AuthUtil.OpenHandler savePlatformAddress()
  {
    AuthUtil.OpenHandler oh = new AuthUtil.OpenHandler("", "",
      null, "platform", 3011, new BUsernameAndPassword(), null);

    try
    {
      if (hostTextField.getText().length() == 0)
        oh.hostOrd = BOrd.NULL;
      else
      {
        oh.hostOrd = BOrd.make("ip:" + hostTextField.getText());
        oh.port = Integer.parseInt(platformPortTextField.getText());
      }
    }
    catch (Exception e) { }
    return oh;
  }
  /**
   * Turns an array class name into its component class when isArray is false, as the static block
   * does for BFirstStep; an unknown name is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className, boolean isArray)
  {
    try
    {
      Class c = Class.forName(className);
      return isArray ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private final void initFields()
  {
    loading = false;
    mode = 0;
  }
  /**
   * Builds no widgets, so the field references stay null and the step has no content.
   */
  public BFirstStep()
  {
    super(null);
    initFields();
  }
  public BFirstStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);
    initFields();
    // Four-column grid: a host row padded with two empty cells, a header row of username, password
    // and port, then one row each for platform and station.
    BGridPane grid = new BGridPane(4);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    grid.setColumnGap(10);
    grid.setRowGap(6);
    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.host"), true));
    grid.add(null, hostTextField = new BTextField());
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());
    // The host and port fields are linked to addressModified and the username fields only to
    // checkMode; the password editors are not linked, and doCheckMode does not read them.
    linkTo(hostTextField, BTextField.textModified, addressModified);

    grid.add(null, new BNullWidget());
    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.username"), true));
    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.password"), true));
    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.port"), true));

    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.platform"), true));
    grid.add(null, platformUsernameTextField = new BTextField());
    grid.add(null, platformPasswordFE = new BPasswordFE());
    grid.add(null, platformPortTextField = new BTextField("", 6));
    linkTo(platformPortTextField, BTextField.textModified, addressModified);
    linkTo(platformUsernameTextField, BTextField.textModified, checkMode);

    grid.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.station"), true));
    grid.add(null, stationUsernameTextField = new BTextField());
    grid.add(null, stationPasswordFE = new BPasswordFE());
    grid.add(null, stationPortTextField = new BTextField("", 6));
    linkTo(stationPortTextField, BTextField.textModified, addressModified);
    linkTo(stationUsernameTextField, BTextField.textModified, checkMode);
    setContent(grid);
  }
  private BTextField hostTextField;
  private BTextField platformPortTextField;
  private BTextField platformUsernameTextField;
  private BPasswordFE platformPasswordFE;
  private BTextField stationPortTextField;
  private BTextField stationUsernameTextField;
  private BPasswordFE stationPasswordFE;
  private boolean loading;
  private int mode;
  /**
   * The addressModified action carries the widget event that fired it, so doAddressModified can
   * tell which field changed.
   */
  public static final Action addressModified = newAction(0, new BWidgetEvent(), null);
  public static final Action checkMode = newAction(0, null);
  public static final Type TYPE;
  /**
   * TYPE is registered from the class resolved through loadClass, which is cached in
   * bFirstStepClass.
   */
  static
  {
    Class stepClass = BFirstStep.bFirstStepClass;
    if (stepClass == null)
    {
      stepClass = loadClass("[Lcom.tridium.driverUpgrade.wizard.BFirstStep;", false);
      bFirstStepClass = stepClass;
    }
    TYPE = Sys.loadType(stepClass);
  }
  static Class bFirstStepClass;
}
