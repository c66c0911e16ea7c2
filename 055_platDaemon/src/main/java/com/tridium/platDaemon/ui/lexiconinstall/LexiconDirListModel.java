/*
 * Holds the listing of one daemon directory as parsed XML elements, and each item is shown by its
 * name attribute. loadValue must run first, because it stores the session and task listener that
 * deleteFile and transferDirectory need, and both do nothing without a session. It asks the daemon
 * for the directory, replaces the items and refreshes the list. Deletes and uploads go through
 * DaemonFileUtil.transfer, followed by a reload so the list mirrors the daemon.
 */
package com.tridium.platDaemon.ui.lexiconinstall;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetDirectoryMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.security.AuthenticationException;
import javax.baja.ui.list.ListModel;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class LexiconDirListModel
  extends ListModel
{
  /**
   * Starts empty so getItemCount is 0 before the first load; each load replaces the whole array.
   */
  private XElem[] items = new XElem[0];
  private FilePath directoryPath;

  protected BDaemonSession session = null;
  protected DaemonSessionTaskListener listener;
  
  public LexiconDirListModel(FilePath dirPath)
  {
    directoryPath = dirPath;
  }

  public int getItemCount() { return items.length; }

  public Object getItem(int index) { return getFileName(index); }

  /**
   * There is no bounds check, so an index outside 0 to getItemCount minus 1 throws from the array
   * access.
   */
  public String getFileName(int i) { return items[i].get("name"); }

  public FilePath getFilePath(int i)
  {
    return directoryPath.merge(getFileName(i));
  }

  /**
   * Deletes the file at the given index.
   */
  public boolean deleteFile(int file)
    throws AuthenticationException
  {
    try {
      // The list is reloaded only when the transfer reports success; a ConnectException becomes
      // false instead of propagating.
      if ((session != null)
        && DaemonFileUtil.transfer(session, FileTransferMessage.makeDelete(getFilePath(file), session.getFileSpace()), null, listener)) {
        loadValue(session, listener);
        return true;
      }
      return false;
    }
    catch (ConnectException e) {
      return false;
    }
  }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  public void transferDirectory(BIDirectory directory)
    throws IOException
  {                 
    if (session == null) return;

    boolean transfer = false;
                                            
    BIFile[] files = directory.listFiles();
    FilePath sourceFilePath;
    FilePath lexiconFilePath = BLexiconInstaller.LEXICON_HOME_PATH.merge(((BIFile) directory).getFileName());
    FileTransferMessage fileTransferMessage = new FileTransferMessage(session.getFileSpace());
    
    for(int i=0; i<files.length; i++)
    {
      // Subdirectories are not searched; only plain files whose extension is exactly "lexicon" are
      // queued into the single transfer message.
      if(!files[i].isDirectory() 
          && files[i].getExtension() != null 
          && files[i].getExtension().equals("lexicon"))
      {
        sourceFilePath = lexiconFilePath.merge(files[i].getFileName());
        fileTransferMessage.addFile(files[i], sourceFilePath);
        transfer = true;
      }
    }

    // With no matching file nothing is sent or reloaded; otherwise the listing is reloaded
    // whatever the transfer returns.
    if(transfer)
    {
      DaemonFileUtil.transfer(session, fileTransferMessage, null, listener);
      loadValue(session, listener);
    }
  }  
  
////////////////////////////////////////////////////////////////
// ListModel implementation
////////////////////////////////////////////////////////////////

  /**
   * Gets list items.
   */
  public void loadValue(BDaemonSession session, DaemonSessionTaskListener listener)
    throws AuthenticationException
  {
    this.session = session;
    this.listener = listener;
    
    try 
    {
      // A null stream from the daemon is treated as an empty directory.
      InputStream in = session.getInputStream(new GetDirectoryMessage(directoryPath, session.getFileSpace()));
      if (in == null)
      {
        items = new XElem[0];
      }
      else
      {
        XElem root = XParser.make(in).parse();
        // Only child elements named "directory" of the reply root become items.
        items = root.elems("directory");
      }
    }
    catch (AuthenticationException e) { throw e; }
    catch (Exception e) { BDaemonSessionView.log.error("error listing lexicons", e); }
    updateList();
  }
}
