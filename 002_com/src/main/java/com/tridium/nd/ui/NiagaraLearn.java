package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.bql.builder.BBqlQueryBuilder;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.gx.BImage;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * The abstract implementation for Niagara FoxLearn Managers.
 *  
 */
public abstract class NiagaraLearn
  extends MgrLearn
{

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Constructs for the given manager.
   */
  public NiagaraLearn(BAbstractManager manager)
  {
    super(manager);
  }

  ////////////////////////////////////////////////////////////////
  // Attribute(s)
  ////////////////////////////////////////////////////////////////

  /**
   * Gets the target set when load() is called.
   */
  public BComponent getTarget()
  {
    return target;
  }

  /**
   * The complex object
   */
  BComponent target;
  
  /**
   * Gets the target session.
   */
  public BFoxSession getTargetSession()
  {
    // Returns null until load() has run.
    return (sessionSupport == null)? null:sessionSupport.getTargetSession();
  }

  protected BWidget makeJobBar()
  {
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Load(s)
  ////////////////////////////////////////////////////////////////

  /**
   * Called to load the target component that is being 
   * managed.  This is where the handle to the target
   * session is taken from.
   */
  public void load(BComponent target)
  {
    super.load(target);
    this.target = target;
    
    // Any non-Fox session still gets a support object. Its null target makes later connect calls
    // report the noTargetSession error.
    BISession targetSession = target.getSession();
    if (targetSession instanceof BFoxSession)
      sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)targetSession);
    else                                      
      sessionSupport = new FoxSessionSupport(getManager(), null);
  }

  ////////////////////////////////////////////////////////////////
  // connect
  ////////////////////////////////////////////////////////////////

  /**
   * Connect to a Niagara station.
   */
  public BFoxSession connect(BNiagaraStation station)
  {
    // This overload uses getStationName(); FoxSessionSupport.connect(BNiagaraStation) uses
    // getName() instead.
    station.lease(1);
    return sessionSupport.connect(station.getStationName(), station.getAddress(),
           station.getClientConnection().getPort(), station.getClientConnection().getUseFoxs());
  }

  /**
   * Connect to a Niagara station.
   */
  public BFoxSession connect(BNiagaraStation station, boolean useWarp)
  {
    station.lease(1);
    return connect(station.getStationName(), station.getAddress(),
           station.getClientConnection().getPort(), station.getClientConnection().getUseFoxs(),
           station.getNiagaraNetwork(), useWarp);
  }

  /**
   * Connect to a Niagara station.
   * Specify whether to use the hostname of IP address of
   * the station for the connection address.
   */
  public BFoxSession connect(BLearnStation station, boolean useHostName)
  {
    // Despite its name, the scheme variable holds the host name or IP address that is placed into
    // the "ip:" ord.
    String scheme = useHostName? station.getHostName() : station.getHostAddress();
    boolean sfox = false;
    if (station.getScheme().equalsIgnoreCase("foxs")) sfox = true;
    return sessionSupport.connect(station.getStationName(),
      BOrd.make("ip:" + scheme),
      station.getFoxPort(),
      sfox);
  }

  /**
   * Connect to a Niagara station.
   */
  public BFoxSession connect(String stationName, BOrd addrOrd, int port, boolean sfox)
  {
    return sessionSupport.connect(stationName, addrOrd, port, sfox);
  }

  /**
   * Connect to a Niagara station.
   */
  public BFoxSession connect(String stationName, BOrd addrOrd, int port, boolean sfox, String[] tunnelAuthorities)
  {
    return sessionSupport.connect(stationName, addrOrd, port, sfox, tunnelAuthorities);
  }

  /**
   * Connect to a remote station. If the WARP flag is false it then just call the normal
   * connect. If warp is true, calculate the warp parms and call that connect.
   * @param stationName station name
   * @param addrOrd address
   * @param port port
   * @param sfox are we using secure fox?
   * @param warp use warp?
   * @param nw the network to use to make the warp connection
   * @return the fox session, null if failed
   */
  BFoxSession connect(String stationName, BOrd addrOrd, int port, boolean sfox, BNiagaraNetwork nw, boolean warp)
  {
    if (!warp) return connect(stationName, addrOrd, port, sfox);  

    // The warp path is appended to the network session's own tunnel authorities, and the
    // connection goes to that session's host and port.
    BFoxSession targetSession = (BFoxSession) nw.getSession();
    String[] nextHopKnownStations = targetSession.getTunnelAuthorities();

    StringBuffer buff = new StringBuffer();
    
    // only known stations may be tunneled to: use the station name, otherwise the host
    nw.getFoxService().lease();
    // When the Fox service only tunnels to known stations, the hop is named by the station.
    // Otherwise it is named by the host.
    if (nw.getFoxService().getOnlyTunnelKnownStations())
    {
      buff.append(stationName);
    }
    else
    {
      String host = ((BHost)addrOrd.get()).getHostname();
      // IPv6 handling.
      if (host.indexOf(':') == host.lastIndexOf(':') ||
          host.startsWith("[") || host.endsWith("]"))
      {   // not a bare IPv6 address, append the host as is
        buff.append(host);
      }
      else
        buff.append("[").append(host).append("]"); // bare IPv6 address, enclose in brackets
    }

    buff.append(":").append(port);
    String thisStation = buff.toString();

    String[] tunnelAuthorities;
    if(nextHopKnownStations == null)
    {
      tunnelAuthorities = new String[]{thisStation};
    }
    else
    {
      int len = nextHopKnownStations.length;
      tunnelAuthorities = new String[len+1];
      System.arraycopy(nextHopKnownStations, 0, tunnelAuthorities, 0, len);
      tunnelAuthorities[len] = thisStation;
    }

    return connect(stationName, targetSession.getHost().getNavOrd(), targetSession.getPort(), targetSession.getUseFoxs(), tunnelAuthorities);
  }

  ////////////////////////////////////////////////////////////////
  // discover
  ////////////////////////////////////////////////////////////////

  /**
   * Perform discover from the specified table action
   * using the specified session.
   */
  public void bqlDiscover(BFoxSession session, BTypeSpec type)
    throws Exception
  {
  // create the query on first use
    if (bqlQuery == null)
    {
      String orig = getBqlProjection();
      
      bqlQuery = BOrd.make(
        "station:|slot:/|bql:select " + orig + " from " + type); // NOTE: Do not translate this string
    }

    // The query builder is opened against the remote station's root component.
    BStation station = (BStation)((BComponentSpace)session.getNavChild("station")).getRootComponent();
    BOrd ord = new BBqlQueryBuilder(station, bqlQuery, false).open(getManager());
    if (ord == null) return;  // canceled
    // The query is stored relative to the session so it can be resolved again against the same
    // session.
    bqlQuery = ord.relativizeToSession();

  // query the table
    BITable table = (BITable)bqlQuery.get(session);

  // update
    updateTable(session, table);
  }

  public String getBqlProjection()
  {
    // The projection lists the learn columns in order and appends "icon" last. Node.update()
    // relies on this by reading the final table column as the icon.
    StringBuffer bql = new StringBuffer();
    MgrColumn cols[] = getColumns();
    for (int i=0; i<cols.length; ++i)
    {
      if (i>0) bql.append(",");
      bql.append(((Column)cols[i]).projection);
    }
    bql.append(",icon");
    return bql.toString();
  }

  public BImage getIcon(Object node)
  {
    return ((Node)node).getIcon();
  }
  
  public void updateTable(BFoxSession session, BITable table)
  {
    lastLearn = table;
    // Each table row becomes one root node. An empty table clears the roots.
    Node[] roots = new Node[table.size()];
    for(int i=0; i<roots.length; ++i)
    {
      roots[i] = makeNode(session);
      roots[i].update(table, i);
    }
      
    updateRoots(roots);
  }
  
  public boolean hasChildren(Object node) 
  {
    return ((Node)node).hasChildren();
  } 

  public Object[] getChildren(Object node)
  {
    return ((Node)node).getChildren();
  }

  protected Node makeNode(BFoxSession session)
  {
    return new Node(session);
  }

  /**
   * BQL query
   */
  BOrd bqlQuery;

  BITable lastLearn;
  
  FoxSessionSupport sessionSupport;

