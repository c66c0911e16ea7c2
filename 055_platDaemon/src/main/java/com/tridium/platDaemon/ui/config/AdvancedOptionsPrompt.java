/*
 * Builds and runs a modal dialog that reads a daemon's current debug, inetd (ftp and telnet) or
 * sshd settings, lets the user edit them, and sends back only the sections that changed.
 * updateSettings is the entry point: it makes the dialog and lets the private constructor fill it
 * from session queries. It then opens the dialog and, after OK, compares each section's live
 * widget state against a string snapshot taken at construction. The inetd and sshd sections are
 * exclusive, and inetd is chosen when the host reports both. OkCommand stays enabled only while
 * the shown port fields hold text, driven by NotNullModel on every edit, and each EnabledCommand
 * checkbox toggles its own port field.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.message.DaemonDebugMessage;
import com.tridium.platform.daemon.message.QnxInetdMessage;
import com.tridium.platform.daemon.message.QnxSshdMessage;
import com.tridium.platform.daemon.message.UpdateInetMessage;
import com.tridium.platform.daemon.message.UpdateSshdMessage;
import com.tridium.platform.ui.util.PortConfigController;
import com.tridium.ui.BOptionDialog;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * AdvancedOptionsPrompt is a modal dialog for updating generic settings to a Niagara daemon.
 *
 */
public class AdvancedOptionsPrompt
{
    ///////////////////////////////////////////////////////////////
// attributes
///////////////////////////////////////////////////////////////

    BOptionDialog dialog;
    /**
     * Set once in the constructor; updateSettings reads these flags to decide which sections to
     * compare and send.
     */
    boolean debugSupported;
    boolean sshdSupported;
    boolean inetdSupported;
    boolean usbBackupSupported;
    /**
     * The checkbox and text field fields stay null unless their section was built, so any code
     * reading them must first check the matching supported flag.
     */
    BCheckBox daemonDebugEnabledCheckBox = null;
    /**
     * Snapshot strings hold the state first shown, such as "true" for debug or "true22" for ssh on
     * port 22; the changed methods rebuild the same string from the live widgets and compare.
     */
    String originalDaemonDebugSettings;
    BCheckBox telnetEnabledCheckBox = null;
    BTextField telnetPortTextField = null;
    BCheckBox ftpEnabledCheckBox = null;
    BTextField ftpPortTextField = null;
    String originalInetdSettings;
    BCheckBox sshEnabledCheckBox = null;
    BTextField sshPortTextField = null;
    String originalSshSettings;
    /**
     * Shared with each NotNullModel, so an edit in any port field re-runs its check.
     */
    OkCommand okCommand;

    ///////////////////////////////////////////////////////////////
// OkCommand
///////////////////////////////////////////////////////////////

    static class OkCommand
            extends Command
    {
        AdvancedOptionsPrompt prompt;

        public OkCommand(AdvancedOptionsPrompt prompt) {
            super(prompt.dialog, UiLexicon.bajaui.getText("action.ok"), null, null, null);
            this.prompt = prompt;
        }

        /**
         * Returns null with no side effects; all work after OK happens in updateSettings once the
         * dialog has closed.
         */
        public CommandArtifact doInvoke()
        {
            return null;
        }

        public void check()
        {
            // With inetd, both the ftp and telnet fields must hold text; otherwise, with sshd, the
            // ssh field must. When neither section exists the enabled state is left as it was. A
            // disabled field still counts, since it keeps its pre-filled port text.
            if (prompt.inetdSupported)
                setEnabled(prompt.telnetPortTextField.getText().length() > 0 &&
                        prompt.ftpPortTextField.getText().length() > 0);
            else if (prompt.sshdSupported)
                setEnabled(prompt.sshPortTextField.getText().length() > 0);
        }
    }

///////////////////////////////////////////////////////////////
// EnabledCommand
///////////////////////////////////////////////////////////////

