/*
 * Moves R2 station databases between this machine's local R2 installation and a remote host
 * reached through a daemon session, converting between the xml, sns and db formats by running the
 * local dbadmin.exe, and asking a running remote station to save its runtime database. The left
 * side lists local station directories and remote station surrogates in two tables, and the
 * selection handlers clear one table when the other gains a selection. The right side holds the
 * action radio buttons, the from/to format radio buttons, a station line, an action line and a
 * process output pane. Widget links route every button and selection change through framework
 * actions to the do* methods, which work on the shared widget fields to recompute enabled buttons,
 * format labels, summary text and the Apply state. ApplyCommand then performs the chosen action
 * from those radio states, and doRefresh reloads both station lists.
 */
package com.tridium.platDaemon.ui.r2tools;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.appsurrogate.OutputDialogCommand;
import com.tridium.platform.daemon.Authenticator;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BR2StationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileStore;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetDirectoryMessage;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.sys.NreLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.nre.util.Array;
import javax.baja.platform.BStationStatus;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.LexiconText;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * View whose widgets are all built and linked in the constructor. doLoadSession must run before
 * the tables hold any rows, and the dbadmin.exe location it resolves is used by every conversion
 * in ApplyCommand.
 */
public class BR2DbAdministration extends BDaemonSessionView 
{
    /**
     * Each action is fired through the public no-argument method of the same name, and by the
     * framework's naming convention it runs the matching doX method; for example,
     * buildStationSummary runs doBuildStationSummary. The constructor links button actionPerformed
     * and table selectionModified events to these actions, so widget events reach the do* methods
     * through invoke.
     */
    public static final Action buildStationSummary = newAction(0, null);
    public static final Action buildActionSummary = newAction(0, null);
    public static final Action handleGetPutAction = newAction(0, null);
    public static final Action handleConvertSaveAction = newAction(0, null);
    /**
     * Fired on a selection change in either table. It disables every action button when neither
     * table has an anchored selection.
     */
    public static final Action handleEitherTableSelectionModified = newAction(0, null);
    public static final Action handleLocalTableSelectionModified = newAction(0, null);
    public static final Action handleRemoteTableSelectionModified = newAction(0, null);
    public static final Action buildFromToLabels = newAction(0, null);
    
    /**
     * Line at the top of the right pane that names the selected station, its host and its status.
     * doBuildStationSummary rewrites it on each selection change and refresh.
     */
    BLabel stationSummaryLabel = null;
  
    /**
     * Action radio buttons, all in one toggle group, so selecting one deselects the others. The
     * table selection handlers set which of them are enabled, using the selected station and any
     * local station directory that has the same name.
     */
    BRadioButton putButton = null;
    BRadioButton getButton = null;
    BRadioButton convertLocalButton = null;
    BRadioButton convertRemoteButton = null;
    BRadioButton saveRuntimeDBButton = null;
    /**
     * Hidden member of the action group that is never added to a pane, so the user cannot pick it.
     * Code selects it to clear the action choice. doBuildFromToLabels and doBuildActionSummary
     * treat it as the state where no action is chosen.
     */
    BRadioButton emptySelectionButton = null;
    
    /**
     * Left format group. In put and get mode it describes the local side. In convert and save mode
     * it is the source format, which matches the text doHandleGetPutAction and
     * doHandleConvertSaveAction give its border label.
     */
    BRadioButton fromXMLButton = null;
    BRadioButton fromSNSButton = null;
    BRadioButton fromDBButton = null;
    /**
     * Hidden empty choice of the left format group. Selecting it clears the visible format choice,
     * and while it is selected doBuildActionSummary disables Apply.
     */
    BRadioButton fromEmptyButton = null;
    
    /**
     * Text beside each left format button. It holds the file's last-modified time in parentheses,
     * the does-not-exist text, the online text for a running database, or nothing.
     */
    BLabel fromXMLMetaLabel = null;
    BLabel fromSNSMetaLabel = null;
    BLabel fromDBMetaLabel = null;
    
    /**
     * Right format group. It is the remote side in put and get mode and the target format in
     * convert and save mode.
     */
    BRadioButton toXMLButton = null;
    BRadioButton toSNSButton = null;
    BRadioButton toDBButton = null;
    /**
     * Hidden empty choice of the right format group, used the same way as fromEmptyButton.
     */
    BRadioButton toEmptyButton = null;
    
    BLabel toXMLMetaLabel = null;
    BLabel toSNSMetaLabel = null;
    BLabel toDBMetaLabel = null;
    
    /**
     * Label between the two format panes. It shows leftArrow for get, rightArrow for put and blank
     * for every other action.
     */
    BLabel fromToImage = null;
    BImage leftArrow = BImage.make(BIcon.std("arrowLeft.png"));
    BImage rightArrow = BImage.make(BIcon.std("arrowRight.png"));
    BImage blank = BImage.make(BIcon.std("blank.png"));
    
    /**
     * Lexicon texts loaded once in the constructor. They are copied into leftLabel and rightLabel
     * whenever the action switches between put/get and convert/save.
     */
    String remoteLabelText = null;
    String localLabelText = null;
    String convertFromLabelText = null;
    String convertToLabelText = null;
    
    /**
     * Border labels of the left and right format panes. Their text is replaced in place; the
     * labels themselves are never rebuilt.
     */
    BLabel leftLabel = null;
    BLabel rightLabel = null;
    
    BGridPane selectionFromToPane = null;
    
    
    BTitlePane localStationTitlePane = null;
    BTitlePane remoteStationTitlePane = null;
    BButtonPane buttonPane = null;
    /**
     * Apply runs the selected action as an async command, and Reset clears the selections. Every
     * summary rebuild in doBuildActionSummary enables or disables applyButton.
     */
    ApplyCommand applyCommand = null;
    ResetCommand resetCommand = null;
    BButton applyButton = null;
    BButton resetButton = null;
    
    BBorderPane summaryOutputBorderPane = null;
    
    BLabel actionSummaryLabel = null;
    /**
     * Output pane that streams dbadmin process output through setProcess and load. ApplyCommand
     * appends status lines to it by rewriting the editor text with the new line added.
     */
    BDBAdminOutputPane actionOutputPane = null;
    
    BBorderPane convertToBorderPane;
    BBorderPane convertFromBorderPane;
 
    
    /**
     * Right-hand content of the split pane. When dbadmin.exe is missing, doLoadSession puts
     * noDbAdminWarningPane in its centre and blanks the other four sides.
     */
    BEdgePane edgePane = null;
    BBorderPane stationBorderPane = null;
    
    /**
     * Vertical split that holds the local table above the remote table. It is also the owner
     * widget of the popup station commands.
     */
    BSplitPane stationLists = null;
    BSplitPane splitPane = null;
    
    BGridPane noDbAdminWarningPane = null;
    
    /**
     * Native path of the local dbadmin.exe, set by doLoadSession. Its grandparent is the working
     * directory for every conversion. In the get action, its third ancestor plus stations is the
     * local stations directory.
     */
    File dbAdminFile = null;
    FilePath dbAdminLocation = null;
    
    /**
     * Two single-selection tables. The selection handlers clear one table's selection when the
     * other gains one, so at most one station is selected across both tables.
     */
    private BTable localStationTable;
    private BTable remoteStationTable;
    private LocalStationTableModel localStations;
    private RemoteStationTableModel remoteStations;
    /**
     * Column indexes that match getValueAt in both table models: 0 is the station name and 1 is
     * the status text.
     */
    private static final int NAME_COL = 0;
    private static final int STATUS_COL = 1;
    /**
     * Options made in doLoadSession. getLocalR2Installation() is the root under which the local
     * stations, dbadmin.exe and the temp transfer directories are found.
     */
    BR2PlatformToolOptions options;
   
    /**
     * Root of the remote station directories in the daemon file space. A station's files are read
     * and written as REMOTE_STATIONS_PATH/<appName>/config.<format>.
     */
    public static FilePath REMOTE_STATIONS_PATH = new FilePath("/ffs0/niagara/niagaraR2/rel/stations");

    /**
     * Public wrapper that fires its action through invoke with no argument and no context.
     */
    public void buildStationSummary() 
    {
        invoke(buildStationSummary, null, null);
    }

    public void buildActionSummary() 
    {
        invoke(buildActionSummary, null, null);
    }

    public void handleGetPutAction() 
    {
        invoke(handleGetPutAction, null, null);
    }

    public void handleConvertSaveAction() 
    {
        invoke(handleConvertSaveAction, null, null);
    }
    
    public void handleEitherTableSelectionModified() 
    {
        invoke(handleEitherTableSelectionModified, null, null);
    }
    
    public void handleLocalTableSelectionModified() 
    {
        invoke(handleLocalTableSelectionModified, null, null);
    }
    
    public void handleRemoteTableSelectionModified() 
    {
        invoke(handleRemoteTableSelectionModified, null, null);
    }
    
    public void buildFromToLabels() 
    {
        invoke(buildFromToLabels, null, null);
    }
  
    public Type getType() 
    {
        return TYPE;
    }

    /**
     * Loads the view for a daemon session. It first resolves dbadmin.exe under the local R2
     * installation; if the file is missing, it shows only the warning pane and returns before
     * either table loads or the refresh timer starts. Otherwise it titles both tables, loads the
     * local station directories and the remote station surrogates, puts all three radio groups on
     * their empty choices, builds the summaries and labels, and restarts the refresh timer.
     */
    protected void doLoadSession(BDaemonSession session, Context cx)
        throws AuthenticationException
    {
        options = BR2PlatformToolOptions.make();
        // Example: with an installation root of /x/r2, this path is /x/r2/nre/bin/dbadmin.exe.
        dbAdminLocation = new FilePath(options.getLocalR2Installation() + "/nre/bin/dbadmin.exe");
        
        // Turns the file path body into a native path. Both slash kinds become File.separatorChar,
        // and substring(1) drops the first character, which it assumes is a leading separator. A
        // body of /x/r2/nre/bin/dbadmin.exe becomes x\r2\nre\bin\dbadmin.exe on Windows.
        String dbAdminFilePath = dbAdminLocation.getBody().replace('/',File.separatorChar).replace('\\',File.separatorChar).substring(1);
        dbAdminFile = new File(dbAdminFilePath);
    
        // Returning here leaves both tables empty and the refresh timer stopped, with only the
        // warning shown.
        if (dbAdminFile.exists() == false)
        {
            edgePane.setCenter(noDbAdminWarningPane);
            edgePane.setLeft(new BNullWidget());
            edgePane.setRight(new BNullWidget());
            edgePane.setBottom(new BNullWidget());
            edgePane.setTop(new BNullWidget());
            return;
        }
        
        localStationTitlePane.setTitle(this.getLexicon().getText("R2FileTransferClient.local.stationHeading"));
        remoteStationTitlePane.setTitle(this.getLexicon().getText("R2FileTransferClient.remote.stationHeading", new Object[] { session.getRemoteAddressString() }));
        
        // Local stations are the subdirectories of <install>/stations. refreshDirs does nothing
        // for a null directory, so a missing stations directory leaves the local table empty.
        FilePath stationLocation = new FilePath(options.getLocalR2Installation() + "/stations");            
        BDirectory stationDirectory = (BDirectory) BFileSystem.INSTANCE.findFile(stationLocation);
        
        // Loading each model also runs its selection handler and both summaries. That happens
        // before the empty radio choices below are set.
        localStations.loadValue(stationDirectory);
        remoteStations.loadValue(session);
        
        // All three radio groups start on their hidden empty choices, so no action or format is
        // preselected when the view opens.
        this.emptySelectionButton.setSelected(true);
        this.toEmptyButton.setSelected(true);
        this.fromEmptyButton.setSelected(true);
        
        // Labels and summaries are built once here, after the empty choices are set, so the first
        // screen shows the no-selection texts and a disabled Apply.
        doBuildActionSummary();
        doBuildStationSummary();
        doHandleGetPutAction();
        doHandleConvertSaveAction();
        // The timer is stopped before it is started, so a repeated load restarts it rather than
        // relying on its earlier state.
        stopRefreshTimer();
        startRefreshTimer();
    }
    
    /**
     * Restarts the refresh timer on reactivation, but only when a session value is loaded and the
     * view is running. deactivated stops the timer unconditionally.
     */
    public void activated()
    {
        super.activated();
        if((this.getCurrentValue() != null) && (this.isRunning()))
        {
            this.startRefreshTimer();
        }        
    }

