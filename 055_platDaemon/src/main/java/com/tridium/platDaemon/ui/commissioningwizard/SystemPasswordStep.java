/*
 * Collects and checks a new system password for the platform daemon as one wizard page, skipped
 * whenever skipSystemPassword is set. The constructor lays out red notices for a required password
 * or a non-secure session, followed by three password fields. The two new-password fields get a
 * ModeControlModel, so every edit pushes a fresh getMode() value to wizardModel.update. On any
 * move other than dir 1, exit() checks the fields in a fixed order and stops at the first failure
 * with an error dialog. Only on success does it store both passwords in the model.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.nre.auth.SecurityUtil;
import com.tridium.platDaemon.ui.config.SystemPasswordPrompt;
import com.tridium.platform.daemon.message.SystemPasswordMessageAX;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.gx.BColor;
import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextModel;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

public class SystemPasswordStep
    extends CommissioningWizardStep
{
    public SystemPasswordStep(CommissioningWizardModel wizardModel)
    {
        super(wizardModel);

        BGridPane grid = new BGridPane(2);
        grid.setValign(BValign.top);
        grid.setHalign(BHalign.left);
        grid.setStretchColumn(1);

        BGridPane header = new BGridPane(1);
        header.setHalign(BHalign.left);
        header.add(null,
            new BLabel(LEX.getText("CommissioningWizard.systemPass.header"), BHalign.left));

        // The two notices are independent, so a required password on a non-secure session shows
        // both red lines above the fields.
        if (wizardModel.requireSystemPassword)
        {
            BLabel notice =
                new BLabel(LEX.getText("CommissioningWizard.systemPass.defaultNotice"), BHalign.left);
            notice.setForeground(BColor.red.toBrush());
            header.add(null, notice);
        }
        if (!wizardModel.daemonSession.isSecure())
        {
            BLabel notice =
                new BLabel(LEX.getText("CommissioningWizard.systemPass.nonSecureNotice"), BHalign.left);
            notice.setForeground(BColor.red.toBrush());
            header.add(null, notice);
        }

        LabelUtil.addLabelWidgetPair(grid,
            LEX.getText("CommissioningWizard.systemPass.oldpassword.label"),
            currentPasswordFE = new BPasswordFE());

        LabelUtil.addLabelWidgetPair(grid,
            LEX.getText("CommissioningWizard.systemPass.newpassword.label"),
            newPasswordFE1 = new BPasswordFE());

        LabelUtil.addLabelWidgetPair(grid,
            LEX.getText("CommissioningWizard.systemPass.newpassword2.label"),
            newPasswordFE2 = new BPasswordFE());

        ((BTextField)newPasswordFE1.getContent()).setModel(new ModeControlModel(this));
        ((BTextField)newPasswordFE2.getContent()).setModel(new ModeControlModel(this));

        setContent(new BEdgePane(new BBorderPane(header, 4, 0, 8, 0), null, null, null, grid));
    }

    public String getStepName()
    {
      return "systemPass";
    }

    public String getSectionName()
    {
      return "systemPass";
    }

    public boolean exit(int dir)
    {
        if (dir != 1)
        {
            try
            {
                // It doesn't matter if the user selects "back" to move to the previous dialog
                // box.  Validate only when moving in the "Forward" direction

                // Verify that the info in the fields is correct
                BPassword oldPassword = (BPassword)currentPasswordFE.saveValue();
                BPassword newPassword1 = (BPassword)newPasswordFE1.saveValue();
                BPassword newPassword2 = (BPassword)newPasswordFE2.saveValue();

                // check the SystemPassword constraints
                if (oldPassword == null || oldPassword.getValue().trim().length() == 0 ||
                    newPassword1 == null || newPassword1.getValue().trim().length() == 0 ||
                    newPassword2 == null || newPassword2.getValue().trim().length() == 0)
                {
                    // Blank means empty after trimming, so a field of only spaces fails here,
                    // before any policy or daemon check.
                    BDialog.error(wizardModel.getWizard(),
                        LEX.getText("UserManager.error.fieldRequired"));
                    return false;
                }
                // Pass constraint check
                if (!SystemPasswordPrompt.validatePassword(wizardModel.getWizard(),
                    newPassword1, new BPasswordStrength(10, 1, 1, 1, 0)))
                    return false;

                // If login status does not return SUCCESS then there is an invalid password
                // or something else
                if (!SystemPasswordPrompt.checkStatus(null, wizardModel.daemonSession,
                                                      new SystemPasswordMessageAX(null, oldPassword, true)))
                {
                    // The old password goes to the daemon first; if checkStatus reports failure, a
                    // bad-password error is shown and the page stays.
                    BDialog.error(wizardModel.getWizard(),
                        LEX.getText("SystemPassword.error.badPassword"));
                    return false;
                }
                // The new password is then sent to the daemon on its own, before the two entries
                // are compared.
                if (!SystemPasswordPrompt.checkStatus(null, wizardModel.daemonSession,
                                                      new SystemPasswordMessageAX(newPassword1, null, true)))
                {
                    BDialog.error(wizardModel.getWizard(),
                        LEX.getText("UserManager.error.invalidPasswordDefault"));
                    return false;
                }

                // The two entries are compared last, so a mismatch is reported only after both
                // daemon checks pass.
                if (!SecurityUtil.equals(newPassword1.getValue(), newPassword2.getValue()))
                {
                    BDialog.error(wizardModel.getWizard(), LEX.getText("UserManager.error.passwordMismatch"));
                    return false;
                }

                // if everything is OK, set newPassword here
                wizardModel.newSystemPassword = newPassword1;
                // The model fields are written only on this path, so a failed check leaves their
                // earlier values in place.
                wizardModel.oldSystemPassword = oldPassword;
                return true;
            }
            catch(RuntimeException e)
            {
                // Runtime exceptions pass through unchanged; any checked exception from the calls
                // above is wrapped in BajaRuntimeException, so exit() declares none.
                throw e;
            }
            catch(Exception e)
            {
                throw new BajaRuntimeException(e);
            }
        }
        else
            return true;
    }

    public int getMode()
    {
        // Bit 1 is always set; bit 2 is added only when both new password fields hold non-blank
        // text. For example, abc and three spaces give 1, while abc and x give 3. The current
        // password field is not looked at until exit().
        int out = 1;
        // Allow user to continue only if the administrator enters the New Password twice
        if (((BTextField)newPasswordFE1.getContent()).getText().trim().length() == 0
            || ((BTextField)newPasswordFE2.getContent()).getText().trim().length() == 0)
        {
            return out;
        }
        else
            return out | 2;
    }

    public boolean isSkipped()
    {
        // Set by the first page's exit(), which also marks this step skipped when its system
        // password box was never created.
        return wizardModel.skipSystemPassword;
    }

    /**
     * Used to monitoring changes to the password (etc.) fields in
     * order to determine the state of the Next button.
     */
    private static class ModeControlModel
        extends TextModel
    {
        public ModeControlModel(CommissioningWizardStep step) {super(); this.step = step;}

        /**
         * Each edit recomputes the mode from both new password fields and hands it to the wizard
         * model.
         */
        protected void textModified() { step.wizardModel.update(step.getMode()); }

        private CommissioningWizardStep step;
    }

    BPasswordFE currentPasswordFE;
    BPasswordFE newPasswordFE1;
    BPasswordFE newPasswordFE2;
    static final Lexicon LEX = Lexicon.make("platDaemon");

}
