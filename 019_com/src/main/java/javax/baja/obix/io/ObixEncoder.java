/*
 * Writes Baja components, navigation nodes and actions as oBIX XML into an in-memory buffer, and
 * copies that buffer to the output stream only when commit is called; abort discards it instead.
 * Public encode methods check read permission on the root target and pass it to encodeTarget.
 * encodeTarget lets the object encode itself, sends actions to encodeOp and sends everything else
 * to encodeData. encodeData writes an Obj for the node, then, for each readable child found by
 * getKids, calls configChild to set href, name and ref before recursing. The fields href, name,
 * ref, contract, facets and is hold the current node's state; Config saves and restores them
 * around each nesting level.
 */
package javax.baja.obix.io;

import com.tridium.obix.io.ObixBuffer;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.PermissionErr;
import com.tridium.obix.util.UnsupportedErr;
import com.tridium.obix.util.WrapperException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.xml.XWriter;

public class ObixEncoder
{
  /**
   * Returns the live map rather than a copy; reset clears it on every configChild, and a nested
   * encoder built by the copy constructor shares the same map.
   */
  public Map attributes() { return attrs; }

  public boolean isContract()
  {
    return this.contract;
  }

  public void setContract(boolean value)
  {
    this.contract = value;
  }

  public boolean isDebug()
  {
    return this.debug;
  }

  public void setDebug(boolean value)
  {
    this.debug = value;
  }

  public boolean getEncodeIs()
  {
    return this.is;
  }

  public void setEncodeIs(boolean value)
  {
    this.is = value;
  }

  public boolean getEncodeFacets()
  {
    return this.facets;
  }

  public void setEncodeFacets(boolean value)
  {
    this.facets = value;
  }

  public String getHref()
  {
    return this.href;
  }

