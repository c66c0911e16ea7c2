/*
 * A leaf file node that keeps all store-backed behavior from BAbstractFile and adds only
 * navigation and view details. It never reports nav children, and its nav description shows the
 * size in whole kilobytes from integer division (2047 bytes gives "1kb") followed by the
 * last-modified time.
 */
package javax.baja.file;

import javax.baja.agent.AgentList;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataFile is a default BIDataFile implementation.
 *
 */
public class BDataFile
    extends BAbstractFile
    implements BIDataFile
{
  /**
   * Construct with BIFileStore.
   */
  public BDataFile(BIFileStore store)
  {
    // The store must be non-null, because setStore throws NullPointerException otherwise.
    super(store);
  }

  /**
   * System default constructor.
   */
  public BDataFile()
  {
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  @Override
  public String getNavDescription(Context cx)
    { return (getSize()/1024) + "kb " + getLastModified(); }

  /**
   * Data files are leaves, so lookups by name return null and the list of children is empty.
   */
  @Override
  public boolean hasNavChildren() { return false; }

  @Override
  public BINavNode getNavChild(String name) { return null; }

  @Override
  public BINavNode[] getNavChildren() { return NO_NAV_NODES; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // Moves the download view ahead of the inherited agents so it comes first for data files.
    list.toTop("web:FileDownloadView");
    return list;
  }

  @Override
  public BIcon getIcon() { return icon; }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDataFile.class);
  /**
   * @return the ObjectType representing the Java class: {@code BDataFile}
   */
  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("file.png");
  /**
   * One shared empty array, package-visible, returned on every call instead of allocating a new
   * one.
   */
  static final BINavNode[] NO_NAV_NODES = new BINavNode[0];
}
