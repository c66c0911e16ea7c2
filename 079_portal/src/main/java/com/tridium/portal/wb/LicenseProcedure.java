/*
 * Runs a modal wizard that gets a license for this host from the portal, or tells the user how to
 * request one. doLicenseMe picks the first step from a brand setting, and each Step supplies a
 * title, description, content widget and command buttons. stepTo swaps these into the one frame
 * and runs the step either on the calling thread or on a new thread. CheckServer queries the
 * portal and moves on to installing the returned licenses, an online request through the system
 * browser, or an email request form. Steps and commands are inner classes, so they share one
 * instance's frame and licenseInstalled flag, while static helpers build the request content and
 * wrap the message text.
 */
package com.tridium.portal.wb;

import com.tridium.platform.BOperatingSystemEnum;
import com.tridium.portal.api.PortalApi;
import com.tridium.portal.api.XLicense;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Base64;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;

/**
 * LicenseProcedure manages the license procedure.
 */
public class LicenseProcedure
{ 

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////
  
  public static void licenseMe()
  {
    // Each call makes a fresh instance, so each run gets its own frame and licenseInstalled flag.
    new LicenseProcedure().doLicenseMe();
  }
  
  private final void doLicenseMe()
  {

    // When the brand's license.autoFetch setting is true the portal is queried first; otherwise
    // the wizard goes straight to the unavailable page, built from an empty XLicense.
    if (PortalApi.brandGet("license.autoFetch", true) == true) 
    {
      stepTo(new CheckServer());
    }
    else
    {
      stepTo(new LicenseUnavailable(null));
    }
    
    // The first step is shown and started before the frame opens; CheckServer's background thread
    // waits 1.5 s before it contacts the portal.
    frame.openModal();
  }

  
////////////////////////////////////////////////////////////////
// Request
////////////////////////////////////////////////////////////////
  
  public static void requestLicense(BWidgetShell parent, String hostId) 
  {
    try
    {
      // The && stops early, so connectivity is not checked when the brand turns online requests
      // off.
      boolean onlineRequest = 
         PortalApi.brandGet("license.onlineRequest", true)
      && PortalApi.checkConnectivity();
    
      if (onlineRequest) requestLicense(hostId);
      else showEmailDialog(parent, hostId);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any failure, including a browser launch that fails, falls back to the email dialog with an
      // extra error sentence in front of the instructions.
      showErrorDialog(parent, hostId);
    }
  }
  

  /**
   * Opens the portal's license request page in the system browser; any launch or exit-code failure
   * is passed to the caller.
   */
  public static void requestLicense(String hostId) throws Exception
  {
    String url      = PortalApi.getPortalAddress();
    // A null hostId means this host.
    if (hostId == null) hostId = PortalApi.myHostId;
    String brandId = PortalApi.brandGet("brand.id", "vykon");
    
    StringBuffer s = new StringBuffer(128);
    s.append("brand=").append(brandId);
    s.append('&');
    s.append("hostId=").append(hostId);
    // Brand and host id are joined as "brand=<id>&hostId=<id>" and the whole string is Base64
    // encoded into a single params value.
    String params = Base64.encode(s.toString());
    
    url = url + "/license/request?params=" + params;
    
    // A portal address with no scheme gets http prefixed so the browser command receives a full
    // URL.
    if (url.indexOf("://") < 0) url = "http://" + url;

    showDocument(url);
  }

  
////////////////////////////////////////////////////////////////
// Step
////////////////////////////////////////////////////////////////
  
  class Step implements Runnable
  {
    /**
     * Title and description are read from the lexicon keys <key>.title and <key>.description;
     * subclass constructors must also set content and commands, because stepTo reads
     * commands.length.
     */
    Step(String key) { this.title = lex.getText(key + ".title"); this.description = lex.getText(key + ".description"); }
    
    /**
     * Starts run on a new thread; the method shares its name with the flag below, which stepTo
     * checks to choose this path.
     */
    public void runInBackground() { new Thread(this, "LicenseProcedure").start(); }
    
    /**
     * Steps that only show a message keep this empty run.
     */
    public void run() {}
    
    boolean runInBackground;
    String title;
    String description;
    BWidget content;
    Command[] commands;
  }
  
