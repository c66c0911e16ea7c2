/*
 * Drives a license wizard in one modal frame: each Step supplies a title, text, content widget and
 * buttons, and stepTo shows them, then runs the step. licenseMe starts at CheckServer, which
 * fetches this host's license and goes to UpdateLicense if one exists, else RequestLicense. Submit
 * goes to SubmitLicense, which posts the license and goes to LicenseInstalled when the server
 * returns one, or LicenseSubmitted if not. Failures go to LicenseError. Continue closes the frame;
 * Exit ends the JVM.
 */
package com.tridium.pacman.wb;

import com.tridium.pacman.api.PacmanApi;
import com.tridium.portal.api.XLicense;
import com.tridium.portal.wb.BLicensePad;
import com.tridium.portal.wb.BModalFrame;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileWriter;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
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

/**
 * LicenseProcedure walks the user through requesting
 * and installing a license in a modal wizard frame.
 */
public class LicenseProcedure
{

  /**
   * Every step and command looks up its text here by key, such as checkServer.title.
   */
  final static Lexicon lex = Lexicon.make(PacmanApi.module.getModuleName());
  final static BImage keys32 = BImage.make("module://icons/x32/keys.png");
  final static BImage network32 = BImage.make("module://icons/x32/network.png");
  final static BImage info32 = BImage.make("module://icons/x32/info.png");
  final static BImage error32 = BImage.make("module://icons/x32/error.png");

////////////////////////////////////////////////////////////////
// Main Steps
////////////////////////////////////////////////////////////////

  public static void licenseMe()
  {
    new LicenseProcedure().doLicenseMe();
  }

  private final void doLicenseMe()
  {
    // The first page must be shown before openModal, because openModal blocks this thread until
    // ContinueCommand calls closeModal; CheckServer's background thread drives the wizard
    // meanwhile.
    stepTo(new CheckServer());
    frame.openModal();
  }

  /**
   * A single-dialog alternative to the wizard that submits with sendEmail true and reports the
   * outcome in info or error dialogs.
   */
  public static void requestLicense(BWidgetShell shell, String hostId)
    throws Exception
  {
    // A null hostId leaves the stored values as they are.
    if (hostId != null) BLicensePad.lastValues.put("hostId", hostId);

    String title = lex.getText("submitLicense.title");
    BLicensePad pad = new BLicensePad();
    // 3 = ok/cancel buttons, 1 = ok
    int response = BDialog.open(shell, title, pad, 3);
    // Any answer other than OK, including cancel, returns without saving or posting.
    if (response != 1) return;
    try
    {
      XLicense lic = pad.save();
      // null means a required field was blank and the pad has already shown its error, so nothing
      // is sent.
      if (lic == null) return;
      PacmanApi.submitLicense(lic, true);
      String desc = lex.getText("licenseSubmitted.description");
      String msg = lex.getText("licenseSubmitted.message", new Object[] { lic.email });
      BDialog.info(shell, title, desc + '\n' + msg);
    }
    catch (Exception e)
    {
      // Any exception from saving or posting is shown in an error dialog together with the
      // exception.
      String desc = lex.getText("licenseError.description");
      BDialog.error(shell, title, desc, e);
    }
  }

////////////////////////////////////////////////////////////////
// Step Navigation
////////////////////////////////////////////////////////////////