    static class EnabledCommand
            extends ToggleCommand
    {
        private BTextField textField;

        /**
         * key is a platDaemon lexicon key for the checkbox label; textField is the port field this
         * toggle governs.
         */
        public EnabledCommand(AdvancedOptionsPrompt prompt, String key, BTextField textField)
        {
            super(prompt.dialog, lex.getText(key), null, null, null);
            this.textField = textField;
        }

        public CommandArtifact doInvoke()
        {
            // Unchecking only disables the field, and its text stays; updateSettings still
            // compares that text and sends it as the port.
            textField.setEnabled(isSelected());
            return null;
        }
    }

///////////////////////////////////////////////////////////////
// NotNullModel
///////////////////////////////////////////////////////////////

    private static class NotNullModel
            extends TextModel
    {
        private OkCommand command;

        public NotNullModel(OkCommand command)
        {
            this.command = command;
        }

        /**
         * Fires on each text change, including the setText calls in the outer constructor, so OK's
         * enabled state follows every edit.
         */
        protected void textModified()
        {
            command.check();
        }
    }

///////////////////////////////////////////////////////////////
// construction
///////////////////////////////////////////////////////////////

    private AdvancedOptionsPrompt(BOptionDialog dialog, BDaemonSession session)
    {
        this.dialog = dialog;
        // OkCommand is created before any port field exists; its check is reached only through a
        // NotNullModel, once a field has been given one.
        dialog.getOkButton().setCommand(okCommand = new OkCommand(this), true, false);

        // AdvancedOptionsPrompt content
        BGridPane gridPane = new BGridPane(1);
        BHostProperties hostProperties = session.getHostProperties();
        // Each flag is true when the host properties report the named servlet.
        debugSupported = hostProperties.supportsServlet("debug");
        inetdSupported = hostProperties.supportsServlet("qnxinetd");
        sshdSupported = hostProperties.supportsServlet("qnxsshd");
        usbBackupSupported = hostProperties.supportsServlet("usbbackup");

        // inetd wins over sshd: when both are supported, only the ftp/telnet controls are built,
        // matching the else-if in updateSettings.
        if (inetdSupported)
        {
            BGridPane pane = new BGridPane(3);
            // -1 means no known port; it stays if the query or the parse throws, because the catch
            // below swallows the error, and the controls then show the service as off.
            int telnetPort = -1;
            int ftpPort = -1;

            // obtain initial settings
            try
            {
                XParser t = XParser.make(session.getInputStream(QnxInetdMessage.getInstance(), 0));
                XElem el = t.parse();

                // A missing attribute yields -1, the same as a failed query.
                ftpPort = el.geti("fp", -1);
                telnetPort = el.geti("tp", -1);
            }
            catch (Exception e) {}

            // create ftp controls
            ftpPortTextField = new BTextField("", 4);
            telnetPortTextField  = new BTextField("", 4);
            pane.add(null, ftpEnabledCheckBox = new BCheckBox(
                    new EnabledCommand(this, "QnxInetdPrompt.ftpEnabled", ftpPortTextField)));
            pane.add(null, new BLabel(lex.getText("QnxInetdPrompt.port")));
            pane.add(null, ftpPortTextField);
            ftpPortTextField.setController(new PortConfigController());
            // The model is set after the controller and before the setText calls below, so the
            // initial text already passes through NotNullModel.
            ftpPortTextField.setModel(new NotNullModel(okCommand));

            // create telnet controls
            pane.add(null, telnetEnabledCheckBox = new BCheckBox(
                    new EnabledCommand(this, "QnxInetdPrompt.telnetEnabled", telnetPortTextField)));
            pane.add(null, new BLabel(lex.getText("QnxInetdPrompt.port")));
            pane.add(null, telnetPortTextField);
            telnetPortTextField.setController(new PortConfigController());
            telnetPortTextField.setModel(new NotNullModel(okCommand));

            // update controls based on initial settings
            if (ftpPort < 0)
            {
                ftpEnabledCheckBox.setSelected(false);
                ftpPortTextField.setText("21");
                ftpPortTextField.setEnabled(false);
            }
            else
            {
                ftpEnabledCheckBox.setSelected(true);
                ftpPortTextField.setText(String.valueOf(ftpPort));
            }

            if (telnetPort < 0)
            {
                telnetEnabledCheckBox.setSelected(false);
                telnetPortTextField.setText("23");
                telnetPortTextField.setEnabled(false);
            }
            else
            {
                telnetEnabledCheckBox.setSelected(true);
                telnetPortTextField.setText(String.valueOf(telnetPort));
            }

            // Construct original settings string for checking if settings changed
            originalInetdSettings = new StringBuffer().append(String.valueOf(telnetEnabledCheckBox.isSelected()))
                    .append(telnetPortTextField.getText()).append(String.valueOf(ftpEnabledCheckBox.isSelected()))
                    .append(ftpPortTextField.getText()).toString();
            gridPane.add(null, pane);
        }
        else if (sshdSupported)
        {
            BGridPane pane = new BGridPane(3);
            int sshPort = -1;

            // obtain initial settings
            try
            {
                XParser t = XParser.make(session.getInputStream(QnxSshdMessage.getInstance(), 0));
                XElem el = t.parse();

                // Only the "port" attribute is read; a missing or negative value shows ssh as off,
                // with "22" pre-filled.
                sshPort = el.geti("port", -1);
            }
            catch (Exception e) {}

            // create ssh controls
            sshPortTextField = new BTextField("", 4);
            pane.add(null, sshEnabledCheckBox = new BCheckBox(
                    new EnabledCommand(this, "QnxSshdPrompt.sshEnabled", sshPortTextField)));
            pane.add(null, new BLabel(lex.getText("QnxSshdPrompt.port")));
            pane.add(null, sshPortTextField);
            sshPortTextField.setController(new PortConfigController());
            sshPortTextField.setModel(new NotNullModel(okCommand));

            if (sshPort < 0)
            {
                sshEnabledCheckBox.setSelected(false);
                sshPortTextField.setText("22");
                sshPortTextField.setEnabled(false);
            }
            else
            {
                sshEnabledCheckBox.setSelected(true);
                sshPortTextField.setText(String.valueOf(sshPort));
            }

            // Construct original settings string for checking if settings changed
            originalSshSettings = new StringBuffer().append(String.valueOf(sshEnabledCheckBox.isSelected()))
                    .append(sshPortTextField.getText()).toString();
            gridPane.add(null, pane);
        }

        if (debugSupported)
        {
            BGridPane pane = new BGridPane(1);
            boolean daemonDebug = false;

            try
            {
                // Unlike the inetd and sshd queries, this one sends a fresh DaemonDebugMessage
                // made with the no-argument constructor; a failure leaves debug shown as off.
                XParser t = XParser.make(session.getInputStream(new DaemonDebugMessage()));
                XElem el = t.parse();

                daemonDebug = el.getb("daemonDebug", false);
            }
            catch (Exception e) {}

            pane.add(null, daemonDebugEnabledCheckBox = new BCheckBox(
                    lex.getText("AdvancedOptionsPrompt.debugEnabled")));
            daemonDebugEnabledCheckBox.setSelected(daemonDebug);
            // The snapshot is "true" or "false", matching the string debugChanged builds from the
            // checkbox.
            originalDaemonDebugSettings = String.valueOf(daemonDebug);
            gridPane.add(null, pane);
        }

        // Replaces the BNullWidget placeholder given to the dialog, wrapping the stacked sections
        // in a 6.0 border on each side.
        dialog.setContent(new BBorderPane(gridPane, 6.0, 6.0, 6.0, 6.0));
    }

///////////////////////////////////////////////////////////////
// operations
///////////////////////////////////////////////////////////////

