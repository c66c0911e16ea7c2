package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractFile provides the default implementation
 * for a BIFile object attached to BAbstractFileStores.
 *
 */
public abstract class BAbstractFile
  extends BObject
  implements BIFile
{
  /**
   * Constructor with a BIFileStore.
   */
  public BAbstractFile(BIFileStore store)
  {
    setStore(store);
  }

  /**
   * Constructor.
   */
  public BAbstractFile()
  {
  }
  
  /**
   * Get the BIFileStore backend to this file.
   */
  @Override
  public BIFileStore getStore()
  {
    // Null if the no-argument constructor was used and setStore has not been called yet.
    return store;
  }

  /**
   * Set the BIFileStore backend to this file.
   */
  public void setStore(BIFileStore store)
  {
    // The store is never null once set. Every delegating getter relies on this.
    if (store == null) throw new NullPointerException("null store");
    this.store = store;
  }

  /**
   * Get the file space of this file's store.
   */
  @Override
  public BFileSpace getFileSpace()
  {
    return getStore().getFileSpace();
  }
  
  /**
   * Get the path to this file.
   */
  @Override
  public FilePath getFilePath()
  {
    return getStore().getFilePath();
  }

  /**
   * Convenience for file.getFilePath().getFileName()
   */
  @Override
  public String getFileName()
  {
    return getStore().getFileName();
  }

  /**
   * Convenience for file.getFilePath().getExtension()
   */
  @Override
  public String getExtension()
  {
    return getStore().getExtension();
  }

  /**
   * Get is this file represents a directory.
   */
  @Override
  public boolean isDirectory()
  {
    return getStore().isDirectory();
  }

  /**
   * Get the size of the file in bytes.
   */
  @Override
  public long getSize()
  {
    return getStore().getSize();
  }

  /**
   * Get the last modified timestamp for the file.
   */
  @Override
  public BAbsTime getLastModified()
  {
    return getStore().getLastModified();
  }
  
  /**
   * Set the last modified timestamp for the file.
   * If the underlying file store does not implement
   * BAbstractFileStore, then throw UnsupportedOperationException.
   */
  public boolean setLastModified(BAbsTime t) throws IOException
  {
    // Only BAbstractFileStore supports setting the time. Other stores cause
    // UnsupportedOperationException rather than a silent no-op.
    if (getStore() instanceof BAbstractFileStore)
      return ((BAbstractFileStore)getStore()).setLastModified(t);
    else
      throw new UnsupportedOperationException();
  }

  /**
   * Get if this file is readonly or not.
   */
  @Override
  public boolean isReadonly()
  {
    return getStore().isReadonly();
  }

  /**
   * Get an input stream for reading the contents of the file.
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    return getStore().getInputStream();
  }

  /**
   * Read the contents of the file.
   */
  @Override
  public byte[] read() throws IOException
  {
    return getStore().read();
  }

  /**
   * Delete this file.
   */
  @Override
  public void delete() throws IOException
  {
    // Deletion goes through the space by path rather than through the store, so the space can
    // handle its own bookkeeping.
    getFileSpace().delete(getFilePath());
  }

  /**
   * Get an output stream for writing to the file.
   */
  @Override
  public OutputStream getOutputStream() throws IOException
  {
    return getStore().getOutputStream();
  }

  /**
   * Replace the contents of this file
   */
  @Override
  public void write(byte[] data) throws IOException
  {
    getStore().write(data);
  }

  /**
   * Get the MIME type for this file.
   * The default is "application/octet-stream".
   */
  @Override
  public String getMimeType()
  {
    return "application/octet-stream";
  }

  /**
   * Get the CRC-32 checksum for this file.
   * This method throws UnsupportedOperationException if
   * the underlying BIFileStore does not implement
   * the BAbstractFileStore interface.
   */
  @Override
  public long getCrc() throws IOException
  {
    if (getStore() instanceof BAbstractFileStore)
      return ((BAbstractFileStore)getStore()).getCrc();
    else
      throw new UnsupportedOperationException();
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /**
   * If a FileSpace isn't mounted then files aren't "mounted".
   */
  @Override
  public boolean isMounted()
  {
    // A file with no space, or with an unmounted space, reports itself as not mounted.
    BFileSpace space = getFileSpace();
    return (space != null && space.isMounted());    
  }

  @Override
  public BHost getHost()
  {
    // The ord and host getters return null rather than throw when there is no file space.
    BFileSpace fs = getFileSpace();
    return fs == null ? null : fs.getHost();
  }

  @Override
  public BISession getSession()
  {
    BFileSpace fs = getFileSpace();
    return fs == null ? null : fs.getSession();
  }

  @Override
  public BSpace getSpace()
  {
    return getFileSpace();
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    BFileSpace fs = getFileSpace();
    return fs == null ? null : fs.getAbsoluteOrd(getFilePath());
  }

  @Override
  public BOrd getOrdInHost()
  {
    BFileSpace fs = getFileSpace();
    return fs == null ? null : fs.getOrdInHost(getFilePath());
  }

  @Override
  public BOrd getOrdInSession()
  {
    BFileSpace fs = getFileSpace();
    return fs == null ? null : fs.getOrdInSession(getFilePath());
  }
  
  @Override
  public BOrd getOrdInSpace() 
  {
    // Within a file space, the ord in space is the same as the ord in session.
    return getOrdInSession();
  }
  
  @Override
  public boolean isPendingMove() { return this.pendingMove; }
  
  @Override
  public void setPendingMove(boolean val)
  {
    this.pendingMove = val;
  }
  
////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  @Override
  public String getNavName()
  {
    return getFileName();
  }

  @Override
  public String getNavDisplayName(Context cx)
  {
    return getNavName();
  }

  /**
   * Parent is file's directory.
   */
  @Override
  public BINavNode getNavParent()
  {
    // if we have a parent, then ask for the file from the
    // file space; otherwise my parent is my space
    FilePath parent = getFilePath().getParent();
    // A top-level path has no parent path, so the space itself becomes the nav parent.
    if (parent != null)
      return getFileSpace().findFile(parent);
    else
      return getFileSpace();
  }

  /**
   * Resolve the child or throw UnresolvedException.
   */
  @Override
  public BINavNode resolveNavChild(String name)
  {
    // A null child is turned into UnresolvedException carrying the requested name.
    BINavNode child = getNavChild(name);
    if (child != null) return child;
    throw new UnresolvedException(name);
  }

  /**
   * Nav ord is absolute ord.
   */
  @Override
  public BOrd getNavOrd()  { return getAbsoluteOrd(); }

  @Override
  public BIcon getNavIcon() { return getIcon(); }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  @Override
  public BCategoryMask getCategoryMask() { return BCategoryService.getService().getCategoryMask(getNavOrd()); }

  @Override
  public BCategoryMask getAppliedCategoryMask() { return BCategoryService.getService().getAppliedCategoryMask(getNavOrd()); }

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /**
   * Get the permissions granted to the user for this target
   * given the file's store permissions.
   */
  @Override
  public BPermissions getPermissions(Context cx)
  {
    return getStore().getPermissions(this, cx);
  }

  /**
   * Default is to use the target's permissions to check read permissions.
   */
  @Override
  public boolean canRead(OrdTarget target)
  {
    // Bit 1 of the target's permissions decides read access.
    return target.getPermissionsForTarget().has(1);
  }

  /**
   * Default is to use the target's permissions to check write permissions.
   */
  @Override
  public boolean canWrite(OrdTarget target)
  {
    // Bit 2 of the target's permissions decides write access.
    return target.getPermissionsForTarget().has(2);
  }
    
  /**
   * Default is to use the target's permissions to check invoke permissions.
   */
  @Override
  public boolean canInvoke(OrdTarget target)
  {
    // Bit 4 of the target's permissions decides invoke access.
    return target.getPermissionsForTarget().has(4);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * Return the ord in session if possible as a String.
   * If the ord cannot be computed, then return the
   * type wrapped in "?".
   */
  @Override
  public String toPathString()
  {
    BOrd ord = getOrdInSession();
    if (ord != null) return ord.toString();
    // The fallback is the type wrapped in question marks, e.g. "?file:BDataFile?", so a path that
    // could not be computed is visibly marked.
    return new StringBuffer().append('?').append(getType()).append('?').toString();
  }

  @Override
  public int compareTo(Object o)
  {
    // Throws ClassCastException when o is not a BIFile.
    BIFile file = (BIFile)o;
    // Directories sort before plain files. Within each group, names compare case-insensitively, so
    // "b" and "B" compare as equal.
    if (isDirectory())
    {
      if (!file.isDirectory()) return -1;
      return getFileName().compareToIgnoreCase(file.getFileName());
    }
    else
    {
      if (file.isDirectory()) return +1;
      return getFileName().compareToIgnoreCase(file.getFileName());
    }
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * The string of the file is the string of its backend.
   */
  @Override
  public String toString(Context cx)
  {
    // Unlike the other accessors, this tolerates an unset store and falls back to the object's own
    // string.
    if (getStore() == null)
      return super.toString(cx);
    return getStore().toString(cx);
  }
  
  /**
   * The hash code for the file is its backend hashCode.
   */
  @Override
  public int hashCode()
  {
    // This matches equals, which also goes by the store. Throws NullPointerException when no store
    // has been set.
    return getStore().hashCode();
  }

  /**
   * The equality of a file is based on its backend.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Any BIFile with an equal store counts as equal, whatever its concrete class.
    if (obj instanceof BIFile)
    {
      BIFile f = (BIFile)obj;
      return getStore().equals(f.getStore());
    }
    return false;
  }
  
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    // The context is set before any file system call in this method, and the finally block clears
    // it. Without that, the spy context would stay on a pooled thread and be seen by later
    // unrelated calls.
    try
    {
      // make the spy context available to the file system for this thread
      BFileSystem.threadLocalContext.set(out.getContext());

      super.spy(out);
      out.startProps();
      out.trTitle("File", 2);
      out.prop("fileName", getFileName());
      out.prop("store.type", getStore().getType());
      out.prop("store.toString", getStore().toString());
      out.prop("isDirectory", isDirectory());
      out.prop("readonly", isReadonly());
      out.prop("size", getSize() + "");
      out.prop("lastModified", getLastModified());
      out.trTitle("SpaceNode", 2);
      out.prop("isMounted", isMounted());
      out.prop("host", getHost());
      out.prop("session", getSession());
      out.prop("space", getSpace());
      out.prop("absoluteOrd", getAbsoluteOrd());
      out.prop("ordInHost", getOrdInHost());
      out.prop("ordInSession", getOrdInSession());
      out.prop("ordInSpace", getOrdInSpace());
      out.prop("navOrd", getNavOrd());
      out.prop("permissions", getPermissions(null));
      // The crc is only shown when getCrc would not throw UnsupportedOperationException.
      if (getStore() instanceof BAbstractFileStore)
        out.prop("crc", String.valueOf(getCrc()));
      out.endProps();
      BINavNode[] children = getNavChildren();
      if (children != null && children.length > 0)
      {
        out.startTable(false);
        out.trTitle("Children", 1);
        for(int i=0; i<children.length; ++i)
          out.tr("<a href='"+children[i].getNavName()+"'>" + children[i].toString() + "</a>");
        out.endTable();
      }
    }
    finally
    {
      // Clears the context even when a property lookup throws.
      BFileSystem.threadLocalContext.set(null);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAbstractFile.class);
  /**
   * @return the ObjectType representing the Java class: {@code BAbstractFile}
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("file.png");

  /**
   * Set through setStore, which rejects null.
   */
  private BIFileStore store;
  private boolean pendingMove;
}
