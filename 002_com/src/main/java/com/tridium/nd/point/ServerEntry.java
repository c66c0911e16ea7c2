/*
 * Holds one remote client's subscription to a station point, built from a request that carries a
 * message id, a point ord, a value type letter and minimum and maximum send intervals. init
 * resolves the ord, checks operator-read permission, builds a first snapshot with update, and
 * registers the entry with the channel's ServerWorker only when that snapshot has no "err" field.
 * From then on the worker calls sendUpdate to decide timing and update to walk the property path
 * and encode the value with targetToMessage. The changed, lastSent and subTime fields are shared
 * with ServerWorker, which sets them between sends. The static action helpers turn a component's
 * visible, permitted actions into an "actions" message and turn such a message back into
 * BVirtualAction objects.
 */
package com.tridium.nd.point;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nv.point.BVirtualAction;

import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.status.BIStatus;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * A single point subscription served to a remote client.
 */
public class ServerEntry
  implements Comparable
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final int     messageId;     /* client id */
  public final String  type;          /* client type */
  public final String  pointId;       /* point ord */

/////////////////////////////////////////////////
// Info
/////////////////////////////////////////////////

  public int          minSendTime;
  /**
   * Together with minSendTime, this is added to lastSent (a Clock.ticks() value) in sendUpdate.
   * maxSendTime forces a send even when nothing changed, and minSendTime holds back changed
   * values.
   */
  public int          maxSendTime;
  /**
   * Set once in init to the same tick as lastSent; lastSentToString uses that equality to detect
   * that only the initial snapshot has been sent.
   */
  public long         subTime;
  public long         lastSent;

  /**
   * Assigned only when init resolves the ord; sendUpdate and update dereference it, and the worker
   * only holds entries whose init succeeded.
   */
  public BComponent          component;     /* component handle */
  
  /**
   * Property path from the component down to the target; when it is null the component itself is
   * the value, and ServerWorker.event matches only its first element.
   */
  public Property[]          path;          /* point path */
  public BPermissions        permissions;   /* user permissions */
  /**
   * Set by ServerWorker.event and cleared by the worker after each send.
   */
  public boolean             changed;       /* changed since last send */
  /**
   * One-shot: update adds the action list to the first message only, then clears this.
   */
  public boolean             sendActions;   /* send actions */

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

  public ServerEntry(FoxMessage req) 
    throws Exception
  {
    this.messageId   = req.getInt("mid");
    this.pointId     = req.getString("pid");
    // Only the first character is used, in targetToMessage, to pick the value encoding.
    this.type        = req.getString("t").intern();
    this.minSendTime = req.getInt("minSend");
    this.maxSendTime = req.getInt("maxSend");
    this.sendActions = req.getBoolean("fetchActions", false);
  }
  
  /**
   * Errors are returned in an "err" field of the "pt" reply rather than thrown, so the caller
   * always gets a reply tagged with mid.
   */
  public FoxMessage init(BPointChannel c)
  {
    FoxMessage res = new FoxMessage("pt");
    res.add("mid", messageId);
    
    try
    {
      // Resolve ord target
      try
      {
        // Resolved against the local station; the two ord failures below get their own messages,
        // and any other failure falls through to the outer Throwable handler.
        OrdTarget target = BOrd.make(pointId).resolve(Sys.getStation());
        component = target.getComponent();
        path      = target.getPropertyPathInComponent();
      }
      catch(NullOrdException err)
      {
        res.add("err", "Null ord: " + pointId);
        return res;
      }
      catch(UnresolvedException err)
      {
        res.add("err", "Unresolved ord: " + pointId);
        return res;
      }

      // permissions
      permissions = c. getPermissionsFor (component) ;
      // Without operator read the reply carries an error and the entry is never registered with
      // the worker.
      if (permissions. hasOperatorRead () == false)
      {
        res. add ("err", "Invalid permissions") ;
        return res ;
      }
    }
    catch (Throwable err)
    {
      // Logged with the point ord so the failing subscription can be identified.
      c.log.error("Cannot init: " + pointId, err);
      res.add("err", err.toString());
      return res;
    }

    // snapshot first
    res = update (c.log) ;

    // check for error to subscribe
    this. lastSent = this. subTime = Clock. ticks () ;
    // For example, a path step that resolves to null puts "Unresolved path" into the snapshot, so
    // the client gets the error and the entry is never polled. The timers were set just before
    // this, so min and max intervals count from subscription.
    boolean sub = res.getString("err",null)==null;
    
    // register with ServerWorker
    if (sub) c. getServerWorker (). sub (this) ;

    return res ;
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////
    
  /**
   * Check whether an update should be sent for this
   * entry at the given time.
   */
  public boolean sendUpdate (long now)
  {
    /* reached sendMax */
    if (now > (this. lastSent + this.maxSendTime))
      return true ;

    /* ok if deleted so client takes action */
    if (!this. component. isMounted ())
      return true ;

    // Worked example with minSendTime 500, maxSendTime 10000 and lastSent 1000: at now 1300 a
    // change is held (1300 < 1500); at 1600 it is sent; at 11001 a send happens even if unchanged.
    // An unmounted component is always sent so update can report its removal.
    if (this.changed == false)
      return false;

    if (now < (this. lastSent + this.minSendTime))
      return false ;

    return true ;
  }

  /**
   * Builds one "pt" delta: checks mounting, walks path from the component to the target value, and
   * encodes it. Any exception becomes an "err" field and a log entry.
   */
  public FoxMessage update (FoxLog log)
  {
    FoxMessage delta = new FoxMessage("pt");
    delta. add ("mid", messageId) ;
    try
    {
      if (this. component.isMounted() == false)
      {
        delta. add ("err", "Component removed") ;
        return delta;
      }
      BValue t = this. component ;
      if (this.path != null)
      {
        for (int i = 0; i < this.path.length; i++)
        {
          // Each step casts the current value to BComplex; a non-complex intermediate throws
          // ClassCastException, which the catch below reports as an error.
          t = ((BComplex)t).get (this.path [i]) ;
          if (t == null)
          {
            delta. add ("err", "Unresolved path") ;
            return delta ;
          }
        }
      }
      targetToMessage (this. type, t, delta) ;
      // Actions are computed against the component, not the path target, and with full false, so
      // display names are sent already resolved.
      if (this. sendActions) {
        delta. add (actionsToMessage (this. component, this. permissions, log, false)) ;
        this. sendActions = false ;
      }
    }
    catch(Exception err)
    {
      log. error ("update", err) ;
      delta. add ("err", err. toString ()) ;
    }
    return delta;
  }
  
////////////////////////////////////////////////////////////////
// Value
////////////////////////////////////////////////////////////////

  public static FoxMessage targetToMessage (String type, BObject target, FoxMessage msg)
  {
    // The first type character selects the encoding: 'n' numeric, 'b' boolean, 'e' enum ordinal,
    // 'v' the value encoded by ValueDocEncoder. Any other letter sends a string, using the status
    // value when the target is a BIStatusValue.
    try
    {
      // val
      try
      {
        // An empty type throws here and is reported as a type mismatch, like a failed cast.
        switch (type.charAt (0)) {
        case 'n' : msg. add ("v", ((BINumeric) target). getNumeric ()) ; break ;
        case 'b' : msg. add ("v", ((BIBoolean) target). getBoolean ()) ; break ;
        case 'e' : msg. add ("v", ((BIEnum) target). getEnum (). getOrdinal ()) ; break ;
        case 'v' :
          if (target instanceof BComponent)
            System.out. println ("Error: target to message is a component: " + target. getType ()) ;
          msg. add ("v", ValueDocEncoder. marshal((BValue)target)) ;
          break ;
        default : 
          String t = (target instanceof BIStatusValue)
            ? ((BIStatusValue)target). getStatusValue (). getValueValue (). toString (null)
            : target.toString (null) ;
          msg. add ("v", t) ;
        }
      }
      catch (Exception err)
      {
        // On a mismatch, no "s" status field is added.
        msg.add ("err", "Type mismatch " + type + " != " + target.getType ()) ;
        return msg ;
      }
      
      // status
      BStatus status = BStatus.ok;
      // Targets without status are reported as ok.
      if (target instanceof BIStatus) 
        status = ((BIStatus) target).getStatus ();
      msg.add ("s", status.encodeToString ());
    }
    catch (Exception err)
    {
      msg.add ("err", "Internal error " + err) ;
    }
    return msg ;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static BVirtualAction[] messageToActions (FoxMessage msg, FoxLog log)
  {
    // Inverse of actionsToMessage: name is required, display defaults to an empty string, param
    // and return type names go through Sys.getType, flags are decoded, and "frozen" is folded into
    // the nVirtualFroz facet.
    try
    {
      FoxTuple[] tuples = msg.list ("action") ;
      BVirtualAction[] actions = new BVirtualAction[tuples. length] ;
      for (int i = 0; i < actions. length; i++) {
        FoxMessage m = (FoxMessage) tuples [i] ;
        String name  = m. getString ("name") ;
        String dname = "" ;
        FoxTuple dname_field = m. getOptional ("display") ;
        if (dname_field != null) dname = ((FoxString) dname_field). value ;
        String param = m. getString ("param", null) ;
        String ret   = m. getString ("return", null) ;
        String flags = m. getString ("flags", null) ;
        String facets = m. getString ("facets", null) ;	
        Type  param_type = null ;
        if (param != null) {
          param_type = Sys. getType (param) ;
        }
        Type ret_type   = null ;
        if (ret != null) {
          ret_type = Sys. getType (ret) ;
        }
        int   flags_val = 0 ;
        if (flags != null) {
          flags_val = Flags. decodeFromString (flags) ;
        }
        BFacets facets_val = BFacets. NULL;
        if (facets != null) {
          facets_val = BFacets. make (facets) ;
        }
        FoxTuple frozen =  m. getOptional ("frozen") ;
        if (frozen != null) {
          facets_val = BFacets. make (facets_val, "nVirtualFroz", BBoolean. make (((FoxBoolean) frozen). value)) ;
        }
        actions[i] = new BVirtualAction (name, dname, ret_type, param_type, flags_val, facets_val) ;
      }
      return actions ;
    }
    catch (Exception err) {
      // Any failure discards the actions already built and yields an empty array.
      log. error ("messageToActions", err) ;
    }
    return new BVirtualAction[0] ;
  }
  
  /**
   * Hidden actions are skipped. Operator actions need operator invoke, and all others need admin
   * invoke.
   */
  public static FoxMessage actionsToMessage (BComponent comp, BPermissions permissions, FoxLog log, boolean full)
  {
    FoxMessage msg = new FoxMessage("actions");
    try
    {
      Action[] actions = comp.getActionsArray ();
      for (int i = 0; i < actions.length; i++)
      {
        Action a = actions[i];
        if (Flags.isHidden (comp, a)) continue ;
        if (( Flags.isOperator (comp, a) && permissions.hasOperatorInvoke () == false) ||
            (!Flags.isOperator (comp, a) && permissions.hasAdminInvoke    () == false)) continue ;
        Type  param   = a.getParameterType ();
        Type  ret     = a.getReturnType ();
        int   flags   = comp.getFlags (a);
        BFacets facets = comp.getSlotFacets (a);
        FoxMessage tuple = new FoxMessage("action") ;
        tuple. add ("name",  a.getName ());
        tuple. add ("flags", Flags.encodeToString (flags));
        if (param != null) tuple. add ("param",  param.toString ());
        if (ret != null) tuple. add ("return", ret.toString ());
        if (facets.isNull () == false) tuple. add ("facets", facets.encodeToString ()) ;
        // In full mode the tuple also carries the frozen state and the raw encoded display-name
        // format from a displayNames name map, if any. Otherwise it carries the resolved display
        // name.
        if (full) {
          // The nVirtualFroz facet, when present, overrides the action's own frozen state.
          tuple. add ("frozen", facets. getb ("nVirtualFroz", a.isFrozen ())) ;
          Property dnp = comp. getProperty ("displayNames") ;
          BFormat name = null ;
          if (dnp != null && dnp. getType (). is (BNameMap.TYPE))
            name = ((BNameMap) comp. get (dnp)). get (a. getName ()) ;
          if (name != null) {
            tuple. add ("display", name. encodeToString ()) ;
          }
        }
        else {
          tuple. add ("display", comp.getDisplayName (a, null)) ;
        }
        msg.add (tuple);
      }
    }
    catch (Exception err){
      // A failure partway through returns the tuples added so far.
      log. error ("actionsToMessage", err) ;
    }
    return msg;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String toString ()
  {
    return "[" + this.messageId + "] " + this.pointId;
  }

  /**
   * Example: a path of properties out and value gives "out/value"; a null path gives an empty
   * string.
   */
  public String pathToString ()
  {
    if (this.path == null) return "";
    StringBuffer buf = new StringBuffer ();
    for (int i = 0; i < this.path.length; i++)
    {
      if (i > 0) buf.append ('/');
      buf.append (this.path[i].getName ());
    }
    return buf.toString ();
  }

  public String lastSentToString ()
  {
    // Equal ticks mean nothing has been sent since the init snapshot.
    if (this.lastSent == this.subTime) return "onSub";
    return BRelTime.toString (Clock.ticks () - this.lastSent);
  }

  public String subscribeDurationToString ()
  {
    return BRelTime.toString (Clock.ticks () - this.subTime);
  }

////////////////////////////////////////////////////////////////
// Comparable
////////////////////////////////////////////////////////////////

  public int compareTo (Object o)
  {
    // Entries order by messageId alone; comparing with a non-ServerEntry throws
    // ClassCastException.
    int id = ((ServerEntry) o). messageId ;
    if (id == this. messageId) return 0 ;
    return this. messageId < id ? -1 : 1 ;
  }
}
