package com.tridium.platDaemon.ui.filetransfer;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.widget.BReplaceDialog;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.MkDirFileTransferMessageElement;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.ui.theme.Theme;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

public class BDirectoryTable
  extends BCommandBoundTable
{
  /*-
  class BDirectoryTable
  {
    properties
    {
    }
  }
  -*/
/*@ $com.tridium.platDaemon.ui.filetransfer.BDirectoryTable(2178979629)1.0$ @*/
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  static Class bDirectoryTableClass;
  public static final Type TYPE = Sys.loadType(bDirectoryTableClass == null ? (bDirectoryTableClass = classForName("com.tridium.platDaemon.ui.filetransfer.BDirectoryTable")) : bDirectoryTableClass);

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  static Lexicon lex = BFileTransferClient.TYPE.getModule().getLexicon();

  // for formatting numbers
  static DecimalFormat numFormat=new DecimalFormat(lex.getText("Formats.num"));

  private TableSelection otherSelection = null;

  private BWbView view; // reference to the view for display
  
  // reference to the daemonsessiontasklistener
  private DaemonSessionTaskListener listener;
  
  private boolean dragEnabled = true;

  public static final int NAME_COL = 0;
  public static final int SIZE_COL = 1;
  public static final int CRC_COL = 2;
  
  ////////////////////////////////////////////////////////////////
  // "Public" methods
  ////////////////////////////////////////////////////////////////

  public BDirectoryTable() 
  { 
    // The table needs a view to report transfers to, so the no-argument construction path always
    // fails.
    throw new UnsupportedOperationException();
  }
  
  public BDirectoryTable(BWbView view) 
  { 
    this(view, true, true); 
  }

  public BDirectoryTable(BWbView view, boolean includeCrc, boolean includeSize) 
  { 
    // The model is built before the Selection is installed. Selection callbacks reach back through
    // this table for its view, which is assigned only afterwards.
    super(new Model(includeCrc, includeSize));
    
    setSelection(new Selection(this));

    this.view = view;
  }

  /**
   * Load the specified directory into the table
   */
  public void load(BDirectory dir, DaemonSessionTaskListener listener)
  {
    load(dir, null, listener);
  }
  
  /**
   * Load the specified directory into the table
   */
  public void load(BDirectory dir, PatternFilter[] fileExclude, DaemonSessionTaskListener listener)
  {
    ((Model)getModel()).load(dir, fileExclude);
    // The listener is stored after loading. Transfers and deletes started before the first load()
    // have no listener.
    this.listener = listener;
  }

  public void setOtherTable(BTable otherTable)
  {
    // The other table's selection object is captured once. If that table later replaces its
    // selection object, this reference goes stale.
    otherSelection = otherTable.getSelection();
  }

  /**
   * Is this a directory?
   */
  public boolean isDirectory(int Row)
  {
    return ((Model)getModel()).isDirectory(Row);
  }

  /**
   * Get the selected directory row.
   * @return Null if the row is no a directory.
   */
  public BDirectory getDirectory(int row)
  {
    return ((Model)getModel()).getDirectory(row);
  }
  
  /**
   * Get the currently loaded directory.
   */
  public BDirectory getDirectory()
  {
    return ((Model)getModel()).getDirectory();
  }
  
  /**
   * Get the selected file
   */
  public BIFile getFile(int row)
  {
    return ((Model)getModel()).getFile(row);
  }

  /**
   * Get the selected file path
   */
  public FilePath getFilePath(int row)
  {
    return ((Model)getModel()).getFilePath(row);
  }

  /**
   * Get the index of the specified file
   */
  public int indexOf(String filename)
  {
    return ((Model)getModel()).indexOf(filename);
  }

  /**
   * Refresh the view of the current directory
   */
  public void refresh()
  {
    ((Model)getModel()).refresh();
  }

  /**
   * Create a new sub directory.
   * 
   */
  public void makeSubDirectory(String filename) 
  {
    try 
    {
      // The new directory's path is resolved against the loaded directory, not against any
      // selected row.
      FilePath filePath = getDirectory().getFilePath().merge(filename);

      // if file exists already
      if (getDirectory().getFileSpace().findFile(filePath)!=null)
        BDialog.warning(this, 
          lex.getText("FileTransferClient.dirExists.dlgTitle", new Object[] { filename }),
          lex.getText("FileTransferClient.dirExists.dlgMessage",new Object[] { filename }));
      else
      {
        // A daemon file space creates the directory through a mkdir transfer message. Any other
        // file space calls makeDir directly. Either way the table reloads afterwards.
        if (getDirectory().getFileSpace() instanceof BDaemonFileSpace)
        {
          BDaemonFileSpace fs = (BDaemonFileSpace)getDirectory().getFileSpace();
          
          DaemonFileUtil.transfer(fs.getDaemonSession(), 
                                  FileTransferMessage.makeMkDir(filePath, fs),
                                  null, null);          
        }
        else
        {
          getDirectory().getFileSpace().makeDir(filePath);
        }
        refresh();
      }
    }
    catch (Throwable dy)
    {
      BDialog.error(this, lex.getText("CommissioningWizard.error.dlgTitle"),
                          lex.getText("CommissioningWizard.error.dlgMessage"),
                          dy);
    }
  }

  /**
   * Get an array of selected files.
   */
  public BIFile[] getSelectedFiles()
  {
    int[] rows = getSelection().getRows();
    BIFile[] files = new BIFile[rows.length];
    for (int i=0; i<rows.length; i++)
      files[i]=getFile(rows[i]);

    return files;
  }

  /**
   * Get a mark of the selected files
   */
  public Mark getSelectedFilesAsMark()
  {
    BIFile[] files = getSelectedFiles();
    // An empty selection yields null, not an empty mark. Callers test for null.
    if (files.length==0) return null;

    String[] uris = new String[files.length];
    BObject[] vals = new BObject[files.length];
    for (int i=0; i<uris.length; i++)
    {
      // Each mark URI is the bare file name, not the full path. The BIFile values carry the paths.
      uris[i]=files[i].getFileName();
      vals[i]=(BObject)files[i];
    }
    
    return new Mark(vals, uris);
  }

  ////////////////////////////////////////////////////////////
  // TransferWidget
  ////////////////////////////////////////////////////////////

  /**
   * Get the drag over mask for transfering.
   */
  public int dragOver(TransferContext context)
  {
    if ((!dragEnabled) || (!context.getEnvelope().supports(TransferFormat.mark))) 
      return 0;

    int r = getRowAt(context.getY());
    String targetTo = null; // where the file lands
    BFileSpace fs = null;
    
    if ((r<0) ||(getDirectory(r)==null))
    {
      // not dropping on a row, set the targetTo to the selected directory
      targetTo = getDirectory().getFilePath().getBody();
      fs = getDirectory().getFileSpace();
    }
    else 
    {
      // dropping on a row that is a directory
      targetTo = getDirectory(r).getFilePath().getBody();
      fs = getDirectory(r).getFileSpace();
    }

    Mark m = (Mark)context.getEnvelope().getData(TransferFormat.mark);
    
    BObject[] vals = m.getValues();
    for (int i=0; i<vals.length; i++)
    {
      BIFile file=null;

      // for now, the table copes FILES only
      if ((vals[i]==null) || !(vals[i] instanceof BIFile)) return 0;
      file=(BIFile)vals[i];
      // Dropping is refused if any dragged file already sits in the target, or is the target
      // itself, within the same file space. One such file blocks the whole drop.
      if ( (file.getFileSpace()==fs) && // same file space
           (file.getFilePath().getBody().equals(targetTo) || // dragging into the same directory
            file.getFilePath().getParent().getBody().equals(targetTo))) // dragging a file into the directory it already resides within
      {
        return 0;
      }
    }
    // 16 is the drag mask returned when the drop is accepted. 0 means the drop is refused.
    return 16;
  }
  
  /**
   * Drop files from source on source in the correct drop zone.
   */
  public CommandArtifact drop(TransferContext context)
    throws Exception 
  {
    if (!dragEnabled || !context.getEnvelope().supports(TransferFormat.mark)) return null;
    
    BDirectory dir=null;
    int r = getRowAt(context.getY());
    if ((r<0) || (getDirectory(r)==null)) // not dropping on a row?
      dir = getDirectory();
    else  // dropping on a row that is a directory
      dir = getDirectory(r);
    
    int rval = BDialog.confirm(this, 
      getLexicon().getText("FileTransferClient.transfer.confirmTitle"), 
      getLexicon().getText("FileTransferClient.transfer.confirmMessage",
      new Object[] { DaemonFileUtil.getNormalizedFilePath(dir.getStore()).getBody() }));

    // 4 is the "yes" answer
    if (4 == rval)
      return insertTransferData(context);

    return null;    
  }
  
  /**
   * mouseDragStarted is called when a mouse drag event is detected.
   * It requests the drag operation to start with the given event.
   */
  public void mouseDragStarted(BMouseEvent event) 
  {
    if (!dragEnabled) return;
    int[] rows = getSelection().getRows();
    // A drag starts only when rows are selected and the press lands on one of them. A drag from an
    // unselected row is ignored.
    if (rows.length == 0) return;
    
    int currentRow = getRowAt(event.getY());
    
    // make sure mouse is over one of the selected rows
    boolean mouseInSelectedRow= false;
    for (int i=0;i<rows.length;i++) 
    {
      if (currentRow == rows[i])
      {
        mouseInSelectedRow = true;
        break;
      }
    }
    
    // if mouse isn't within a selected row, return
    if (!mouseInSelectedRow) return;
    
    Mark source = getSelectedFilesAsMark();
    
    // Create the renderer (optional) and start
    SimpleDragRenderer renderer = new SimpleDragRenderer(source);
    renderer.font = Theme.table().getCellFont();
    startDrag(event, TransferEnvelope.make(source), renderer);
  }
  
  /**
   * Set the drag enabled or not.
   */
  
  public void setDragEnabled(boolean dragEnabled)
  {
    this.dragEnabled = dragEnabled;
  }
  
  /**
   * This method gets the selected filesSpace names and packs them
   * into a TransferEnvelope to be written to the clipboard.
   */
  public TransferEnvelope getTransferData()
    throws Exception
  {
    Mark vals = getSelectedFilesAsMark();
    if (vals==null) return null;

    return TransferEnvelope.make(vals);
  }

  /**
   * This method unpacks the content of a TransferEnvelope and
   * transfers the files into the target directory.
   */
  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {
    if (cx.getEnvelope().supports(TransferFormat.mark))
      return insertTransferData(getRowAt(cx.getY()),
                                (Mark)cx.getEnvelope().getData(TransferFormat.mark));

    return null;
  }

  public CommandArtifact insertTransferData(Mark vals)
    throws Exception
  {
    return insertTransferData(-1, vals);
  }

  public CommandArtifact insertTransferData(int row, Mark vals)
    throws Exception
  {
    if ((vals==null) || (vals.getValues().length==0)) return null;
    
    FilePath targetFilePath = null;
    BFileSpace targetFileSpace = null;

    // A negative row, or a row that is not a directory, targets the currently loaded directory.
    // This matches the choices that dragOver and drop make.
    if ((row<0) || (getDirectory(row)==null)) // not dropping on a row?
    {
      targetFilePath = getDirectory().getFilePath();
      targetFileSpace = getDirectory().getFileSpace();
    }
    else // dropping on a row that is a directory
    {
      targetFilePath = getDirectory(row).getFilePath();
      targetFileSpace = getDirectory(row).getFileSpace();
    }

    // check for source and target of the same host
    if (targetFileSpace instanceof BDaemonFileSpace)
    {
      BDaemonSession targetSession = ((BDaemonFileSpace)targetFileSpace).getDaemonSession();
      BObject[] srcobjs = vals.getValues();
      
      for (int i=0;i<srcobjs.length;i++)
      {
        BFileSpace sourceFileSpace = ((BIFile)srcobjs[i]).getFileSpace();

        if (sourceFileSpace instanceof BDaemonFileSpace)
        {
          BDaemonSession sourceSession =  ((BDaemonFileSpace)sourceFileSpace).getDaemonSession();
          // A copy between two daemon file spaces is refused when both report the same host id.
          // This applies even when the sessions are different objects.
          if (sourceSession.getHostProperties().getHostId().equals(targetSession.getHostProperties().getHostId()))
            throw new LocalizableRuntimeException("platDaemon",
              "DirectoryTable.sourceTargetSameSession", new Object[] { sourceSession.getHost().getNavDisplayName(null) });
        }
      }
    }

    // start off the transfer in a worker thread.
    TransferWorker worker = new TransferWorker(targetFileSpace, targetFilePath, vals.getValues());
    worker.open();
    
    return null;
  }

  public CommandArtifact removeTransferData(TransferContext cx)
    throws Exception
  {
    // removing the source of a transfer is not supported
    throw new UnsupportedOperationException();
  }
  
  public CommandArtifact doDelete()
    throws Exception
  {
	if (!isDeleteEnabled())
      return null;
	  
    Mark mark = getSelectedFilesAsMark();
    if ((mark==null)) return null;

    BObject[] fileArray = mark.getValues();
    if (fileArray.length==0) return null;

    int rval = BDialog.confirm(this, 
      getLexicon().getText("FileTransferClient.delete.confirmTitle"), 
      getLexicon().getText("FileTransferClient.delete.confirmMessage"));
    
    // 4 is the "yes" answer
    if (4 != rval)
  	  return null;

    FileTransferMessage msg = null;
    BDaemonSession dsession=null;
    
    for (int i=0;i<fileArray.length;i++)
    {
      BIFile file = (BIFile)fileArray[i];

      // All daemon deletes are batched into a single message that uses the file space and session
      // of the first daemon file. Non-daemon files are deleted immediately, one by one.
      if (file.getFileSpace() instanceof BDaemonFileSpace)
      {
        if (msg == null) 
        {
          msg = new FileTransferMessage(((BDaemonFileSpace)file.getFileSpace()));
          dsession = ((BDaemonFileSpace)file.getFileSpace()).getDaemonSession();
        }
        
        msg.addElement(
          new DeleteFileTransferMessageElement(file.getFilePath(), 
            ((BDaemonFileSpace)file.getFileSpace())));
      }
      else
        file.delete();
    }

    // The batch is sent only if at least one daemon file was selected. refresh runs either way so
    // the local deletions show up.
    if (msg!=null)
      DaemonFileUtil.transfer(dsession, msg, null, listener);
    
    refresh();
    getSelection().deselectAll();
    
    return null;
  }

  /**
   * Stop any pending crc calculation of the model.
   */
  public void deactivated()
  {
    ((Model)getModel()).deactivated();
  }
  
  ////////////////////////////////////////////////////////////////
  //
  // Private methods
  //
  ////////////////////////////////////////////////////////////////
  
  static Class classForName(String name)
  {
    try { return Class.forName(name); } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private class TransferItem
  {
    public BIFile source;
    public FilePath targetPath;
    
    public TransferItem(BIFile source, FilePath targetPath)
    {
      this.source = source;
      this.targetPath = targetPath;
    }
  }
  
  private class MakeDirItem
  {
    public FilePath targetPath;
    public MakeDirItem(FilePath targetPath)
    {
      this.targetPath = targetPath;
    }
  }
  
  /**
   * This class transfers files in a worker thread, either through
   * a daemon file transfer message or locally.
   */
  private class TransferWorker
    implements Runnable
  {
    private FileTransferMessage msg = null;
    private BDaemonSession dsession=null;
    private BObject[] vals;
    private FilePath targetFilePath;
    private BFileSpace targetFileSpace;

    private CancelableDaemonSessionTask task;

    public TransferWorker(BFileSpace targetFileSpace, FilePath targetFilePath, BObject[] vals)
    {
      this.targetFileSpace = targetFileSpace;
      
      if (this.targetFileSpace instanceof BDaemonFileSpace)
      {
        msg=new FileTransferMessage((BDaemonFileSpace)this.targetFileSpace);
        dsession = ((BDaemonFileSpace)this.targetFileSpace).getDaemonSession();
      }
       
      this.targetFilePath=targetFilePath;
      this.vals=vals;
    }

    public void run()
    {
      // This runs on a plain worker thread that open() starts. Busy state on the shell is entered
      // here and always released in finally, including on cancel or error.
      BWbShell shell = BWbShell.getWbShell(BDirectoryTable.this);
      if (shell!=null) shell.enterBusy();
        
      // The local task is given a 100-step range for percentage progress. The daemon variant has
      // no range because the real progress comes from the later transfer.
      if (msg==null)
        task = new CancelableDaemonSessionTask(getLexicon(),
                                               "DirectoryTable.transferringFiles",
                                               "DirectoryTable.transferringFiles", 100);
      else
        task = new CancelableDaemonSessionTask(getLexicon(),
                                               "DirectoryTable.transferringFiles",
                                               "DirectoryTable.transferringFiles");

      // it should be loaded immediately
      task.setImmediate(true);
        
      listener.taskStarted(task);

      try
      {
        Array items=new Array();
        BReplaceDialog replaceDlg=new BReplaceDialog(BDirectoryTable.this);

        for (int i=0;i<vals.length; i++)
        {            
          if (!addTransferItems(replaceDlg, (BIFile)vals[i], targetFilePath, items, msg)) 
          {
            BDialog.message(BDirectoryTable.this, 
              getLexicon().getText("FileTransferClient.transfer.dialogTitle"),
          	    new BBorderPane(new BLabel(
              	  getLexicon().getText("FileTransferClient.transfer.transferCancelled")),
              10, 20, 10, 20));
          	return;
          }  	
        }

        // For a daemon target, the built message is handed to DaemonFileUtil.transfer, which
        // reports through the same listener. The local task is finished first so the two tasks do
        // not overlap. For a local target, the queued items are executed in order, and each
        // MakeDirItem precedes its children because the walk is depth-first.
        if (msg!=null)
        {
          // start up the transfer:
          listener.taskFinished(task);
          DaemonFileUtil.transfer(dsession, msg, null, listener);
        }
        else
        {
          // locals get done
          for (int i=0;i<items.size();i++)
            transferLocal(items.get(i));
        }

        // reload the directory
        refresh();

        listener.taskFinished(task);
        BDialog.message(BDirectoryTable.this, 
          getLexicon().getText("FileTransferClient.transfer.dialogTitle"),
          new BBorderPane(new BLabel(
            getLexicon().getText("FileTransferClient.transfer.transferComplete")),
          10, 20, 10, 20));
      }
      catch (Exception ex)
      {
        BDialog.error(view, 
          getLexicon().getText("FileTransferClient.transferError.dlgTitle"),
          getLexicon().getText("FileTransferClient.transferError.dlgMessage"),
          ex);
        return;
      }
      finally
      {
        if (shell!=null) shell.exitBusy();
        // taskFinished can run up to three times on the success path: before the daemon transfer,
        // after refresh, and here. The listener has to tolerate repeated finishes.
        listener.taskFinished(task);
      }
    }

    private boolean addTransferItems(BReplaceDialog replaceDlg, 
                                      BIFile src, 
                                      FilePath fprParent,
                                      Array items,
                                      FileTransferMessage msg) // msg == null for local
      throws Exception
    {
      if (task.isCanceled())
        return false;
      
      FilePath targetPath = fprParent.merge(src.getFileName());
      BIFile target = targetFileSpace.findFile(targetPath);
      
      task.setMessage(getLexicon().getText("DirectoryTable.checking", new Object[] { targetPath.getBody() }));
      listener.taskUpdated(task);
      
      //  continue if the files do NOT already exist or if we are replacing
      //  (4 is the "yes" answer, 2 the "cancel" answer)
      int answer = 4;
      // Only an existing non-directory target prompts for replace. An existing directory is merged
      // into silently, and its children are each checked on recursion.
      if ((target!=null) && (!target.isDirectory()))
        answer=replaceDlg.promptResult(target,src);
      
      if (answer == 4)
      {
        if (src.isDirectory())
        {
          if (msg==null)
            items.add(new MakeDirItem(targetPath));
          else
            msg.addElement(new MkDirFileTransferMessageElement(targetPath, (BDaemonFileSpace)this.targetFileSpace));
          
          BIDirectory dir = (BIDirectory)src;
          BIFile[] files = dir.listFiles();
    
          for (int i=0;i<files.length;i++)
          {
            // A false result from any descendant stops the recursion all the way up. Items already
            // collected are discarded because run() returns before executing them.
            if (!addTransferItems(replaceDlg, files[i], targetPath, items, msg)) return false;
          }
        }
        else
        {   
          if (msg!=null)
            // file-file
            msg.addElement(new FileFileTransferElement(targetPath, src, (BDaemonFileSpace)targetFileSpace));
          else
            items.add(new TransferItem(src, targetPath));
        }
        return true; // still want to transfer more files
      }
      // A "no" answer skips only this file and lets the walk continue. Only "cancel" (2), or a
      // cancelled task, returns false and aborts the whole transfer.
      return (answer != 2);
    }
    
    // copies a local item into the target file space
    private void transferLocal(Object item)
      throws Exception
    {
      // Cancellation is checked once per item. A large file that is already copying runs to
      // completion, and the next item throws CanceledException, which the caller reports as an
      // error.
      if (task.isCanceled())
        throw new ICancelHint.CanceledException();   

      if (item instanceof MakeDirItem)
      {
        MakeDirItem mkdir = (MakeDirItem)item;
        // mkdir
        targetFileSpace.makeDir(mkdir.targetPath);
      }
      else if (item instanceof TransferItem)
      {
        TransferItem transferItem = (TransferItem)item;
        
        // Directory items become makeDir calls, and progress jumps to 100.
        if (transferItem.source.isDirectory()) {
          targetFileSpace.makeDir(transferItem.targetPath);

          task.setMessage(Lexicon.make("platform").getText("FileTransferMessageElement.progress", 
            new Object[]{ transferItem.targetPath.getBody() }));
          task.setProgress(100);
          listener.taskUpdated(task);
          
          return;
        }

        // byte arrays for reading from the stream
        byte[] b = new byte[4096];
        
        long read = 0;
        long len = transferItem.source.getSize();
        
        boolean created = false;
        
        // An existing target file is overwritten in place and is not recreated.
        BIFile target = targetFileSpace.findFile(transferItem.targetPath);
        if (target==null)
        {
          target = targetFileSpace.makeFile(transferItem.targetPath);
          created = true;
        }

        OutputStream out = target.getOutputStream();
        
        InputStream in = transferItem.source.getInputStream();
        // If the source stream is missing, the output stream is closed and the target is deleted
        // only if this call created it. An existing file that was opened for overwrite is left in
        // place.
        if (in==null)
        {
          out.close();
          if (created) targetFileSpace.delete(transferItem.targetPath);
          throw new BajaRuntimeException(getLexicon().get("FileTransferClient.transfer.transferErrorInputStream"));
        }
        
        task.setMessage(Lexicon.make("platform").getText("FileTransferMessageElement.progress",
          new Object[]{ transferItem.targetPath.getBody()}));

        if (len > 0L)
        {
          // Progress is a percentage computed in long arithmetic before the cast. For example,
          // 2048 bytes read of 8192 gives (100*2048)/8192 = 25. A zero-length file skips the copy
          // loop entirely and jumps straight to 100.
          task.setProgress((int)(( 100 * read) / len));
          listener.taskUpdated(task);

          int bytes=0;
          while ((bytes=in.read(b,0,b.length))>0)
          {
            out.write(b,0,bytes);
            read+=bytes;
            task.setProgress((int)(( 100 * read) / len));
            listener.taskUpdated(task);
          }
        }
        
        task.setProgress(100);
        listener.taskUpdated(task);

        // close the file streams
        in.close();
        out.close();
      }
    }
    public void open()
      throws Exception
    {
      new Thread(this).start();
    }
  }

  /**
   * This class implements the sorting and crc calculations required by the
   * directory table.  This gets used as the models items.
   */
  private static class Model
    extends TableModel
  {
    private CrcWorker crcWorker = null;
    private BlockingQueue crcQueue = new LinkedBlockingQueue();

    private BDirectory dir=null;
    private PatternFilter[] fileExcludePatterns=null;
    private Array items = new Array(Item.class); 
    private boolean includeCrc;
    private boolean includeSize;
    
    public Model(boolean includeCrc, boolean includeSize)
    {
      this.includeCrc = includeCrc;
      this.includeSize = includeSize;
    }
    
    public int getColumnCount()
    {
      // The column count does not track which flags are set. With includeCrc true and includeSize
      // false there are two columns, and column 1 is still labelled and filled as size. The CRC
      // column appears only when both flags are set.
      return 1 +
             (includeCrc ? 1 : 0) +
             (includeSize ? 1 : 0);
    }
    
    public String getColumnName(int col)
    { 
      switch (col)
      {
        case NAME_COL: return BDaemonSessionView.lexicon.getText("DirectoryTable.column.name");
        case SIZE_COL: return BDaemonSessionView.lexicon.getText("DirectoryTable.column.size");
        case CRC_COL: return BDaemonSessionView.lexicon.getText("DirectoryTable.column.crc");
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }
    
    public int getRowCount() 
    { 
      synchronized(items)
      {
        return items.size();
      }
    }

    /**
     * Every row access goes through this lock because load() clears and refills the array on the
     * caller's thread while the table may be painting. An index past the end still throws once a
     * reload has shrunk the list.
     */
    private Item getItem(int row)
    {
      //protect against potential concurrency issues where we could get an array index out of
      //bounds exec if this gets called while the loading thread is trimming the array.
      synchronized(items) 
      {
        return (Item)items.get(row);
      }
    }
    
    public BImage getRowIcon(int row)
    {
      return getItem(row).icon;
    }

    public BHalign getColumnAlignment(int col)
    {
      return (col==0?BHalign.left:BHalign.right);
    }

    public Object getValueAt(int row, int col)
    { 
      switch (col)
      {
        case NAME_COL: return getItem(row).file.getFileName();
        case SIZE_COL: return getItem(row).size;
        case CRC_COL: return getItem(row).crc;
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }

    public void load(BDirectory dir, PatternFilter[] fileExcludePatterns)
    {
      this.dir=dir;
      this.fileExcludePatterns=fileExcludePatterns;
      
      if (this.dir.getStore() instanceof BDaemonDirectoryStore)
      {
        ((BDaemonDirectoryStore)this.dir.getStore()).reset();
      }
        
      final BIFile files[]=this.dir.listFiles();
      
      // begin loading of the item items
      synchronized(items)
      {
        items.clear();
        // Clearing the queue and interrupting the previous worker makes sure a CRC result from the
        // last directory is not computed for items that are no longer listed. Items already taken
        // by the old worker can still report back to their own Item objects.
        if (crcQueue != null) { resetQueue(); }
        for (int i=0;i<files.length;i++)
        {
          // Check against the exclude patterns
          boolean exclude = false;
          if (fileExcludePatterns != null)
          {
            for (int j = 0; j < fileExcludePatterns.length; j++)
            {
              PatternFilter ptFltr = fileExcludePatterns[j];
              if (ptFltr.accept(files[i]))
              {
                exclude = true;
                break;
              }
            }
          }
          if (exclude) continue;

          Item item = new Item(files[i], includeCrc, includeSize);

          if (item.shouldCalcCrc())
          {
            // get num details in bkg process
            try
            {
              // There is at most one worker per load. It is created lazily, only when some item
              // needs a CRC, and started after the loop. A directory with no CRC candidates starts
              // no thread.
              if (crcWorker == null) { crcWorker = new CrcWorker(this, crcQueue); }
              crcQueue.put(item);
            }
            catch (InterruptedException ie) { ie.printStackTrace(); }
          }
          
          items.add(item);
        }
        // The sort runs while the items lock is held, so readers never see a half-sorted array.
        // Directories come first, then files, each group by case-sensitive name.
        SortUtil.sort(items.trim());
        
        // start any workers needed to load the crc
        if (crcWorker != null) { crcWorker.start(); }

      } // end loading of the items
      // update the table
      updateTable(true);
    }

    /**
     * stop any pending crc calculation.
     */
    private void deactivated()
    {
      synchronized (items)
      {
        resetQueue();
      }
    }
    
    /**
     * clears the queue and interrupts the worker thread
     */
    private void resetQueue()
    {
      if (crcQueue != null) { crcQueue.clear(); }
      if (crcWorker != null) { crcWorker.interrupt(); }
      crcWorker = null;
    }
    
    /**
     * Refresh the view of the current directory
     */
    public void refresh()
    {
      load(dir, fileExcludePatterns);
    }

    /**
     * Is this a directory?
     */
    public boolean isDirectory(int row)
    {
      try
      {
        // Any failure, including an out-of-range row during reload, is reported as "not a
        // directory" instead of throwing.
        return getFile(row).isDirectory();
      }
      catch (Exception e)
      {
        return false;
      }
    }

    /**
     * Get the selected directory row.
     * @returns null if the row is no a directory.
     */
    public BDirectory getDirectory(int row)
    {
      try
      {
        // A file row throws ClassCastException here, which is turned into null. Callers therefore
        // use null to mean "not a directory row" and fall back to the loaded directory.
        return (BDirectory)getFile(row);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    
    /**
     * Get the currently loaded directory.
     */
    public BDirectory getDirectory()
    {
      return dir;
    }
    
    /**
     * Get the selected file
     */
    public BIFile getFile(int row)
    {
      return getItem(row).file;
    }

    /**
     * Get the selected file path
     */
    public FilePath getFilePath(int row)
    {
      try
      {
        return getFile(row).getFilePath();
      }
      catch (Exception e)
      {
        return null;
      }
    }

    /**
     * Get the index of the specified file
     */
    public int indexOf(String filename)
    {
      for (int i = 0; i < getRowCount(); i++)
      {
        // The match ignores case, but the table's sort is case-sensitive. The first
        // case-insensitive match in display order wins, and -1 means no match.
        if ( getFile(i).getFileName().equalsIgnoreCase(filename) )
        {
          return i;
        }
      }
      return -1;
    }

    ////////////////////////////////////////////////////////////
    // Item class
    ////////////////////////////////////////////////////////////

    //purpose -- allow for lazy loading of the non-name columns. 
    private class Item
      implements Comparable
    {
      public BIFile file;
      public String size;
      public String crc;
      public BImage icon;
      public boolean includeCrc;
      public boolean calcCrc = false;
      public boolean includeSize;
      
      public Item(BIFile file, boolean includeCrc, boolean includeSize)
      {
        this.file = file;
        this.icon = BImage.make(((BObject)this.file).getIcon());
        this.includeCrc = includeCrc;
        this.includeSize = includeSize;

        //sync this up to the UI
        if (!this.file.isDirectory() && this.includeSize)
          this.size = DaemonFileUtil.fileSize(this.file.getSize());
        else
          this.size = "";

        // Directories, CRC-disabled tables and oversized files never set calcCrc. These rows keep
        // an empty CRC and are never queued.
        if (!this.file.isDirectory() && this.includeCrc && !tooLargeForCRC(this.file))
        {
          Lexicon lex = BDirectoryTable.TYPE.getModule().getLexicon();
          this.crc = lex.getText("FileTransferClient.calculating");
          calcCrc = true;
        }
        else
        {
          this.crc = "";
        }
      }

      public void setCrc(final String crc)
      {
        this.crc = crc;
        // This is called from the CRC worker thread, not the UI thread. Each completed CRC
        // triggers a full table update.
        Model.this.getModel().updateTable(true);
      }

      public boolean shouldCalcCrc() { return calcCrc; }

      /**
       * comparison will weigh in dirs that are always first, alphabetically.
       * files will be last, alphabetically.
       */
      public int compareTo(Object target)
      {
        Item targetItem = (Item)target;

        if (file.isDirectory())
        {
          if (targetItem.file.isDirectory())
            return file.getFileName().compareTo(targetItem.file.getFileName());
          else
            return -1;
        }
        else
        {
          if (targetItem.file.isDirectory())
            return 1;
          else
            return file.getFileName().compareTo(targetItem.file.getFileName());
        }
      }
    }

    //this threaded class will load CRC data
    private static class CrcWorker
      extends Thread
    {
      private BlockingQueue queue;
      private final Model owner;

      public CrcWorker(Model owner, BlockingQueue queue)
      {
        super("CrcWorkerThread");
        this.owner = owner;
        this.queue = queue;
      }

      public void run()
      {
        Item item = null;
        // The worker drains the queue with poll, not take. It ends as soon as the queue is empty,
        // so load() has to fill the queue before it starts the thread. Clearing the queue from
        // resetQueue also stops the loop after the current item.
        while ((item = (Item)queue.poll()) != null)
        {
          String crc = null;

          try
          {
            crc = Long.toHexString(DaemonFileUtil.getCrc(item.file));
          }
          catch(Exception ex)
          {
            // A failed CRC shows the literal text "Failed" instead of stopping the worker, so the
            // remaining files still get computed.
            crc = "Failed";
          }

          //this updates the table
          item.setCrc(crc);
        }
      }
    }

    /**
     * 0x20000000 bytes is 512 MiB. A file larger than this never gets a CRC value. Its CRC cell
     * shows an empty string and the file is never queued for the worker.
     */
    private static final long MAX_FILE_SIZE_CRC = 0x20000000;

    public static boolean tooLargeForCRC(BIFile file) { return file.getSize() > MAX_FILE_SIZE_CRC; }
  }

  /**
   * This class supports keeping displaying the selection
   * in the table properly based on the drop target selection
   * so you dont have two drop targets highlighted at the same
   * time.
   */
  private static class Selection
    extends CommandBindings.TableSelection
  {
    private final BDirectoryTable table;

    private Selection(BDirectoryTable table)
    {
      this.table = table;
    }

    public void select(int row, boolean extend)
    {
      super.select(row,extend);
      checkOtherSelection();
      checkTransfer();
    }

    public void select(int start, int end, boolean extend)
    {
      super.select(start,end,extend);
      checkOtherSelection();
      checkTransfer();
    }

    public void select(int[] rows)
    {
      super.select(rows);
      checkOtherSelection();
      checkTransfer();
    }

    public void deselect(int row)
    {
      super.deselect(row);
      checkTransfer();
    }

    public void deselectAll()
    {
      super.deselectAll();
      checkTransfer();
    }

    private void checkTransfer()
    {
      if (isEmpty())
      {
      	table.setDeleteEnabled(false);
      }
      else
      {
      	// A non-empty selection makes this table the view's transfer widget, so clipboard commands
      	// act on it. Emptying the selection only disables delete and leaves the widget unchanged.
      	table.view.setTransferWidget(table);
      	table.setDeleteEnabled(true);
      }
    }

    private void checkOtherSelection()
    {
      // Selecting rows here clears the paired table's selection, so only one pane shows a
      // selection at a time. Deselecting never touches the other table.
      if ((table.otherSelection!=null) && !isEmpty())
        table.otherSelection.deselectAll();
    }
  }

}
