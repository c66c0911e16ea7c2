/*
 * Runs the station part of a commissioning wizard: the user picks a station folder from the local
 * "!stations" directory, gives it a target name and chooses start options. Then a chain of
 * follow-up steps asks what content to copy and how to treat an existing target, and may ask which
 * remote stations to delete. StationStep builds that chain in its constructor. Each step writes
 * its choices into the shared wizardModel on exit, and later steps read those fields in isSkipped
 * and enter. Text and selection listeners call wizardModel.update(getMode()) so the wizard reacts
 * as the user edits.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platDaemon.ui.stationtransfer.BStationContentEnum;
import com.tridium.platDaemon.ui.stationtransfer.BStationDispositionEnum;
import com.tridium.platDaemon.ui.stationtransfer.StationNameController;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BDirectoryTree;
import com.tridium.platform.ui.util.BTreeCascadePolicy;
import com.tridium.platform.ui.util.EnumRadioGroup;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.TextModel;

/**
 * First step of the station section. It owns the station drop-down, the target name field and the
 * two start check boxes, and it links the four station sub-steps that follow it.
 */
public class StationStep
    extends CommissioningWizardStep
{
    public StationStep( final CommissioningWizardModel wiz )
    {
        super( wiz );

        // One-column grid that stacks the label/widget pairs, a spacer and the two check boxes
        // from top to bottom.
        final BGridPane content = new BGridPane(1);
        content.setHalign(BHalign.left);
        content.setValign(BValign.top);
          /* add the list item browser and set the model before adding it to
             the content panel */
        final BGridPane selectionPane = new BGridPane(2);
        selectionPane.setValign( BValign.top );
        selectionPane.setRowAlign( BValign.top );
        selectionPane.setHalign( BHalign.left);

        final BListDropDown stationDropDown = new BListDropDown();
        // The model is stored in the listModel field here, as the field is assigned, because
        // enter, exit, getMode and StationListController all read it. Row 0 is a "no station"
        // entry and station rows start at 1.
        stationDropDown.getList().setModel(listModel = new StationListModel());
        stationDropDown.getList().setMultipleSelection(false);
        // The controller sends every selection change through setStationName, which switches the
        // name field and check boxes on or off.
        stationDropDown.getList().setController(new StationListController( this ) );
        LabelUtil.addLabelWidgetPair(selectionPane, getLexiconText("CommissioningWizard.stationStep.chooseStation"), stationDropDown);

        /* target name text field label */
        LabelUtil.addLabelWidgetPair(selectionPane, getLexiconText("CommissioningWizard.stationStep.targetStationName"), 
                                          targetNameTextField = new BTextField("", 30, false));        
                                          
        content.add( null, selectionPane );

        content.add( null, new BBox( 0.0,5.0) );
        startStationCheckBox = new BCheckBox( lex.getText( "StationCopier.StartStationStep.start.description") );
        content.add(null, startStationCheckBox);
        autoStartCheckBox = new BCheckBox( lex.getText("StationCopier.StartStationStep.autoStart.description") );
        content.add(null, autoStartCheckBox );
        // Both check boxes start disabled. Only setStationName enables them, once a real station
        // row is chosen.
        autoStartCheckBox.setEnabled( false );
        startStationCheckBox.setEnabled( false);

        // Each text edit fires ModeControlModel.textModified, so the wizard recomputes getMode
        // while the user types the target name.
        targetNameTextField.setModel( new ModeControlModel( this ) );
        targetNameTextField.setController( new StationNameController() );

        final BEdgePane edgePane = new BEdgePane( new BLabel( lex.getText(
            "CommissioningWizard.stationStep.header"), BHalign.left ),
            null, null, null, new BBorderPane( content, 4.0, 0.0, 0.0, 0.0 ) );
        setContent( edgePane );
        
        // Links the sub-steps in a fixed order: content, details, disposition, delete. Details
        // must follow content because DetailsStep.isSkipped reads the stationContent value that
        // ContentStep.exit stores. DeleteStep is recorded as lastStep.
        final CommissioningWizardStep contentStep = new ContentStep( wiz );
        nextStep = contentStep;
        contentStep.priorStep = this;
        final CommissioningWizardStep detailsStep = new DetailsStep( wiz );
        contentStep.nextStep = detailsStep;
        detailsStep.priorStep = contentStep;
        final CommissioningWizardStep dispositionstep = new DispositionStep( wiz );
        detailsStep.nextStep = dispositionstep;
        dispositionstep.priorStep = detailsStep;
        final CommissioningWizardStep deletestep = new DeleteStep( wiz );
        dispositionstep.nextStep = deletestep;
        deletestep.priorStep = dispositionstep;
        lastStep = deletestep;
    }

    
    public String getStepName()
    {
        return "stationStep";
    }
    
    public String getSectionName()
    {
        return "station";
    }
    
    public void enter()
    {
        // Makes sure wizardModel.targetStationsRoot exists before any later step asks it for a
        // child.
        initStep();

          /* pre-select working directory if any current wizardModel.stationDir */
        final int dirIndex = listModel.indexOfDirectory( wizardModel.stationDir );
        if ( dirIndex >= 0)
        {
            listModel.getList().setSelectedIndex( dirIndex );
        } else {
            listModel.getList().getSelection().deselectAll();
        }
        // The name field is editable only for a real station row. Row 0 and -1 both leave it
        // read-only.
        targetNameTextField.setEditable( dirIndex > 0 );
        if ( wizardModel.targetStationName == null ) {
            targetNameTextField.setText( "" );
        } else {
            targetNameTextField.setText( wizardModel.targetStationName );
        }
        autoStartCheckBox.setSelected( wizardModel.autoStart );
        // The start box keeps the enabled state from the last setStationName call. If it is
        // disabled (no station, or restart not allowed), its check is forced off rather than
        // restored from the model.
        if ( startStationCheckBox.isEnabled() )
        {
            startStationCheckBox.setSelected( wizardModel.startStation);
        } else {
            startStationCheckBox.setSelected( false );
        }
    }
    
    /**
     * Called with null for the "no station" row, or with the station folder's file name. A name
     * resets the target name field to that folder name, creates a station surrogate for it on the
     * daemon session, and enables the auto-start box. The start box is enabled only when
     * wizardModel.restartEnabled is set.
     */
    public void setStationName(final String name )
    throws Exception
    {
        if ( name == null )
        {
            // Clearing remoteStation here means exit stores a null stationSurrogate if the user
            // returns to "no station".
            remoteStation = null;
            targetNameTextField.setEditable( false );
            targetNameTextField.setText( "" );
            autoStartCheckBox.setEnabled( false );
            startStationCheckBox.setEnabled( false );
        } else {
            remoteStation = BStationSurrogate.make( wizardModel.daemonSession, name );
            targetNameTextField.setText( name );
            targetNameTextField.setEditable( true );
            autoStartCheckBox.setEnabled( true );
            autoStartCheckBox.setSelected( wizardModel.autoStart );
            if ( wizardModel.restartEnabled ) 
            {
                startStationCheckBox.setEnabled( true );
                startStationCheckBox.setSelected( wizardModel.startStation );
            } else {
                startStationCheckBox.setEnabled( false );
                startStationCheckBox.setSelected( false );
            }
        }
    }
    
    /**
     * Saves the choice into wizardModel. An index of 0 or -1 clears the station fields but leaves
     * autoStart and startStation as they were. A real station builds a fresh directory tree model
     * rooted at the station folder, which DetailsStep then shows.
     */
    public boolean exit( final int direction )
    {
        try
        {
            if ( listModel.getList().getSelectedIndex() <= 0 )
            {
                wizardModel.stationDir = null;
                wizardModel.targetStationName = null;
                wizardModel.localStationBogLock = null;
                wizardModel.stationSurrogate = null;
            } else {
                wizardModel.stationDir = listModel.getStationDirectory(listModel.getList().getSelectedIndex());
                wizardModel.targetStationName = targetNameTextField.getText();
                wizardModel.stationSurrogate = remoteStation;
                wizardModel.autoStart = autoStartCheckBox.isSelected();
                wizardModel.startStation = startStationCheckBox.isSelected();

                // A new tree model is made on every exit with a station, so any checks the user
                // set in DetailsStep are reset each time this step is passed.
                wizardModel.directoryTreeModel = new BDirectoryTree.DirectoryTreeModel();
                wizardModel.directoryTreeModel.setRootDirectory( wizardModel.stationDir );
        
                BDirectoryTree.DirectoryTreeNode node;
                    
                // The history, alarm, jobs and dataRecovery children are each unchecked with a
                // cascade to their subtree, locked so the user cannot check them, and collapsed.
                // Any of them that is missing (null) is skipped.
                node= (BDirectoryTree.DirectoryTreeNode)((BDirectoryTree.DirectoryTreeNode)wizardModel.directoryTreeModel.getRoot(0)).getChild("history");
                if ( node != null)
                {
                    node.setChecked( false, BTreeCascadePolicy.always, 
                                           BTreeCascadePolicy.never, false );
                    node.setCheckEnabled(false, true );
                    node.setExpanded( false );
                }
                node = (BDirectoryTree.DirectoryTreeNode)((BDirectoryTree.DirectoryTreeNode)wizardModel.directoryTreeModel.getRoot(0)).getChild("alarm");
                if ( node != null )
                {
                    node.setChecked( false, BTreeCascadePolicy.always,
                                     BTreeCascadePolicy.never, false );
                    node.setCheckEnabled(false, true );
                    node.setExpanded( false );
                }
                node = (BDirectoryTree.DirectoryTreeNode)((BDirectoryTree.DirectoryTreeNode)wizardModel.directoryTreeModel.getRoot(0)).getChild("jobs");
                if ( node != null )
                {
                    node.setChecked( false, BTreeCascadePolicy.always,
                                     BTreeCascadePolicy.never, false );
                    node.setCheckEnabled( false, true );
                    node.setExpanded( false );
                }
                node = (BDirectoryTree.DirectoryTreeNode)((BDirectoryTree.DirectoryTreeNode)wizardModel.directoryTreeModel.getRoot(0)).getChild("dataRecovery");
                if ( node != null)
                {
                    node.setChecked(false, BTreeCascadePolicy.always,
                                    BTreeCascadePolicy.never, false );
                    node.setCheckEnabled( false, true );
                    node.setExpanded( false );
                }

                // The pattern lists are built only when tracing is on. The same buffer is reused
                // after setLength(0), so the directory list does not pick up the file patterns.
                if ( log.isTraceOn() )
                {
                    final StringBuffer buf = new StringBuffer();
                    for( int i = 0; i < fileExcludePatterns.length; i++ )
                    {
                        buf.append(fileExcludePatterns[i].getPattern() ).append(' ');
                    }
                    log.trace( "Excluding file patterns: " + '"' + buf.toString() + 
                               '"' + " in commissioning wizard station step" );

                    buf.setLength(0);
                    for ( int i = 0; i < directoryExcludePatterns.length; i++ )
                    {
                        buf.append(directoryExcludePatterns[i].getPattern()).append(' ');
                    }
                    log.trace( "Excluding directory patterns: " + '"' + buf.toString() +
                               '"' + " in commissioning wizard station step" );
                }
                // Applies the directory exclude patterns to the whole tree from the root node,
                // after the fixed exclusions above.
                wizardModel.directoryTreeModel.setDirectoryStates(
                       (BDirectoryTree.DirectoryTreeNode)wizardModel.directoryTreeModel.getRoot(0),
                           directoryExcludePatterns, false, false, false );
            }
            return true;
        }
        catch (final RuntimeException e)
        {
            throw e;
        }
        catch (final Exception e)
        {
            throw new BajaRuntimeException(e);
        }
    }
    
    /**
     * Returns 3 when the "no station" row is chosen, or when a station row is chosen and the
     * trimmed target name is not blank. Otherwise it returns 1. For example, a station row with a
     * name of "  " gives 1, and no selection at all (index -1) also gives 1.
     */
    public int getMode()
    {
        if ( (listModel.getList().getSelectedIndex() == 0) ||
             ( ( listModel.getList().getSelectedIndex() > 0) &&
               ( targetNameTextField.getText().trim().length() > 0 ) ) )
             
        {
            return 3;
        } else {
            return 1;
        }
    }
    
    public boolean isSkipped()
    {
        return wizardModel.skipStation;
    }
        
    /**
     * Runs once. It opens a directory store for "!stations" in the daemon session's file space. If
     * that store is null, it sends a make-directory transfer and opens it again. stepInitialized
     * is set only after this succeeds, so a failure is tried again on the next enter.
     */
    private void initStep()
    {
        if ( !stepInitialized )
        {
            try {
                BDaemonDirectoryStore dirStore = BDaemonDirectoryStore.make( wizardModel.daemonSession.getFileSpace(),
                                                                             new FilePath( "!stations") );
                if ( dirStore == null)
                {
                    DaemonFileUtil.transfer( wizardModel.daemonSession,
                                             FileTransferMessage.makeMkDir( new FilePath("!stations"), wizardModel.daemonSession.getFileSpace() ),
                                             null, null );
                    dirStore = BDaemonDirectoryStore.make( wizardModel.daemonSession.getFileSpace(),
                                                           new FilePath( "!stations" ));
                }
                wizardModel.targetStationsRoot = new BDirectory( dirStore);
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new BajaRuntimeException(e);
            }
            stepInitialized = true;
        }
    }

    /**
     * Guards initStep so the daemon directory lookup happens only once for this step instance.
     */
    private boolean stepInitialized = false;

    private StationListModel listModel;

    private BTextField targetNameTextField;

    private BCheckBox startStationCheckBox;

    private BCheckBox autoStartCheckBox;

    /**
     * Surrogate for the currently chosen station, set by setStationName and copied into
     * wizardModel.stationSurrogate by exit.
     */
    private BStationSurrogate remoteStation = null;
    
    /**
     * Drop-down model whose index 0 is a fixed "no station" label and whose indexes 1..n map to
     * stationDirs[0..n-1]. For example, with folders a and b, getItemCount is 3, index 2 maps to
     * b, and indexOfDirectory(b) is 2.
     */
    private static class StationListModel
        extends ListModel
    {
        public StationListModel()
        {
            // The candidate folders come from BFileSystem.INSTANCE, not from the daemon session
            // used by initStep. They are read once, when the model is built.
            final BDirectory stationsRoot = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!stations"));
            // The Array is typed to BDirectory through a Class object that is loaded once and
            // cached in bDirectoryClass.
            stationDirs = new Array(bDirectoryClass == null ? (bDirectoryClass = loadClass("javax.baja.file.BDirectory")) : bDirectoryClass);
      
            if (stationsRoot != null)
            {
                final BIFile[] stationFiles = stationsRoot.listFiles();
                for (int i = 0; i < stationFiles.length; i++)
                {
                    // Only directories that have a config.bog child count as stations. Plain files
                    // and other folders are left out.
                    if (((stationFiles[i] instanceof BDirectory)) && 
                        (stationFiles[i].getNavChild( "config.bog" ) != null  ) )
                    {
                        stationDirs.add(stationFiles[i]);
                    }
                }
            }
        }
    
        /**
         * The +1 / -1 offset here and in getStationDirectory keeps list indexes and stationDirs
         * indexes apart because of the leading "no station" row.
         */
        public int indexOfDirectory(final BDirectory dir)
        {
            if (dir == null)
            {
                return 0;
            }
            final int stIndex = stationDirs.indexOf(dir);
            if (stIndex >= 0)
            {
                return stIndex + 1;
            }
            return -1;
        }
    
        public int getItemCount()
        {
            return stationDirs.size() + 1;
        }
    
        public BDirectory getStationDirectory(final int index)
        {
            if (index == 0)
            {
                return null;
            }
            return (BDirectory)stationDirs.get(index - 1);
        }
    
        public Object getItem(final int index)
        {
            if (index == 0)
            {
                return lex.getText("CommissioningWizard.stationStep.noStation");
            }
            return getStationDirectory(index).getFileName();
        }
    
        private Array stationDirs;
    }
  
    /**
     * Asks what to copy from the chosen station. It offers selected directories only when the
     * source folder has subfolders.
     */
    private static class ContentStep
        extends CommissioningWizardStep
    {
        public ContentStep( final CommissioningWizardModel wiz )
        {
            super( wiz );
        }
    
        public String getStepName()
        {
            return "stationContentStep";
        }
    
        public String getSectionName()
        {
            return "station";
        }
    
        /**
         * The radio group is rebuilt on every entry so that it matches the current station folder.
         * The default comes from wizardModel.stationContent.
         */
        public void enter()
        {
            final BGridPane content = new BGridPane(1);
            content.setValign(BValign.top);
            content.setHalign(BHalign.left);
              /* populate content variable here with widgets... */
            BStationContentEnum defContent = wizardModel.stationContent;

            if ( sourceHasSubdirs()  )
            {
               group = new EnumRadioGroup( wizardModel.owner, 
                                                                           new BFrozenEnum[]{BStationContentEnum.selectedDirectories,
                                                                                             BStationContentEnum.everything,
                                                                                             BStationContentEnum.configOnly},
                                                                           defContent, null);
            } else {
                // selectedDirectories is not offered without subfolders, so a stored default of
                // that value is shown as everything.
                if ( defContent == BStationContentEnum.selectedDirectories )
                {
                    defContent = BStationContentEnum.everything;
                }
                group = new EnumRadioGroup( wizardModel.owner,
                                                                           new BFrozenEnum[]{ BStationContentEnum.everything, BStationContentEnum.configOnly},
                                                                           defContent, null);
            }
            final BWidget[] widgets = group.getWidgets();
            for (int i = 0; i < widgets.length; i++)
            {
                content.add(null, widgets[i]);
            }
        
            setContent( content );
            content.relayout();
        }
    
        public boolean exit( final int direction )
        {
            wizardModel.stationContent = (BStationContentEnum)group.getValue();

            // Only the first exit can change the disposition default. If the user picks everything
            // the first time, the disposition becomes clean. Later exits never touch it, so a
            // disposition the user chose later is kept.
            if ( hasSetDispositionDefault == false )
            {
                  /* the first time everything is chosen for copying, default the disposition to clean */
                hasSetDispositionDefault = true;
                final BStationContentEnum scEnum = (BStationContentEnum)group.getValue();
                if ( scEnum == BStationContentEnum.everything )
                {
                    wizardModel.stationDisposition = BStationDispositionEnum.clean;
                }
            }
            
            return true;
        }
    
        public boolean isSkipped()
        {
            // Skipped when the section is skipped, when no station was chosen, or when the folder
            // holds nothing to copy apart from config.bog.
            if ( (wizardModel.skipStation) || (wizardModel.stationDir == null) || (configBogOnly()) )
            {
                return true;
            } else {
                return false;
            }
        }
    
        public int getMode()
        {
            return 3;
        }
    
        /**
         * Returns false on the first subfolder that no directory pattern excludes, or on the first
         * file other than config.bog that no file pattern excludes. An empty folder, or one with
         * only config.bog and excluded entries, gives true. A listing error also gives true, which
         * skips the step.
         */
        private boolean configBogOnly()
        {
            try {
                final BIFile[] files = wizardModel.stationDir.listFiles();
                for ( int i = 0; i < files.length; i++ )
                {
                    if ( files[i].isDirectory() )
                    {
                        final BDirectory dir = (BDirectory)files[i];
                        if ( ignoreDirectory( dir ) == false )
                        {
                            return false;
                        }
                    } else {
                        if ( !files[i].getFileName().equals("config.bog") &&
                             ignoreFile( files[i] ) == false )
                        {
                            return false;
                        }
                    }
                }
                return true;
            } catch (final Exception errs) {
                log.error( "error checking for station directory existance", errs );
                return true;
            }
        }
    
        /**
         * A file is ignored as soon as any one of the file exclude patterns accepts it. With no
         * patterns, nothing is ignored.
         */
        private boolean ignoreFile( final BIFile file )
        {
            for ( int i = 0; i < fileExcludePatterns.length; i++ )
            {
                if ( fileExcludePatterns[i].accept( file ) == true )
                {
                    return true;
                }
            }
            return false;
        }
    
        private boolean ignoreDirectory( final BDirectory dir )
        {
            for ( int i = 0; i < directoryExcludePatterns.length; i++ )
            {
                if ( directoryExcludePatterns[i].accept( dir ) == true )
                {
                    return true;
                }
            }
            return false;
        }

        
        /**
         * Stops at the first entry that is a directory. A listing error is logged and counted as
         * no subfolders, so only the two-option group is shown.
         */
        private boolean sourceHasSubdirs()
        {
            try {
                final BIFile[] files = wizardModel.stationDir.listFiles();
                for( int i = 0; i < files.length; i++)
                {
                    if(files[i].isDirectory() )
                        return true;
                }
                return false;
            } catch ( final Exception errs) {
                log.error( "error checking for station directory existance", errs);
                return false;
            }
        }
        
        /**
         * Per-instance flag, so the disposition default is applied at most once for this wizard
         * run.
         */
        private boolean hasSetDispositionDefault = false;
        
        private EnumRadioGroup group;
    }    
  
    /**
     * Asks whether to clean or merge into the target. It is reached only when a station folder
     * with the target name already exists.
     */
    private static class DispositionStep
        extends CommissioningWizardStep
    {
        public DispositionStep( final CommissioningWizardModel wiz )
        {
            super( wiz );
        }
    
        public String getStepName()
        {
            return "stationDispositionStep";
        }
    
        public String getSectionName()
        {
            return "station";
        }
    
        public void enter()
        {
            final BGridPane content = new BGridPane(1);
            content.setValign(BValign.top);
            content.setHalign(BHalign.left);

            // The first label puts the target station name into the "clean" description. The
            // second uses the enum's own display tag. The labels line up by position with the two
            // enum values below.
            final String[] popupLabels = {lex.getText("StationCopier.clean.fullDesc", new Object[]{wizardModel.targetStationName}),
                                          BStationDispositionEnum.replaceDuplicates.getDisplayTag(null) };
            group = new EnumRadioGroup( wizardModel.owner,
                                        popupLabels, 
                                        new BFrozenEnum[]{BStationDispositionEnum.clean, 
                                                          BStationDispositionEnum.replaceDuplicates},
                                        wizardModel.stationDisposition);
            final BWidget[] widgets = group.getWidgets();
            for (int i = 0; i < widgets.length; i++)
            {
                content.add(null, widgets[i]);
            }
        
            setContent( content );
        }
    
        public boolean exit( final int direction )
        {
            wizardModel.stationDisposition = (BStationDispositionEnum)group.getValue();
            return true;
        }
    
        public boolean isSkipped()
        {
            // Skipped when there is no existing target folder to overwrite. A lookup error counts
            // as "does not exist" (see targetDirectoryExists), which also skips it.
            if ( wizardModel.skipStation || targetDirectoryExists() == false )
            {
                return true;
            } else {
                return false;
            }
        }
    
        public int getMode()
        {
            return 3;
        }
        
        private boolean targetDirectoryExists()
        {
            try {
                // Looks up the target name as a child of the daemon's "!stations" directory that
                // StationStep.initStep set up.
                final BDirectory dir = (BDirectory)wizardModel.targetStationsRoot.getNavChild(wizardModel.targetStationName);
                if ( dir == null )
                {
                    return false;
                } else {
                    return true;
                }
            } catch (final Exception errs) {
                log.error( "error checking for station directory existance", errs );
                return false;
            }
        }
        
        private EnumRadioGroup group;
    }
        
    /**
     * Shows the directory tree built by StationStep.exit, so the user can check which subfolders
     * to copy.
     */
    private static class DetailsStep
        extends CommissioningWizardStep
    {
        public DetailsStep( final CommissioningWizardModel wiz )
        {
            super( wiz );
            
            // The top label is set once here. The tree is added to the center later, in enter,
            // because the tree model does not exist until StationStep.exit has run.
            rightPane = new BEdgePane();
            BLabel label = new BLabel( lex.getText( "StationCopier.DetailsStep.description") );
            label.setHalign( BHalign.left );
            rightPane.setTop( new BBorderPane( label, 0.0, 0.0, 8.0, 0.0 ) );

            setContent( rightPane );
        }
    
        public String getStepName()
        {
            return "stationDetailsStep";
        }
    
        public String getSectionName()
        {
            return "station";
        }
    
        public void enter()
        {
            // The tree is created on the first entry. On later entries only the model is swapped,
            // and only when StationStep.exit has built a new one since.
            if ( tree == null )
            {
                tree = new BDirectoryTree( wizardModel.directoryTreeModel);

                rightPane.setCenter( new BScrollPane( tree ));
            } else {
                if ( wizardModel.directoryTreeModel != tree.getModel() )
                {
                    tree.setModel( wizardModel.directoryTreeModel );
                }
            }
    
            getWidget().relayout();
        }
    
        public boolean exit( final int direction )
        {
            return true;
        }
    
        /**
         * Shown only when selectedDirectories was chosen and the station folder has at least one
         * subfolder. A listing error is logged and the step is skipped.
         */
        public boolean isSkipped()
        {
            if ( wizardModel.skipStation)
            {
                return true;
            }
            if ( wizardModel.stationContent != BStationContentEnum.selectedDirectories )
            {
                return true;
            }

            try {
                final BIFile[] files = wizardModel.stationDir.listFiles();
                for ( int i = 0; i < files.length; i++)
                {
                    if ( files[i].isDirectory())
                    {
                        return false;
                    }
                }
            } catch (final Exception errs) {
                log.error( "error checking for subdirectories", errs );
                return true;
            }
            
            return true;
        }
        
        public int getMode()
        {
            return 3;
        }
        
        private BEdgePane rightPane;
        private BDirectoryTree tree = null;
    }

    /**
     * Shown only when copying the station would go over the host's maximum number of stations, so
     * that the user can choose existing stations to delete.
     */
    private static class DeleteStep
        extends CommissioningWizardStep
    {
        public DeleteStep( final CommissioningWizardModel wiz )
        {
            super( wiz );
        }
    
        public String getStepName()
        {
            return "stationDeleteStep";
        }
    
        public String getSectionName()
        {
            return "station";
        }
    
        /**
         * Restores the earlier choices by matching each station in stationsToDelete by name. The
         * list guard matters because initStep only puts the model in a BList when there are two or
         * more stations.
         */
        public void enter()
        {
            initStep();
            if ( listModel.getList() != null )
            {
                // Goes through RemoteStationListSelection, so clearing and each reselect also
                // trigger wizardModel.update.
                listModel.getSelection().deselectAll();
                for ( int i = 0; i < wizardModel.stationsToDelete.size(); i++  )
                {
                    final int ndx = listModel.indexOfStation( (BStationSurrogate)wizardModel.stationsToDelete.get(i) );
                    if ( ndx >= 0 )
                    {
                        listModel.getList().getSelection().select(ndx);
                    }
                }
            }
        }
    
        /**
         * Rebuilds stationsToDelete from scratch. With two or more stations it takes the selected
         * rows. With exactly one, that station is added without asking. With none, the list stays
         * empty.
         */
        public boolean exit( final int direction )
        {
            wizardModel.stationsToDelete.clear();
            if ( listModel.getItemCount() >  1 )
            {
                final int[] indexes = listModel.getList().getSelectedIndices();
                for ( int i = 0; i < indexes.length; i++ )
                {
                    wizardModel.stationsToDelete.add( listModel.getStation( indexes[i] ) );
                }
            } else if ( listModel.getItemCount() == 1 ) {
                wizardModel.stationsToDelete.add( listModel.getStation( 0 ) );
            }
            return true;
        }
    
        /**
         * Counts the existing surrogates and adds one when the target folder is new, then shows
         * the step only if that count is above the maximum. For example, with a maximum of 2 and
         * two stations, a new name gives 3 > 2 and the step is shown, while an existing name gives
         * 2 and it is skipped.
         */
        public boolean isSkipped()
        {
            if ( wizardModel.skipStation || (wizardModel.targetStationName == null) )
            {
                // Leaving the section or choosing no station drops any deletions chosen earlier.
                wizardModel.stationsToDelete.clear();
                return true;
            } else {
                int stationNum = wizardModel.getSurrogates().length;
                final int maxStations = wizardModel.daemonSession.getHostProperties().getMaxStations();
                if ( (BDirectory)wizardModel.targetStationsRoot.getNavChild(wizardModel.targetStationName) == null )
                {
                    stationNum++;
                }
                if ( stationNum > maxStations )
                {
                    return false;
                } else {
                    return true;
                }
            }
        }
    
        /**
         * Returns 3 when there are fewer than two stations or a row is selected, and 1 otherwise.
         * initStep runs first because getMode can be called before enter.
         */
        public int getMode()
        {
            initStep();
            if ( (listModel.getItemCount() < 2) || (listModel.getList().getSelectedIndex() >= 0) )
            {
                return 3;
            } else {
                return 1;
            }
        }
    
        /**
         * Builds the model once. Two or more stations get a list with a header that shows the
         * maximum count. One station gets a header naming it and no list. With no stations, no
         * content is set.
         */
        private void initStep()
        {
            if ( stepInitialized == false )
            {
                listModel = new RemoteStationListModel( wizardModel );
                if ( listModel.getItemCount() > 1 )
                {
                    final BScrollPane scrollPane = new BScrollPane( new BList( listModel ) );
                    // The custom selection is installed on the list so that every change to the
                    // selection updates the wizard's mode.
                    listModel.getList().setSelection(new RemoteStationListSelection( this ) );
                    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());
                    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
                    final BLabel label = new BLabel( BDialog.WARNING_ICON, 
                                                     ( lex.getText("CommissioningWizard.stationDeleteStep.chooseHeader", 
                                                                   new Object[]{ String.valueOf( wizardModel.daemonSession.getHostProperties().getMaxStations() ) } ) ) );
                    label.setHalign( BHalign.left );
                    this.setContent(new BEdgePane( new BBorderPane( label, 0.0, 0.0, 5.0, 0.0 ),
                                                   null, null, null, new BBorderPane( scrollPane, BBorder.inset, BInsets.DEFAULT ) ));
                }
                else if ( listModel.getItemCount() == 1 )
                {
                    final BLabel label = new BLabel( BDialog.WARNING_ICON,
                                                     ( lex.getText("CommissioningWizard.stationDeleteStep.deleteHeader",
                                                                   new Object[]{ listModel.getStation(0).getStationName() } ) ) );
                    label.setHalign( BHalign.left);
                    setContent( new BEdgePane( label, null, null, null, null ) );
                }
                stepInitialized = true;
            }
        }
    
        private boolean stepInitialized = false;
    
        private RemoteStationListModel listModel = null;
    }

    /**
     * Read-only list of the session's station surrogates, built once in the constructor. Entries
     * that are not BStationSurrogate are filtered out.
     */
    private static class RemoteStationListModel
        extends ListModel
    {
        public RemoteStationListModel( final CommissioningWizardModel model )
        {
            final Array surrogateArray = (new Array(model.getSurrogates())).filter( new IFilter()
                {
                    public boolean accept( final Object surrogate )
                    {
                        return (surrogate instanceof BStationSurrogate );
                    }
                } );
              
            stations = new BStationSurrogate[surrogateArray.size()];
            for ( int i = 0; i < surrogateArray.size(); ++i )
            {
                stations[i] = (BStationSurrogate)surrogateArray.get(i);
            }
        }
      
        public Object getItem( final int index )
        {
            return getStation(index).getStationName();
        }
      
        public BStationSurrogate getStation( final int index )
        {
            return stations[index];
        }
      
        /**
         * Stations are matched by name, not by object, so surrogates held from an earlier entry
         * still find their row. A null argument or an unknown name gives -1.
         */
        public int indexOfStation( final BStationSurrogate station )
        {
            if ( station == null ) return -1;
          
            for ( int i = 0; i < stations.length; ++i )
            {
                if ( station.getStationName().equals( stations[i].getStationName()) )
                {
                    return i;
                }
            }
            return -1;
        }

      
        public int getItemCount()
        {
            return stations.length;
        }

      
          /* instance fields */
        BStationSurrogate[] stations;
    }
    /**
     * Wraps every selection change. The superclass updates the selection first, and getMode is
     * called afterwards, so it reads the new selection state.
     */
    private static class RemoteStationListSelection
        extends ListSelection
    {
        public RemoteStationListSelection( final CommissioningWizardStep step )
        {
            this.step = step;
        }
    
        public void select( final int index, final boolean flag )
        {
            super.select( index, flag );
            step.wizardModel.update(step.getMode() );
        }
    
        public void select( final int from, final int to, final boolean flag )
        {
            super.select( from, to, flag);
            step.wizardModel.update(step.getMode());
        }
      
        public void select( final int[] indexes )
        {
            super.select( indexes);
            step.wizardModel.update(step.getMode());
        }
      
        public void deselect( final int index )
        {
            super.deselect(index);
            step.wizardModel.update(step.getMode() );
        }
      
        public void deselectAll()
        {
            super.deselectAll();
            step.wizardModel.update(step.getMode() );
        }
    
        private CommissioningWizardStep step;
    }

    /**
     * Sends keyboard and mouse selection in the station drop-down to StationStep.setStationName.
     */
    private static class StationListController
        extends ListController
    {
        StationListController( final StationStep step )
        {
            this.step = step;
        }
      
        protected void handleEnter( final BKeyEvent ev )
        {
            super.handleEnter( ev );
            // The selection's current item is read after the superclass has handled Enter, so it
            // is the row that was just chosen.
            updateEnabledStates(getList().getSelection().getItem());
        }
      
        protected void checkSelection( final BMouseEvent ev, final int index )
        {
            super.checkSelection( ev, index );
            updateEnabledStates( index );
        }
      
        /**
         * Replaces any selection with the single row given, in line with the list's
         * single-selection setting.
         */
        public void itemEntered( final BMouseEvent ev, final int index )
        {
            getSelection().deselectAll();
            getSelection().select(index);
        }
      
        /**
         * Any index below 1 (the "no station" row, or no selection) clears the station. Other
         * indexes pass the folder's file name, which becomes the default target name.
         */
        public void updateEnabledStates( final int index )
        {
            try
            {
                if (index < 1)
                {
                    step.setStationName(null);
                } else {
                    step.setStationName(step.listModel.getStationDirectory(index).getFileName() );
                }
            }
            catch (final RuntimeException e)
            {
                throw e;
            }
            catch (final Exception e)
            {
                throw new BajaRuntimeException(e);
            }
        }
      
        private StationStep step;
    }

    /**
     * Text model for the target name field that asks the wizard to recompute the step mode after
     * each change.
     */
    private static class ModeControlModel
        extends TextModel
    {
        public ModeControlModel( final CommissioningWizardStep step )
        {
            this.step = step;
        }
       
        protected void textModified()
        {
            step.wizardModel.update( step.getMode() );
        }
      
        private CommissioningWizardStep step;
    }
    
    /**
     * Cache for the BDirectory Class object, filled on first use by StationListModel.
     */
    static Class bDirectoryClass;

    /**
     * Loads a class by name and turns ClassNotFoundException into the unchecked
     * NoClassDefFoundError, so callers need no try block.
     */
    static Class loadClass(final String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