  /**
   * Replaces the whole frame content with the step's header, content and buttons, then runs the
   * step; CheckServer and RequestLicenseOnline call this from a background thread.
   */
  void stepTo(Step step)
  {
    frame.setTitle(step.title);
    BWizardHeader header = new BWizardHeader(keys32, step.title, step.description);
    
    BButton defBtn = null;
    // One column per command puts the buttons in a single row of equal width.
    BGridPane commandPane = new BGridPane(step.commands.length);
    commandPane.setUniformColumnWidth(true);
    commandPane.setColumnAlign(BHalign.fill);
    for (int i=0; i<step.commands.length; ++i)
    {
      Command c = step.commands[i];
      BButton but = new BButton(c, true, true);
      // Only the first command can be the default button, and never an exit command, so pressing
      // Enter cannot quit; with no default, null is set.
      if (i == 0 && !(c instanceof ExitCommand)) defBtn = but;
      commandPane.add(null, but);
    }
    
    BEdgePane content = new BEdgePane();
    content.setTop(header);
    content.setCenter(new BBorderPane(step.content, 8, 8, 4, 8));
    content.setBottom(new BBorderPane(commandPane, 0, 0, 8, 0));
    frame.setContent(content);
    frame.relayout();
    frame.requestFocus();
    
    frame.setDefaultButton(defBtn);
    frame.center();

    // An inline run executes on whatever thread called stepTo, so steps reached from CheckServer
    // run on its background thread, and a run that calls stepTo nests inside this call.
    if (step.runInBackground) step.runInBackground();
    else step.run();
  }
  
////////////////////////////////////////////////////////////////
// BrowserUtil
////////////////////////////////////////////////////////////////
  
  static void showDocument(String url) throws Exception
  {
    Process p;
    // The URL is appended to the command line; gnome-open is used on Linux and cmd's start command
    // everywhere else.
    if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.linux))
      p = Runtime.getRuntime().exec("gnome-open " + url);
    else
      p = Runtime.getRuntime().exec("cmd /c start " + url);
    // Blocks until the launcher exits; codes 0 and 1 are accepted, and any other code throws so
    // callers take their email fallback.
    int exit = p.waitFor();
    if (exit != 0 && exit != 1) throw new RuntimeException("exit=" + exit);
  }
  
