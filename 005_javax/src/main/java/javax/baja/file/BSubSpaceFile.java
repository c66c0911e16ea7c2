package javax.baja.file;

import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.space.BSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubSpaceFile is superclass for all BFile types which contain
 * BINavNode children.
 *
 * @see BDataFile
 */
public abstract class BSubSpaceFile extends BDataFile
{

/*+ ------------------------------------------------------------
    BEGIN CONSTANTS
    ------------------------------------------------------------ */

  public static final Type TYPE = Sys.loadType(BSubSpaceFile.class);

/*+ ------------------------------------------------------------
    END CONSTANTS
    ------------------------------------------------------------ */

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("subSpaceFile");

  /** Returns true if this file's subspace is currently opened **/
  public boolean isOpen()
  { 
    boolean result = false;
    if (cache.get(getAbsoluteOrd()) != null) { return true; }
    return result;
  }

  /** Get this file's subspace 
    *  Same as open() but returns null instead of opening if not current open
    */
  public BSpace getSubSpace()
  {
    // Read without locking the cache, unlike open and close, so the result reflects a single
    // lookup that may race with a concurrent close.
    CacheItem item = (CacheItem)cache.get(getAbsoluteOrd());
    if (item != null)
    {
      return item.space;
    }
    return null;

  }  
  
  /*
   *  Returns a list of all currently opened BSubSpace files
   */
  public static BSubSpaceFile[] listOpen()
  {
    synchronized(cache)
    {
      // Snapshot taken under the lock so the returned array stays stable even if files are opened
      // or closed afterward.
      CacheItem[] ci = (CacheItem[])cache.values().toArray(new CacheItem[cache.size()]);
      BSubSpaceFile[] fa = new BSubSpaceFile[ci.length];
      for(int i=0; i<fa.length; ++i) 
      {
        log.trace("ListIsOpen["+i+"]: "+ci[i].file.getAbsoluteOrd());
        fa[i] = ci[i].file;
      }
      return fa;
    }
  }
  
  /** 
    * Open the sub-space for this file or return
    * the current open subspace if already opened.  
    */
  public BSpace open()
  {
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();    
      CacheItem item = (CacheItem)cache.get(ord);
      
      // if cache contains this has been opened, check timestamp and return it
      if (item != null) 
      { 
        // A cached space is reused only while the file's last-modified time matches the time
        // recorded at open or save; any change on disk forces a close and a fresh doOpen.
        if (item.openTimestamp == item.file.getLastModified().getMillis()) return item.space;
        log.warning("File has been modified: " + item.file);
        // file has been modified, need to close down and restart
        close(false);
      }
  
      log.trace("Open: " + ord);
      item = new CacheItem();
      item.space = doOpen();
      item.file = this;
      item.openTimestamp = getLastModified().getMillis();      
      // The cache is keyed by absolute ord, so two file objects with the same ord share one open
      // space.
      cache.put(ord, item);
      
      return item.space;
    }
  }
  
  /**
   * Save the space of this file.  
   */
  public void save() throws Exception
  { 
    // The lookup is locked but doSave runs outside the lock, so a slow save does not block other
    // files from opening or closing.
    CacheItem item = null;
    
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();
      log.trace("Save: " + ord);
      item = (CacheItem)cache.get(ord);
    }
    
    if (item != null) 
    { 
      item.file.doSave();
      // Recording the new modification time after saving keeps the next open() from treating our
      // own write as an external change and reloading.
      item.openTimestamp = item.file.getLastModified().getMillis();      
    }
  }   
  
  /**
   * Reload this file's subspace.  
   */
  public void reload() throws Exception
  {
    // Closing with false skips the "close" facet, so listeners see a replacement rather than a
    // real close before the space reopens.
    close(false);
    open();
  } 
  
  /**
   * Close the space of this file.  
   */
  public void close()
  { 
    close(true);
  }
  
  /**
   * closedOnDisk selects whether the replaced nav event carries a "close"=true facet; doClose and
   * removal from the cache happen the same either way.
   */
  void close(boolean closedOnDisk)
  { 
    CacheItem item = null;
    
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();
      log.trace("Close: " + ord);
      item = (CacheItem)cache.get(ord);
      if (item != null)
      {
        log.trace("isModified: " + item.file.isModified());
        item.file.doClose();
        item.openTimestamp = 0;      
        cache.remove(ord);
      }
    }
    
    // The nav event fires outside the cache lock so listeners that call back into open or close
    // cannot deadlock on it.
    if (item != null)
    {
      BOrd parent = item.file.getNavParent().getNavOrd();
      String sname = item.file.getFileName();      
      BFacets meta = closedOnDisk ? BFacets.make("close", BBoolean.TRUE) : BFacets.NULL;
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeReplaced(parent, sname, meta));
    }
    
  }   

  /**
   * Return if the file's subspace is modified but not saved
   * or reloaded from disk.
   */
  public abstract boolean isModified();
     
  /**
   * Open the sub-space for this file.
   */
  protected abstract BSpace doOpen();
  
  
  /**
   * Save the space of this file.  
   */
  protected abstract void doSave() throws Exception;
  
  
  /**
   * Close the space of this file.  
   */
  protected abstract void doClose();
   
  
  
  /**
   * Return true 
   */
  public boolean hasNavChildren() { return true; }
 
  /** 
   * Invokes same method of the opened subspace.
   */
  public BINavNode getNavChild(String ord)
  {
    // Asking for children opens the subspace as a side effect, and the space then stays cached
    // until closed.
    return open().getNavChild(ord);
  }
  
  /** 
   * Invokes same method of the opened subspace.
   */
  public BINavNode[] getNavChildren()
  {
    return open().getNavChildren();
  }
 
  
////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
  

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** Constructor */
  public BSubSpaceFile(BIFileStore store) { super(store); }  
   
  /** Default constructor. */
  public BSubSpaceFile() {}

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////
 
  private static HashMap cache = new HashMap();

  /**
   * One entry per open file: the space, the file that opened it, and the modification time used to
   * detect external edits.
   */
  static class CacheItem {
    public long openTimestamp;
    public BSubSpaceFile file;
    public BSpace space;
  }


  
}