  void stepTo(Step step)
  {
    frame.setTitle(step.title);
    BWizardHeader header =
      new BWizardHeader(keys32, step.title, step.description);
    BButton defButton = null;
    // One grid column per command, so all the buttons sit in a single row.
    BGridPane buttonPane = new BGridPane(step.commands.length);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.setColumnAlign(BHalign.fill);
    for (int i=0; i<step.commands.length; ++i)
    {
      Command c = step.commands[i];
      BButton btn = new BButton(c, true, true);
      // The first button becomes the default unless it is an exit, so Enter never triggers exit;
      // RequestLicense defaults to Submit, while CheckServer, with only Exit, gets no default.
      if (i == 0 && !(c instanceof ExitCommand)) defButton = btn;
      buttonPane.add(null, btn);
    }
    BEdgePane p = new BEdgePane();
    p.setTop(header);
    p.setCenter(new BBorderPane(step.content, 16, 8, 16, 8));
    p.setBottom(new BBorderPane(buttonPane));
    frame.setContent(p);
    frame.relayout();
    frame.requestFocus();
    frame.setDefaultButton(defButton);
    frame.center();
    // The step runs only after its page is shown, so a step that calls stepTo from run replaces
    // its own page; network steps run on a new thread so they do not block the caller.
    if (step.runInBackground ) step.runInBackground();
    else step.run();
  }

////////////////////////////////////////////////////////////////
// Steps
////////////////////////////////////////////////////////////////

  class Step
    implements Runnable
  {
    /**
     * Looks up key.title and key.description; subclasses then set content, commands and the
     * background flag.
     */
    Step(String key)
    {
      title = lex.getText(key + ".title");
      description = lex.getText(key + ".description");
    }
    /**
     * The default does nothing, for steps that just show content and wait for a button.
     */
    public void run() {}
    public void runInBackground()
    {
      // Each call starts a new thread named LicenseProcedure that runs this step's run.
      new Thread(this, "LicenseProcedure").start();
    }

    String title;
    String description;
    boolean runInBackground;
    BWidget content;
    Command[] commands;
  }

  class CheckServer
    extends Step
  {
    CheckServer()
    {
      super("checkServer");
      this.runInBackground = true;
      this.content = new BLabel(network32, lex.getText("checkServer.message"));
      this.commands = new Command[] { new ExitCommand(true) };
    }
    public void run()
    {
      try
      {
        // A null result means the server returned no license element for this host.
        XLicense lic = PacmanApi.getLicense(PacmanApi.myHostId);
        if (lic != null) stepTo(new UpdateLicense(lic));
        else stepTo(new RequestLicense());
      }
      catch (Throwable e)
      {
        // Any Throwable goes to LicenseError with no license, so the request text shows
        // placeholders plus this host's id and version.
        e.printStackTrace();
        stepTo(new LicenseError(null));
      }
    }
  }

  class RequestLicense
    extends Step
  {
    RequestLicense()
    {
      super("requestLicense");
      this.content = pad = new BLicensePad();
      this.commands = new Command[] { new SubmitCommand(pad), new ExitCommand(true) };
    }
    BLicensePad pad;
  }

  class SubmitLicense
    extends Step
  {
    SubmitLicense(XLicense lic)
    {
      super("submitLicense");
      this.lic = lic;
      this.runInBackground = true;
      this.content = new BLabel(network32, lex.getText("submitLicense.message"));
      this.commands = new Command[] { new ExitCommand(true) };
    }
    public void run()
    {
      try
      {
        // sendEmail is false here, unlike requestLicense.
        XLicense response = PacmanApi.submitLicense(lic, false);
        // A returned license goes straight to installation; null means the request was only
        // recorded.
        if (response != null) stepTo(new LicenseInstalled(response));
        else stepTo(new LicenseSubmitted(lic));
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        // The entered license is passed on so the fallback request text keeps what the user typed.
        stepTo(new LicenseError(lic));
      }
    }
    XLicense lic;
  }

  class LicenseSubmitted
    extends Step
  {
    LicenseSubmitted(XLicense lic)
    {
      super("licenseSubmitted");
      this.lic = lic;
      this.content = new BLabel(info32, lex.getText("licenseSubmitted.message", new Object[] { lic.email }));
      // Exit asks for no confirmation here because nothing is left pending.
      this.commands = new Command[] { new ExitCommand(false) };
    }
    XLicense lic;
  }