    boolean debugChanged()
    {
        // Must be called only when debugSupported is true, since the checkbox is null otherwise.
        return !String.valueOf(daemonDebugEnabledCheckBox.isSelected()).equalsIgnoreCase(originalDaemonDebugSettings);
    }

    /**
     * Rebuilds the snapshot's concatenation from the live widgets; for example, telnet on at 23
     * with ftp off and 21 gives "true23false21".
     */
    boolean inetdChanged()
    {
        // The snapshot stores the port fields' text as first shown, so a disabled service fetched
        // as -1 and shown as "21" or "23" compares "false21" against "false21" and counts as
        // unchanged until the user edits it.
        return !new StringBuffer().append(String.valueOf(telnetEnabledCheckBox.isSelected()))
                .append(telnetPortTextField.getText()).append(String.valueOf(ftpEnabledCheckBox.isSelected()))
                .append(ftpPortTextField.getText()).toString().equalsIgnoreCase(originalInetdSettings);
    }

    boolean sshdChanged()
    {
        // Same comparison as inetdChanged. With ssh off, the snapshot and the live string are both
        // "false22", so the result is false if nothing was touched.
        return !new StringBuffer().append(String.valueOf(sshEnabledCheckBox.isSelected()))
                .append(sshPortTextField.getText()).toString().equalsIgnoreCase(originalSshSettings);
    }

