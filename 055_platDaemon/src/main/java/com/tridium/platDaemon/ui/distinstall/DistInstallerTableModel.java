/*
 * Builds the dist installer's table, with a row for each readable file with a "dist" extension
 * (case-insensitive) in the source directory, and ranks each file by solving an install scenario
 * against the remote daemon platform. init stores the session, directory, task listener and cancel
 * hint, creates a fresh StoreCache and records whether the host grants full access, then calls
 * rebuild. rebuild reports progress through the listener and swaps the finished rows in at the
 * end. Each DistRow works out its status and target flag in its constructor, and getValueAt turns
 * the status into lexicon text. reload clears the cache and the selection and refreshes the module
 * list and host properties before it rebuilds.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.ui.BDialog;
import javax.baja.ui.table.TableModel;

/**
 * The UI's TableModel for the dist installer.
 * There is a row for each dist file in the source directory.
 */
public class DistInstallerTableModel extends TableModel {

    public static final int FILE_NAME_COL = 0;
    public static final int VERSION_COL = 1;
    public static final int STATUS_COL = 2;
    public static final int DESC_COL = 3;

    /**
     * Status codes stored in DistRow.status. getValueAt shows STATUS_UNMET_DEPS and
     * STATUS_EXCLUDED with the same text, so the table cannot tell those two apart.
     */
    public static final int
        STATUS_DIFFERENT = 0,
        STATUS_WRONG_TARGET = 1,
        STATUS_SAME = 2,
        STATUS_UNMET_DEPS = 3,
        STATUS_INSUFFICIENT_PRIVS = 4,
        STATUS_OOD_DEPS = 5,
        STATUS_INVALID_FILE = 6,
        STATUS_EXCLUDED = 7,
        STATUS_NOT_INDEPENDENT = 8;


    /**
     * The four columns match the indices FILE_NAME_COL through DESC_COL, which are 0 to 3.
     */
    public int getColumnCount() { return 4; }

    public String getColumnName(int column) {
        switch(column) {
            case FILE_NAME_COL:
                return BDaemonSessionView.lexicon.getText("DistInstaller.column.fileName");
            case VERSION_COL:
                return BDaemonSessionView.lexicon.getText("DistInstaller.column.version");
            case DESC_COL:
                return BDaemonSessionView.lexicon.getText("DistInstaller.column.desc");
            case STATUS_COL:
                return BDaemonSessionView.lexicon.getText("DistInstaller.column.status");
        }
        // Reached only for a column outside 0 to 3, because every listed case returns.
        throw new ArrayIndexOutOfBoundsException();
    }

    public int getRowCount() { return distFiles.size(); }

    public BDirectory getSourceDirectory() {return sourceDir; }

    /**
     * Get the daemon platform object based on the current session.
     * @return the daemon platform object or null if there is no session.
     */
    public BRemoteDaemonPlatform getDaemonPlatform() {
        // Before init has set a session, callers get null rather than an exception.
        if (session == null)
            return null;
        // Checked exceptions from make are wrapped in BajaRuntimeException, so callers such as
        // DistRow and reload need not declare them. Runtime exceptions are rethrown unchanged.
        try {
            return BRemoteDaemonPlatform.make(session, taskListener);
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new BajaRuntimeException(e);
        }
    }