////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////

  public static class Node
  {
    public Node(BFoxSession session)
    {
      this.session = session;
    }
    
    public BImage getIcon() { return icon; }
    
    public Object get(MgrColumn column)
    {
      return ((Column)column).get(this);
    }
    public boolean hasChildren() { return false; } 
    public Node[] getChildren() { return new Node[0]; }
    
    public void update(BITable table, int row)
    {
      ColumnList cols = table.getColumns();
      // Every column except the last is stored as a cell, so cell index i matches learn column i.
      cells = new BObject[cols.size()-1];
      for(int i=0; i<cells.length; ++i)
        cells[i] = table.get(row, cols.get(i));
      icon = BImage.make(table.get(row, cols.get(cols.size()-1)).toString());
    }
    
    public BFoxSession session;
    public BImage icon;
    public BObject[] cells;
  }
  
////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////

  public static class Column
    extends MgrColumn
  {
    public Column(String name, String projection) { this(name, projection, 0, 0); }
    public Column(String name, String projection, int style) { this(name, projection, style, 0); }
    public Column(String name, String projection, int style, int special)
    {
      super(name, style);
      this.projection = projection;
      this.special = special;
    }
    /**
     * The index is looked up once by identity and then cached. A column that is not registered
     * with the learn throws.
     */
    public int getColumnIndex()
    {
      if (colIndex == -1)
      {
        MgrColumn[] cols = getManager().getLearn().getColumns();
        for (int i=0; i<cols.length; ++i)
          if (cols[i] == this) { colIndex = i; break; }

        if (colIndex == -1) throw new IllegalStateException("Column not in manager.getDiscoveryColumns()");
      }
      return colIndex;
    }
    public Object get(Object row)
    {
      Node node = (Node)row;
      BObject val = node.cells[getColumnIndex()];
      // With the UNESCAPE flag the value is turned into a string and slot-path unescaped;
      // otherwise the raw BObject is returned.
      return ((special & UNESCAPE) != 0) ? SlotPath.unescape(val.toString()) : val;
    }

    public final String projection;
    int colIndex = -1;
    int special;
  }

  public static final int UNESCAPE = 1;

}