  public void setHref(String href)
  {
    this.href = href;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isRef()
  {
    return this.ref;
  }

  public void setRef(boolean value)
  {
    this.ref = value;
  }

  /**
   * When true, configChild leaves ref false, so components and nav nodes are written in full
   * instead of as refs; encodeFully turns it on.
   */
  public void setForceNoRef(boolean value)
  {
    this.forceNoRef = value;
  }

  public boolean isForceNoRef()
  {
    return this.forceNoRef;
  }

  /**
   * Builds the child href with a trailing slash: if docHref is "/obix/config/" and parent equals
   * it, child "Foo" gives the relative "Foo/"; a null parent also gives "Foo/"; otherwise the
   * result comes from ObixUtils.concat. A null child returns null.
   */
  public String getChildHref(String parent, String child)
  {
    if (child == null) return null;

    if (docHref != null
      && parent != null && parent.equals(docHref)
      && parent.endsWith("/")) return child+'/';

    if (parent == null) return child+'/';

    return ObixUtils.concat(parent, child+'/');
  }

  public String getDocHref()
  {
    return this.docHref;
  }

  public String getDocPath()
  {
    return this.docPath;
  }

  public String getLobbyPath()
  {
    return this.lobbyPath;
  }

  /**
   * Only clears the byte buffer; text still held in the XWriter is not touched, which is why
   * encode(Throwable) flushes the writer before calling this.
   */
  public void abort()
  {
    buffer.reset();
  }

  public void commit()
  {
    try
    {
      // Flushing first moves all pending XML into the buffer, so size counts everything written so
      // far.
      writer.flush();
      int size = buffer.size();
      // With nothing buffered, the output stream is neither written nor flushed.
      if (size == 0) return;
      if (debug) System.out.write(buffer.getBytes(), 0, size);
      out.write(buffer.getBytes(), 0, size);
      out.flush();
      // Resetting after the write means the next commit sends only content written since this one.
      buffer.reset();
    }
    catch(Exception e)
    {
      // On failure the buffer is not reset, so its bytes remain for a later commit or abort.
      throw new WrapperException(e);
    }
  }

  public int getIndent() { return indent; }

  public XWriter getWriter() { return writer; }

  /**
   * The depth goes up and down in pairs; calling outdent at depth zero throws, so each outdent
   * needs an earlier indent.
   */
  public int indent() { return ++indent; }
  public int outdent()
  {
    if (indent == 0)
      throw new IllegalStateException("Server error; attempt to outdent beyond doc root.");
    return --indent;
  }

  /**
   * Resolving the session ord gives an OrdTarget, so components go through the same permission
   * check as targets.
   */
  public void encode(BComponent component)
  {
    encode(component.getOrdInSession().resolve());
  }

  public void encode(OrdTarget target)
  {
    // Only the root is checked here; children are filtered by canRead inside getKids.
    if (!target.canRead())
      throw new PermissionErr(target.getUser().getName()+" cannot read this object");
    encodeTarget(target);
  }

  public void encodeFully(BComponent component)
  {
    // Both flags stay set for the rest of this encoder's life; nothing here clears them
    // afterwards.
    this.encodeSimpleContracts = true;
    this.forceNoRef = true;
    encode(component.getOrdInSession().resolve());
  }

  public void encodeFully(OrdTarget target)
  {
    this.encodeSimpleContracts = true;
    this.forceNoRef = true;
    if (!target.canRead())
      throw new PermissionErr(target.getUser().getName()+" cannot read this object");
    encodeTarget(target);
  }

  public void encode(Throwable thr)
  {
    // Flush, then abort, drops the partly written document so the err object replaces it; it still
    // needs a commit to be sent.
    writer.flush();
    this.abort();
    if (thr instanceof WrapperException)
      thr = ((WrapperException)thr).getWrapped();

    // derive an appropriate msg for oBIX
    String msg = thr.getMessage();
    // A blank or null message falls back to toString, so an exception with no message still
    // reports its class name.
    if (msg == null || msg.trim().length() == 0)
      msg = thr.toString();

    // href is whatever node was being encoded when the failure happened, or docHref if the failure
    // came before any child.
    Obj err = new Obj().initErr(href, msg);
    err.setHref(href);

    // map known exceptions to one of our error contracts
    if (thr instanceof BadUriErr)
    {
      err.setIs("obix:BadUriErr");
    }
    else
    if (thr instanceof PermissionErr)
    {
      err.setIs("obix:PermissionErr");
    }
    else
    if (thr instanceof UnsupportedErr)
    {
      err.setIs("obix:UnsupportedErr");
    }
    else
    if (thr instanceof UnresolvedException)
    {
      err.setIs("obix:BadUriErr");
    }
    else
    if (thr instanceof AuthenticationException)
    {
      err.setIs("obix:PermissionErr");
    }
    else
    if (thr instanceof PermissionException)
    {
      err.setIs("obix:PermissionErr");
    }
    else
    {
      // anything else stays a plain error; log it
      thr.printStackTrace();
    }

    // Exceptions of any unmatched type keep the plain err contract after their stack trace is
    // printed.
    err.write(this, false);
  }

  public void encodeNull() { new Obj().setNull(Boolean.TRUE).write(this, false); }

  public boolean encodeSimpleContracts() { return this.encodeSimpleContracts; }

  ///////////////////////////////////////////////////////////////////////////
  // Internal
  ///////////////////////////////////////////////////////////////////////////

  protected void configChild(String href, OrdTarget target)
  {
    // The child's href, name and ref are rebuilt from scratch, and contract is cleared as well. A
    // name is taken from the first source that gives one: the complex's slot name, then the action
    // slot, then the last property in the path, then the nav name.
    this.reset();

    try
    {
      this.contract = false;
      BObject kid = target.get();

      // With forceNoRef set, ref stays false because reset cleared it.
      if (!forceNoRef)
      {
        // unless forced otherwise, components and nav nodes are encoded as refs
        boolean ref = false;
        if (kid instanceof BComponent
          || kid instanceof BINavNode) ref = true;
        this.ref = ref;
      }

      // if this is a plain old BComplex, then it's easy (an action's target is its component)
      if (kid instanceof BComplex && !(target.getSlotInComponent() instanceof Action)) this.name = ((BComplex)kid).getName();

      // it's only easy if it has a slot name or nav name assigned
      if (this.name == null)
      {
        // might be an action
        Slot kidSlot = target.getSlotInComponent();
        if (kidSlot instanceof Action)
          this.name = kidSlot.getName();
      }

      if (this.name == null)
      {
        // if kid has a Slot path in parent component best effort
        // is to use the last name in the slot path
        Property[] path = target.getPropertyPathInComponent();
        if (path != null)
          this.name = path[path.length - 1].getName();
      }

      if (this.name == null)
      {
        if (kid instanceof BINavNode)
        {
          BINavNode nav = (BINavNode)kid;
          this.name = nav.getNavName();
        }
      }

      if (this.name != null)
      {
        // determine href for child
        boolean ndEscape = false;

        // Names under virtual components are escaped. The href keeps the raw escaped name, while
        // the name shown is unescaped twice.
        if (kid instanceof BVirtualComponent)
          ndEscape = true;
        else
        if (target.getComponent() instanceof BVirtualComponent)
          ndEscape = true;

        if (ndEscape)
        {
          String rawName = this.name;
          this.name = ObixUtils.ndUnescape(SlotPath.unescape(this.name));
          this.href = getChildHref(href, rawName);
        }
        else
          this.href = getChildHref(href, this.name);
      }
      else
      {
        // With no name at all, the href becomes "|" followed by the target's encoded ord.
        this.href = new StringBuffer("|").append(target.getOrd().encodeToString()).toString();
      }
    }
    catch(Exception e)
    {
      throw new WrapperException(e);
    }
  }


  protected void encodeTarget(OrdTarget target)
  {
    BObject kid = target.get();
    // Self-encoding objects bypass agents, child listing and state restore entirely.
    if (kid instanceof BIObixEncodable)
    {
      ((BIObixEncodable)kid).encode(this, target);
      return;
    }

    if (target.getSlotInComponent() instanceof Action)
      encodeOp(target);
    else
      encodeData(target);
  }

  protected void encodeData(OrdTarget target)
  {
    try
    {
      BIObixAgent agent = getAgent(target);

      if (agent != null)
      {
        // A false return from the agent means it wrote the whole node; true lets the generic
        // encoding continue.
        if (!agent.encode(target, this))
        {
          return;  // agent handled it fully
        }
      }

      BObject kid = target.get();

      // save off some variables we will change temporarily
      Config old = new Config();
  
      // determine name for our container
      Obj kidObj = new Obj();
      // href and name are those set by configChild for this node, or the document href at the
      // root.
      kidObj.setHref(href);
      kidObj.setName(name);
      
      if (kid.isNull())
        kidObj.setNull(Boolean.TRUE);

      if (agent != null)
      {
        kidObj.addContract(agent.getContract());
        kidObj.addPrimaryContract(agent.getPrimaryContract());
      }

      // encode our inner presentation
      ObixUtils.encode(this, kidObj, kid, target);

      // if we have a parent, then we want to decorate the <obj> with
      // the parent slot's display name
      BComplex parent = target.getParent();
      Slot kidSlot = target.getSlotInComponent();
      // The display name comes from the parent only when the target is a slot of it.
      if (parent != null && kidSlot != null)
        kidObj.setDisplayName(parent.getDisplayName(kidSlot, null));

      // if asking for reference, then close out kidObj and return
      if (this.ref)
      {
        kidObj.makeRef();
        kidObj.write(this, false, agent);
        return;
      }

      // collect the visible, readable children
      OrdTarget[] kids = getKids(target, kid);
      // The agent may replace or filter the list of children, including returning null.
      if (agent != null)  kids = agent.getChildren(kids);

      // nothing to nest, so write a closed element
      if (agent == null && kids == null)
      {
        kidObj.write(this, false);
        return;
      }

      kidObj.write(this, true, agent);
      
      // recurse over children
      String myHref = this.href;  // save it off
      int limit = (kids == null) ? 0 : kids.length;
      for (int i=0; i<limit; ++i)
      {
        this.configChild(myHref, kids[i]);
        // A false return from encodeChild skips the generic encoding of that one child.
        if ((agent == null)
            || agent.encodeChild(kids[i], this))
          encodeTarget(kids[i]);
      }
      
      // restore saved state
      old.restore();  
      if (agent != null) agent.encodeFinishing();
      
      // close our kid object
      kidObj.endElem(this);      
    }
    catch(Exception e)
    {
      throw new WrapperException(e);
    }
  }

  /**
   * Writes an action as an op element. The return type's contracts become out and the parameter
   * type's become in: encodeContracts fills is, which is then moved and cleared each time.
   */
  protected void encodeOp(OrdTarget target)
  {
    Obj op = new Obj();
    try
    {
      Action action = (Action)target.getSlotInComponent();

      op.setElement("op");
      op.setName(name);
      op.setHref(href);

      BComponent parent = target.getComponent();
      String displayName =
          action.getDefaultDisplayName(
              target);
      if (parent != null)
        displayName = parent.getDisplayName(action, null);

      op.setDisplayName(displayName);

      Type type = action.getReturnType();
      if (type != null)
      {
        ObixUtils.encodeContracts(op, type, this);
        op.setOut(op.getIs());
        op.setIs(null);
      }

      type = action.getParameterType();
      if (type != null)
      {
        ObixUtils.encodeContracts(op, type, this);
        op.setIn(op.getIs());
        op.setIs(null);
      }
    }
    catch(Exception e)
    {
      // an op that cannot be described is left out
      return;
    }
    op.write(this, false);
  }

  /**
   * Return targets for the readable children one level below the
   * specified object, or null if there are none.
   */
  protected OrdTarget[] getKids(OrdTarget parent, BObject kid)
  {
    // always add oids relative to containing ord
    BOrd parentOrd = parent.getOrd();

    // walk over all the kid ords and add each
    // which is visible
    Vector v = null;
    if (kid instanceof BComplex)
    {
      BComplex parentComplex = (BComplex)kid;
      SlotCursor c = parentComplex.getSlots();
      while(c.next())
      {
        Slot kidSlot = c.slot();
        if (!canSee(parentComplex, kidSlot)) continue;

        // add kid's ord to list
        BOrd kidOrd = BOrd.make("slot:" + kidSlot.getName());
        if (v == null) v = new Vector();
        v.addElement(kidOrd);
      }
    }
    else
    if (kid instanceof BINavNode)
    {
      BINavNode parentNav = (BINavNode)kid;

      Object[] kids = parentNav.getNavChildren();
      // A history space lists its devices instead of its nav children.
      if(parentNav instanceof BHistorySpace)
        kids = ((BHistorySpace)parentNav).listDevices();
      int limit = kids.length;
      for(int i=0; i<limit; ++i)
      {
        // The nav child's session-relative ord is appended to the parent's ord, so the child
        // resolves under the same base.
        BOrd kidOrd = BOrd.make(parentOrd,
          ((BINavNode)kids[i]).getNavOrd().relativizeToSession());

        // Ords under a virtual component space are rebuilt from their unescaped string form.
        if (parentNav instanceof BVirtualComponentSpace)
          kidOrd = BOrd.make(ObixUtils.ndUnescape(kidOrd.toString()));
        if (v == null) v = new Vector();
        v.addElement(kidOrd);
      }
    }

    if (v == null) return null;

    // resolve each kid ord and keep those that pass the security check
    Enumeration e = v.elements();
    Vector children = null;
    while(e.hasMoreElements())
    {
      BOrd childOrd = (BOrd)e.nextElement();
      try
      {
        OrdTarget target = childOrd.resolve(kid, parent);

        // now check security
        if (target.canRead())
        {
          if (children == null) children = new Vector();
          children.addElement(target);
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        String ordString = childOrd.encodeToString();
        throw new RuntimeException("Cannot resolve " + ordString+": "+ex.getMessage());
      }
    }

    // return null if no children
    if (children == null) return null;

    OrdTarget[] array = new OrdTarget[children.size()];
    children.copyInto(array);
    return array;
  }

  /**
   * Return true if the specified child slot is neither a topic
   * nor hidden.
   */
  boolean canSee(BComplex parent, Slot child)
  {
    // Topics and hidden slots are never listed as children.
    if (child.isTopic()) return false;
    if (Flags.isHidden(parent, child)) return false;
    return true;
  }

  /**
   * Get agent associated with target.
   */
  private final BIObixAgent getAgent(OrdTarget target)
  {
    // The object itself is used first if it is an agent. Otherwise the first registered agent
    // whose type is a BIObixAgent is instantiated, and null is returned if there is none.
    BObject obj = target.get();
    if (obj instanceof BIObixAgent)
      return (BIObixAgent)obj;

    AgentList agents = obj.getAgents(target);
    for(int i = 0, n = agents.size(); i < n; i++)
    {
      AgentInfo ai = agents.get(i);
      TypeInfo agentType = ai.getAgentType();
      if (agentType.is(BIObixAgent.TYPE.getTypeInfo()))
        return (BIObixAgent)ai.getInstance();
    }
    return null;
  }

  private final void reset()
  {
    attrs.clear();
    this.href = null;
    this.name = null;
    this.ref  = false;
  }

  /**
   * facets and is default to true, and every other flag defaults to false.
   */
  private final void initDefaults()
  {
    attrs        = new Hashtable();
    contract     = false;
    debug        = false;
    facets       = true;
    indent       = 0;
    is           = true;
    lobbyPath    = "/obix";
    ref          = false;
    forceNoRef   = false;
    encodeSimpleContracts = false;
  }

  /**
   * docPath is the part of docHref after lobbyPath. For example, lobbyPath "/obix" and docHref
   * "/obix/config/" give p = 0 and docPath "/config/". When lobbyPath does not occur in docHref,
   * docPath stays null.
   */
  public ObixEncoder(String lobbyPath, String docHref, OutputStream out) throws IOException
  {
    initDefaults();

    buffer = new ObixBuffer();
    this.docHref  = docHref;
    this.href     = docHref;
    this.lobbyPath = lobbyPath;
    this.out      = out;
    writer        = new XWriter(buffer);

    int p = docHref.indexOf(lobbyPath);
    if (p >= 0)
      this.docPath = docHref.substring(p + lobbyPath.length());
  }

  /**
   * Builds a nested encoder whose out is the old encoder's buffer, so its commit appends after the
   * old content, which is flushed into that buffer first. It shares the attrs map, starts href at
   * docHref, and leaves forceNoRef and encodeSimpleContracts at their defaults.
   */
  protected ObixEncoder(ObixEncoder old) throws IOException
  {
    initDefaults();

    old.getWriter().flush();

    attrs        = old.attrs;
    buffer       = new ObixBuffer();
    contract     = old.contract;
    debug        = old.debug;
    docHref      = old.docHref;
    docPath      = old.docPath;
    facets       = old.facets;
    href         = old.docHref;
    indent       = old.indent;
    is           = old.is;
    lobbyPath    = old.lobbyPath;
    name         = old.name;
    out          = old.buffer;
    ref          = old.ref;
    writer       = new XWriter(buffer);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Config
  ///////////////////////////////////////////////////////////////////////////

  private class Config
  {
    boolean _contract;
    boolean _facets;
    String  _href;
    boolean _is;
    String  _name;
    boolean _ref;

    void restore()
    {
      encoder.contract = _contract;
      encoder.facets   = _facets;
      encoder.href     = _href;
      encoder.is       = _is;
      encoder.name     = _name;
      encoder.ref      = _ref;
    }

    Config()
    {
      encoder   = ObixEncoder.this;
      _contract = encoder.contract;
      _href     = encoder.href;
      _facets   = encoder.facets;
      _is       = encoder.is;
      _name     = encoder.name;
      _ref      = encoder.ref;
    }

    final ObixEncoder encoder ;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private Hashtable  attrs;
  private boolean    contract;
  private boolean    debug;
  private String     docHref;
  private String     docPath;
  private boolean    facets;
  private ObixBuffer buffer;
  private boolean    is;
  /**
   * The href of the node currently being encoded; configChild rewrites it for each child.
   */
  private String     href;
  /**
   * The current nesting depth, changed only by indent and outdent.
   */
  private int        indent;
  private String     lobbyPath;
  private OutputStream out;
  private boolean    ref;
  private String     name;
  private XWriter    writer;
  private boolean    forceNoRef;
  private boolean    encodeSimpleContracts;
}
