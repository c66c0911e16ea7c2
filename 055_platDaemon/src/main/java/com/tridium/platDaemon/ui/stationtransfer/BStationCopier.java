/*
 * Shows a workbench view that lists the stations in a local directory beside those under the
 * connected daemon's !stations directory, and copies, renames or deletes the one station selected.
 * The constructor builds the grid and loads the local list from the saved favorite directory. It
 * also links list selection and directory-choice changes to the two actions. doLoadSession later
 * creates and loads the remote directory once a daemon session exists. Selection handling keeps at
 * most one station selected across both lists and decides which of the four async commands are
 * enabled. The commands read the view's shared list models and root directories, then reload the
 * lists they changed.
 */
package com.tridium.platDaemon.ui.stationtransfer;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.install.BRemoteModuleList;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.widget.BDirectoryChoice;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.message.DeleteStationMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.AsyncGroup;
import com.tridium.platform.ui.util.BStringPromptDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.sys.Nre;
import com.tridium.ui.theme.Theme;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BLocalHost;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.BWbShell;

/**
 * Station transfer view.
 * <p/>
 * Lists the local and the remote stations and offers commands to
 * copy, rename and delete them.
 */
public class BStationCopier
  extends BDaemonSessionView
{

////////////////////////////////////////////////////////////////
//Actions
////////////////////////////////////////////////////////////////

  public static final Action handleSelectionChanged = newAction(4, new BWidgetEvent(), null);

  /**
   * Invoking the action runs doHandleSelectionChanged with the event. Both station lists link
   * their selectionModified topic here, so every selection change on either side takes this path.
   */
  public void handleSelectionChanged(BWidgetEvent event) { invoke(handleSelectionChanged, event, null); }

  public static final Action handleStationDirectoryChanged = newAction(4, null);

  /**
   * Runs doHandleStationDirectoryChanged through the action. The directory choice's dirModified
   * topic is linked to it in the constructor.
   */
  public void handleStationDirectoryChanged() { invoke(handleStationDirectoryChanged, null, null); }

////////////////////////////////////////////////////////////////
//Constructor/Initialization
////////////////////////////////////////////////////////////////

  private static final long LARGE_BOG_FILE_MB    = 2;
  /**
   * 2 * 1024 * 1024 = 2,097,152 bytes. WizardCommand warns before copying a remote station only
   * when its config.bog is larger than this and an app is running.
   */
  private static final long LARGE_BOG_FILE_BYTES = LARGE_BOG_FILE_MB * 1024 * 1024;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationCopier.class);

  private BList localList;
  private BList remoteList;
  private StationListModel localStations;
  private StationListModel remoteStations;
  private BLabel localLabel;
  private BLabel remoteLabel;
  private WizardCommand installRemoteCommand;
  private WizardCommand installLocalCommand;
  private DeleteCommand deleteCommand;
  private RenameCommand renameCommand;
  /**
   * Recomputed by checkSourceTargetDirsSame. It starts true, so no selection can enable either
   * install command before a session has loaded and the directories have been compared.
   */
  private boolean sourceTargetDirsSame = true;
  /**
   * Gate for doHandleSelectionChanged. It is cleared while that method deselects the other list
   * and while a remote delete reloads the lists, so those changes do not re-enter the handler.
   */
  private boolean processSelectionEvents = true;
  /**
   * Comes first from the saved favorite, then from dirChoice. saveStationDirectory persists it,
   * and the commands reload the local list from it.
   */
  private BDirectory localStationsRoot;
  /**
   * Stays null until doLoadSession has created and fetched the daemon's !stations directory.
   */
  private BDirectory remoteStationsRoot;
  private BDirectoryChoice dirChoice;
  /**
   * Holds the body of the remote stations directory's normalized path. checkSourceTargetDirsSame
   * compares this text with the local root path.
   */
  private BTextField remotePath;

  public BStationCopier()
  {
    localStations = new StationListModel(this);
    // The favorite is read before the model loads. loadValue clears the list and loads nothing
    // when given a null directory.
    localStationsRoot = loadLocalStationDirectory();
    // The local stations list
    try
    {
      // load dir list
      localStations.loadValue(localStationsRoot);
    }
    catch(Exception e)
    { }
    
    // Stays empty until doLoadSession has a session to read the remote directory from.
    remoteStations = new StationListModel(this);
	
    BStationTransferGridPane bStationsGridPanel = new BStationTransferGridPane ( ) ;   
    
    // List Headings
    BFlowPane topLeft = new BFlowPane( BHalign.left ) ;
    bStationsGridPanel.setTopLeft( topLeft ) ;
    topLeft.add( null, localLabel  = new BLabel() ) ;
    BFlowPane topRight = new BFlowPane( BHalign.left ) ;
    bStationsGridPanel.setTopRight( topRight ) ;
    topRight.add( null, remoteLabel = new BLabel() ) ;
    
    // Local dir choice
    bStationsGridPanel.setCenterLeft(dirChoice = new BDirectoryChoice(localStationsRoot)); 
    // Choosing another local directory reloads the local list, rechecks whether the two sides
    // match and saves the choice.
    linkTo(dirChoice, BDirectoryChoice.dirModified, BStationCopier.handleStationDirectoryChanged);
    
    // Remote path
    bStationsGridPanel.setCenterRight(remotePath = new BTextField( "", 35, false));

    // Local and remote Lists
    bStationsGridPanel.setBottomLeft(new BBorderPane(localList = new BList(localStations), BBorder.inset, BInsets.DEFAULT));
    localList.setMultipleSelection(false);
    linkTo(localList, BList.selectionModified, BStationCopier.handleSelectionChanged);
    
    // Command Buttons
    BGridPane commandPane  = new BGridPane(1);
    commandPane.setColumnAlign( BHalign.fill);
    // All four commands join one AsyncGroup.
    AsyncGroup asyncGroup = new AsyncGroup();
    commandPane.add(null, new BButton(installLocalCommand = new WizardCommand(this, localStations, "StationCopier.installLocal")));
    asyncGroup.add( installLocalCommand);
    commandPane.add(null, new BButton(installRemoteCommand = new WizardCommand(this, remoteStations, "StationCopier.installRemote")));
    asyncGroup.add( installRemoteCommand);
    commandPane.add(null, new BButton(renameCommand = new RenameCommand(this)));
    asyncGroup.add( renameCommand);
    commandPane.add(null, new BButton(deleteCommand = new DeleteCommand(this)));
    asyncGroup.add( deleteCommand);
    // Nothing is selected yet. doHandleSelectionChanged is the only place that turns these
    // commands on again.
    installLocalCommand.setEnabled( false);
    installRemoteCommand.setEnabled( false);
    renameCommand.setEnabled( false);
    deleteCommand.setEnabled( false);     
    bStationsGridPanel.setBottomCenter( commandPane);
    
    bStationsGridPanel.setBottomRight(new BBorderPane(remoteList = new BList(remoteStations), BBorder.inset, BInsets.DEFAULT));
    remoteList.setMultipleSelection(false);
    linkTo(remoteList, BList.selectionModified, BStationCopier.handleSelectionChanged);
      
    localLabel.setText ( getLexicon().getText("StationCopier.localStations.heading"));
    localLabel.setImage ( BImage.make(BLocalHost.INSTANCE.getIcon()) );
    
    BScrollPane scroller = new BScrollPane(bStationsGridPanel);
    
    scroller.setBorderPolicy ( BScrollBarPolicy.asNeeded ) ;
    scroller.setViewportBackground ( Theme.scrollPane().getControlBackground() ) ;
    // The scroll pane wraps the whole grid, so the lists, headings and buttons scroll together
    // when the view is small.
    setContent ( scroller ) ;
  }
  
  /**
   * Order matters: the list is reloaded from the new directory first, then compared with the
   * remote path (which can disable the install commands), and only then saved as the favorite.
   */
  public void doHandleStationDirectoryChanged()
    throws Exception
  {
    localStationsRoot = dirChoice.getDirectory();
    localStations.loadValue(localStationsRoot);         // Update the list with stations in the new local directory
    checkSourceTargetDirsSame();                        // Compare new local dir with remote dir and enable/disable wizards accordingly
    saveStationDirectory();
  }

  public static FilePath STATIONS_PATH = new FilePath("!stations");
          