    public Object getValueAt(int row, int column) {
        switch(column) {
            case FILE_NAME_COL:
                return getRow(row).dist.getInstallableFileName();
            case VERSION_COL:
                return getRow(row).dist.getVersion();
            case DESC_COL:
                return getRow(row).dist.getDescription();
            case STATUS_COL:
                // A status value outside the defined codes falls to the default case and shows as
                // an empty string.
                int status = getRow(row).status;
                switch(status) {
                    case STATUS_DIFFERENT:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.different");
                    case STATUS_WRONG_TARGET:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.wrongTarget");
                    case STATUS_SAME:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.same");
                    case STATUS_OOD_DEPS:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.oodDeps");
                    case STATUS_UNMET_DEPS:
                    case STATUS_EXCLUDED:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.unmetDeps");
                    case STATUS_INSUFFICIENT_PRIVS:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.insufficientPrivs");
                    case STATUS_INVALID_FILE:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.invalidFile");
                    case STATUS_NOT_INDEPENDENT:
                        return BDistInstaller.TYPE.getModule().getLexicon().getText("DistInstaller.status.notIndependent");
                    default:
                        return "";
                }
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * daemonSession must be non-null, because getHostProperties is called on it before rebuild's
     * own null check runs.
     */
    public void init(BDaemonSession daemonSession, BDirectory sourceDir, DaemonSessionTaskListener taskListener, ICancelHint hint) {
        this.taskListener = taskListener;
        this.session = daemonSession;
        this.sourceDir = sourceDir;
        this.storeCache = new StoreCache();
        this.cancelHint = hint;
        // isAdmin must be set before rebuild, because each DistRow constructor reads it to decide
        // STATUS_INSUFFICIENT_PRIVS.
        isAdmin = session.getHostProperties().hasFullAccess();
        this.rebuild();
    }

    /**
     * Without a session this does nothing and leaves the current rows in place.
     */
    public void rebuild() throws AuthenticationException {
        if (session == null) return;

        long initStart = Clock.ticks();

        // fire updates to clear the table's rows
        distFiles.clear();
        // The rows are emptied and the table is updated before loading starts, so the view shows
        // no stale rows while dist files are read.
        updateTable();

        // New rows go into a separate Array and replace distFiles only after the loop succeeds. On
        // cancellation or an authentication error the table stays empty.
        Array newDistFiles = new Array();

        // A null source directory produces an empty table.
        if (sourceDir != null)
        {
            BIFile[] bifiles = sourceDir.listFiles();
            // estimate task size as the number of dist files in this directory
            int max = 0;
            for(int i=0; i<bifiles.length; ++i){
                if((!bifiles[i].isDirectory()) && (bifiles[i].getExtension() != null)
                        && bifiles[i].getExtension().equalsIgnoreCase("dist"))
                    ++max;
            }
            // The task size is the count of dist files. When there are zero or one, the task gets
            // -1 instead of that count.
            if (max <= 1) max = -1;

            CancelableDaemonSessionTask task
                = new CancelableDaemonSessionTask(BDaemonSessionView.lexicon,
                    "DistInstallerTableModel.loading.title",
                    "DistInstallerTableModel.loading.message",
                    max, cancelHint);
            try {
                // taskStarted is paired with taskFinished in the finally block, so the listener is
                // told the task ended even when loading throws.
                taskListener.taskStarted(task);
                int worked = 0;
                // Cancellation is checked before each file, so a cancel request stops the loop at
                // the next file.
                for(int i=0; ((i<bifiles.length) && !task.isCanceled()); ++i)
                {
                    try {
                        if((!bifiles[i].isDirectory()) && (bifiles[i].getExtension() != null)
                                && bifiles[i].getExtension().equalsIgnoreCase("dist"))
                        {
                            // Progress is advanced only for dist files, so worked climbs toward
                            // the same max counted above.
                            BDistribution dist = new BDistribution(bifiles[i], task);
                            newDistFiles.add(new DistRow(dist, task));
                            task.setProgress(++worked);
                            taskListener.taskUpdated(task);
                        }
                    }
                    // Rethrow only authentication and "cancel" runtime exceptions
                    catch (ICancelHint.CanceledException e) {
                        throw e;
                    }
                    catch (AuthenticationException e) {
                        throw e;
                    }
                    catch(Exception e) {
                        // The error dialog names the unreadable file's path, then the loop goes on
                        // with the remaining files.
                        BDialog.error(getTable(),
                                      BDaemonSessionView.lexicon.getText("DistInstallerTableModel.readError.dlgTitle"),
                                      BDaemonSessionView.lexicon.getText("DistInstallerTableModel.readError.dlgMessage", new Object[] {bifiles[i].getFilePath().getBody()}), e);
                        e.printStackTrace();
                    }
                }
                // A cancel during loading is turned into CanceledException after the loop, so the
                // partly built rows are thrown away.
                if(task.isCanceled()){
                    throw new ICancelHint.CanceledException();
                }
            }
            finally {
                taskListener.taskFinished(task);
            }
        }

        // The new rows replace the old list only here, once every file has been processed.
        distFiles = newDistFiles;
        updateTable(true);

        long initEnd = Clock.ticks();

        Log log = Log.getLog("platform.daemonTuning");
        // The elapsed ticks cover clearing, reading every dist and the final table update.
        log.trace("DistInstallerTableModel.rebuild() complete " + (initEnd - initStart) + "ms");
    }

    public void reload() throws Exception {
        // The cache is cleared first so hasFileUpdates in the rebuilt rows compares against fresh
        // platform files.
        storeCache.clear();
        // The selection is cleared because row indices may change after the rebuild.
        getTable().getSelection().deselectAll();
        if (session != null)
        {
            // getDaemonPlatform cannot return null here because session was just checked.
            getDaemonPlatform().getModuleList().reload(taskListener);
            session.reloadHostProperties();
        }
        rebuild();
    }

    /**
     * Changing the directory rebuilds at once, which may show a progress task and may throw
     * CanceledException.
     */
    public void setSourceDirectory(BDirectory sourceDir) {
        this.sourceDir = sourceDir;
        rebuild();
    }

    /**
     * i must be below getRowCount, since rows are cast straight from the Array.
     */
    protected DistRow getRow(int i) { return (DistRow)distFiles.get(i); }

    public BDistribution getDistribution(int i) { return getRow(i).dist; }

    public BDependency [] getUnmetDependencies(int i) { return getRow(i).unmetDependencies; }

    public UnmeetableDependency [] getUnmeetableDependencies(int i) { return getRow(i).unmeetableDependencies; }

    public Map getExcludedPlatformParts(int i) { return getRow(i).excludedPlatformParts; }

    public boolean isForTarget(int i) { return getRow(i).forTarget; }

    /**
     * A row is installable only when it is for this target and not blocked by the user's
     * privileges.
     */
    public boolean canInstall(int i)
    {
        return isForTarget(i) && getStatus(i) != STATUS_INSUFFICIENT_PRIVS;
    }

    public int getStatus(int i)
    {
        return getRow(i).status;
    }

    public BImage getRowIcon(int i) {
        // Rows that are not for the target show a disabled version of the same icon.
        return isForTarget(i) ? BImage.make(DIST_FILE_ICON_REF)
            : BImage.make(DIST_FILE_ICON_REF).getDisabledImage();
    }

    public StoreCache getCache() { return storeCache; }

/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////

    protected class DistRow {
        /**
         * Decides the status in order: invalid file, then excluded installables, then missing
         * privileges, then file updates, then out-of-date dependencies, then same. Rows with unmet
         * dependencies are ranked separately by the loop below. The constructor talks to the
         * platform and may throw, which rebuild reports per file.
         */
        public DistRow(BDistribution dist, ICancelHint hint) throws Exception {
            this.dist = dist;
            if (!this.dist.getIsValid()) {
                status = STATUS_INVALID_FILE;
                forTarget = false;
                unmetDependencies = new BDependency[0];
                this.unmeetableDependencies = new UnmeetableDependency[0];
            }
            else {
                // Solves a scenario that installs only this dist, with no target or rollback
                // installables, using the local registry as the source.
                BRemoteDaemonPlatform platform = getDaemonPlatform();
                //Check dependencies
                InstallScenario scenario = InstallScenario.solve(platform,
                    taskListener,
                    null, // no target installables
                    null, // no rollback installables
                    new BInstallable[]{this.dist}, // install this dist
                    LocalInstallableRegistry.getInstance());
                // if anything installable is excluded, note that and bail
                BInstallable[] excluded = scenario.getExcludedInstallables();
                // When anything is excluded, unmetDependencies and unmeetableDependencies stay
                // null for this row.
                if (excluded.length > 0) {
                    // collect the exclusions
                    this.excludedPlatformParts = new TreeMap(BDependency.COMPARATOR);
                    for(int j=0; j<excluded.length; ++j) {
                        BDependency[] excludes = excluded[j].getAllExclusions();
                        for(int k=0; k<excludes.length; ++k) {
                            BPart part = platform.getPart(excludes[k]);
                            if(part != null && part.meets(excludes[k]))
                                excludedPlatformParts.put(excludes[k], part);
                        }
                    }
                    this.status = STATUS_EXCLUDED;
                    this.forTarget = false;
                }
                else { // no exclusions
                    this.unmetDependencies = scenario.getUnmetDependencies();
                    this.unmeetableDependencies = scenario.getUnmeetableDependencies();
                    if(unmetDependencies.length == 0) {
                        long flags = scenario.getProcessingFlags();
                        // A user without full access is blocked when the scenario's processing
                        // flags have any one of the three tested bits set.
                        if((!isAdmin) && (((flags & 0x10000L) > 0)
                                        || ((flags & 0x80000L) > 0)
                                        || ((flags & 0x20000L) > 0))) {
                            status = STATUS_INSUFFICIENT_PRIVS;
                            forTarget = false;
                        }
                        else if(dist.hasFileUpdates(platform, getCache(), hint, taskListener)) {
                            // Setting the system property distinstaller.showall to "true" lets a
                            // dist that contains a part be shown as different or same instead of
                            // not independent.
                            if(dist.getPart() != null && !"true".equals(System.getProperty("distinstaller.showall", "false"))) {
                                // dist contains parts, and might contain updates, but cannot update independently
                                status = STATUS_NOT_INDEPENDENT;
                                forTarget = false;
                                unmetDependencies = new BDependency[0];
                            }
                            else
                                status = STATUS_DIFFERENT;
                        }
                        else if(scenario.getToInstall().length > 1) {
                            // debug log of ood deps
                            BInstallable[] orig = scenario.getToInstall();
                            for(int i=0; i<orig.length; ++i) {
                                if(orig[i] != dist)
                                    BDistribution.log.trace("ood dep on " + orig[i].getInstallableName() + " from " + dist.getInstallableName());
                            }
                            status = STATUS_OOD_DEPS;
                        }
                        else {
                            if(dist.getPart() != null && !"true".equals(System.getProperty("distinstaller.showall", "false"))) {
                                // dist contains parts, cannot update independently
                                status = STATUS_NOT_INDEPENDENT;
                                forTarget = false;
                                unmetDependencies = new BDependency[0];
                            }
                            else
                                status = STATUS_SAME;
                        }
                    }
                    else { //unmetDependencies
                        // Any unmet dependency clears forTarget. The status starts as unmet and
                        // may be raised by the loop.
                        forTarget = false;
                        status = STATUS_UNMET_DEPS; //unless it is not independent or for the wrong target
                        for(int i=0; i<unmetDependencies.length; ++i) {
                            BPart p;
                            // For example, with dependencies [A, B], where A cannot be solved with
                            // "default" and names a part on the platform, and B is a platform
                            // dependency: A sets not independent, then B sets wrong target and
                            // stops the loop. Wrong target therefore overrides any earlier result.
                            if(!unmetDependencies[i].canSolveWith("default")
                                    && (p = platform.getPart(unmetDependencies[i])) != null
                                    && p.matchesName(unmetDependencies[i].getPartName())) {
                                // note that this should not negate this dist because it should
                                // be installed as part of a collection of dists
                                status = STATUS_NOT_INDEPENDENT;
                            }
                            else if(unmetDependencies[i].isPlatformDependency()) {
                                status = STATUS_WRONG_TARGET;
                                break;
                            }
                        }
                    }
                }
            }
        }
        /**
         * Null in the excluded case. Set to an empty array for invalid files and for rows found
         * not independent through file checks.
         */
        public BDependency [] unmetDependencies;
        public UnmeetableDependency [] unmeetableDependencies;
        public int status;
        public BDistribution dist;
        /**
         * Starts true and is cleared by every outcome that should not be installed.
         */
        public boolean forTarget = true;
        /**
         * Set only when the scenario excludes installables. Otherwise it is null.
         */
        public Map excludedPlatformParts;
    }

    private static final BIcon DIST_FILE_ICON_REF
        = BIcon.std("modules.png");


    private BDaemonSession session = null;

    private BDirectory sourceDir = null;

    /** Array of {@link DistRow}s. */
    private Array distFiles = new Array();

    private StoreCache storeCache;

    private DaemonSessionTaskListener taskListener;

    private ICancelHint cancelHint;

    /**
     * Set from the host's full-access property in init and read by every DistRow.
     */
    private boolean isAdmin = false;
}