    /**
     * Returns true only when at least one settings message was sent; it returns false on cancel or
     * when nothing changed.
     */
    public static boolean updateSettings(BWidget owner, BDaemonSession session)
    {
        boolean daemonReboot = false;

        try
        {
            // The dialog starts with an empty BNullWidget as content, which the constructor then
            // replaces through setContent.
            BOptionDialog dialog = new BOptionDialog(owner, lex.getText("AdvancedOptionsPrompt.dlgTitle"),
                    new BNullWidget(), 3, null, null);
            AdvancedOptionsPrompt prompt = new AdvancedOptionsPrompt(dialog, session);

            dialog.setBoundsCenteredOnOwner();
            dialog.open();
            // Any result other than 1 returns false before anything is sent.
            if (dialog.getResult() != 1)
                return false;

            // Debug is handled apart from the inetd/sshd branch, so a single OK can send two
            // messages.
            if (prompt.debugSupported && prompt.debugChanged())
            {
                DaemonDebugMessage msg = new DaemonDebugMessage(prompt.daemonDebugEnabledCheckBox.isSelected());
                session.sendMessage(msg);
                daemonReboot = true;
            }

            // only support either inetd or sshd...not both
            if (prompt.inetdSupported && prompt.inetdChanged())
            {
                // Port text is parsed with Integer.valueOf; text that is not a whole number throws
                // NumberFormatException, which passes out unchanged through the RuntimeException
                // catch.
                UpdateInetMessage msg = new UpdateInetMessage(prompt.ftpEnabledCheckBox.isSelected(),
                        Integer.valueOf(prompt.ftpPortTextField.getText()).intValue(),
                        prompt.telnetEnabledCheckBox.isSelected(),
                        Integer.valueOf(prompt.telnetPortTextField.getText()).intValue());

                session.sendMessage(msg);
                daemonReboot = true;
            }
            else if (prompt.sshdSupported && prompt.sshdChanged())
            {
                UpdateSshdMessage msg = new UpdateSshdMessage(prompt.sshEnabledCheckBox.isSelected(),
                        Integer.valueOf(prompt.sshPortTextField.getText()).intValue());

                session.sendMessage(msg);
                daemonReboot = true;
            }

            // Host properties are reloaded on every OK result, even when no message was sent.
            session.reloadHostProperties();
        }

        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new BajaRuntimeException(e); }
        return daemonReboot;
    }

    /**
     * Supplies the platDaemon labels and the dialog title through keys such as
     * "QnxInetdPrompt.port".
     */
    static Lexicon lex = Lexicon.make("platDaemon");
}
