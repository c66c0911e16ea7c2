/*
 * Finds schedules below an oBIX client. It reads a starting oBIX object and turns it, recursively,
 * into a tree of BObixScheduleDiscoveryResult components. doDiscover reads the path held in args,
 * reports progress, stores the tree in the 'result' slot, and marks success or failure. Reference
 * children are kept as href strings instead of being read, and the fetch action reads them when
 * needed. Branches with no kept children and no schedule flag are left out.
 */
package com.tridium.obix.driver.schedule;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

public class BObixScheduleDiscoveryJob
    extends BObixDiscoveryJob {

  /*
   +------------------------------------------------------------+
   |                       Construction                         |
   +------------------------------------------------------------+
   */

  public BObixScheduleDiscoveryJob () { }

  /**
   * The job runs on the extension's oBIX network. args holds the value whose string form is the
   * path to start from.
   */
  public BObixScheduleDiscoveryJob (BObixScheduleDeviceExt ext, BValue args) {
    super(ext.getObixNetwork());
    this.ext = ext;
    this.args = args;
  }

// TYPE
  public Type getType() {
    return TYPE;
  }


  static Class getClassRef( ) {
    if( forCls0 == null )
      forCls0 = classForName( "[Lcom.tridium.obix.driver.schedule.BObixScheduleDiscoveryJob;", false );

    return forCls0;
  }

  /**
   * Declared before TYPE, so its null initializer runs before getClassRef fills it during TYPE's
   * initialization.
   */
  static  Class forCls0 = null;

  static Class classForName( String clsName, boolean component ) {
    try {
      Class cls = Class.forName( clsName );

      if( !component ) cls = cls.getComponentType();

      return cls;
    } catch( ClassNotFoundException cnfe ) {
      String name = cnfe.getMessage();

      throw new java.lang.NoClassDefFoundError( name );
    }
  }

  /*
   +------------------------------------------------------------+
   |                          Fields                            |
   +------------------------------------------------------------+
   */

  protected BValue args;
  protected BObixScheduleDeviceExt ext;

/*
 +------------------------------------------------------------+
 |                          Actions                           |
 +------------------------------------------------------------+
 */
  /**
   * Fetch the obix object pointed to by the url string
   * supplied in the argument.
   */
  public BObixScheduleDiscoveryResult fetch( BString arg  )
  {
    // Goes through the fetch action slot, which leads to doFetch.
    return (BObixScheduleDiscoveryResult)invoke(fetch, arg, null);
  }

  public BObixScheduleDiscoveryResult doFetch( BString uri )
  {
    try
    {
      // Reads the given uri and builds its result subtree. Any Throwable marks the whole job
      // failed and makes this return null.
      return read(uri.getString(), Context.decoding);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      failed(t);
    }
    return null;
  }

  /**
   * fetch  action slot.
   */
  public static final Action fetch = newAction(0, BString.make(""),null);
  public static final Type TYPE = Sys.loadType(getClassRef());

  /*
   +------------------------------------------------------------+
   |                           Utils                            |
   +------------------------------------------------------------+
   */

  public void doDiscover()
  {
    try
    {
      // Progress is 25 before the read and 75 after it. The tree is then stored in the 'result'
      // slot that getResult reads, and only then is success reported.
      progress(25);
      BObixScheduleDiscoveryResult r = read(args.toString(null), Context.decoding);
      progress(75);
      addResult("result", r);
      success();
    }
    catch(Throwable t)
    {
      failed(t);
    }
  }

  /**
   * Get the oBIX schedule discovery result, a tree of
   * results keyed by slot compatible names.
   */
  public BObixScheduleDiscoveryResult getResult() { return (BObixScheduleDiscoveryResult)get("result"); }

  protected BObixScheduleDiscoveryResult read(String obixPath, Context cx)
    throws Exception
  {
    Obj node = ext.getObixClient().obixRead(new Uri(obixPath));
    return result(node);
  }

/**
 * Recursively take an obix object and its descendants
 * and turn them into a hierarchy of results keyed
 * to slot compatible names.
 */
  private final BObixScheduleDiscoveryResult result(Obj obj) throws Exception
  {
    BObixClient client = ext.getObixClient();
    BObixScheduleDiscoveryResult res = new BObixScheduleDiscoveryResult();
    // The href is stored relative to the client, taken from the object's normalized href.
    res.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());
    // An object with no name that implements the Lobby contract is named 'lobby'. Otherwise
    // obixName keeps its default.
    if (obj.getName()!=null)
      res.setObixName(obj.getName());
    else if (obj.is(lobby))
      res.setObixName("lobby");
    if (obj.getIs()!=null) {
      // Set only when the object lists contracts; the flag is whether that list contains the
      // extension's schedule contract.
      res.setSchedule(obj.getIs().contains(ext.getScheduleContract()));
    }
    Obj[] kids = obj.list();
    BComponent resKids = res.getKids();
    int assigns = 0;
    for(int i=0; i<kids.length; i++) {
      // Operations and feeds are neither stored nor traversed.
      if( kids[i].isOp() || kids[i].isFeed() ) continue;

      // The key falls back from name to display name to element name. It is then escaped for slot
      // use and given a trailing '?'; for example, a child named 'week' gets the key 'week?'.
      String objKey = kids[i].getName();
      if(objKey==null || objKey.equals(""))
        objKey = kids[i].getDisplayName();
      if(objKey==null || objKey.equals(""))
        objKey = kids[i].getElement();
      objKey = SlotPath.escape(objKey);
      StringBuffer target = new StringBuffer();
      target.append(objKey);
      target.append('?');
      objKey = target.toString();
      // Reference children are not read now. Their href is stored as a BString, which getChildren
      // later passes to fetch. Other children with an href are read recursively, and children with
      // neither are dropped.
      if( kids[i].isRef() ) {
        Uri href = kids[i].getNormalizedHref();
        if(href!=null) {
          assigns++;
          resKids.add(objKey, BString.make(href.get()));
        }
      } else if( kids[i].getHref() != null) {
        BObixScheduleDiscoveryResult child = result(kids[i]);
        if( child != null ) {
          assigns++;
          resKids.add(objKey, child);
        }
      }
    }
    // A node with no kept child and no schedule flag returns null, so its parent does not add it.
    // For example, a non-schedule leaf is pruned, and so is any chain made only of such nodes.
    if(assigns==0 && !res.getSchedule()) return null;
    return res;
  }

  // Attributes
  static private Uri lobby;

  static {
    // The Lobby contract uri, used above to name an unnamed lobby object.
    lobby = new Uri("obix:Lobby");
  }
}
