package javax.baja.rdb.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsPointDeviceExt holds the point queries of a database: each query
 * (BRdbmsPointQuery) holds proxy points (BRdbmsProxyExt) whose values are
 * read from the rows of its result.
 */
public class BRdbmsPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsPointDeviceExt.class);

  /**
   * Only a BRdbms holds this extension.
   */
  public Type getDeviceType() { return BRdbms.TYPE; }

  /**
   * New proxies get a BRdbmsProxyExt.
   */
  public Type getProxyExtType() { return BRdbmsProxyExt.TYPE; }

  /**
   * New folders are BRdbmsPointFolder, which find their query by walking up the tree.
   */
  public Type getPointFolderType() { return BRdbmsPointFolder.TYPE; }
}