////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////
  
  static BWidget createRequestEmailContent(String hostId, String error)
  {
    if (hostId == null) hostId = PortalApi.myHostId;
    
    BEdgePane content = new BEdgePane();
    
    BLabel message = new BLabel(getErrorInstructions(error, "licenseUnavailable"));
    message.setHalign(BHalign.left);
    content.setTop(message);
    
    // Only brand keys of the form submit.<n>.<name> are used; the brand value of each becomes the
    // label shown and n sets its position.
    String[] keys = PortalApi.getBrandKeys();
    ArrayList sort = new ArrayList(keys.length);
    for (int i=0; i<keys.length; ++i) 
    {
      String key = keys[i];
      if (key.startsWith("submit.") == false) continue;
      SubmitItem item = new SubmitItem(key, PortalApi.brandGet(key, null));
      // The hostId and version items get their values filled in here; every other item keeps an
      // empty value.
      if (item.key.equals("hostId"))  item.value = hostId;
      if (item.key.equals("version")) item.value = Sys.getBajaModule().getVendorVersion().toString();
      sort.add(item);
    }
    SubmitItem[] toSort = (SubmitItem[])sort.toArray(new SubmitItem[sort.size()]);
    // Sorting by the numeric index, so submit.2.x comes before submit.10.x even though the text
    // order is the other way round.
    SortUtil.sort(toSort);
    
    StringBuffer s = new StringBuffer(128);
    for (int i=0; i<toSort.length; ++i)
    {
      s.append(toSort[i].display).append(':').append(' ');
      // An empty value shows a placeholder, so display "Company" becomes "Company: <company>".
      if (toSort[i].value.length() != 0) s.append(toSort[i].value);
      else s.append('<').append(toSort[i].display.toLowerCase()).append('>');
      s.append('\n');
    }
    BTextEditor te = new BTextEditor(s.toString(), false);
    
    content.setCenter(
      new BBorderPane(
      new BBorderPane(te, BBorder.inset, BInsets.make(4, 0, 4, 0)),
      4, 0, 4, 0));
    
    return content;
  }
  
  static String getErrorInstructions(String key) { return getErrorInstructions(null, key); }
  /**
   * Chooses the lexicon variant from the brand's contact details: <key>.messageEmailOrPhone,
   * .messageEmail, .messagePhone or .message, with the provider name always as the first argument.
   */
  static String getErrorInstructions(String error, String key)
  {
    String providerName = PortalApi.brandGet("license.provider", "Tridium");
    String email = PortalApi.brandGet("license.email", null);
    String phone = PortalApi.brandGet("license.phone", null);
    
    // A non-null error is put in front of the message, followed by a single space.
    String extra = error == null ? "" : error + " ";

    String msg;
    if (email != null && phone != null)
    {
      key = key + ".messageEmailOrPhone";
      msg = lex.getText(key, new Object[] { providerName, email, phone } );
      msg = extra + msg;
    }
    else if (email != null && phone == null)
    {
      key = key + ".messageEmail";
      msg = lex.getText(key, new Object[] { providerName, email } );
      msg = extra + msg;
    }
    else if (phone != null && email == null)
    {
      key = key + ".messagePhone";
      msg = lex.getText(key, new Object[] { providerName, phone } );
      msg = extra + msg;
    }
    else
    {
      key = key + ".message";
      msg = extra + lex.getText(key, new Object[] { providerName });
    }
    
    // wrap the message into lines of roughly 60 characters
    StringTokenizer st = new StringTokenizer(msg, " ");
    StringBuffer s = new StringBuffer(msg.length());
    int line = 0;
    while(st.hasMoreTokens())
    {
      // The break comes before a token once more than 60 characters are on the line, so a line can
      // pass 60 by one word: at 58 characters a 10-character word makes 69, and the next token
      // starts a new line.
      if (line > 60) { s.append('\n'); line = 0; }
      String token = st.nextToken();
      // Only spaces split tokens, so newlines already in the message are kept inside tokens and do
      // not reset the count.
      if (line != 0) { s.append(' '); ++line; }
      s.append(token);
      line += token.length();
    }
    return s.toString();
  }
  
  
  /**
   * Shows the error icon and instructions above a scrolling text area holding the license's submit
   * string.
   */
  static BWidget createLicenseUnvailableContent(XLicense lic)
  {
    String str = lic.toSubmitString();

    BTextEditor te = new BTextEditor(str, false);
    BTextEditorPane tep = new BTextEditorPane(te, 15, 40);
    
    BLabel instructions = new BLabel(getErrorInstructions("licenseUnavailable"));
    instructions.setHalign(BHalign.left);
    
    
    BEdgePane left = new BEdgePane();
    left.setLeft(new BBorderPane(new BLabel(error32)));
    left.setCenter(new BBorderPane(instructions));
    
    BGridPane right = new BGridPane(1);
    right.add("pane", tep);
    
    BEdgePane content = new BEdgePane();
    content.setTop(new BBorderPane(left));
    content.setCenter(right);
    return content;
  }
  
  
  /**
   * Looks up lexicon text with the given arguments and shows it in a left-aligned label.
   */
  static BWidget message(String key, Object[] args)
  {
    BLabel label = new BLabel(lex.getText(key, args));
    label.setHalign(BHalign.left);
    return label;
  }
  
  static void showEmailDialog(BWidgetShell parent, String hostId)
  {
    BDialog.open(parent, lex.getText("requestLicense.title"), 
      LicenseProcedure.createRequestEmailContent(hostId, null),
      1);
  }
  
  /**
   * Same dialog as showEmailDialog, with the online-request error text in front of the
   * instructions.
   */
  static void showErrorDialog(BWidgetShell parent, String hostId)
  {
    BDialog.open(parent, lex.getText("requestLicense.title"),
      LicenseProcedure.createRequestEmailContent(hostId, lex.getText("requestLicenseOnline.error")),
      1);
  }
  
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  
  class StepCommand extends Command
  {
    /**
     * Each command is bound to the frame and takes its label and related text from the portal
     * module's lexicon under the given key.
     */
    StepCommand(String key) { super(frame, lex.module, key); }
  }
  
  class ContinueCommand extends StepCommand
  {
    ContinueCommand() { super("continue"); }
    
    /**
     * Closing the modal frame lets openModal in doLicenseMe return to its caller.
     */
    public CommandArtifact doInvoke() { frame.closeModal(); return null; }
  }
    
  class ExitCommand extends StepCommand
  {
    ExitCommand(boolean c) { super("exit"); confirm = c; }
    
    boolean confirm;
    public CommandArtifact doInvoke()
    {
      // When confirming, any answer other than 4 leaves the wizard open; otherwise the whole JVM
      // exits.
      if (confirm && BDialog.confirm(frame, lex.getText("exit.confirm")) != 4) return null;
      System.exit(0);
      return null;
    }
  }
  
  class CancelCommand extends StepCommand
  {
    CancelCommand(boolean c) { super("cancel"); confirm = c; }
    
    boolean confirm;
    public CommandArtifact doInvoke()
    {
      // Behaves like ExitCommand but uses the cancel lexicon keys; the one shown use passes false,
      // so it exits without asking.
      if (confirm && BDialog.confirm(frame, lex.getText("cancel.confirm")) != 4) return null;
      System.exit(0);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Steps
////////////////////////////////////////////////////////////////
  
  class CheckServer extends Step
  {
    CheckServer()
    {
      super("checkServer");
      // Running in the background lets stepTo return so the frame can open while the portal is
      // queried.
      this.runInBackground = true;
      this.content = new BLabel(network32, lex.getText("checkServer.message"));
      this.commands = new Command[] { new ExitCommand(true) };
    }
    
    public void run()
    {
      // Fixed 1.5 s pause; an interrupt is ignored.
      try { Thread.sleep(1500); } catch(Exception e) {}
      
      try
      {
        // A non-empty license list is installed; otherwise an online request is tried if the brand
        // allows it and the portal is reachable, else the email form is shown.
        XElem[] licenses = PortalApi.getLicenses(PortalApi.myHostId);
        if (licenses != null && licenses.length > 0) stepTo(new LicenseInstalled(licenses));
        else if (PortalApi.brandGet("license.onlineRequest", true) == true 
                 && PortalApi.checkConnectivity()) stepTo(new RequestLicenseOnline());
        else stepTo(new RequestLicenseEmail());
      }
      catch(Throwable e)
      {
        e.printStackTrace();
        // Any Throwable from the portal calls falls back to the email request form.
        stepTo(new RequestLicenseEmail());
      }
    }
  }
  
  class RebootRequired extends Step
  {
    RebootRequired()
    {
      super("rebootRequired");
      // Shows an info message and lets the user continue, which closes the frame.
      this.content = new BLabel(info32, lex.getText("rebootRequired.message"));
      this.commands = new Command[] { new ContinueCommand() };
    }
  }
  
  class LicenseInstalled extends Step
  {
    XElem[] licenses;
    LicenseInstalled(XElem[] licenses)
    {
      super("licenseInstalled");
      this.licenses = licenses;
      this.content = new BLabel(info32, lex.getText("licenseInstalled.message"));
      this.commands = new Command[] { new ContinueCommand() };
    }
    
    /**
     * Writes each license as <prefix>.license under the licenses folder of the Baja home, then
     * reloads the license manager. On any error a dialog is shown and the flag stays false, and
     * files written before the failure remain.
     */
    public void run()
    {
      try
      {
        File home = new File(Sys.getBajaHome(), "licenses");
        if (!home.exists()) home.mkdirs();
        for(int i=0; i<licenses.length; ++i)
        {
          File f = new File(home, getFilePrefix(licenses[i])+".license");
          // Compares canonical paths so a prefix holding separators or ".." cannot put the file
          // outside the licenses folder.
          if (!isInFolder(home, f))
            throw new IOException("Invalid license file name: " + f.getName());
          licenses[i].write(f);
        }
        Nre.licenseManager.reload();
        licenseInstalled = true;
      }
      catch(Throwable e) { BDialog.error(frame, lex.getText("licenseInstalled.cannotWrite"), e); }
    }
    
    private boolean isInFolder(File folder, File f)
      throws IOException
    {
      File parent = f.getCanonicalFile().getParentFile();
      return parent != null && parent.equals(folder.getCanonicalFile());
    }
    
    /**
     * Uses the brandId of the first feature named brand that has one, else the license's vendor
     * attribute, capitalized; brandId "abc" gives the file Abc.license.
     */
    public String getFilePrefix(XElem lic)
    {
      XElem[] f = lic.elems("feature");
      for (int i=0; i<f.length; ++i)
      {
        if (!"brand".equals(f[i].get("name", null))) continue;
        String brandId = f[i].get("brandId", null);
        if (brandId != null) return TextUtil.capitalize(brandId);
      }
      return TextUtil.capitalize(lic.get("vendor"));
    }
  }

  
  class RequestLicenseEmail extends Step
  {
    RequestLicenseEmail()
    {
      super("requestLicense");
      this.content = createRequestEmailContent(null, null);
      this.commands = new Command[] { new ExitCommand(false) };
    }
  }
  
  
  class RequestLicenseOnline extends Step
  {
    RequestLicenseOnline()
    {
      super("requestLicense");
      this.content = new BBorderPane(message("requestLicenseOnline.message", null), 0, 0, 8, 0);
      this.commands = new Command[] { new CancelCommand(false) };
    }
    
    public void run()
    {
      // Fixed 2.5 s pause before the browser is launched; this step runs on the thread that called
      // stepTo.
      try { Thread.sleep(2500); } catch(Exception e) {}
      try { requestLicense(null); }
      catch(Exception e) { stepTo(new OnlineError(e)); return; }
      stepTo(new DoneOnline());
    }
  }
  
  class OnlineError extends Step
  {
    OnlineError(Exception e)
    {
      super("onlineError");
      this.content = createRequestEmailContent(null, lex.getText("onlineError.noBrowser"));
      this.commands     = new Command[] { new ExitCommand(false) };
    }
  }
  
  class DoneOnline extends Step
  {
    DoneOnline()
    {
      super("doneOnline");
      this.content      = new BBorderPane(message("doneOnline.message", null), 0, 0, 8, 0);
      this.commands     = new Command[] { new ExitCommand(false) };
    }
  }

  class LicenseUnavailable extends Step
  {
    LicenseUnavailable(XLicense lic)
    {
      super("licenseUnavailable");
      // A null license becomes an empty XLicense so the submit text can still be built.
      if (lic == null) lic = new XLicense();
      this.content = createLicenseUnvailableContent(lic);
      this.commands = new Command[] { new ExitCommand(false) };
    }
  }

////////////////////////////////////////////////////////////////
// SubmitItem
////////////////////////////////////////////////////////////////
  
  static class SubmitItem implements Comparable
  {
    public int index;
    public String key;
    public String display;
    public String value;
    
    public String toString() { return index + ": " + key + '=' + value; }
    
    public int compareTo(Object o)
    {
      SubmitItem that = (SubmitItem)o;
      // Items are ordered by ascending submit index.
      return this.index - that.index;
    } 
    
    /**
     * For "submit.3.version", dot1 is 6 and dot2 is 8, giving index 3 and key "version"; a key
     * without a number between two dots makes parseInt throw.
     */
    public SubmitItem(String s, String display)
    {
      int dot1 = s.indexOf('.');
      int dot2 = s.lastIndexOf('.');
      this.index   = Integer.parseInt(s.substring(dot1+1, dot2));
      this.key     = s.substring(dot2+1);
      this.display = display;
      this.value   = "";
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final static Lexicon lex = Lexicon.make(PortalApi.module.getModuleName());

  /**
   * 32-pixel icons used in the wizard header and the step messages.
   */
  final static BImage keys32    = BImage.make("module://icons/x32/keys.png");
  final static BImage network32 = BImage.make("module://icons/x32/network.png");
  final static BImage info32    = BImage.make("module://icons/x32/info.png");
  final static BImage warning32 = BImage.make("module://icons/x32/warning.png");
  final static BImage error32   = BImage.make("module://icons/x32/error.png");

  
  /**
   * The one window that every step of this instance draws into.
   */
  BModalFrame frame = new BModalFrame();
  /**
   * Set only after all licenses are written and the license manager has reloaded.
   */
  boolean licenseInstalled = false;

}