    public void deactivated()
    {
        super.deactivated();
        this.stopRefreshTimer();
    }
    
    
    /**
     * Builds the whole widget tree and its event links without reading any session data. Every
     * visible action and format button starts disabled. Only the three hidden empty buttons stay
     * enabled until a table selection enables actions.
     */
    public BR2DbAdministration()
    {
        BGridPane selectionPane = new BGridPane(1);
        selectionPane.setRowAlign(BValign.center);
        selectionPane.setHalign(BHalign.left);
        selectionPane.setColumnAlign(BHalign.left);
        selectionPane.setRowGap(5);
        
        // One toggle group covers all six action buttons, including the hidden empty one.
        ToggleCommandGroup group1 = new ToggleCommandGroup();
        putButton = new BRadioButton(group1,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.put.label"),false);
        selectionPane.add(null,putButton);
        getButton = new BRadioButton(group1,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.get.label"),false);
        selectionPane.add(null,getButton);
        // convertLocalButton is created selected, but doLoadSession and ResetCommand move the
        // group to emptySelectionButton.
        convertLocalButton = new BRadioButton(group1,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.convertLocal.label"),true);
        selectionPane.add(null,convertLocalButton);
        convertRemoteButton = new BRadioButton(group1,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.convertRemote.label"),false);
        selectionPane.add(null,convertRemoteButton);
        saveRuntimeDBButton = new BRadioButton(group1,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDb.label"),false);
        selectionPane.add(null,saveRuntimeDBButton);
        
        // Created in the group but never added to selectionPane.
        emptySelectionButton = new BRadioButton(group1,"",false);
        
        stationSummaryLabel = new BLabel();
        BGridPane labelPane = new BGridPane(1);
        labelPane.setHalign(BHalign.left);
        labelPane.setColumnAlign(BHalign.left);
        labelPane.add(null,stationSummaryLabel);
        
        BBorderPane actionBorderPane = new BBorderPane(selectionPane);
        actionBorderPane.setBorder(BBorder.groove);
        actionBorderPane.setLabel(LabelUtil.makeLabel(LexiconText.make(TYPE,"R2PlatformTool.dbadmin.actionBorder.label"),true));
        
        // Two columns per row: the format button, then its meta label.
        BGridPane fromSelectionPane = new BGridPane(2);
        fromSelectionPane.setRowAlign(BValign.fill);
        fromSelectionPane.setHalign(BHalign.fill);
        fromSelectionPane.setColumnAlign(BHalign.left);
        fromSelectionPane.setValign(BValign.fill);
        fromSelectionPane.setRowGap(5);
        
        ToggleCommandGroup fromToggleGroup = new ToggleCommandGroup();
        fromXMLButton = new BRadioButton(fromToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label"),false);
        fromSelectionPane.add(null,fromXMLButton);
        fromXMLMetaLabel = new BLabel();
        fromSelectionPane.add(null,fromXMLMetaLabel);
        fromSNSButton = new BRadioButton(fromToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"),false);
        fromSelectionPane.add(null,fromSNSButton);
        fromSNSMetaLabel = new BLabel();
        fromSelectionPane.add(null,fromSNSMetaLabel);
        fromDBButton = new BRadioButton(fromToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label"),false);
        fromSelectionPane.add(null,fromDBButton);
        fromDBMetaLabel = new BLabel();
        fromSelectionPane.add(null,fromDBMetaLabel);
        
        fromEmptyButton = new BRadioButton(fromToggleGroup,"",false);
        
        convertFromBorderPane = new BBorderPane(fromSelectionPane);
        convertFromBorderPane.setBorder(BBorder.groove);
        
        // leftLabel is built from the lexicon so its text can be replaced later. localLabelText
        // and convertFromLabelText are the two texts it switches between.
        leftLabel = LabelUtil.makeLabel(LexiconText.make(TYPE,"R2PlatformTool.dbadmin.localBorder.label"),true);        
        localLabelText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.localBorder.label");
        convertFromLabelText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.fromBorder.label");        
        convertFromBorderPane.setLabel(leftLabel);
        
        BGridPane toSelectionPane = new BGridPane(2);
        toSelectionPane.setRowAlign(BValign.fill);
        toSelectionPane.setHalign(BHalign.fill);
        toSelectionPane.setColumnAlign(BHalign.left);
        toSelectionPane.setValign(BValign.fill);
        toSelectionPane.setRowGap(5);
        
        ToggleCommandGroup toToggleGroup = new ToggleCommandGroup();
        toXMLButton = new BRadioButton(toToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label"),false);
        toSelectionPane.add(null,toXMLButton);
        toXMLMetaLabel = new BLabel();
        toSelectionPane.add(null,toXMLMetaLabel);
        toSNSButton = new BRadioButton(toToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"),false);
        toSelectionPane.add(null,toSNSButton);
        toSNSMetaLabel = new BLabel();
        toSelectionPane.add(null,toSNSMetaLabel);
        toDBButton = new BRadioButton(toToggleGroup,BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label"),false);
        toSelectionPane.add(null,toDBButton);
        toDBMetaLabel = new BLabel();
        toSelectionPane.add(null,toDBMetaLabel);
        
        toEmptyButton = new BRadioButton(toToggleGroup,"",false);
        
        convertToBorderPane = new BBorderPane(toSelectionPane);
        convertToBorderPane.setBorder(BBorder.groove);
        
        // rightLabel starts with the same local-border text as leftLabel. doHandleGetPutAction or
        // doHandleConvertSaveAction replaces that text with the remote text or the to text once an
        // action is handled.
        rightLabel = LabelUtil.makeLabel(LexiconText.make(TYPE,"R2PlatformTool.dbadmin.localBorder.label"),true);
        remoteLabelText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.remoteBorder.label");
        convertToLabelText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.toBorder.label");
  
        convertToBorderPane.setLabel(rightLabel);
        
        // Get and put set the local/remote labels and the arrow. The other four action buttons,
        // including the hidden one, set the from/to labels and the blank image.
        linkTo(null,putButton,BButton.actionPerformed,handleGetPutAction);
        linkTo(null,getButton,BButton.actionPerformed,handleGetPutAction);
        
        linkTo(null,convertLocalButton,BButton.actionPerformed,handleConvertSaveAction);
        linkTo(null,convertRemoteButton,BButton.actionPerformed,handleConvertSaveAction);
        linkTo(null,saveRuntimeDBButton,BButton.actionPerformed,handleConvertSaveAction);
        linkTo(null,emptySelectionButton,BButton.actionPerformed,handleConvertSaveAction);
        
        // Every action change also rebuilds the format buttons and labels, because which files
        // exist and which formats are offered depend on the action.
        linkTo(null,putButton,BButton.actionPerformed,buildFromToLabels);
        linkTo(null,getButton,BButton.actionPerformed,buildFromToLabels);
        linkTo(null,convertLocalButton,BButton.actionPerformed,buildFromToLabels);
        linkTo(null,convertRemoteButton,BButton.actionPerformed,buildFromToLabels);
        linkTo(null,saveRuntimeDBButton,BButton.actionPerformed,buildFromToLabels);
        linkTo(null,emptySelectionButton,BButton.actionPerformed,buildFromToLabels);
        
        // Action and format changes all rebuild the action line, which is also where Apply is
        // enabled or disabled.
        linkTo(null,putButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,getButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,convertLocalButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,convertRemoteButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,saveRuntimeDBButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,emptySelectionButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,fromXMLButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,fromSNSButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,fromDBButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,fromEmptyButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,toXMLButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,toSNSButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,toDBButton,BButton.actionPerformed,buildActionSummary);
        linkTo(null,toEmptyButton,BButton.actionPerformed,buildActionSummary);
        
        putButton.setEnabled(false);
        getButton.setEnabled(false);
        convertLocalButton.setEnabled(false);
        convertRemoteButton.setEnabled(false);
        saveRuntimeDBButton.setEnabled(false);
        fromXMLButton.setEnabled(false);
        fromSNSButton.setEnabled(false);
        fromDBButton.setEnabled(false);
        toXMLButton.setEnabled(false);
        toSNSButton.setEnabled(false);
        toDBButton.setEnabled(false);
        // The three hidden buttons stay enabled so that code can select them.
        emptySelectionButton.setEnabled(true);
        toEmptyButton.setEnabled(true);
        fromEmptyButton.setEnabled(true);
        
        // Three columns: the from pane, the arrow image and the to pane.
        BGridPane borderPane = new BGridPane(3);
        borderPane.setRowAlign(BValign.fill);
        borderPane.setHalign(BHalign.fill);
        borderPane.setColumnAlign(BHalign.fill);
        borderPane.setValign(BValign.fill);
        
        borderPane.add(null,convertFromBorderPane);
        
        fromToImage = new BLabel();
        fromToImage.setText("");
        fromToImage.setImage(blank);        
        
        borderPane.add(null,fromToImage);
        
        borderPane.add(null,convertToBorderPane);
        
        // Stacks the station line, the action choices and the format row in one stretched column.
        selectionFromToPane = new BGridPane(1);
        selectionFromToPane.setRowAlign(BValign.fill);
        selectionFromToPane.setHalign(BHalign.fill);
        selectionFromToPane.setColumnAlign(BHalign.fill);
        selectionFromToPane.setValign(BValign.fill);
        selectionFromToPane.setStretchColumn(0);
        selectionFromToPane.setUniformColumnWidth(true);
        selectionFromToPane.add(null,labelPane);
        selectionFromToPane.add(null,actionBorderPane);
        selectionFromToPane.add(null,borderPane);
        
        
        BGridPane summaryOutputPane = new BGridPane(1);
        summaryOutputPane.setRowGap(10);
        summaryOutputPane.setRowAlign(BValign.fill);
        summaryOutputPane.setHalign(BHalign.fill);
        summaryOutputPane.setColumnAlign(BHalign.fill);
        summaryOutputPane.setValign(BValign.fill);
        summaryOutputPane.setStretchColumn(0);
        // Row 1 is the output pane, so it takes the extra height below the action line.
        summaryOutputPane.setStretchRow(1);
        actionSummaryLabel = new BLabel();
        actionOutputPane = new BDBAdminOutputPane();
        BGridPane summaryLabelPane = new BGridPane(1);
        summaryLabelPane.setHalign(BHalign.left);
        summaryLabelPane.setColumnAlign(BHalign.left);
        summaryLabelPane.add(null,actionSummaryLabel);
        summaryOutputPane.add(null,summaryLabelPane);        
        summaryOutputPane.add(null,actionOutputPane);
        
        summaryOutputBorderPane = new BBorderPane(summaryOutputPane);
        summaryOutputBorderPane.setPadding(BInsets.make(10, 0, 10, 0));
         
        applyCommand = new ApplyCommand(this);
        resetCommand = new ResetCommand(this);        
        applyButton = new BButton(applyCommand,true,false);
        resetButton = new BButton(resetCommand,true,false);
        applyButton.setEnabled(true);
        resetButton.setEnabled(true);
        
        buttonPane = new BButtonPane();
        buttonPane.add(applyButton);
        buttonPane.add(resetButton);
        
        // The models keep a reference to this view because their refresh methods re-run the
        // selection handlers and summaries after loading rows.
        localStations = new LocalStationTableModel(this);
        remoteStations = new RemoteStationTableModel(this);
        localStationTable = new BTable(localStations);
        localStationTitlePane = new BTitlePane("", localStationTable);
        remoteStationTable = new BTable(remoteStations);
        remoteStationTitlePane = new BTitlePane("", remoteStationTable);
        localStationTable.setMultipleSelection(false);
        // Each table gets its own controller instance. Every controller reads the selections of
        // both tables to decide what its popup offers.
        localStationTable.setController(new StationTableController(this));
        remoteStationTable.setMultipleSelection(false);
        remoteStationTable.setController(new StationTableController(this));
        
        // Each selection change fires five actions: the table-specific handler, the either-table
        // handler, the format rebuild and both summaries.
        linkTo(null,localStationTable,BTable.selectionModified,handleLocalTableSelectionModified);
        linkTo(null,remoteStationTable,BTable.selectionModified,handleRemoteTableSelectionModified);
        
        linkTo(null,localStationTable,BTable.selectionModified,handleEitherTableSelectionModified);
        linkTo(null,remoteStationTable,BTable.selectionModified,handleEitherTableSelectionModified);
        
        linkTo(null,localStationTable,BTable.selectionModified,buildFromToLabels);
        linkTo(null,remoteStationTable,BTable.selectionModified,buildFromToLabels);
        
        linkTo(null,localStationTable,BTable.selectionModified,buildActionSummary);
        linkTo(null,remoteStationTable,BTable.selectionModified,buildActionSummary);
        linkTo(null,localStationTable,BTable.selectionModified,buildStationSummary);
        linkTo(null,remoteStationTable,BTable.selectionModified,buildStationSummary);
        
        stationLists = new BSplitPane();
        stationLists.setOrientation(BOrientation.vertical);
        stationLists.setWidget1(localStationTitlePane);
        stationLists.setWidget2(remoteStationTitlePane);
        stationLists.setMoveableDivider(false);
        
        // Shown in place of the normal content when dbadmin.exe is missing. A single centred label
        // carries both the error icon and the lexicon text.
        noDbAdminWarningPane = new BGridPane(1);
        noDbAdminWarningPane.setRowAlign(BValign.center);
        noDbAdminWarningPane.setColumnAlign(BHalign.center);
        noDbAdminWarningPane.setHalign(BHalign.center);
        noDbAdminWarningPane.setValign(BValign.center);
        noDbAdminWarningPane.setUniformColumnWidth(false);
        noDbAdminWarningPane.setUniformRowHeight(false);
        
        BLabel image = new BLabel();
        image.setImage(BImage.make("module://icons/x32/error.png"));
        image.setValign(BValign.center);
        image.setHalign(BHalign.center);
        image.setText(LexiconText.make(TYPE,"R2PlatformTool.dbAdminNotFound").getText(null));
        noDbAdminWarningPane.add(null,image);
        
        edgePane = new BEdgePane();
        edgePane.setLeft(new BNullWidget());
        edgePane.setRight(new BNullWidget());
        edgePane.setCenter(summaryOutputBorderPane);
        edgePane.setBottom(buttonPane);
        edgePane.setTop(selectionFromToPane);
        
        // Station lists sit on the left with a fixed divider at position 20.0, and the action
        // content sits on the right.
        splitPane = new BSplitPane();
        splitPane.setOrientation(BOrientation.horizontal);
        splitPane.setWidget1(stationLists);
        splitPane.setWidget2(edgePane);
        splitPane.setDividerPosition(20.0D);
        splitPane.setMoveableDivider(false);
        setContent(splitPane);
    }
    
    /**
     * For get or put, labels the left pane as local and the right pane as remote, and points the
     * arrow toward the destination: left for get, right for put. For any other action it changes
     * nothing, leaving what doHandleConvertSaveAction set.
     */
    public void doHandleGetPutAction()
    {
        if((getButton.isSelected()) || (putButton.isSelected()))
        {
            leftLabel.setText(localLabelText);
            rightLabel.setText(remoteLabelText);
            
            if(getButton.isSelected())
            {
                fromToImage.setImage(leftArrow);
            }
            else
            {
                fromToImage.setImage(rightArrow);
            }
        }
    }
    
    /**
     * For convert local, convert remote, save and the hidden empty action, labels the panes as
     * from and to and blanks the arrow. Between this method and doHandleGetPutAction, every action
     * choice sets the labels, so callers run both.
     */
    public void doHandleConvertSaveAction()
    {
            if((convertLocalButton.isSelected()) || (convertRemoteButton.isSelected()) || (saveRuntimeDBButton.isSelected())
                || (emptySelectionButton.isSelected()))
            {
                leftLabel.setText(convertFromLabelText);
                rightLabel.setText(convertToLabelText);
                fromToImage.setImage(blank);
         }
        
    }
    
    /**
     * Rebuilds the format buttons and their meta labels for the current action and selection. It
     * first collects config.db, config.xml and config.sns from the selected local station
     * directory, or else from the selected remote station's directory plus any local directory
     * with the same name. Each action then enables the formats it allows and shows each file's
     * time or the does-not-exist text. Unless SNS was auto-selected, it ends by selecting both
     * hidden empty format buttons, so a caller that wants to keep a format choice must select it
     * again afterwards.
     */
    public void doBuildFromToLabels()
    {
        
        BIFile remoteDatabaseFile = null;
        BIFile remoteXmlFile = null;
        BIFile remoteSnsFile = null;
        BIFile localDatabaseFile = null;
        BIFile localXmlFile = null;
        BIFile localSnsFile = null;
        
        // Both texts are wrapped in parentheses, matching the (last-modified) form used for files
        // that exist.
        String dbDoesNotExistText = "(" + BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.dbdoesnotexist.label","does not exist") + ")";
        String runtimeText = "(" + BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.online.label","online") + ")";
              
        
        // No action chosen: every visible format button is disabled, both groups move to their
        // empty choice and all meta labels are cleared.
        if (emptySelectionButton.isSelected())
        {
            fromXMLButton.setEnabled(false);
            fromSNSButton.setEnabled(false);
            fromDBButton.setEnabled(false);
            fromEmptyButton.setSelected(true);
            toXMLButton.setEnabled(false);
            toSNSButton.setEnabled(false);
            toDBButton.setEnabled(false);
            toEmptyButton.setSelected(true);
            fromXMLMetaLabel.setText("");
            toXMLMetaLabel.setText("");
            fromDBMetaLabel.setText("");
            toDBMetaLabel.setText("");
            fromSNSMetaLabel.setText("");
            toSNSMetaLabel.setText("");
            return;
        }     
        
        // The local selection is checked first. Only files named exactly config.db, config.xml or
        // config.sns are kept. The remote file variables stay null in this branch.
        if (!localStationTable.getSelection().isEmpty())
        {
            BDirectory localDirectory = ((LocalStationTableModel) localStationTable.getModel()).getDirectoryAt(localStationTable.getSelection().getAnchor());
            BIFile[] localFileList = localDirectory.listFiles();
            for(int i = 0; i < localFileList.length; i++)
            {
                if (localFileList[i].getFileName().equals("config.db"))
                {
                    localDatabaseFile = localFileList[i];
                }
                else if (localFileList[i].getFileName().equals("config.xml"))
                {
                    localXmlFile = localFileList[i];
                }
                else if (localFileList[i].getFileName().equals("config.sns"))
                {
                    localSnsFile = localFileList[i];
                }          	
            }
        }
        else if (!remoteStationTable.getSelection().isEmpty())
        {
            // The remote station's directory is REMOTE_STATIONS_PATH/<appName> in the daemon file
            // space. Listing it can throw ConnectException, which is handled below the same way as
            // having no selection.
            BR2StationSurrogate remoteStationSurrogate = ((RemoteStationTableModel) remoteStationTable.getModel()).getSurrogateAt(remoteStationTable.getSelection().getAnchor());
            BDaemonSession remoteSession = remoteStationSurrogate.getDaemonSession();
            FilePath remoteStationDirectoryFilePath = new FilePath(REMOTE_STATIONS_PATH.getBody() + "/" + remoteStationSurrogate.getAppName());
            
            BDaemonDirectoryStore stationDirectoryStore = null;
            try
            {
                stationDirectoryStore = BDaemonDirectoryStore.make(remoteSession.getFileSpace(), remoteStationDirectoryFilePath, false, false, false, null);
                BDirectory stationDirectory = new BDirectory(stationDirectoryStore);
                BIFile[] remoteFileList = stationDirectory.listFiles();
                for(int j = 0; j < remoteFileList.length; j++)
                {
                    if (remoteFileList[j].getFileName().equals("config.db"))
                    {
                        remoteDatabaseFile = remoteFileList[j];
                    }
                    else if (remoteFileList[j].getFileName().equals("config.xml"))
                    {
                        remoteXmlFile = remoteFileList[j];
                    }
                    else if (remoteFileList[j].getFileName().equals("config.sns"))
                    {
                        remoteSnsFile = remoteFileList[j];
                    }             	
                }
                //Search the local stations to see if there is an existing local copy
                
                FilePath localStationFilePath = new FilePath(options.getLocalR2Installation() + "/stations/" + remoteStationSurrogate.getAppName());
                // A local directory with the same station name supplies the local-side files.
                // Without one, the local variables stay null and the labels below show the
                // does-not-exist text.
                BDirectory localStationDirectory = (BDirectory) BFileSystem.INSTANCE.findFile(localStationFilePath);
                if (localStationDirectory == null)
                {
                    localDatabaseFile = null;
                    localXmlFile = null;
                    localSnsFile = null;
                }
                else
                {
                    BIFile[] localFileList = localStationDirectory.listFiles();
                    for(int i = 0; i < localFileList.length; i++)
                    {
                        if (localFileList[i].getFileName().equals("config.db"))
                        {
                            localDatabaseFile = localFileList[i];
                        }
                        else if (localFileList[i].getFileName().equals("config.xml"))
                        {
                            localXmlFile = localFileList[i];
                        }
                        else if (localFileList[i].getFileName().equals("config.sns"))
                        {
                            localSnsFile = localFileList[i];
                        }
                    }
                }
            }
            catch(ConnectException ce)
            {
                // A lost connection leaves the same reset state as having no selection, so no
                // format can be chosen for an unreachable host.
                fromXMLButton.setEnabled(false);
                fromSNSButton.setEnabled(false);
                fromDBButton.setEnabled(false);
                fromEmptyButton.setSelected(true);
                toXMLButton.setEnabled(false);
                toSNSButton.setEnabled(false);
                toDBButton.setEnabled(false);
                toEmptyButton.setSelected(true);
                fromXMLMetaLabel.setText("");
                toXMLMetaLabel.setText("");
                fromDBMetaLabel.setText("");
                toDBMetaLabel.setText("");
                fromSNSMetaLabel.setText("");
                toSNSMetaLabel.setText("");                
                return;
            }
            
            
                    
        }
        else
        {
            // Neither table has a selection: apply the same reset as for the empty action.
            fromXMLButton.setEnabled(false);
            fromSNSButton.setEnabled(false);
            fromDBButton.setEnabled(false);
            fromEmptyButton.setSelected(true);
            toXMLButton.setEnabled(false);
            toSNSButton.setEnabled(false);
            toDBButton.setEnabled(false);
            toEmptyButton.setSelected(true);
            fromXMLMetaLabel.setText("");
            toXMLMetaLabel.setText("");
            fromDBMetaLabel.setText("");
            toDBMetaLabel.setText("");
            fromSNSMetaLabel.setText("");
            toSNSMetaLabel.setText("");
            return;
        }
        
        // Set only when an SNS button is selected automatically below, which happens for get with
        // a remote config.sns or for saving an sns runtime database. Otherwise the final step
        // clears both format choices.
        boolean toSnsSelected = false;
        
        if (convertLocalButton.isSelected())
        //if local conversion
        {
            // Local conversion reads from the collected local files. Every target format is
            // enabled, but a source format only when its file exists. Both meta labels of a format
            // show the same local file's time, because source and target are the same station
            // directory.
            BIFile fromXml = localXmlFile;
            BIFile fromSns = localSnsFile;
            BIFile fromDb = localDatabaseFile;
            
      
            //fill in from XML pane
            if (fromXml != null)            	
            {
                fromXMLButton.setEnabled(true);
                toXMLButton.setEnabled(true);
                fromXMLMetaLabel.setText("("+ fromXml.getLastModified() + ")");
                toXMLMetaLabel.setText("("+ fromXml.getLastModified() + ")");
            }
            else
            {
                // A missing source file still leaves that format enabled as a target.
                toXMLButton.setEnabled(true);
                fromXMLButton.setEnabled(false);
                fromXMLMetaLabel.setText(dbDoesNotExistText);
                toXMLMetaLabel.setText(dbDoesNotExistText);
            }
            
            if (fromSns != null)            	
            {
                fromSNSButton.setEnabled(true);
                toSNSButton.setEnabled(true);
                fromSNSMetaLabel.setText("("+ fromSns.getLastModified() + ")");
                toSNSMetaLabel.setText("("+ fromSns.getLastModified() + ")"); 
            }
            else
            {
                toSNSButton.setEnabled(true);
                fromSNSButton.setEnabled(false);
                fromSNSMetaLabel.setText(dbDoesNotExistText);
                toSNSMetaLabel.setText(dbDoesNotExistText);
            }
            
            if (fromDb != null)            	
            {
                fromDBButton.setEnabled(true);
                toDBButton.setEnabled(true);
                fromDBMetaLabel.setText("("+ fromDb.getLastModified() + ")");
                toDBMetaLabel.setText("("+ fromDb.getLastModified() + ")");
            }
            else
            {
                toDBButton.setEnabled(true);
                fromDBButton.setEnabled(false);
                fromDBMetaLabel.setText(dbDoesNotExistText);    
                toDBMetaLabel.setText(dbDoesNotExistText);
            }
        }
        else if (putButton.isSelected())
        {
            // Put sends the local file to the remote station, so a local format is enabled only
            // when its file exists.
            if (localXmlFile != null)            	
            {
                fromXMLMetaLabel.setText("("+ localXmlFile.getLastModified() + ")");
                fromXMLButton.setEnabled(true);
            }
            else
            {
                fromXMLMetaLabel.setText(dbDoesNotExistText);
                fromXMLButton.setEnabled(false);
            }
            
            if (localSnsFile != null)            	
            {
                fromSNSMetaLabel.setText("("+ localSnsFile.getLastModified() + ")");
                fromSNSButton.setEnabled(true);
            }
            else
            {
                fromSNSMetaLabel.setText(dbDoesNotExistText); 
                fromSNSButton.setEnabled(false);
            }
            
            if (localDatabaseFile != null)            	
            {
                fromDBMetaLabel.setText("("+ localDatabaseFile.getLastModified() + ")");
                fromDBButton.setEnabled(true);
            }
            else
            {
                fromDBMetaLabel.setText(dbDoesNotExistText); 
                fromDBButton.setEnabled(false);
            }         
                       
            // With a remote station selected, only SNS is enabled as the target; otherwise all
            // three targets are enabled. The remote meta labels below show remote file times,
            // which stay null unless a remote station was selected.
            if (!remoteStationTable.getSelection().isEmpty())
            {
                toXMLButton.setEnabled(false);
                toSNSButton.setEnabled(true);
                toDBButton.setEnabled(false);
            }
            else
            {
                toXMLButton.setEnabled(true);
                toSNSButton.setEnabled(true);
                toDBButton.setEnabled(true);
            }
            if (remoteXmlFile != null)            	
            {
                toXMLMetaLabel.setText("("+ remoteXmlFile.getLastModified() + ")");
            }
            else
            {
                toXMLMetaLabel.setText(dbDoesNotExistText);
            }
            
            if (remoteSnsFile != null)            	
            {
                toSNSMetaLabel.setText("("+ remoteSnsFile.getLastModified() + ")");
            }
            else
            {
                toSNSMetaLabel.setText(dbDoesNotExistText);
            }
            
            if (remoteDatabaseFile != null)            	
            {
                toDBMetaLabel.setText("("+ remoteDatabaseFile.getLastModified() + ")");
            }
            else
            {
                toDBMetaLabel.setText(dbDoesNotExistText);
            }
        }
        else if (getButton.isSelected())
        {
            // Get fetches a remote file into the local station. All three local formats are
            // enabled as the final local format. On the remote side, SNS is enabled only when
            // config.sns exists there.
            fromXMLButton.setEnabled(true);
            fromSNSButton.setEnabled(true);
            fromDBButton.setEnabled(true);
            
            if (localXmlFile != null)            	
            {
                fromXMLMetaLabel.setText("("+ localXmlFile.getLastModified() + ")");
            }
            else
            {
                fromXMLMetaLabel.setText(dbDoesNotExistText);
            }
            
            if (localSnsFile != null)            	
            {            	
                fromSNSMetaLabel.setText("("+ localSnsFile.getLastModified() + ")");
            }
            else
            {
                fromSNSMetaLabel.setText(dbDoesNotExistText); 
            }
            
            if (localDatabaseFile != null)            	
            {
                fromDBMetaLabel.setText("("+ localDatabaseFile.getLastModified() + ")");
            }
            else
            {
                fromDBMetaLabel.setText(dbDoesNotExistText); 
            }         
            
            // An existing remote config.sns is selected immediately, and toSnsSelected stops the
            // final step from clearing that choice.
            if (remoteSnsFile != null)            	
            {
                toSNSMetaLabel.setText("("+ remoteSnsFile.getLastModified() + ")");
                toSNSButton.setEnabled(true);
                toSNSButton.setSelected(true);
                toSnsSelected = true;
            }
            else
            {
                toSNSMetaLabel.setText(dbDoesNotExistText);
                toSNSButton.setEnabled(false);
            }
        }
        else if (convertRemoteButton.isSelected())
        {
            
        }
        else if (saveRuntimeDBButton.isSelected())
        {
             // The remote station's current database format decides which single format is
             // offered. The source shows the online text, and the target shows the remote file's
             // time or the does-not-exist text, with the target enabled in both cases. Only the
             // sns case preselects both buttons, and a format other than db, sns or xml changes no
             // button.
             String currentDbType = ((RemoteStationTableModel) remoteStationTable.
                     getModel()).getSurrogateAt(remoteStationTable.getSelection().getAnchor()).getDbFormat();
                         
             if (currentDbType.equals("db"))
             {            	
                 fromDBButton.setEnabled(true);
            	 fromDBMetaLabel.setText(runtimeText);
                 fromXMLButton.setEnabled(false);
                 fromXMLMetaLabel.setText("");
                 fromSNSButton.setEnabled(false);
                 fromSNSMetaLabel.setText("");
                 
                 if (remoteDatabaseFile != null)
                 {
                	 toDBMetaLabel.setText("("+ remoteDatabaseFile.getLastModified() + ")");
                     toDBButton.setEnabled(true);
                 }
                 else
                 {
               	     toDBMetaLabel.setText(dbDoesNotExistText);
                     toDBButton.setEnabled(true);
                 }
                 
                 toSNSMetaLabel.setText("");
                 toSNSButton.setEnabled(false);
                 toXMLMetaLabel.setText("");
                 toXMLButton.setEnabled(false);
             }
             else if (currentDbType.equals("sns"))
             {
            	 fromSNSButton.setEnabled(true);
            	 fromSNSMetaLabel.setText(runtimeText);
            	 fromXMLButton.setEnabled(false);
            	 fromXMLMetaLabel.setText("");
            	 fromDBButton.setEnabled(false);
            	 fromDBMetaLabel.setText("");
            	  
                 if (remoteSnsFile != null)
                 {
                	 toSNSMetaLabel.setText("("+ remoteSnsFile.getLastModified() + ")");
                     toSNSButton.setEnabled(true);
                 }
                 else
                 {
               	     toSNSMetaLabel.setText(dbDoesNotExistText);
                     toSNSButton.setEnabled(true);
                 }
                 
            	 
            	 toDBMetaLabel.setText("");
            	 toDBButton.setEnabled(false);
            	 toXMLMetaLabel.setText("");
                 toXMLButton.setEnabled(false);                   
                 
                 toSnsSelected = true;
                 fromSNSButton.setSelected(true);
                 toSNSButton.setSelected(true);
             }
             else if (currentDbType.equals("xml"))
             {
            	 fromXMLButton.setEnabled(true);
            	 fromXMLMetaLabel.setText(runtimeText);
            	 fromDBButton.setEnabled(false);
            	 fromDBMetaLabel.setText("");
            	 fromSNSButton.setEnabled(false);
            	 fromSNSMetaLabel.setText("");
                 
                 if (remoteXmlFile != null)
                 {
                	 toXMLMetaLabel.setText("("+ remoteXmlFile.getLastModified() + ")");
                     toXMLButton.setEnabled(true);
                 }
                 else
                 {
               	     toXMLMetaLabel.setText(dbDoesNotExistText);
                     toXMLButton.setEnabled(true);
                 }
                 
                 toSNSMetaLabel.setText("");
                 toSNSButton.setEnabled(false);
                 toDBMetaLabel.setText("");
                 toDBButton.setEnabled(false);
             }
          
        }
        else if (emptySelectionButton.isSelected())
        {
            
        }
          
        // Clears both format choices unless SNS was auto-selected, so each rebuild starts with no
        // format chosen.
        if (toSnsSelected == false)
        {
            fromEmptyButton.setSelected(true);
            toEmptyButton.setSelected(true);
        }
        
    }
    
    /**
     * Builds the station line as <station text> <name> <on text> <host>: <status>. The remote
     * selection is read first. A local station's host is this machine and its status is the idle
     * display tag. With nothing selected, the no-selection text takes the place of the name, host
     * and status.
     */
    public void doBuildStationSummary()
    {
        
        String actionSelectionText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.stationSummary.noselection");
        StringBuffer summaryToolText = new StringBuffer();
        String stationName = null;
        String hostName = null;
        String statusName = null;
        boolean stationSelected = true;
        
        if  (!remoteStations.getSelection().isEmpty())
        {
            BR2StationSurrogate selectedStation = ((RemoteStationTableModel) remoteStationTable.
                    getModel()).getSurrogateAt(remoteStationTable.getSelection().getAnchor());
            
            stationName = selectedStation.getAppName();
            hostName = selectedStation.getDaemonSession().getRemoteAddressString();
            statusName = selectedStation.getAppStatus().getDisplayTag(null);        	
        
        }
        else if  (!localStations.getSelection().isEmpty())
        {
            BDirectory selectedDirectory = ((LocalStationTableModel) localStationTable.getModel()).getDirectoryAt(localStationTable.getSelection().getAnchor());
          
            stationName = selectedDirectory.getFileName();
            hostName = NreLib.getLocalHost().getHostName();
            statusName = BStationStatus.idle.getDisplayTag(null);
        }
        else
        {
        	summaryToolText = new StringBuffer(actionSelectionText);
        	stationSelected = false;
        }
        
        if (stationSelected)
        {
            summaryToolText.append(stationName);
            summaryToolText.append(' ');
            summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.stationSummary.on"));
            summaryToolText.append(' ');
            summaryToolText.append(hostName);
            summaryToolText.append(": ");
            summaryToolText.append(statusName);
        }
        
        StringBuffer labelBuffer = new StringBuffer();
        labelBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.stationSummary.station"));
        labelBuffer.append(' ');
        stationSummaryLabel.setText(labelBuffer.toString() + summaryToolText.toString());
        
    }
    
    /**
     * Builds the action line and decides whether Apply is enabled. Apply is disabled when any
     * radio group is on its hidden empty choice, when no table has an anchored selection, when a
     * needed format is not chosen, or when a local conversion has the same source and target
     * format. The labelled block lets each missing-format case replace the text with the
     * no-selection message and jump straight to setting the label and the button.
     */
    public void doBuildActionSummary()
    {
        String actionSelectionText = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.noselection");
        StringBuffer summaryToolText = new StringBuffer();
         boolean applyButtonEnabled = true;
        boolean default2Remote = false;
        
        summary:
        {
        // The three empty checks come first, so any group on its hidden choice produces the
        // no-selection text.
        if (emptySelectionButton.isSelected())
        {
        	summaryToolText.append(actionSelectionText);
        	applyButtonEnabled = false;
        }
        else if (toEmptyButton.isSelected())
        {
        	summaryToolText.append(actionSelectionText);
        	applyButtonEnabled = false;
        }
        else if (fromEmptyButton.isSelected())
        {
        	summaryToolText.append(actionSelectionText);
        	applyButtonEnabled = false;
        }
        //Station(s) exists
        else if (!localStationTable.getSelection().isEmpty() && (localStationTable.getSelection().getAnchor() != -1) || (!remoteStationTable.getSelection().isEmpty() && (remoteStationTable.getSelection().getAnchor() != -1)))
        {
        	// default2Remote marks that only the remote table is anchored. The save branch uses it
        	// to name the remote host instead of this machine.
        	if ((localStationTable.getSelection().getAnchor() == -1) || (localStationTable.getSelection().isEmpty()))
        	{
        		default2Remote = true;
        	}
        	
            // Put reads as <transfer> <from format> <on> <local host> <to> <to format> <on>
            // <remote host>. A missing format on either side replaces the text with the
            // no-selection message and disables Apply.
            if (putButton.isSelected())
            {
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.transfer"));
            	summaryToolText.append(' ');
            	String fromFormat = null;
            	if (fromXMLButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (fromDBButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (fromSNSButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
            		applyButtonEnabled = false;
                	summaryToolText =  new StringBuffer(actionSelectionText);
                	break summary;
        		 
            	}
            	summaryToolText.append(fromFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	summaryToolText.append(NreLib.getLocalHost().getHostName());
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.to"));
            	summaryToolText.append(' ');
            	String toFormat = null;
            	if (toXMLButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (toDBButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (toSNSButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
                	applyButtonEnabled = false;
                	
            	summaryToolText =  new StringBuffer(actionSelectionText);
            	break summary;
            	}
            	summaryToolText.append(toFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	summaryToolText.append(getRemoteHostString());
            	summaryToolText.append(' ');
            }
            else if (getButton.isSelected())
            {
            	// Get names the remote side first, <transfer> <to format> <on> <remote host> <to>
            	// <from format> <on> <local host>, because the right pane is the remote side in
            	// get mode.
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.transfer"));
            	summaryToolText.append(' ');
            	String toFormat = null;
            	if (toXMLButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (toDBButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (toSNSButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
                	applyButtonEnabled = false;
                	summaryToolText =  new StringBuffer(actionSelectionText);
                	break summary;
            	}
            	
            	summaryToolText.append(toFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	summaryToolText.append(getRemoteHostString());
            	
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.to"));
            	summaryToolText.append(' ');
            	String fromFormat = null;
            	if (fromXMLButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (fromDBButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (fromSNSButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
                	applyButtonEnabled = false;
                	
                	summaryToolText =  new StringBuffer(actionSelectionText);
                	break summary;
            	}
            	summaryToolText.append(fromFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	summaryToolText.append(NreLib.getLocalHost().getHostName());
            	summaryToolText.append(' ');
            }
            else if (convertLocalButton.isSelected())
            {
            	// Local conversion names this machine on both sides. For example, XML to DB reads
            	// as the convert text, XML, on, host, to, DB, on, host. Choosing XML on both sides
            	// keeps that text but disables Apply.
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.covert"));
            	summaryToolText.append(' ');
            	String fromFormat = null;
            	if (fromXMLButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (fromDBButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (fromSNSButton.isSelected())
            	{
            		fromFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
                	applyButtonEnabled = false;
                	
                	summaryToolText =  new StringBuffer(actionSelectionText);
                	break summary;
            	}
            	summaryToolText.append(fromFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	String hostName = null;
            	if (convertLocalButton.isSelected())
            	{
            		hostName = NreLib.getLocalHost().getHostName();
            	}
            	summaryToolText.append(hostName);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.to"));
            	summaryToolText.append(' ');
            	String toFormat = null;
            	if (toXMLButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
            	}
            	else if (toDBButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
            	}
            	else if (toSNSButton.isSelected())
            	{
            		toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
            	}            	
            	else
            	{
                	applyButtonEnabled = false;
                	
                	summaryToolText =  new StringBuffer(actionSelectionText);
                	break summary;
            	}
            	summaryToolText.append(toFormat);
            	summaryToolText.append(' ');
            	summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
            	summaryToolText.append(' ');
            	summaryToolText.append(hostName);
            	summaryToolText.append(' ');
            	
            	// fromFormat and toFormat are lexicon labels here. Equal labels mean the same
            	// format on both sides and nothing to convert.
            	if (fromFormat.equals(toFormat))  
            	{
            		applyButtonEnabled = false;
            	}
            }
            else if (convertRemoteButton.isSelected())
            {
            	
            }
            else if (saveRuntimeDBButton.isSelected())
            {
                // Save names only the target format and a host: the remote host when only the
                // remote table is anchored, otherwise this machine.
                summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.saveruntimedatabase"));
                summaryToolText.append(' ');
                summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.to"));
                summaryToolText.append(' ');
                String toFormat = null;
                if (toXMLButton.isSelected())
                {
                    toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.XML.label");
                }
                else if (toDBButton.isSelected())
                {
                    toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.DB.label");
                }
                else if (toSNSButton.isSelected())
                {
                    toFormat = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.SNS.label"); 
                }               
                else
                {
                    applyButtonEnabled = false;
                    
                    summaryToolText =  new StringBuffer(actionSelectionText);
                    break summary;
                }
                summaryToolText.append(toFormat);
                summaryToolText.append(' ');
                summaryToolText.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.on"));
                summaryToolText.append(' ');
                String hostName = null;
                if (default2Remote)
                {
                	hostName = getRemoteHostString();
                }
                else
                {
                	hostName = NreLib.getLocalHost().getHostName();
                }
                summaryToolText.append(hostName);
            }
            else
            {
                summaryToolText.append(actionSelectionText);
                applyButtonEnabled = false;
            }
        }
        else
        {
            applyButtonEnabled = false;
        	summaryToolText = new StringBuffer(actionSelectionText);
        }
        }
        
        // The action prefix and a space go in front of whatever text the labelled block produced.
        StringBuffer labelBuffer = new StringBuffer();
        labelBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.action"));
        labelBuffer.append(' ');
        actionSummaryLabel.setText(labelBuffer.toString() + summaryToolText.toString());
        
        // Apply's state follows the most recent rebuild, so every path that changes radios or
        // selections ends by calling doBuildActionSummary.
        applyButton.setEnabled(applyButtonEnabled);
    }

    /**
     * Reloads both station lists. Remote surrogates are re-read from the current daemon session
     * and local directories from <install>/stations. Each model refresh re-runs its selection
     * handler with ignoreEvent false, so the user's radio choices survive the reload.
     */
    public void doRefresh() 
    {
        remoteStations.refreshApps(getDaemonSession());
        FilePath localStationsFilePath = new FilePath(options.getLocalR2Installation() + "/stations");
        BDirectory localStationsBDirectory = (BDirectory) BFileSystem.INSTANCE.findFile(localStationsFilePath);
        localStations.refreshDirs(localStationsBDirectory);
    }

    
    /**
     * Table model over local station directories. Rows are LocalStationTableRow objects held in an
     * Array that each refresh replaces as a whole under listMonitor.
     */
    private static class LocalStationTableModel
        extends TableModel
    {
        private Array list;
        private Object listMonitor;
        private final BR2DbAdministration administration;
        
        public LocalStationTableModel(BR2DbAdministration administration)
        {
            this.administration = administration;
            listMonitor = new Object();
        }

        /**
         * Zero rows until the first successful refresh, while list is still null.
         */
        public int getRowCount()
        {
            synchronized (listMonitor)
            {
                return list == null ? 0 : list.size();
            }
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int columns)
        {
            // Column names come from the lexicon keys ending in column0.label and column1.label,
            // which the remote model shares.
            return BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.column" + columns + ".label");
        }

        /**
         * Column 0 is the directory name and column 1 the status text. Any other column, or a list
         * that is not loaded yet, gives null.
         */
        public Object getValueAt(int rows, int columns)
        {
            synchronized (listMonitor)
            {
                if(list == null)
                    return null;
                LocalStationTableRow filelist = (LocalStationTableRow)list.get(rows);
                if(columns == 0)
                    return filelist.getStationName();
                if(columns == 1)
                    return filelist.getStatus();
                else
                    return null;
            }
        }
       
        
        /**
         * Maps a row index, usually a selection anchor, to its directory. Returns null until the
         * list is loaded.
         */
        public BDirectory getDirectoryAt(int rows)
        {
            synchronized (listMonitor)
            {
                if(list == null)
                    return null;
                LocalStationTableRow dir = (LocalStationTableRow)list.get(rows);
                return dir.getCurrentDirectory();                
            }
        }

        public void loadValue(BDirectory dir)
        {
            refreshDirs(dir);
        }

        /**
         * Rebuilds the rows from the immediate subdirectories of dir, skipping plain files and
         * directories whose names start with temp_transfer_. After replacing the list it redraws
         * the table, re-runs the local selection handler with ignoreEvent false, and rebuilds both
         * summaries, so radio choices are kept. A null dir changes nothing, and an exception is
         * logged instead of thrown.
         */
        public void refreshDirs(BDirectory dir)
        {
            synchronized(listMonitor)
            {
                try
                {
                    if(dir != null)
                    {
                        Array rows = new Array(LocalStationTableRow.class);
                        BIFile filelist[] = dir.listFiles();
                        for(int i = 0; i < filelist.length; i++)
                            if(filelist[i].isDirectory())
                            {
                                // ApplyCommand's get branch creates these directories for its
                                // temporary conversions, naming them temp_transfer_ followed by
                                // the current time in milliseconds.
                                if (!filelist[i].getFileName().startsWith("temp_transfer_"))
                                {
                                    rows.add(administration.new LocalStationTableRow((BDirectory)filelist[i]));
                                }
                            }
                        list = rows;
                        updateTable(true);
                        administration.doHandleLocalTableSelectionModifiedImpl(false);
                        administration.doBuildActionSummary();
                        administration.doBuildStationSummary();                
                    }
                }
                catch(Exception e)
                {
                    log.error("Error loading local station list", e);
                }
            }
        }
    }
    
    /**
     * Same structure as the local model, but each row wraps a station surrogate built from the
     * daemon session.
     */
    private static class RemoteStationTableModel
        extends TableModel
    {
        private Array list; //array of RemoteStationTableRow
        private Object listMonitor;
        private final BR2DbAdministration administration;
        
        public RemoteStationTableModel(BR2DbAdministration administration)
        {
            this.administration = administration;
            list = null;
            listMonitor = new Object();
        }

        public int getRowCount()
        {
            synchronized (listMonitor)
            {
                return list == null ? 0 : list.size();
            }
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int columns)
        {
            return BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.column" + columns + ".label");
        }

        public Object getValueAt(int rows, int columns)
        {
            synchronized (listMonitor)
            {
                if(list == null)
                    return null;
                RemoteStationTableRow filelist = (RemoteStationTableRow)list.get(rows);
                if(columns == 0)
                    return filelist.getStationName();
                if(columns == 1)
                    return filelist.getStatus();
                else
                    return null;
            }
        }

        public void loadValue(BDaemonSession session)
        {
            refreshApps(session);
        }

        /**
         * Maps a row index, usually the selection anchor, to its surrogate. Returns null until the
         * list is loaded.
         */
        public BR2StationSurrogate getSurrogateAt(int rows)
        {
            synchronized (listMonitor)
            {
                if(list == null)
                    return null;
                RemoteStationTableRow app = (RemoteStationTableRow)list.get(rows);
                return app.getCurrentSurrogate();
            }
        }

        /**
         * Builds one row for each surrogate that BR2StationSurrogate.makeAll returns for the
         * session. It then redraws the table, re-runs the remote selection handler with
         * ignoreEvent false and rebuilds both summaries, so radio choices are kept. A null session
         * changes nothing, and failures are logged.
         */
        public void refreshApps(BDaemonSession session)
        {
            synchronized(listMonitor)
            {
                try
                {
                    if(session != null)
                    {
                        Array rows = new Array(RemoteStationTableRow.class);
                        BR2StationSurrogate apps[] = BR2StationSurrogate.makeAll(session);
                        for(int i = 0; i < apps.length; i++)
                            rows.add(administration.new RemoteStationTableRow(apps[i]));
                        list = rows;
                        updateTable(true);
                        administration.doHandleRemoteTableSelectionModifiedImpl(false);
                        administration.doBuildActionSummary();
                        administration.doBuildStationSummary();
                    }
                }
                catch(Exception e)
                {
                    log.error("Error loading remote station list", e);
                }
            }
        }
    }
    
    /**
     * Row for one local station directory. The status column shows the idle display tag for every
     * row.
     */
    public class LocalStationTableRow
    {
        private BDirectory currentDirectory;

        public LocalStationTableRow(BDirectory currentDirectory)
        {
            this.currentDirectory = currentDirectory;
        }

        /**
         * Replaces the directory that this row shows.
         */
        public void setCurrentSurrogate(BDirectory currentDirectory)
        {
            this.currentDirectory = currentDirectory;
        }

        public BDirectory getCurrentDirectory()
        {
            return currentDirectory;
        }

        public String getStationName()
        {
            return currentDirectory.getFileName();
        }

        public String getStatus()
        {            
            return BStationStatus.idle.getDisplayTag(null);
        }

    }

    /**
     * Row for one remote station surrogate. Name and status are read from the surrogate on every
     * call, so updateTable shows whatever the surrogate currently reports.
     */
    public class RemoteStationTableRow
    {
        private BR2StationSurrogate currentStation;

        public RemoteStationTableRow(BR2StationSurrogate currentStation)
        {
            this.currentStation = currentStation;
        }

        public void setCurrentSurrogate(BR2StationSurrogate currentStation)
        {
            this.currentStation = currentStation;
        }

        public BR2StationSurrogate getCurrentSurrogate()
        {
            return currentStation;
        }

        public String getStationName()
        {
            return currentStation.getAppName();
        }

        public String getStatus()
        {            
            return currentStation.getAppStatus().getDisplayTag(null);
        }

    }
    
    /**
     * Reads the whole response body into memory in 1024-byte chunks and returns it as a string in
     * the platform default charset, or null on any exception. The 401 handling in ApplyCommand
     * calls it so the body is consumed before the next request is sent on the same connection.
     */
    private String readFully(HttpConnection conn)
    {
        try
        {
            byte[] buf = new byte[1024];
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf, 0, 1024)) > 0) {
                out.write(buf, 0, n);
            }
            
            return out.toString();
        }
        catch(Exception e)
        {
            return null;
        }

    }
    

    /**
     * Opens a popup of station commands from a cell popup in either table.
     */
    private static class StationTableController
        extends TableController
    {
        private final BR2DbAdministration administration;

        /**
         * Builds Start, Stop, Kill, Restart and the output dialog command, all disabled. With a
         * remote station selected, each command is enabled from the station's status ordinal and
         * host properties. With only a local station selected, the same menu opens with every
         * command disabled. With no selection, no menu opens.
         */
        protected void cellPopup(BMouseEvent mouseEvent, int i, int j)
        {
            StartCommand startCommand = new StartCommand(administration);
            StopCommand stopCommand = new StopCommand(administration);
            KillCommand killCommand = new KillCommand(administration);
            RestartCommand restartCommand = new RestartCommand(administration);
            OutputDialogCommand outputDialogCommand = new OutputDialogCommand(this.getShell()); 
            
            startCommand.setEnabled(false);
            stopCommand.setEnabled(false);
            killCommand.setEnabled(false);
            restartCommand.setEnabled(false);
            outputDialogCommand.setEnabled(false);
            
            BTable table = null;
            if (!(administration.remoteStationTable.getSelection().isEmpty()))
            {
                table = administration.remoteStationTable;
                BR2StationSurrogate currentStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
                //start enabled if setting is idle
                if (currentStation.getAppStatus().getOrdinal() == 0)
                {
                    startCommand.setEnabled(true);
                }
                //stop is not offered for qnx hosts
                if (!(currentStation.getDaemonSession().getHostProperties().getOsName().toLowerCase().startsWith("qnx")))
                {
                    stopCommand.setEnabled(true);
                }
                //restart the station if the host allows it.
                if (currentStation.getDaemonSession().getHostProperties().getAllowStationRestart())
                {
                    restartCommand.setEnabled(true);
                }
                //only kill the station if it is not stopped or quiescent
                if ((currentStation.getAppStatus().getOrdinal() == 2) || (currentStation.getAppStatus().getOrdinal() == 1) || (currentStation.getAppStatus().getOrdinal() == 3))
                {
                    killCommand.setEnabled(true);
                }
                // The output dialog is bound to the station's own daemon session and app before it
                // is enabled.
                outputDialogCommand.setSession(currentStation.getDaemonSession());
                outputDialogCommand.loadApp(currentStation);
                outputDialogCommand.setEnabled(true);
            }
            else if (!(administration.localStationTable.getSelection().isEmpty()))
            {
                table = administration.localStationTable;
            }
            else
            {
                return;
            }    
                
                BMenu popup = new BMenu();
                popup.add(null, new BActionMenuItem(startCommand), null);
                popup.add(null, new BActionMenuItem(stopCommand), null);
                popup.add(null, new BActionMenuItem(killCommand), null);
                popup.add(null, new BActionMenuItem(restartCommand), null);
                popup.add(null, new BActionMenuItem(outputDialogCommand), null);
                // The menu opens over whichever table holds the selection, at the mouse position.
                popup.open(table, mouseEvent.getX(), mouseEvent.getY());
            
        }

        private StationTableController(BR2DbAdministration administration)
        {
            this.administration = administration;
        }
    }

    
    /**
     * Runs the selected action when Apply is pressed. As an AsyncCommand, its work is done in
     * doInvokeAsync. It reads every choice from the view's radio buttons and table selection when
     * it runs and reports progress by appending lexicon texts to actionOutputPane.
     */
    static class ApplyCommand
    extends AsyncCommand
    {
    
        private final BR2DbAdministration administration;
     
        
        ApplyCommand(BR2DbAdministration administration)
        {
            super(administration, BR2PlatformTool.LEX.getText("R2PlatformTool.dbadmin.apply.label"));
            this.administration = administration;
        }
        
        /**
         * Dispatches on the selected action button. Put converts locally when the formats differ,
         * then sends the file to the remote station. Get may first ask a running station to save,
         * then fetches the file and converts it locally. Save asks the running station to write
         * its database and waits for the file to change. Local conversion runs dbadmin in place.
         * Put, get and local conversion end by rebuilding the format labels and selecting again
         * the formats that were chosen.
         */
        public void doInvokeAsync()
        {
            if (administration.putButton.isSelected())
            {
                BR2StationSurrogate remoteStation = null;
                
                administration.actionOutputPane.clearValue();
                administration.actionOutputPane.clear();
                
                if (!administration.remoteStationTable.getSelection().isEmpty())
                {
                    remoteStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
                    
                    String stationName = remoteStation.getAppName();
                    
                    String fromDbFormat = null;
                    if (administration.fromXMLButton.isSelected())
                    {
                        fromDbFormat = "xml";
                    }
                    else if (administration.fromSNSButton.isSelected())
                    {
                        fromDbFormat = "sns";
                    }
                    else if (administration.fromDBButton.isSelected())
                    {
                        fromDbFormat = "db";
                    }
                    
                    
                    String toDbFormat = null;
                    if (administration.toXMLButton.isSelected())
                    {
                        toDbFormat = "xml";
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                        toDbFormat = "sns";
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                        toDbFormat = "db";
                    }
                    
                    // fileExisted records whether the local config.<to> existed before conversion.
                    // When it did not, the file dbadmin creates is deleted after the transfer,
                    // which leaves the local station as it was.
                    boolean fileExisted = false;
                                    
                    // Example: station plant1 with target sns gives
                    // <install>/stations/plant1/config.sns, which is the file sent to the remote
                    // station.
                    FilePath localStationPath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + remoteStation.getAppName() + "/config." + toDbFormat);
                    BIFile localStationFile = BFileSystem.INSTANCE.findFile(localStationPath);
                    
                    if (localStationFile != null)
                    {
                        fileExisted = true;
                    }
                    
                    // When the formats are equal, dbadmin is skipped and the existing local file
                    // is sent unchanged.
                    if (!fromDbFormat.equals(toDbFormat))
                    {
                        // Arguments are the tool path, the station name, c, the source format, the
                        // target format, then /v, /q and /doOut. For plant1 from xml to sns:
                        // [dbadmin path, plant1, c, xml, sns, /v, /q, /doOut].
                        Array dbAdminArgs = new Array(String.class);
                      
                        dbAdminArgs.add(administration.dbAdminFile.getPath());
                        dbAdminArgs.add(stationName);
                        dbAdminArgs.add("c");
                        dbAdminArgs.add(fromDbFormat);
                        dbAdminArgs.add(toDbFormat);
                             
                        try
                        {
                            dbAdminArgs.add("/v");
                            dbAdminArgs.add("/q");
                            dbAdminArgs.add("/doOut");
                                                    
                            //make a ProcessBuilder
                            ProcessBuilder builder = new ProcessBuilder((String[])dbAdminArgs.trim());
                            
                            builder.redirectErrorStream();
                            
                            //set the working directory
                            builder.directory(administration.dbAdminFile.getParentFile().getParentFile());
                            
                            // The working directory is the grandparent of dbadmin.exe, which is
                            // <install>/nre for <install>/nre/bin/dbadmin.exe. Output streams into
                            // the pane while the process runs; waitFor blocks this command until
                            // dbadmin exits, and updates stop after that.
                            Process convert = builder.start();
                            
                            
                            administration.actionOutputPane.setProcess(convert);
                            administration.actionOutputPane.load();
                            
                            convert.waitFor();
                            administration.actionOutputPane.stopUpdates();
                            // A non-zero exit code becomes an IOException, so it is reported like
                            // a launch failure and no transfer is attempted.
                            if (convert.exitValue() != 0)
                            {
                                throw new IOException("dbadmin exit code " + convert.exitValue());
                            }
                        }
                        catch (IOException ioe)
                        {
                            // Each failure appends the failure text and the exception message to
                            // the pane and ends the command without a transfer.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ioe.getMessage());
                            return;
                            
                        }
                        catch (InterruptedException ie)
                        {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ie.getMessage());
                            return;    
                        }
                        catch (Exception e)
                        {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + e.getMessage());
                            return;
                        }
                        
                        
                        
                    }
                    
                    // The transfer message carries one element that copies the local file to
                    // REMOTE_STATIONS_PATH/<appName>/config.<to> in the remote station's file
                    // space.
                    FileTransferMessage fileTransferMessage = new FileTransferMessage(remoteStation.getDaemonSession().getFileSpace());
                    FilePath remoteStationPath = new FilePath(REMOTE_STATIONS_PATH.getBody() + "/" + remoteStation.getAppName() + "/config."+ toDbFormat);
                    
                    if (!fileExisted)
                    {
                        // Looked up again because the file did not exist before the conversion
                        // created it.
                        localStationFile = BFileSystem.INSTANCE.findFile(localStationPath);
                    }                    
                    
                    fileTransferMessage.addElement(new FileFileTransferElement(remoteStationPath, localStationFile, remoteStation.getDaemonSession().getFileSpace()));
                    
                    try
                    {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.attempting"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n");
                       
                        // Runs the transfer over the station's daemon session. Connection and
                        // authentication failures append a message and end the command.
                        DaemonFileUtil.transfer(remoteStation.getDaemonSession(), fileTransferMessage, null);
                        
                        stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.complete"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n");
                    }
                    catch (ConnectException ce)
                    {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ce.getMessage());
                        
                        return;
                    }
                    catch (AuthenticationException ae)
                    {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ae.getMessage());
                        return;
                    }
                    
                    // the converted file was only needed for the transfer
                    if (!fileExisted)
                    {
                        // A failed delete is ignored, because the transfer has already succeeded.
                        try
                        {
                            localStationFile.delete();
                        }
                        catch (IOException ioe)
                        {
                            
                        }
                    }
                    
                    // The chosen buttons are remembered before doBuildFromToLabels, which clears
                    // both format groups unless SNS was auto-selected, and are selected again
                    // after it.
                    BRadioButton newFrom = null;
                    BRadioButton newTo = null;
                    
                    if (administration.fromXMLButton.isSelected())
                    {
                        newFrom = administration.fromXMLButton;
                    }
                    else if (administration.fromSNSButton.isSelected())
                    {
                        newFrom = administration.fromSNSButton;
                    }
                    else if (administration.fromDBButton.isSelected())
                    {
                        newFrom = administration.fromDBButton;
                    }
                    
                    if (administration.toXMLButton.isSelected())
                    {
                        newTo = administration.toXMLButton;
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                        newTo = administration.toSNSButton;
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                        newTo = administration.toDBButton;
                    }
                    
                    administration.doBuildFromToLabels();
                    newFrom.setSelected(true);
                    newTo.setSelected(true);
                }
            }
            else if (administration.getButton.isSelected())
            {
                // Get stops any earlier process updates, then clears the pane.
                administration.actionOutputPane.stopUpdates();
                administration.actionOutputPane.clear();
                
                BR2StationSurrogate remoteStation = null;
                
                if (!administration.remoteStationTable.getSelection().isEmpty())
                {
                    remoteStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
                    
                    String stationName = remoteStation.getAppName();
                    String toDbFormat = null;
                    String remoteFile = null;
                  
                    
                    // The right-hand format names the remote file to fetch. The left-hand format
                    // is the local result after conversion.
                    if (administration.toXMLButton.isSelected())
                    {
                    	toDbFormat = "xml";
                    	remoteFile = "config.xml";
                    	
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                    	toDbFormat = "sns";
                    	remoteFile = "config.sns";
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                    	toDbFormat = "db";
                    	remoteFile = "config.db";
                    }
                    
                    // <install>/stations is derived from the location of dbadmin.exe: three
                    // parents up from <install>/nre/bin/dbadmin.exe is <install>. The station
                    // directory is created if it is missing, and a failed mkdir appends a message
                    // and ends the command.
                    File stationsDir = new File(administration.dbAdminFile.getParentFile().getParentFile().getParentFile(), "stations");
                    File xferDirectory = new File(stationsDir, stationName);
                    
                    // directoryCreated decides at the end whether the local table is reloaded to
                    // show the new station directory.
                    boolean directoryCreated = false;
                    if(!xferDirectory.exists())
                    {
                        directoryCreated = xferDirectory.mkdir();
                        if(!directoryCreated)
                        {
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.localDirectoryCreationFailed") + "\n");
                            return;
                        }
                    }
                    
                    FilePath remoteStationPath = new FilePath(REMOTE_STATIONS_PATH.getBody() + "/" + remoteStation.getAppName() + "/" + remoteFile);
                    FilePath localStationPath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + remoteStation.getAppName() + "/" + remoteFile);
                    
                    
                    // The station is asked to save its runtime database first only when its status
                    // ordinal is 2 and its database format equals the requested file type,
                    // ignoring case. Otherwise the file already on the remote disk is fetched
                    // unchanged.
                    if ((remoteStation.getAppStatus().getOrdinal() == 2) && (remoteStation.getDbFormat().equalsIgnoreCase(toDbFormat)))
                    {
                        String backupFormat = remoteStation.getDbFormat();
                        int remoteStationHTTPPort = remoteStation.getHttpPort();
                        String ipAddressString = remoteStation.getDaemonSession().getRemoteAddressString();
                        String backupStationName = remoteStation.getAppName();
                        // Backup URL on the station's HTTP port, for example
                        // /prism/backupLocal?format=sns for an sns station.
                        String backupURL = "/prism/backupLocal?format=" + backupFormat;
                        BIpHost ipHost = new BIpHost(ipAddressString);
                        String username = null;
                        String password = null;
                        
                        try
                        {
                            StringBuffer runtimeBuffer = new StringBuffer();
                            runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.attempting"));
                            administration.actionOutputPane.setText(runtimeBuffer.toString() + "\n");
                            
                            // The credentials dialog must close with result 1 to continue. Any
                            // other result appends the canceled text and ends the command.
                            BR2CredentialsDialog dialog = new BR2CredentialsDialog(getOwner());
                            dialog.computePreferredSize();
                            dialog.setBoundsCenteredOnOwner();
                            dialog.open();
                            
                            if (dialog.getResult() != 1)
                            {
                                runtimeBuffer = new StringBuffer();
                                runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.canceled"));
                                administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + runtimeBuffer.toString() + "\n");
                                return;
                            }
                            
                            username = dialog.getUsernameText();
                            password = dialog.getPasswordText();
                            
                        }
                        catch (Exception e)
                        {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + e.getMessage());
                            return;
                        }


                        BUsernameAndPassword credentials = new BUsernameAndPassword();
                        credentials.setPassword(BPassword.make(password));
                        credentials.setUsername(username);
                        
                        HttpConnection c = null;
                        Authenticator auth = null;
                        boolean authFailed = false;
                        int backupResponseCode = 0;
                        boolean backupFileCreated = false;
                        
                        // Baseline for the poll below. It stays -1 when the listing fails or has
                        // no such file, and any later reading of a real file then counts as a
                        // change.
                        long oldCrc = -1;
                        long oldLasModDate = -1;
                        
                        try
                        {
                            // Snapshot taken before the request. The station directory listing is
                            // parsed as XML, and the file element whose name matches remoteFile
                            // gives a store whose crc and last-modified time are recorded.
                            InputStream in = administration.getDaemonSession().getInputStream(new GetDirectoryMessage( new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName), false, true, false, remoteStation.getDaemonSession().getFileSpace()));
                            
                            XElem x = XParser.make(in).parse();
                            XElem[] els = x.elems("file");
                            
                            XElem runtimeDbFile = null;
                            
                            for(int i = 0; i < els.length; i++)
                            {
                                String name = els[i].get("name");
                                
                                if(name.equalsIgnoreCase(remoteFile))
                                {
                                    runtimeDbFile = els[i];
                                    // Setting i past the end stops the scan at the first
                                    // matching entry. Names are compared without regard to case.
                                    i = els.length;
                                    
                                }
                            }
                            
                            if(runtimeDbFile != null)
                            {
                                BDaemonFileStore oldDB = new BDaemonFileStore(remoteStation.getDaemonSession().getFileSpace(), new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName + "/" + remoteFile ), runtimeDbFile);
                                oldCrc = oldDB.getCrc();
                                oldLasModDate = oldDB.getLastModified().getMillis();
                            }
                        }
                        catch(Exception e)
                        {    
                            
                        }
                        
                        // The owner shell is marked busy for the request and the poll. exitBusy in
                        // the finally block releases it on every path out of the try.
                        BWidgetShell shell = getOwner().getShell();
                        if(shell != null) shell.enterBusy(); 
                        try
                        {
                            request:
                            {
                                // The first pass connects. Later passes reuse the connection with
                                // newRequest after the Authenticator has set authorization.
                                while(true)
                                {
                                    if(c == null)
                                    {
                                        c = new HttpConnection(ipHost, remoteStationHTTPPort, backupURL);
                                        backupResponseCode = c.connect();
                                    }
                                    else
                                    {
                                        if(auth == null)
                                        {
                                            authFailed = false;
                                        }
                                        else
                                        {
                                            // The result of setAuthorization is kept. If the
                                            // request that follows gets 401 again while this flag
                                            // is set, the credentials are reported as rejected.
                                            authFailed = auth.setAuthorization(c, backupURL);
                                        }
                                        
                                        backupResponseCode = c.newRequest(backupURL);
                                    }
                                    
                                    // 401: credentials required or rejected
                                    if(backupResponseCode == 401)
                                    {
                                        administration.readFully(c);
                                        
                                        if(authFailed)
                                        {
                                            StringBuffer runtimeBuffer = new StringBuffer();
                                            runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedCredentials"));
                                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + runtimeBuffer.toString() + "\n");
                                            break request;
                                        }
                                        else
                                        {
                                            // Authenticator.make receives the previous
                                            // authenticator (null at first), the host, the port,
                                            // the station name and the 401 connection. The
                                            // dialog's credentials are attached for the next pass.
                                            auth = Authenticator.make(auth, ipHost, remoteStationHTTPPort, backupStationName, c);
                                            auth.setCredentials(credentials);
                                        }
                                    }
                                    else
                                    {
                                        // Any status other than 401 ends the loop and counts as
                                        // the backup having been requested.
                                        break;
                                    }
                                }
                                // break request skips this line, so a rejected login neither polls
                                // nor prints the complete text.
                                backupFileCreated = true;
                            }
                        }
                        catch (IOException e)
                        {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + e.getMessage());
                        }

                        finally 
                        {
                            // The connection is closed before polling, because polling uses the
                            // daemon session instead.
                            if(c != null)
                            {
                                c.close();                   
                                c = null;
                            }
                            
                            // The backup request only starts the save on the station. This block
                            // polls the remote directory listing until the reported crc or
                            // last-modified time of the database file differs from the snapshot taken
                            // before the request. The first poll runs at once, and later polls are
                            // 2500 ms apart. The loop ends only when a change is seen or a listing
                            // fails.
                            if(backupFileCreated)
                            {
                                // Poll the remote database file until its crc or modification time changes
                                long newCrc = -1;
                                long newLasModDate = -1;
                                
                                boolean doneWaiting = false;
                                
                                boolean isFirst = true;
                                while(!doneWaiting)
                                {
                                
                                    if(!isFirst)
                                    {
                                        try
                                        {
                                            Thread.sleep(2500);
                                        }
                                        catch(Exception e) {}
                                    }

                                    isFirst = false;
                                    
                                    try
                                    {
                                        // Each poll re-reads the listing in the same way as the
                                        // snapshot. newCrc and newLasModDate keep their last
                                        // values when the file is missing from a listing.
                                        InputStream in = administration.getDaemonSession().getInputStream(new GetDirectoryMessage( new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName), false, true, false, remoteStation.getDaemonSession().getFileSpace()));

                                        XElem x = XParser.make(in).parse();
                                        XElem[] els = x.elems("file");
                                        
                                        XElem runtimeDbFile = null;
                                        
                                        for(int i = 0; i < els.length; i++)
                                        {
                                            String name = els[i].get("name");
                                            
                                            if(name.equalsIgnoreCase(remoteFile))
                                            {
                                                runtimeDbFile = els[i];
                                                i = els.length;
                                            }
                                        }
                                        
                                        if(runtimeDbFile != null)
                                        {
                                            BDaemonFileStore newDB = new BDaemonFileStore(remoteStation.getDaemonSession().getFileSpace(), new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName + "/" + remoteFile ), runtimeDbFile);
                                            newCrc = newDB.getCrc();
                                            newLasModDate = newDB.getLastModified().getMillis();
                                        }
                                        
                                        
                                    }
                                    catch(Exception e)
                                    {
                                        break;
                                    }
                                    
                                    // Example: the snapshot holds crc 10 at time 1000. A poll that
                                    // reads crc 10 at 1000 waits again, while crc 11 or time 2000
                                    // ends the wait.
                                    if((oldCrc == newCrc) && (oldLasModDate == newLasModDate))
                                    {
                                        doneWaiting = false;
                                    }
                                    else
                                    {
                                        doneWaiting = true;
                                    }
                                }
                                // The complete text is appended after the loop ends, whether it
                                // ended on a change or on a failed listing.
                                StringBuffer runtimeBuffer = new StringBuffer();
                                runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.complete"));
                                administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + runtimeBuffer.toString() + "\n");
                            }
                            if(shell != null) shell.exitBusy();
                        }
                    }
                    
                    // The local target is <install>/stations/<appName>/<remoteFile>. If it is
                    // missing, it is created and the download goes into it. If it exists and the
                    // formats differ, the download goes into a temp station directory so the
                    // existing file is not overwritten. If it exists and the formats are equal,
                    // the download overwrites it.
                    BIFile localStationFile = BFileSystem.INSTANCE.findFile(localStationPath);
                    boolean fileCreated = false;
                    boolean isTempDB = false;                    
                    String tempStationName = null;
                    String from = null;
                    String to = null;
                    // attempt to create the file if it does not exist
                    try
                    {
                        if(localStationFile == null)
                        {
                            localStationFile = BFileSystem.INSTANCE.makeFile(localStationPath);
                            fileCreated = true;
                        }
                        else
                        {
                            fileCreated = false;
                            
                            if(administration.fromXMLButton.isSelected())
                            {
                                from = "xml";
                            }
                            else if(administration.fromSNSButton.isSelected())
                            {
                                from = "sns";
                            }
                            else if(administration.fromDBButton.isSelected())
                            {
                                from = "db";
                            }
                            
                            if(administration.toXMLButton.isSelected())
                            {
                                to = "xml";
                            }
                            else if(administration.toSNSButton.isSelected())
                            {
                                to = "sns";
                            }
                            else if(administration.toDBButton.isSelected())
                            {
                                to = "db";
                            }
                            
                            
                            if(!from.equals(to))
                            {
                                fileCreated = true;
                                isTempDB = true;
                                // Example: a time of 123456 ms gives
                                // temp_transfer_123456/<remoteFile> under <install>/stations.
                                // refreshDirs keeps such directories out of the local table.
                                tempStationName = "temp_transfer_" + System.currentTimeMillis();
                                localStationPath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + tempStationName + "/" + remoteFile);
                                localStationFile = BFileSystem.INSTANCE.makeFile(localStationPath);
                            } 
                        }
                        
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.attempting"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n");
                       
                        // The remote store reads REMOTE_STATIONS_PATH/<appName>/<remoteFile> from
                        // the station's file space.
                        BDaemonFileStore remoteStationStore = new BDaemonFileStore(remoteStation.getDaemonSession().getFileSpace(), remoteStationPath);
                        
                        //  Open file streams and perform copy
                        OutputStream out = localStationFile.getOutputStream();
                        InputStream in = remoteStationStore.getInputStream();
                        // Copies in 8192-byte blocks until read returns 0 or less. A read or write
                        // error closes both streams, appends the failure text and ends the
                        // command.
                        byte[] buf = new byte[8192];
                        int n;
                        try
                        {
                            while ((n = in.read(buf, 0, buf.length)) > 0)
                            {
                                out.write(buf, 0, n);
                            }
                        }
                        catch(IOException ioe)
                        {
                            stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ioe.getMessage());
                            try { in.close(); }catch (IOException e) {}
                            try { out.close(); }catch (IOException e) {}
                            return;
                        }
                        try { in.close(); }catch (IOException e) {}
                        try { out.close(); }catch (IOException e) {}
                        
                        stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.complete"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n");
                    }
                    catch (IOException ioe)
                    {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.transfer.failedException"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ioe.getMessage());
                        
                        return;
                    }

                    // The formats are read again here, because from and to above were set only
                    // when the local file already existed.
                    String fromFormat = null;
                    if (administration.fromXMLButton.isSelected())
                    {
                    	fromFormat = "xml";
                    }
                    else if (administration.fromSNSButton.isSelected())
                    {
                    	fromFormat = "sns";
                    }
                    else if (administration.fromDBButton.isSelected())
                    {
                    	fromFormat = "db";
                    }
                    
                    
                    String toFormat = null;
                    if (administration.toXMLButton.isSelected())
                    {
                    	toFormat = "xml";
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                    	toFormat = "sns";
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                    	toFormat = "db";
                    }
                    
                    // Conversion runs only when the formats differ. The source is the fetched
                    // right-hand format and the target is the left-hand format. For example,
                    // fetched sns to local xml gives [dbadmin path, plant1, c, sns, xml, /v, /q,
                    // /doOut].
                    if (!fromFormat.equals(toFormat))
                    {
                    	Array dbAdminArgs = new Array(String.class);
                    	
                    	//add the database administration tool
                    	
                        dbAdminArgs.add(administration.dbAdminFile.getPath());
                        
                        // A temp download is converted under the temp station name, so dbadmin
                        // writes its output inside the temp directory.
                        if(isTempDB)
                        {
                        	dbAdminArgs.add(tempStationName);
                        }
                        else
                        {
                        	dbAdminArgs.add(stationName);
                        }
                        
                        dbAdminArgs.add("c");
                        dbAdminArgs.add(toFormat);
                        dbAdminArgs.add(fromFormat);
                             
                        try
                        {
                            
                            dbAdminArgs.add("/v");
                            dbAdminArgs.add("/q");
                            dbAdminArgs.add("/doOut");
                            
                            //make a ProcessBuilder
                            ProcessBuilder builder = new ProcessBuilder((String[])dbAdminArgs.trim());
                            
                            builder.redirectErrorStream();
                            
                            //set the working directory
                            builder.directory(administration.dbAdminFile.getParentFile().getParentFile());
                            
                            Process convert = builder.start();
                            
                            administration.actionOutputPane.setProcess(convert);
                            administration.actionOutputPane.load();
                            
                            //block until the conversion has finished
                            convert.waitFor();
                            //stop pane  output update
                            administration.actionOutputPane.stopUpdates();
                            
                            //if we needed to create a temp directory
                            if(isTempDB)
                            {
                                // After a temp conversion, the resulting config.<from> is piped
                                // into the real station directory, overwriting any file there. The
                                // downloaded file, the converted temp file and the temp directory
                                // are then deleted in that order.
                                FilePath stationFilePath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + stationName + "/config." + fromFormat);
                                FilePath tempFilePath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + tempStationName + "/" + "config." + fromFormat);
                                FilePath tempDirectoryPath = new FilePath(administration.options.getLocalR2Installation() + "/stations/" + tempStationName);
                               
                                BIFile stationTargetFile = BFileSystem.INSTANCE.makeFile(stationFilePath);
                                BIFile stationTempFile = BFileSystem.INSTANCE.findFile(tempFilePath);
                                BIFile stationTempDirectory = BFileSystem.INSTANCE.findFile(tempDirectoryPath);
                                
                                //Pipe the contents of the "temp" file created by the dbadmin tool into the "real" final file and overwrite if necessary.
                                FileUtil.pipe(stationTempFile,stationTargetFile);
                                
                                //delete the temp file
                                stationTempFile.delete();
                                //delete the transferred copy
                                localStationFile.delete();
                                //delete the temp directory
                                stationTempDirectory.delete();
                            }
                            else
                            {
                                if(fileCreated)
                                {
                                    //the transferred file is no longer needed after the conversion
                                    localStationFile.delete();
                                }
                            }
                        }  
                        catch (IOException ioe)
                        {
                            // Conversion failures use the conversion failure text, not the
                            // transfer one, and return before the format buttons are selected
                            // again.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.conversion.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ioe.getMessage());
                            return;
                            
                        }
                        catch (InterruptedException ie)
                        {
                        	
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.conversion.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + ie.getMessage());
                            return;    
                        }
                        catch (Exception e)
                        {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.conversion.failedException"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + e.getMessage());
                            return;
                        }       
                    }
                    
                    BRadioButton newFrom = null;
                    BRadioButton newTo = null;
                    
                    if (administration.fromXMLButton.isSelected())
                    {
                        newFrom = administration.fromXMLButton;
                    }
                    else if (administration.fromSNSButton.isSelected())
                    {
                        newFrom = administration.fromSNSButton;
                    }
                    else if (administration.fromDBButton.isSelected())
                    {
                        newFrom = administration.fromDBButton;
                    }
                    
                    if (administration.toXMLButton.isSelected())
                    {
                        newTo = administration.toXMLButton;
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                        newTo = administration.toSNSButton;
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                        newTo = administration.toDBButton;
                    }
                    
                    administration.doBuildFromToLabels();
                    BDirectory stations = (BDirectory) BFileSystem.INSTANCE.findFile(localStationPath.getParent().getParent());
                    
                    if(directoryCreated)
                    {
                        administration.localStations.loadValue(stations);
                        administration.localStations.updateTable();
                    }
                    
                    // Selects again the formats that doBuildFromToLabels cleared.
                    newFrom.setSelected(true);
                    newTo.setSelected(true);
                }
            }
            else if (administration.convertRemoteButton.isSelected())
            {
            
            }
            else if (administration.saveRuntimeDBButton.isSelected())
            {
                // Saving the runtime database asks the running station to write its database
                // through its HTTP backup URL, then waits until its database file on the remote side
                // changes.
                administration.actionOutputPane.stopUpdates();
                administration.actionOutputPane.clear();
                            
                // The station values are taken from the remote selection. With no remote selection
                // the command returns without doing anything.
                String backupFormat = null;
                int remoteStationHTTPPort = 0;
                String ipAddressString = null;
                String backupStationName = null;
                String backupURL = null;
                BIpHost ipHost = null;
                String username = null;
                String password = null;
                
                if(!(administration.remoteStations.getSelection().isEmpty()))
                {
                    BR2StationSurrogate remoteStation = ((RemoteStationTableModel) administration.remoteStationTable.
                            getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
                    
                    backupFormat = remoteStation.getDbFormat();
                    remoteStationHTTPPort = remoteStation.getHttpPort();
                    ipAddressString = remoteStation.getDaemonSession().getRemoteAddressString();
                    backupStationName = remoteStation.getAppName();
                    backupURL = "/prism/backupLocal?format=" + backupFormat;
                    ipHost = new BIpHost(ipAddressString);
                    
                    try
                    {
                        StringBuffer runtimeBuffer = new StringBuffer();
                        runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.attempting"));                        
                        administration.actionOutputPane.setText(runtimeBuffer.toString() + "\n");
                        
                        BR2CredentialsDialog dialog = new BR2CredentialsDialog(getOwner());
                        dialog.computePreferredSize();
                        dialog.setBoundsCenteredOnOwner();
                        dialog.open();
                        
                        if (dialog.getResult() != 1)
                        {
                            runtimeBuffer = new StringBuffer();
                            runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.canceled"));
                            administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + runtimeBuffer.toString() + "\n");
                            return;
                        }
                        
                        username = dialog.getUsernameText();
                        password = dialog.getPasswordText();
                        
                    }
                    catch (Exception e)
                    {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedException"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" + e.getMessage());
                        return;
                    }
                }
                else
                {
                    return;
                }
                
                BUsernameAndPassword credentials = new BUsernameAndPassword();
                credentials.setPassword(BPassword.make(password));
                credentials.setUsername(username);

                HttpConnection c = null;
                Authenticator auth = null;
                boolean authFailed = false;
                int backupResponseCode = 0;
                boolean backupFileCreated = false;
                
                // Snapshot of the database file taken before the backup request. The polling loop waits
                // for these values to change. A value of -1 means the snapshot could not be taken.
                long oldCrc = -1;
                long oldLasModDate = -1;
                
                
                
                try
                {
                    // The snapshot uses this view's daemon session and config.<current db format>,
                    // for example config.db for a db station.
                    InputStream in = administration.getDaemonSession().getInputStream(new GetDirectoryMessage( new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName), false, true, false, administration.getDaemonSession().getFileSpace()));
                    
                    XElem x = XParser.make(in).parse();
                    XElem[] els = x.elems("file");
                    
                    XElem runtimeDbFile = null;
                    
                    for(int i = 0; i < els.length; i++)
                    {
                        String name = els[i].get("name");
                        
                        if(name.equalsIgnoreCase("config." + backupFormat))
                        {
                            runtimeDbFile = els[i];
                            i = els.length;
                        }
                    }
                    
                    if(runtimeDbFile != null)
                    {
                        BDaemonFileStore oldDB = new BDaemonFileStore(administration.getDaemonSession().getFileSpace(), new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName + "/" + "config." + backupFormat ), runtimeDbFile);
                        oldCrc = oldDB.getCrc();
                        oldLasModDate = oldDB.getLastModified().getMillis();
                    }
                }
                catch(Exception e)
                {    
                    
                }
                

                BWidgetShell shell = getOwner().getShell();
                if(shell != null) shell.enterBusy(); 
                try
                {
                    // Same request loop as the get branch, except that a rejected login returns
                    // from inside the try. The finally block still closes the connection and exits
                    // busy, and no polling happens because backupFileCreated is still false.
                    while(true)
                    {
                        if(c == null)
                        {
                            c = new HttpConnection(ipHost, remoteStationHTTPPort, backupURL);
                            backupResponseCode = c.connect();
                        }
                        else
                        {
                            if(auth == null)
                            {
                                authFailed = false;
                            }
                            else
                            {
                                authFailed = auth.setAuthorization(c, backupURL);
                            }
                            
                            backupResponseCode = c.newRequest(backupURL);
                        }
                        
                        // 401: credentials required or rejected
                        if(backupResponseCode == 401)
                        {
                            administration.readFully(c);
                            
                            if(authFailed)
                            {
                                StringBuffer stringBuffer = new StringBuffer();
                                stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedCredentials"));
                                administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n");
                                return;
                            }
                            else
                            {
                                auth = Authenticator.make(auth, ipHost, remoteStationHTTPPort, backupStationName, c);
                                auth.setCredentials(credentials);
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    backupFileCreated = true;            
                }
                catch (IOException e)
                {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.failedException"));
                    administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + stringBuffer.toString() + "\n" +  e.getMessage());
                }

                finally 
                {
                    if(c != null)
                    {
                        c.close();                   
                        c = null;
                    }
                    // Same polling as the get branch. The first check is immediate, then one check
                    // every 2500 ms, until the database file's crc or modification time differs from
                    // the pre-request snapshot or a listing throws. A file that is missing in both
                    // snapshots keeps -1/-1, so the loop goes on waiting.
                    if(backupFileCreated)
                    {
                        // Poll the remote database file until its crc or modification time changes
                        long newCrc = -1;
                        long newLasModDate = -1;
                        
                        boolean doneWaiting = false;
                        
                        boolean isFirst = true;
                        while(!doneWaiting)
                        {
                            if(!isFirst)
                            {
                                try
                                {
                                    Thread.sleep(2500);
                                }
                                catch(Exception e) {}
                            }

                            isFirst = false;
                            
                            try
                            {
                                // Each poll reads the same listing and the same file as the
                                // snapshot.
                                InputStream in = administration.getDaemonSession().getInputStream(new GetDirectoryMessage( new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName), false, true, false, administration.getDaemonSession().getFileSpace()));

                                XElem x = XParser.make(in).parse();
                                XElem[] els = x.elems("file");
                                
                                XElem runtimeDbFile = null;
                                
                                for(int i = 0; i < els.length; i++)
                                {
                                    String name = els[i].get("name");
                                    
                                    if(name.equalsIgnoreCase("config." + backupFormat))
                                    {
                                        runtimeDbFile = els[i];
                                        i = els.length;
                                    }
                                }
                                
                                if(runtimeDbFile != null)
                                {
                                    BDaemonFileStore newDB = new BDaemonFileStore(administration.getDaemonSession().getFileSpace(), new FilePath("/niagara/niagaraR2/rel/stations/" + backupStationName + "/" + "config." + backupFormat ), runtimeDbFile);
                                    newCrc = newDB.getCrc();
                                    newLasModDate = newDB.getLastModified().getMillis();
                                }
                            }
                            catch(Exception e)
                            {
                                break;
                            }
                            
                            if((oldCrc == newCrc) && (oldLasModDate == newLasModDate))
                            {
                                doneWaiting = false;
                            }
                            else
                            {
                                doneWaiting = true;
                            }
                        }
                        
                        //action output pane notification
                    	StringBuffer runtimeBuffer = new StringBuffer();
                        runtimeBuffer.append(BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.saveRuntimeDB.complete"));
                        administration.actionOutputPane.setText(administration.actionOutputPane.getEditor().getText() + runtimeBuffer.toString() + "\n");
                        // Once the save completes, the format labels are rebuilt so the save panes
                        // show the new file time.
                        administration.doBuildFromToLabels();
                    }
             
                    if(shell != null) shell.exitBusy();
                }                
            }   
            else if (administration.convertLocalButton.isSelected())
            {
                // Runs dbadmin on the local station named by the local selection, or by the remote
                // station's app name when only a remote station is selected. It converts in place
                // from the left format to the right one.
                administration.actionOutputPane.clearValue();
                administration.actionOutputPane.clear();
                
                Array dbAdminArgs = new Array(String.class);
                
                //add the database administration tool
                dbAdminArgs.add(administration.dbAdminFile.getPath());
                
                if (!administration.localStationTable.getSelection().isEmpty())
                {
                    dbAdminArgs.add(((LocalStationTableModel) administration.localStationTable.getModel()).getDirectoryAt(administration.localStationTable.getSelection().getAnchor()).getFileName());
                }
                else if (!administration.remoteStationTable.getSelection().isEmpty())
                {
                    dbAdminArgs.add(((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor()).getAppName());
                }
                
                // Example: plant1 from db to xml gives [dbadmin path, plant1, c, db, xml, /v, /q,
                // /doOut].
                dbAdminArgs.add("c");
                
                String fromFormat = null;
                String toFormat = null;
                
                if (administration.fromXMLButton.isSelected())
                {
                	fromFormat = "xml";
                }
                else if (administration.fromSNSButton.isSelected())
                {
                	fromFormat = "sns";
                }
                else if (administration.fromDBButton.isSelected())
                {
                	fromFormat = "db";
                }
                
                
                if (administration.toXMLButton.isSelected())
                {
                	toFormat = "xml";
                }
                else if (administration.toSNSButton.isSelected())
                {
                	toFormat = "sns";
                }
                else if (administration.toDBButton.isSelected())
                {
                	toFormat = "db";
                }
                                
                dbAdminArgs.add(fromFormat);
                dbAdminArgs.add(toFormat);
                
                try
                {                    
				    dbAdminArgs.add("/v");
	                dbAdminArgs.add("/q");
	                dbAdminArgs.add("/doOut");
						        
					//make a ProcessBuilder
					ProcessBuilder builder = new ProcessBuilder((String[])dbAdminArgs.trim());
			                
	                //set the working directory
	                builder.directory(administration.dbAdminFile.getParentFile().getParentFile());
	                
	                builder.redirectErrorStream();
					
					Process conversion = builder.start();
					administration.actionOutputPane.setProcess(conversion);
					administration.actionOutputPane.load();
					
                    // waitFor blocks this command until dbadmin exits, and pane updates stop after
                    // that.
                    conversion.waitFor();
                    administration.actionOutputPane.stopUpdates();
                    
                    BRadioButton newFrom = null;
                    BRadioButton newTo = null;
                    
                    if (administration.fromXMLButton.isSelected())
                    {
                        newFrom = administration.fromXMLButton;
                    }
                    else if (administration.fromSNSButton.isSelected())
                    {
                        newFrom = administration.fromSNSButton;
                    }
                    else if (administration.fromDBButton.isSelected())
                    {
                        newFrom = administration.fromDBButton;
                    }
                    
                    if (administration.toXMLButton.isSelected())
                    {
                        newTo = administration.toXMLButton;
                    }
                    else if (administration.toSNSButton.isSelected())
                    {
                        newTo = administration.toSNSButton;
                    }
                    else if (administration.toDBButton.isSelected())
                    {
                        newTo = administration.toDBButton;
                    }
                    
                    // Selects the chosen formats again after the labels are rebuilt, as after put
                    // and get.
                    administration.doBuildFromToLabels();
                    newFrom.setSelected(true);
                    newTo.setSelected(true);
                }
                catch(Exception e)
                {
                   // Failures in this branch go to the tool log, not to the output pane.
                   BR2PlatformTool.log.error("An error occured while attempting to execute the dbadmin.exe command: ", e);
                }
            }
        }
}
    
    
    /**
     * Clears both table selections, stops and clears the output pane, and moves all three radio
     * groups to their hidden empty choices. It returns null as its artifact.
     */
    static class ResetCommand
        extends Command
    {
        
        private final BR2DbAdministration administration;
             
        ResetCommand(BR2DbAdministration administration)
        {
            super(administration, BR2PlatformTool.LEX.getText("R2PlatformTool.dbadmin.reset.label"));
            this.administration = administration;
        }

        public CommandArtifact doInvoke()
            throws ConnectException
        {
            administration.remoteStationTable.getSelection().deselectAll();
            administration.localStationTable.getSelection().deselectAll();
            administration.actionOutputPane.stopUpdates();
            administration.actionOutputPane.clear();
            administration.emptySelectionButton.setSelected(true);
            administration.toEmptyButton.setSelected(true);
            administration.fromEmptyButton.setSelected(true);
            
           return null;
        }
    }
    
    /**
     * Popup command that starts the selected remote station asynchronously. It then redraws the
     * remote table, re-runs the remote handler with ignoreEvent false and rebuilds both summaries,
     * so radio choices are kept. A local selection does nothing.
     */
    private static class StartCommand
    extends Command
{
    private final BR2DbAdministration administration;
    
    /**
     * Owned by stationLists. The label and description come from the lexicon, with the given
     * default texts.
     */
    public StartCommand(BR2DbAdministration administration)
    {
        super(administration.stationLists, administration.getLexicon().get("R2PlatformTool.dbadmin.command.start.label", "Start"), null, null, administration.getLexicon().get("R2PlatformTool.dbadmin.command.start.description", "Start the currently selected station"));
        this.administration = administration;
    }
    
    public CommandArtifact doInvoke()
    throws Exception
    {
        if (!(administration.remoteStationTable.getSelection().isEmpty()))
        {
            BR2StationSurrogate currentStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
            currentStation.startR2StationAsync();
            administration.remoteStationTable.getModel().updateTable();
            administration.doHandleRemoteTableSelectionModifiedImpl(false);
            administration.doBuildActionSummary();
            administration.doBuildStationSummary();
        }
        else if (!administration.localStationTable.getSelection().isEmpty())
        {
        }

        
        return null;
    }
}

    /**
     * Same flow as StartCommand, but it calls stopR2StationAsync on the selected remote station.
     */
    private static class StopCommand
    extends Command
{
    private final BR2DbAdministration administration;
    
    public StopCommand(BR2DbAdministration administration)
    {
        super(administration.stationLists, administration.getLexicon().get("R2PlatformTool.dbadmin.command.stop.label", "Stop"), null, null, administration.getLexicon().get("R2PlatformTool.dbadmin.command.stop.description", "Stop the currently selected station"));
        this.administration = administration;
    }
    
    public CommandArtifact doInvoke()
    throws Exception
    {
        if (!(administration.remoteStationTable.getSelection().isEmpty()))
        {
            BR2StationSurrogate currentStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
            currentStation.stopR2StationAsync();
            administration.remoteStationTable.getModel().updateTable();
            administration.doHandleRemoteTableSelectionModifiedImpl(false);
            administration.doBuildActionSummary();
            administration.doBuildStationSummary();
        }
        else if (!administration.localStationTable.getSelection().isEmpty())
        {
        }

        
        return null;
    }
}

    /**
     * Same flow as StartCommand, but it calls killR2StationAsync on the selected remote station.
     */
    private static class KillCommand
    extends Command
{
    private final BR2DbAdministration administration;
    
    public KillCommand(BR2DbAdministration administration)
    {
        super(administration.stationLists, administration.getLexicon().get("R2PlatformTool.dbadmin.command.kill.label", "Kill"), null, null, administration.getLexicon().get("R2PlatformTool.dbadmin.command.kill.description", "Kill the currently selected station"));
        this.administration = administration;
    }
    
    public CommandArtifact doInvoke()
    throws Exception
    {
        if (!(administration.remoteStationTable.getSelection().isEmpty()))
        {
            BR2StationSurrogate currentStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
            currentStation.killR2StationAsync();
            administration.remoteStationTable.getModel().updateTable();
            administration.doHandleRemoteTableSelectionModifiedImpl(false);
            administration.doBuildActionSummary();
            administration.doBuildStationSummary();

        }
        else if (!administration.localStationTable.getSelection().isEmpty())
        {
        }

        
        return null;
    }
}

    /**
     * Same flow as StartCommand, but it calls restartR2StationAsync on the selected remote
     * station.
     */
    private static class RestartCommand
    extends Command
{
    private final BR2DbAdministration administration;
    
    public RestartCommand(BR2DbAdministration administration)
    {
        super(administration.stationLists, administration.getLexicon().get("R2PlatformTool.dbadmin.command.restart.label", "Restart"), null, null, administration.getLexicon().get("R2PlatformTool.dbadmin.command.restart.description", "Restart the currently selected station"));
        this.administration = administration;
    }
    
    public CommandArtifact doInvoke()
    throws Exception
    {
        if (!(administration.remoteStationTable.getSelection().isEmpty()))
        {
            BR2StationSurrogate currentStation = ((RemoteStationTableModel) administration.remoteStationTable.getModel()).getSurrogateAt(administration.remoteStationTable.getSelection().getAnchor());
            currentStation.restartR2StationAsync();
            administration.remoteStationTable.getModel().updateTable();
            administration.doHandleRemoteTableSelectionModifiedImpl(false);
            administration.doBuildActionSummary();
            administration.doBuildStationSummary();
        }
        else if (!administration.localStationTable.getSelection().isEmpty())
        {
        }

        
        return null;
    }
}

    /**
     * Runs when the local table selection changes. It does nothing unless the local table has an
     * anchored selection. Otherwise it clears the remote selection, enables local conversion as
     * the only action, resets the three radio groups when ignoreEvent is true, and relabels the
     * format panes.
     */
    private void doHandleLocalTableSelectionModifiedImpl(boolean ignoreEvent)
    {
    	if((localStationTable.getSelection().isEmpty()) || (localStationTable.getSelection().getAnchor() == -1))
   		{
   			return;
   		}
    	
        if (!(remoteStationTable.getSelection().isEmpty()))
        {
            remoteStationTable.getSelection().deselectAll();
        }
 
        putButton.setEnabled(false);
        getButton.setEnabled(false);
        convertLocalButton.setEnabled(true);
        convertRemoteButton.setEnabled(false);
        saveRuntimeDBButton.setEnabled(false);
        
        // ignoreEvent is true on the selection-action path and false when called from refreshes
        // and station commands, which keep the current choices.
        if (ignoreEvent)
        {
            emptySelectionButton.setSelected(true);
            toEmptyButton.setSelected(true);
            fromEmptyButton.setSelected(true);
        }
        
        doHandleGetPutAction();
        doHandleConvertSaveAction();
    }
    
    public void doHandleLocalTableSelectionModified()
    {
    	doHandleLocalTableSelectionModifiedImpl(true);
    }

    /**
     * Runs when the remote table selection changes. For an anchored remote station, get is always
     * enabled and save only for status ordinal 2. Put and local conversion are enabled only when a
     * local station directory has the same name, and put also requires the station to be stopped.
     */
    private void doHandleRemoteTableSelectionModifiedImpl(boolean ignoreEvent)
    {
    	if((remoteStationTable.getSelection().isEmpty()) || (remoteStationTable.getSelection().getAnchor() == -1))
    	{
    		return;
    	}  	
    	
        if (!(localStationTable.getSelection().isEmpty()))
        {
            localStationTable.getSelection().deselectAll();
        }
        
        BR2StationSurrogate remoteStation = ((RemoteStationTableModel) 
                remoteStationTable.getModel()).getSurrogateAt(remoteStationTable.getSelection().getAnchor());
        
        getButton.setEnabled(true);
        convertRemoteButton.setEnabled(false);
        
        //saving the runtime database needs a running station
        if (remoteStation.getAppStatus().getOrdinal() == 2)
        {
            saveRuntimeDBButton.setEnabled(true);
        }
        else
        
        {
        	saveRuntimeDBButton.setEnabled(false);
        }
        
        String remoteStationName = remoteStation.getAppName();
        
        putButton.setEnabled(false);
        convertLocalButton.setEnabled(false);        
        
        // Scans the local table for a row whose name equals the remote app name; setting i to the
        // row count stops at the first match. Example: remote plant1 with local rows [lab, plant1]
        // enables local conversion, and also put if plant1 is stopped.
        for (int i = 0; i < localStations.getRowCount(); i++)
        {
            String currentName = (String) localStations.getValueAt(i,0);
            
            if (currentName.equals(remoteStationName))
            {
                //make sure the station is stopped
                
                if (remoteStation.isAppStopped())
                {
                    putButton.setEnabled(true);
                }
                else
                {
                    putButton.setEnabled(false);
                }
                
                convertLocalButton.setEnabled(true);
                
                i = localStations.getRowCount();
            }
        }
        
        if (ignoreEvent)
        {
            emptySelectionButton.setSelected(true);
            toEmptyButton.setSelected(true);
            fromEmptyButton.setSelected(true);
        }
        
        doHandleGetPutAction();
        doHandleConvertSaveAction();
    }
    
    public void doHandleRemoteTableSelectionModified()
    {
    	doHandleRemoteTableSelectionModifiedImpl(true);
    }
    
    /**
     * Disables every action when neither table has an anchored selection and, when ignoreEvent is
     * true, resets the radio groups. When a selection exists, it leaves enabling to the
     * table-specific handlers.
     */
    private void doHandleEitherTableSelectionModifiedImpl(boolean ignoreEvent)
    {
        if ((remoteStationTable.getSelection().isEmpty()) || (remoteStationTable.getSelection().getAnchor() == -1)) 
        {
            if((localStationTable.getSelection().isEmpty()) || (localStationTable.getSelection().getAnchor() == -1))
            {
                putButton.setEnabled(false);
                getButton.setEnabled(false);
                convertLocalButton.setEnabled(false);
                convertRemoteButton.setEnabled(false);
                saveRuntimeDBButton.setEnabled(false);
            }
        }
        
        if (ignoreEvent)
        {
            emptySelectionButton.setSelected(true);
            toEmptyButton.setSelected(true);
            fromEmptyButton.setSelected(true);
        }        
        
    }
    
    public void doHandleEitherTableSelectionModified()
    {
    	doHandleEitherTableSelectionModifiedImpl(true);
    }
    
    /**
     * Host text for the summaries: the remote address of the view's daemon session, or the
     * lexicon's remote text when no session is loaded.
     */
    public String getRemoteHostString()
    {
        String remoteHostName = null;
        
        if (getDaemonSession() != null)
        {
            remoteHostName = getDaemonSession().getRemoteAddressString();
        }
        else
        {
            remoteHostName = BR2PlatformTool.LEX.get("R2PlatformTool.dbadmin.actionSummary.remote");
        }
        
        return remoteHostName;
    }
    
    /**
     * Type registration for this view, returned by getType.
     */
    public static final Type TYPE = Sys.loadType(BR2DbAdministration.class);
    
}
