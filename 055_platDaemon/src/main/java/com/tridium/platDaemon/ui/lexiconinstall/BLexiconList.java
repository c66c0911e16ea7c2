/*
 * Shows the lexicon entries of a LexiconDirListModel as a list, lets the user delete the selected
 * entry, and lets a directory be pasted or dropped so its lexicon files are uploaded through the
 * model. dragOver accepts a mark only when its first value is a directory holding at least one
 * plain file with extension "lexicon". drop and paste then pass that directory to
 * transferDirectory. The model must be given at construction, because the no-argument constructor
 * throws.
 */
package com.tridium.platDaemon.ui.lexiconinstall;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BList;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;

public class BLexiconList
  extends BList
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Not supported; use the constructor taking a model.
   */
  public BLexiconList()
  {
    throw new UnsupportedOperationException();
  }

  public BLexiconList(LexiconDirListModel model)
  {
    super(model);
    setPasteEnabled(true);
  }
  
  public LexiconDirListModel getLexiconDirListModel()
  {
    // The cast holds because the only constructor that completes passes a LexiconDirListModel to
    // super.
    return (LexiconDirListModel) getModel();
  }
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public CommandArtifact doDelete()
    throws Exception
  {
    // The model sends the delete to the daemon and reloads its listing on success; null is
    // returned in every case, so no command artifact is produced.
    if (!isDeleteEnabled()) return null;    
    getLexiconDirListModel().deleteFile(getSelection().getItem());
    return null;
  }

  
////////////////////////////////////////////////////////////////
// Transfer methods
////////////////////////////////////////////////////////////////

  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {                                                         
    // Paste reads the current global mark instead of the transfer context, and only the first
    // marked value is looked at.
    Mark mark = Mark.getCurrent();
    if(mark != null)
    {
      BObject[] data = mark.getValues();
      if(data[0] instanceof BIDirectory)
        getLexiconDirListModel().transferDirectory((BIDirectory)data[0]);
    }
    return null;
  }  
  
  public int dragOver(TransferContext cx)
  {
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      
      // The scan stops at the first match: a dragged folder with a.txt and b.lexicon returns 16 at
      // b.lexicon, while a folder with only subfolders or other extensions falls through to 0.
      if((mark.getValues()[0] instanceof BIDirectory))
      {
        BIFile[] files = ((BIDirectory)mark.getValues()[0]).listFiles();
        for(int i=0; i< files.length; i++)
        {  
          if(!files[i].isDirectory() 
              && files[i].getExtension() != null 
              && files[i].getExtension().equals("lexicon"))
            return 16;
        }
      }  
    }
    
    return 0;
  }

  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    // Unlike dragOver, the envelope format is not checked here and no lexicon file is required;
    // transferDirectory does its own filtering and sends nothing when no file matches.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    if((mark.getValues()[0] instanceof BIDirectory))
      getLexiconDirListModel().transferDirectory((BIDirectory)mark.getValues()[0]);
    return null;
  }


////////////////////////////////////////////////////////////////
// Meta-Data
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Class object is resolved once and cached in lexiconListClass before the framework type is
   * loaded.
   */
  public static final Type TYPE = Sys.loadType(BLexiconList.lexiconListClass == null ? (BLexiconList.lexiconListClass = classForName("com.tridium.platDaemon.ui.lexiconinstall.BLexiconList")) : BLexiconList.lexiconListClass);
  static Class lexiconListClass;
  static Class classForName(String s) { try { return Class.forName(s); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }

}