  class LicenseInstalled
    extends Step
  {
    LicenseInstalled(XLicense lic)
    {
      super("licenseInstalled");
      this.lic = lic;
      this.content = new BLabel(info32, lex.getText("licenseInstalled.message"));
      // Only Continue is offered, and it ends the modal wait so licenseMe returns.
      this.commands = new Command[] { new ContinueCommand() };
    }
    public void run()
    {
      try
      {
        // Writes the license text to a fixed file name under the baja home's licenses directory,
        // replacing any existing file, then asks the license manager to reload.
        File dir = new File(Sys.getBajaHome(), "licenses");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "Tridium.license");
        FileWriter out = new FileWriter(file);
        out.write(lic.file);
        out.close();
        Nre.licenseManager.reload();
      }
      catch (Throwable e)
      {
        // A failure only shows an error dialog; Continue still closes the wizard.
        BDialog.error(frame, lex.getText("licenseInstalled.cannotWrite"), e);
      }
    }
    XLicense lic;
  }

  class UpdateLicense
    extends Step
  {
    UpdateLicense(XLicense lic)
    {
      super("updateLicense");
      this.content = pad = new BLicensePad();
      this.pad.load(lic);
      this.commands = new Command[] { new SubmitCommand(pad), new ExitCommand(true) };
    }
    BLicensePad pad;
  }

  class LicenseError
    extends Step
  {
    LicenseError(XLicense lic)
    {
      super("licenseError");

      // A null license becomes an empty one, so toSubmitString fills every field with placeholders
      // or this host's values.
      if (lic == null) lic = new XLicense();
      String str = lic.toSubmitString();
      BTextEditor textBox = new BTextEditor(str, false);
      BTextEditorPane scroll = new BTextEditorPane(textBox, 15, 40);

      BLabel msgLabel = new BLabel(lex.getText("licenseError.message"));
      BEdgePane p = new BEdgePane();
      p.setLeft(new BBorderPane(new BLabel(error32)));
      p.setCenter(new BBorderPane(msgLabel));

      BEdgePane q = new BEdgePane();
      q.setTop(new BBorderPane(p));
      q.setCenter(scroll);

      this.content = q;
      this.commands = new Command[] { new ExitCommand(false) };
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class StepCommand
    extends Command
  {
    StepCommand(String key)
    {
      // Binds each command to the frame, with its label taken from the lexicon by key.
      super(frame, lex.module, key);
    }
  }

  class SubmitCommand
    extends StepCommand
  {
    SubmitCommand(BLicensePad pad)
    {
      super("submit");
      this.pad = pad;
    }
    public CommandArtifact doInvoke()
    {
      // A failed save has already shown its error, so returning keeps the user on the same page to
      // correct it.
      XLicense lic = pad.save();
      if (lic == null) return null;
      stepTo(new SubmitLicense(lic));
      return null;
    }
    BLicensePad pad;
  }

  class ExitCommand
    extends StepCommand
  {
    ExitCommand(boolean confirm)
    {
      super("exit");
      this.confirm  = confirm;
    }
    public CommandArtifact doInvoke()
    {
      // With confirm set, any answer but yes (4) keeps the wizard open.
      if (confirm)
      {
        // 4 = yes
        if (BDialog.confirm(frame, lex.getText("exit.confirm")) != 4)
          return null;
      }
      // Ends the whole JVM rather than only the frame, so openModal never returns on this path.
      System.exit(0);
      return null;
    }
    boolean confirm;
  }

  class ContinueCommand
    extends StepCommand
  {
    ContinueCommand()
    {
      super("continue");
    }
    public CommandArtifact doInvoke()
    {
      // Releases the thread blocked in openModal, so licenseMe returns.
      frame.closeModal();
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Each procedure owns one frame, and every step renders into it.
    frame = new BModalFrame();
  }
  BModalFrame frame;

  public LicenseProcedure()
  {
    initFields();
  }

}
