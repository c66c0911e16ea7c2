package com.tridium.driverUpgrade.wizard;

import com.tridium.install.installable.BDistributionFile;
import com.tridium.platform.ui.util.BFileChooserPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.util.TimeFormat;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;

/**
 * BChooseBackupFilenameStep allows the end user to
 * choose a backup filename.
 */
public class BChooseBackupFilenameStep
    extends BUpgradeWizardStep
    implements BFileChooserPane.Listener
{

    public Type getType() { return TYPE; }
    /** @return "backup". */
    public String getSectionName() { return "backup"; }
    /** @return "backup". */
    public String getStepName() { return "backup"; }
    /** Return the mode to display. */
    public int getMode() { return mode; }

    /**
     * Called when this step is first entered.
     */
    public void enter()
    {
        // Marks the step as being built, and the finally block always clears it again, even when
        // building the step throws.
        loading = true;

        try
        {
            BIFile displayPath = null;
            FilePath selectionPath =
                getWizardModel().backupPath;
            // If there is no earlier selection, the chooser opens in the saved favorite directory,
            // which defaults to !backups. If the user already picked a path, it reopens in that
            // path's parent so that coming back to this step shows the same place.
            if(selectionPath == null)
            {
                displayPath =
                    FavoriteDirectory.loadByPath("UpgradeWizard", "backupPath",
                        new FilePath("!backups"));
            }
            else
            {
                displayPath = BFileSystem.INSTANCE.findFile(selectionPath.getParent());
            }
            String defaultName;
            if(selectionPath == null)
            {
                String tmpName = getWizardModel().getDirToUpgrade().getFileName().toString();
                // The timestamp makes each default name unique down to the minute. For example, a
                // directory named "drivers" at 14:05 on 2024-03-09 gives
                // "backup_drivers_240309_1405.dist".
                String nowStr = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");

                StringBuffer sb = new StringBuffer();
                sb.append("backup_");
                sb.append(tmpName);
                sb.append('_');
                sb.append(nowStr);
                sb.append(".dist");
                defaultName = sb.toString();
            }
            else
            {
                // Coming back to the step keeps the name the user chose earlier, instead of making
                // a new timestamped one.
                defaultName = selectionPath.getName();
            }

            newPathChooser =
                new BFileChooserPane(
                    displayPath, DISPLAY_FILTER, null, SELECTION_FILTER,
                    null, false, true, defaultName);
            // The listener is registered before checkMode runs, so later selections keep the next
            // button in step with the chooser.
            newPathChooser.addListener(this);

            BIndentPane leftPane = new BIndentPane();
            leftPane.add(LEX.getText("UpgradeWizard.backup.chooseFile"));
            BWidget borderLeft = new BEdgePane(leftPane, null, null, null, newPathChooser);

            setContent(borderLeft);
            checkMode();
        }
        catch(RuntimeException e)
        {
            // Runtime exceptions are rethrown as they are, and only checked exceptions are wrapped
            // in BajaRuntimeException.
            throw e;
        }
        catch(Exception e)
        {
            throw new BajaRuntimeException(e);
        }
        finally
        {
            loading = false;
        }
    }

    /**
     * Called when the end user clicks on either the "next" or "back" button
     * in the Upgrade Wizard.  Notice how this method saves the state
     * of the wizard when navigating between steps.
     * @param direction the navigation direction.
     */
    public boolean exit(int direction) {
        // This saves the selection on both next and back, so returning to the step restores it.
        // The favorite directory is saved only when a path is selected.
        getWizardModel().backupPath =
            newPathChooser.getSelectedFilePath();
        if (getWizardModel().backupPath != null)
            FavoriteDirectory.savePath("UpgradeWizard", "backupPath",
                getWizardModel().backupPath.getParent());
        return true;
    }

    /**
     * Callback from the selectables, which are configured to execute the callback
     * when the user selects something.
     * @param selected Indicates if the either a file or directory is selected.
     */
    public void fileSelected(boolean selected) {
        if (selected) {
            checkMode();
        } else {
            // When nothing is selected, the mode is pushed to the model directly rather than
            // through checkMode.
            mode = 1;
            getWizardModel().update(mode);
        }
    }

    /**
     * Update the "next" button, if necessary.
     */
    public void checkMode() {
        // Mode 3 is set only for a selected name ending in ".dist". A null selection or any other
        // name gives mode 1.
        if (newPathChooser.getSelectedFilePath() == null) {
            mode = 1;
        } else if (newPathChooser.getSelectedFilePath().getName().endsWith(".dist")) {
            mode = 3;
        } else {
            mode = 1;
        }

        getWizardModel().update(mode);
    }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public BChooseBackupFilenameStep() { super(null); }
    public BChooseBackupFilenameStep(UpgradeWizardModel model) { super(model); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BChooseBackupFilenameStep.class);

    // Create a file filter which only makes directories and files with .dist extensions visible.
    protected static IFileFilter DISPLAY_FILTER =
        new IFileFilter() {
            // Directories stay visible so the user can navigate. Among plain files, only those
            // with the "dist" extension are listed.
            public final boolean accept(BIFile bifile) {
                boolean returnValue = false;
                if (bifile != null)
                {
                    if (bifile instanceof BDirectory)
                    {
                        returnValue = true;
                    }
                    else if("dist".equals(bifile.getExtension()))
                    {
                        returnValue = true;
                    }
                }
            

                return returnValue;
            }

            public final String getDescription(Context cx) {
                return "";
            }
        };

    protected static IFilePathFilter SELECTION_FILTER =
        new IFilePathFilter() {
            public final boolean accept(FilePath path) {
                // Selection is judged by the name suffix alone. This matches the ".dist" check in
                // checkMode, so a name that can be selected also turns on mode 3.
                return path.getName().endsWith(".dist");
            }
        };
        
    protected static IFileFilter DIST_FILE_FILTER =
        new IFileFilter() {
            public final boolean accept(BIFile bifile) {
                boolean returnValue = false;
                if (bifile != null)
                {
                    if (bifile instanceof BDistributionFile)
                    {
                        returnValue = true;
                    }
                }

                return returnValue;
            }
            public final String getDescription(Context cx) {
                return "";
            }
        };

    protected BFileChooserPane newPathChooser;
    protected boolean loading = false;
    protected int mode = 1;
}