////////////////////////////////////////////////////////////////
//Java API
////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////
// Local station directory favorite property
////////////////////////////////////////////////////////////

  /** 
   * Loads the local station directory from the favorite directories hashtable.
   */
  protected BDirectory loadLocalStationDirectory()
  {
    // Uses the same pair of keys, the type name and "stationsDir", that saveStationDirectory
    // writes. A directory chosen earlier is therefore found again when the view is built.
    return FavoriteDirectory.loadByPath(getType().toString(), "stationsDir", STATIONS_PATH);
  }
  
  /**
   * Saves the local station directory to the favorite directories hashtable.
   */
  protected void saveStationDirectory()
  {
    // Stores the current local root under the key pair that loadLocalStationDirectory reads.
    FavoriteDirectory.savePath(getType().toString(), "stationsDir", localStationsRoot);
  }
  
////////////////////////////////////////////////////////////
// Set up remote station directory's
////////////////////////////////////////////////////////////
  
  protected final void doLoadSession( BDaemonSession session, Context cx )
    throws AuthenticationException
  {
    // AuthenticationException and runtime exceptions pass through unchanged. Any other checked
    // exception from the transfer or lookup is wrapped in a BajaRuntimeException.
    try
    {
      // update the remote host label
      remoteLabel.setText(getLexicon().getText("StationCopier.remoteStations.heading", new Object[] { session.getRemoteAddressString() } ));
      remoteLabel.setImage(BImage.make(session.getIcon()));
      
      // get the daemon's file space stations directory - create it if it does not yet exist
      DaemonFileUtil.transfer(session, FileTransferMessage.makeMkDir(STATIONS_PATH, session.getFileSpace()), null, null);
      // Fetched with forceFetch after the mkdir transfer, so the lookup sees the directory that
      // may have just been created rather than a cached result.
      remoteStationsRoot = (BDirectory) session.getFileSpace().findFile(STATIONS_PATH, BCacheAccessPolicy.forceFetch);
      // This text becomes the remote side of the path comparison made on the next line.
      remotePath.setText(DaemonFileUtil.getNormalizedFilePath(remoteStationsRoot.getStore()).getBody());
      
      // Check if the source and target directories resolve to the same physical location
      checkSourceTargetDirsSame();
      
      // The remote list loads only after the labels, the path and the same-directory flag are all
      // set.
      remoteStations.loadValue(remoteStationsRoot);
    }
    catch(AuthenticationException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Check whether the paths of the source stations and target stations parent folders are the same.
   * If so, the copy/install command are disabled.
   */
  private void checkSourceTargetDirsSame()
    throws ConnectException, AuthenticationException
  {
    // Two-step test: host ids must match first, then the paths must match ignoring case. Example:
    // same host, remote "C:/Niagara/stations" and local "c:/niagara/stations" are treated as the
    // same, and both install commands are disabled. The method only disables; re-enabling happens
    // in doHandleSelectionChanged, which reads the flag.
    sourceTargetDirsSame = getDaemonSession().getHostProperties().getHostId().equals(Nre.getHostId());
      
    if (sourceTargetDirsSame)                         // First check that the host ids of the source & target match
      sourceTargetDirsSame = TextUtil.toLowerCase(remotePath.getText()).equals(TextUtil.toLowerCase(localStationsRoot.getFilePath().getBody()));
      
    // If the stations directories are the same, then deactivate the copy and install buttons
    if (sourceTargetDirsSame)
    {
      installLocalCommand.setEnabled(false);
      installRemoteCommand.setEnabled(false);
    }
  }

////////////////////////////////////////////////////////////////
//Callbacks
////////////////////////////////////////////////////////////////

 public void doHandleSelectionChanged(BWidgetEvent event)
  {
    // Returns at once while the gate is off. This covers the handler's own deselectAll calls and
    // the reloads made during a remote delete.
    if (!processSelectionEvents)
      return;
      
    // Deselecting the other list fires selectionModified again, and the cleared flag makes that
    // nested call return straight away.
    processSelectionEvents = false; //Prevent recursion
                        
    // If a selection has been made, deselect the other list
    if (event.getWidget() == localList && localList.getSelectedIndex() >= 0)
      remoteList.getSelection().deselectAll();
    else if (event.getWidget() == remoteList && remoteList.getSelectedIndex() >= 0)
      localList.getSelection().deselectAll();
        
    // enable / disable command buttons based on location of selected station
    if (localList.getSelectedIndex() >= 0)
    {
      // A local selection is a copy from local to remote. It is allowed only when the two station
      // directories differ, and delete and rename are always allowed.
      installLocalCommand.setEnabled(!sourceTargetDirsSame);
      installRemoteCommand.setEnabled(false);
      deleteCommand.setEnabled(true);
      renameCommand.setEnabled(true);
    }
    else
    if (remoteList.getSelectedIndex() >= 0)
    {
      // A remote selection is the mirror case: only the install to local can be on, and again only
      // when the directories differ.
      installLocalCommand.setEnabled(false);
      installRemoteCommand.setEnabled(!sourceTargetDirsSame);
      deleteCommand.setEnabled(true);
      renameCommand.setEnabled(true);
    }
    else // empty selection in both lists
    {
      // With nothing selected, every command is off. This matches the state set in the
      // constructor.
      installLocalCommand.setEnabled(false);
      installRemoteCommand.setEnabled(false);
      deleteCommand.setEnabled(false);
      renameCommand.setEnabled(false);
    }

    // Reopened at the end so the next user selection is handled normally.
    processSelectionEvents = true;
  }
  
////////////////////////////////////////////////////////////////
//Inner Classes
////////////////////////////////////////////////////////////////

  private static class StationListModel extends ListModel
  {
    /**
     * Each model keeps its view as owner, but the methods shown here read only the list field.
     */
    public StationListModel(BStationCopier copier ) { owner = copier ; }
    
    public int getItemCount() { return list.size(); }
    /**
     * Shows the directory's file name. The delete confirmation and the rename duplicate check
     * compare against this name.
     */
    public Object getItem(int ind) {return getDirectoryAt(ind).getFileName();}

    /**
     * The cast holds because loadValue adds only entries whose isDirectory returns true.
     */
    public BDirectory getDirectoryAt(int ind) {return (BDirectory)list.get(ind);}

    public BImage getItemIcon(int ind) { return null; }

    
    /**
     * Always clears first and always calls updateList at the end. A null directory therefore shows
     * an empty list, and a failure part way through keeps whatever was added before it, with the
     * error logged.
     */
    public void loadValue( BDirectory dir )
    {
      list.clear();
      if(dir!=null)
      {
        try
        {
          // A daemon-backed store is reset before listing, so a reload after a remote change reads
          // fresh contents; local stores are listed as they are.
          if (dir.getStore() instanceof BDaemonDirectoryStore)
            ((BDaemonDirectoryStore)dir.getStore()).reset(); // Don't trust cache - reset to force next fetch
            
          BIFile[] files = dir.listFiles();
          for(int i=0; i<files.length; i++)
          {
            // Plain files are skipped, so only subdirectories appear as stations.
            if(files[i].isDirectory())
              list.add(files[i]);
          }
        }
        catch(Exception e)
        {
          BDaemonSessionView.log.error("error loading station list", e);
        }
      }
      updateList();
    }
   
    
    private final BStationCopier owner;
    /**
     * Holds the directory entries in listing order, and selection indexes in the BList refer to
     * positions in this array.
     */
    private Array          list = new Array();
  }
  
////////////////////////////////////////////////////////////////
// Delete Command

  private static class DeleteCommand extends AsyncCommand
  {
     private final BStationCopier owner;


    public DeleteCommand(BStationCopier copier)
    {
      super( copier, BStationCopier.TYPE.getModule(), "StationCopier.delete");
      owner = copier ;
    }
    
    /**
     * Acts on the local list when it has a selection and on the remote list otherwise; the command
     * is enabled only while one of the two has a selection. Any Throwable, including a failed
     * delete, is reported through CommandUtil.error.
     */
    public void doInvokeAsync()
    {
      try
      {
        if (owner.localList.getSelectedIndex() >= 0) // if local list
        {
          // Proceeds only when the confirm dialog returns 4. Any other result leaves the station
          // and the selection untouched.
          if (4 ==  BDialog.confirm ( owner, 
                                  owner.getLexicon().getText("StationCopier.deleteStation.title"),
                                  owner.getLexicon().getText("StationCopier.deleteStation.message", 
                                  new Object[] { owner.localStations.getItem(owner.localList.getSelectedIndex())} )))
          {
             // A local station is deleted directly through its directory, and then the list is
             // rebuilt from the root.
             owner.localStations.getDirectoryAt(owner.localList.getSelectedIndex()).delete();
             owner.localStations.loadValue(owner.localStationsRoot);
             owner.localList.getSelection().deselectAll();
          }
        }
        else
        {
          if (4 ==  BDialog.confirm ( owner, 
                                  owner.getLexicon().getText("StationCopier.deleteStation.title"),
                                  owner.getLexicon().getText("StationCopier.deleteStation.message", 
                                  new Object[] { owner.remoteStations.getItem(owner.remoteList.getSelectedIndex())} )))
          {
            // Selection events are suppressed while the remote delete runs, so list reloads do not
            // re-enable commands for a station that is going away. They are turned back on once
            // the delete ends, however it ends.
            owner.processSelectionEvents = false; //Prevent recursion
            // The directory and its name are read before anything is deleted, while the selection
            // index still points at the right entry.
            BDirectory dir = owner.remoteStations.getDirectoryAt(owner.remoteList.getSelectedIndex());
            String target = dir.getFileName();
            
            try
            {
              // When the daemon has a surrogate for this name, the surrogate performs the delete.
              // Otherwise the station entry is removed by message and the files are removed by a
              // delete transfer.
              BStationSurrogate surro = owner.getStationSurrogate(target, true);
              if (surro != null)
                surro.deleteStation(null, owner);
              else
              {
                owner.getDaemonSession().sendMessage(new DeleteStationMessage(target));
                DaemonFileUtil.transfer(owner.getDaemonSession(), FileTransferMessage.makeDelete(dir.getFilePath(), owner.getDaemonSession().getFileSpace()), null, owner);
              }
                
              // Reset before the reloads so that later surrogate lookups reflect the removed
              // station.
              owner.resetAppSurrogates(); // Stations have changed. Make sure Application Directory gets notice.
              
              owner.remoteStations.loadValue(owner.remoteStationsRoot);
              owner.localStations.loadValue(owner.localStationsRoot);
            }
            catch (ICancelHint.CanceledException e)
            {
              // Do nothing here.  It is just a cancel
            }
            finally
            {
              owner.processSelectionEvents = true;
            }
            // Runs after the finally block, so the remote selection is cleared whether the delete
            // completed or was cancelled.
            owner.remoteList.getSelection().deselectAll();
          }
        }
      }
      catch(Throwable e)
      {
        // Errors from either branch, including failed transfers and messages, end up in one error
        // report for this command.
        CommandUtil.error(this, e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Rename Command

  private static class RenameCommand extends AsyncCommand
  {
     private final BStationCopier owner;

    public RenameCommand(BStationCopier copier)
    {
      super( copier, BStationCopier.TYPE.getModule(), "StationCopier.rename");
      owner = copier ;
    }
    
    /**
     * Prompts first with StationNameController, and a null result means the prompt was cancelled.
     * A name equal to the current one ignoring case is a no-op. The duplicate check also ignores
     * case and skips the selected entry. Example: stations Alpha and beta with Alpha selected;
     * renaming to "BETA" throws the duplicate error, which CommandUtil.error reports.
     */
    public void doInvokeAsync()
    {
      try
      {
        String name = BStringPromptDialog.getString( owner,
                                                     BImage.make(owner.getLexicon().getText("StationCopier.rename.dlgIcon")),
                                                     owner.getLexicon().getText("StationCopier.rename.dlgTitle"),
                                                     owner.getLexicon().getText("StationCopier.rename.dlgMessage"),
                                                     new StationNameController());
        
        if (name == null)
          return;
	        
	        // The local branch is a plain file-system move.
	        if (owner.localList.getSelectedIndex() >= 0) // if local list
          {
	          BDirectory dir = owner.localStations.getDirectoryAt(owner.localList.getSelectedIndex());
            if (name.equalsIgnoreCase(dir.getFileName()))
              return;
              
            for(int i=0; i<owner.localStations.getItemCount(); i++)
            {
              if (i != owner.localList.getSelectedIndex()) // Do not check for duplicate to itself
              {
                if (name.equalsIgnoreCase(owner.localStations.getDirectoryAt(i).getFileName().toString()))
                  throw new Exception(owner.getLexicon().getText("StationCopier.rename.duplicateErrorDetails"));
              }
            }
            
            FilePath source = dir.getFilePath();
            // The new name is merged onto the same parent. For example, a station at
            // stations/Alpha renamed to Gamma is moved to stations/Gamma.
            FilePath target = source.getParent().merge(name);
            BFileSystem.INSTANCE.move(source, target, null);
            
            owner.localStations.loadValue(owner.localStationsRoot);
            owner.localList.getSelection().deselectAll();
          }
          else
          {
            // The remote branch works on the directory at the selected remote index.
            BDirectory dir = owner.remoteStations.getDirectoryAt(owner.remoteList.getSelectedIndex());
            if (name.equalsIgnoreCase(dir.getFileName()))
              return;
              
            for(int i=0; i<owner.remoteStations.getItemCount(); i++)
            {
              if(i != owner.remoteList.getSelectedIndex()) // Do not check for duplicate to itself
              {
                if (name.equalsIgnoreCase(owner.remoteStations.getDirectoryAt(i).getFileName().toString()))
                  throw new Exception(owner.getLexicon().getText("StationCopier.rename.duplicateErrorDetails"));
              }
            }
	          
	          // The surrogate is looked up by the current directory name, before any rename
	          // happens.
	          BStationSurrogate surrogate = owner.getStationSurrogate(dir.getFileName(), true);
	          // A remote directory with no matching station surrogate is renamed as a plain
	          // directory, without any station messages.
	          if (surrogate == null)
	          {
	            DaemonFileUtil.transfer(owner.getDaemonSession(), FileTransferMessage.makeRename(dir.getFilePath(), name, owner.getDaemonSession().getFileSpace()), null, owner);
	            owner.remoteStations.loadValue(owner.remoteStationsRoot);
	            owner.remoteList.getSelection().deselectAll();
	            return;
	          }
	          // The running state is captured now, because the station is stopped below and this
	          // value later decides whether to start it again under the new name.
	          boolean isRunning = surrogate.isStationRunning();
	          
            // Set only when the surrogate does not allow restart and the user accepts the reboot
            // prompt, which needs confirm to return 4.
            boolean requestReboot = false;
            if (isRunning)
            {
              if (surrogate.isRestartEnabled())
              {
                if (4 != BDialog.confirm(owner, owner.getLexicon().getText("StationCopier.rename.stopTitle"), owner.getLexicon().getText("StationCopier.rename.stopMessage")))
                  return;
              }
              else
              {
                if (4 != BDialog.confirm(owner, owner.getLexicon().getText("StationCopier.rename.promptRebootTitle"), owner.getLexicon().getText("StationCopier.rename.promptRebootMessage")))
                  return;
                requestReboot = true;
              }
              
              // Stops the station before the directory is renamed, on either confirmed path.
              surrogate.stopStation(owner, owner);
            }
  
            // Built from the old surrogate's auto-start and auto-restart settings while that
            // surrogate still describes the station.
            UpdateStationMessage umsg = new UpdateStationMessage(name, false, surrogate.getIsAutoStart(), surrogate.getIsAutoRestart(), true);
            DeleteStationMessage dmsg = new DeleteStationMessage(surrogate.getStationName());
           
            // The rename path is built from the surrogate's station name under !stations, not from
            // the listed directory's path.
            DaemonFileUtil.transfer(owner.getDaemonSession(), FileTransferMessage.makeRename(new FilePath("!stations/"+surrogate.getStationName()), name, owner.getDaemonSession().getFileSpace()), null, owner);
            
            // Order of steps: delete the old station entry, send an empty update, reset the cached
            // surrogates, then register the new name with the saved settings.
            owner.getDaemonSession().sendMessage(dmsg);
            owner.getDaemonSession().sendMessage(new UpdateStationMessage());
            owner.resetAppSurrogates();
            owner.getDaemonSession().sendMessage(umsg);
            
            // On the reboot path the command returns after requesting the reboot and telling the
            // user. The list is not reloaded and the selection is not cleared.
            if (requestReboot)
            {
              BWbShell shell = BWbShell.getWbShell( owner ) ;
              owner.getDaemonSession().sendRebootRequest();
              BDialog.message( shell,
                 owner.getLexicon().getText( "DaemonSessionView.reboot.notifyTitle",   new Object[] { owner.getDaemonSession().getRemoteAddressString() } ),
                 owner.getLexicon().getText( "DaemonSessionView.reboot.notifyMessage", new Object[] { owner.getDaemonSession().getRemoteAddressString() } ) ) ;
              return;
            }
            else
            if (isRunning)
              owner.getStationSurrogate(name, true).startStation(owner, owner);
              
            // Reached after the rename, or after the rename and restart. The station is started
            // again only if it was running before, using a fresh surrogate lookup by the new name.
            owner.remoteStations.loadValue(owner.remoteStationsRoot);
            owner.remoteList.getSelection().deselectAll();
          }
      }
      catch(Throwable e)
      {
        CommandUtil.error(this, e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Wizard Command

  private static class WizardCommand extends AsyncCommand
  {
     private final BStationCopier owner;

    public WizardCommand(BStationCopier copier, StationListModel store, String label)
    {
      super( copier, BStationCopier.TYPE.getModule(), label);
      owner = copier ;
    }
    
    /**
     * The selected list sets the direction: local to the remote root, or remote to the local root.
     * The selected station must contain a config.bog child either way, otherwise an error dialog
     * is shown and nothing is copied.
     */
    public void doInvokeAsync()
    {
      try
      {
        BDirectory sourceStation = null;
        BDirectory targetStationsDir = null;

        // figure out whether we are installing from source or from destination
        if (owner.localList.getSelectedIndex() >= 0) // if local list
        {
          sourceStation = owner.localStations.getDirectoryAt(owner.localList.getSelectedIndex());
          if(sourceStation.getNavChild("config.bog") == null)
          {
            BDialog.error(owner, owner.getLexicon().getText("StationCopier.noConfigBog.title"), owner.getLexicon().getText("StationCopier.noConfigBog.message"));
            return;
          }
          targetStationsDir = owner.remoteStationsRoot;
        }
        else // if remote list
        {
          sourceStation = owner.remoteStations.getDirectoryAt(owner.remoteList.getSelectedIndex());
          BINavNode configBog = sourceStation.getNavChild("config.bog");
          if (configBog == null)
          {
            BDialog.error(owner, owner.getLexicon().getText("StationCopier.noConfigBog.title"), owner.getLexicon().getText("StationCopier.noConfigBog.message"));
            return;
          }
            
          //To copy the <station>/config.bog we have to know how large it is.  Then
          //prompt a Warning if the BOG exceeds 2MB
          boolean anyAppsRunning = false;
          // Checks the app surrogates and stops at the first one that reports running. A null
          // array counts as none running.
          BAppSurrogate[] as = owner.getAppSurrogates();
          if (as!=null)
          {
            for (int i=0; i< as.length; i++)
            {
              if (as[i].isAppRunning())
              {
                anyAppsRunning = true;
                break;
              }  
            }
          }
          
          // Both conditions are needed. Example: a 3 MB bog is 3,145,728 bytes, which is over
          // 2,097,152, so it warns only if some app is running.
          if (((BBogFile)configBog).getSize() > LARGE_BOG_FILE_BYTES //If the bog is bigger than 2MB
            && anyAppsRunning)  // and one or more apps are running
          {
            // The copy is abandoned when the warning dialog returns 8. Any other result continues
            // to the wizard.
            if(8 == BDialog.open(owner, 
                                 owner.getLexicon().getText("StationCopier.largeBogFile.dlgTitle"), 
                                 owner.getLexicon().getText("StationCopier.largeBogFile.dlgMessage", new Object[] {String.valueOf(LARGE_BOG_FILE_MB)}),
                                 12, BDialog.WARNING_ICON))
            return;
          }    
          
          // A remote source is always copied into the current local root.
          targetStationsDir = owner.localStationsRoot;
        }
        
        // initialize the installation wizard         
        if(!StationWizardModel.open (sourceStation, targetStationsDir, (BRemoteModuleList)(Object)owner.getDaemonPlatform().getModuleList(), owner))
        {
          // Reached when StationWizardModel.open returns false. The session is read from the
          // remote root's file space, and nothing is reloaded if it is absent or disconnected.
          BDaemonSession dSession = ((BDaemonFileSpace)owner.remoteStationsRoot.getFileSpace()).getDaemonSession();
          if(dSession == null || !dSession.isConnected())
            return;
          
          // reload the lists
          if(owner.localList.getSelectedIndex() >= 0) // if local list
            owner.remoteStations.loadValue(owner.remoteStationsRoot);
          else // if remote list
            owner.localStations.loadValue(owner.localStationsRoot);
        }
      }
      catch(Exception e)
      {
        // Checked exceptions from the dialogs, the surrogate checks and the wizard are reported
        // through CommandUtil.error.
        CommandUtil.error(this, e);
      }
    }
  }

}
