package com.tridium.nd.virtual;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.NiagaraVirtualUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * Fox channel for Niagara Virtual discovery. One instance serves both sides: public synchronized
 * discover methods send requests as the client, and process() answers them on the station as the
 * server.
 */
public final class BNiagaraVirtualChannel extends BFoxChannel
{

  //region Lifecycle
///////////////////////////////////////////////////////////////////////////
// Lifecycle
///////////////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> instance for this object.
   */
  public Type getType() { return TYPE; }

  /**
   * <code>Type</code> instance for BNiagaraVirtualChannel.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualChannel.class);
  
  /**
   * Constructor which registers the Fox channel
   */
  public BNiagaraVirtualChannel()
  { 
    super(CHANNEL_NAME);
  }

  /**
   * Wire keys are kept to one or two letters to shorten messages. Client and server share these
   * constants, so a renamed key breaks decoding on a peer that still uses the old key.
   */
  public static final String CHANNEL_NAME = "niagaraVirtual";  
  private static final String DISCOVER = "disc";
  private static final String DISCOVER_ORD = "o";
  private static final String DISCOVER_ROOT_ORD = "r";
  private static final String DISCOVER_COMP = "cp";
  private static final String DISCOVER_NAME = "n";
  private static final String DISCOVER_DISPLAY_NAME = "d";
  private static final String DISCOVER_FACETS = "a";
  private static final String DISCOVER_CONFIG_FLAGS = "c";
  private static final String DISCOVER_TYPE = "t";
  private static final String DISCOVER_IS_COMPONENT = "i";
  private static final String DISCOVER_IS_FROZEN = "f";
  private static final String DISCOVER_IS_NIAGARA_VIRTUAL = "nv";
  private static final String DISCOVER_DEFAULT_VALUE = "dv";
  private static final String DISCOVER_PARTIAL = "discPl";
  
  // Logging
  private static final Log log = Log.getLog("fox.niagaraVirtual");
////////////////////////////////////////////////////////////////
// Fox methods
////////////////////////////////////////////////////////////////
  
  /**
   * process the Fox request
   */
  public FoxResponse process(FoxRequest request) throws Throwable
  {    
    String command = request.command;
    // Commands are compared by reference, not equals(). This relies on the command string arriving
    // as the same interned instance as these constants, so each constant must stay a literal.
    if (command == DISCOVER)    return discover(request);
    else if (command == DISCOVER_PARTIAL)   return discoverPartial(request);
    else
    {                                       
      // Any command other than "disc" or "discPl" is rejected.
      throw new InvalidCommandException(command);
    } 
  }
  
  /**
   * Client implementation of the {@link #DISCOVER} method
   * 
   * @param ord The ord of the component to discover
   * @return An array of BSlotInfo objects that describe the slots on the device.
   */
  public synchronized BSlotInfo[] discover(BOrd ord) throws Exception
  {                  
    // build request
    FoxRequest req = makeRequest(DISCOVER);
    // A single ord is sent. The server reads it back with getString, while the partial form sends
    // repeated "o" entries instead.
    req.add(DISCOVER_ORD, ord.toString());
    
    // trace
    if (isTraceOn()) 
    {
      trace("c:"+DISCOVER);
      req.dump();
    }
                                 
    // send request and listen for response         
    FoxTuple[] f = sendSync(req).list(DISCOVER_COMP);       
      
    // decode response
    Array middle = new Array(BSlotInfo.class);
    // Each "cp" tuple in the response becomes one BSlotInfo, in the order the server added them.
    for (int i=0; i < f.length; i++)
      middle.add(decodeFoxMessageToSlotInfo((FoxMessage)f[i]));
      
    // return the result;
    return (BSlotInfo[])middle.trim();
  }      
  
  /**
   * Server implementation of the {@link #DISCOVER} method.
   * 
   * @param req The Fox request tuple 
   */
  private FoxResponse discover(FoxRequest req) throws Exception
  {        
    // init response  
    FoxResponse res = new FoxResponse(req);

    // the ord to use as parent for all ords for slot info return info.
    BOrd ord = BOrd.make(req.getString(DISCOVER_ORD));       
    
    // grab component 
    BObject obj = (BObject)ord.get(Sys.getStation());
      
    // move forward if we can
    if (obj instanceof BComponent)
      // synchronize on the comp/obj before reading slots
      synchronized(obj)
      {
        // grab component as a component
        BComponent comp = (BComponent)obj;
    
        // make sure we loaded up the slots
        comp.loadSlots();
       
        // check read permission 
        if (getPermissionsFor(comp).hasOperatorRead())
        {                            
          // if the ord points to a virtual gateway
          if (comp instanceof BVirtualGateway)
          {
            // get root comp in the space
            BComponentSpace vSpace = ((BVirtualGateway)comp).getVirtualSpace();
            // A gateway with no virtual space or no root yet still gets a response, with no
            // entries.
            if (vSpace != null)
            {
              BVirtualComponent root = (BVirtualComponent)vSpace.getRootComponent();
              if (root != null)
              {
                // For a gateway only the root virtual component is reported, not the gateway's own
                // properties.
                FoxMessage m = encodeRootVirtualComponentToFoxMessage(root);
                if (m != null)
                  res.add(m);                
              }
            }
          }
          // otherwise, just get properties contained by the component
          else
          {              
            // save display names
            BNameMap displayNames = null;
            // The displayNames map is read once so every property can look up its display name. It
            // is only used if the slot really holds a BNameMap.
            Property propDisplayName = comp.getProperty("displayNames");
            if (propDisplayName != null && propDisplayName.getType().is(BNameMap.TYPE))
               displayNames = (BNameMap)comp.get(propDisplayName);
            
            // cycle through the properties
            SlotCursor<Property> cursor = comp.getProperties();
            while (cursor.next())
            {
              // Check for ':' '/' '$' '|' characters in the property name
              Property property = cursor.property();
              // Names containing characters that are illegal in a virtual path are logged and
              // skipped. They could not be turned into a slot ord.
              if (NiagaraVirtualUtil.hasIllegalVirtualPathChars(property.getName()))
              {
              	StringBuffer buff = new StringBuffer();
                String slotString = comp.getNavOrd().toString();
                buff.append("Cannot add Niagara Virtual: ").append(slotString);
                // Adds a separator so the logged path reads as parent/slot whether or not the nav
                // ord already ends in "/".
                if (!slotString.endsWith("/")) buff.append("/");
                buff.append(property.getName()).
              	  append(" - Slot name '").append(SlotPath.unescape(property.getName())).
                  append("' has illegal virtual characters (/|:$)");
              	log.message(buff.toString());
              	continue;
              }
              // Create the FoxMessage
              FoxMessage p = encodePropertyToFoxMessage(comp, cursor.property(), NiagaraVirtualUtil.toSlotOrd(ord, comp, cursor.property().getName()), displayNames, true);
              
              // add the message to the response if not null
              if (p != null) 
                res.add(p);                
            }
          }
        }
      }
        
    // trace
    if (isTraceOn()) 
    {
      trace("s:"+DISCOVER);
      res.dump();
    }    
               
    // ship it
    return res; 
  }                      
  
  /**
   * Client implementation of the {@link #DISCOVER_PARTIAL} method.
   * 
   * @param rootOrd The ord of the root component
   * @param comps The ords of the components to discover
   * @return An array of PartialSlotInfo objects, each holding the slot ord
   *  and the BSlotInfo that describes that slot.
   */
  public synchronized BNiagaraVirtualGateway.PartialSlotInfo[] discoverPartial(BOrd rootOrd, BOrd[] comps) throws Exception
  {            
    // return value
    Array middle = new Array(BNiagaraVirtualGateway.PartialSlotInfo.class);
  
    // build request
    FoxRequest req = makeRequest(DISCOVER_PARTIAL);
    // The root ord is sent once and the component ords are sent as repeated "o" entries. The
    // server reads them all with listStrings.
    req.add(DISCOVER_ROOT_ORD, rootOrd.toString());
    
    // add comps
    for (int i = 0; i < comps.length; i++)
      req.add(DISCOVER_ORD, comps[i].toString());
                
    // trace
    if (isTraceOn()) 
    {
      trace("c:"+DISCOVER_PARTIAL);
      req.dump();
    }

    // send request and listen for response         
    FoxTuple[] f = sendSync(req).list(DISCOVER_COMP);       
      
    // decode response
    for (int i=0; i < f.length; i++)
    {
      BSlotInfo slotInfo = decodeFoxMessageToSlotInfo((FoxMessage)f[i]);
      // Each result is paired with the slot ord the server echoed back. The server always fills
      // "o" in encoded messages, so getSlotOrd is set here.
      middle.add(new BNiagaraVirtualGateway.PartialSlotInfo(slotInfo.getSlotOrd(), slotInfo));
    } 
        
    // return copy
    return (BNiagaraVirtualGateway.PartialSlotInfo[])middle.trim();
  }      

  /** 
   * Server implementation of the {@link #DISCOVER_PARTIAL} method.
   * 
   * @param req The Fox request tuple 
   */
  private FoxResponse discoverPartial(FoxRequest req) throws Exception
  {      
    // init response  
    FoxResponse res = new FoxResponse(req);

    // find rootOrd
    BOrd rootOrd = BOrd.make(req.getString(DISCOVER_ROOT_ORD));       
        
    // find the rootComponent that ord refers to
    BComponent rootComponent = (BComponent)BOrd.make(req.getString(DISCOVER_ROOT_ORD)).get(Sys.getStation());
    
    // An empty list gives an empty array, and the response then goes out with no entries.
    String[] ords = req.listStrings(DISCOVER_ORD);
    
    // convert ords to BOrd array    
    Array appendageArray = new Array(BOrd.class);    
    for (int i = 0; i < ords.length; i++)
    {
      // Strips an 8-character prefix from each client virtual ord before mapping it to a server
      // ord. An ord shorter than 8 characters would throw here, and that exception is not caught.
      BOrd appendageOrd = NiagaraVirtualUtil.fromClientVirtualToServerOrd(rootOrd,rootComponent,new VirtualPath(ords[i].substring(8)));             
      // Ords that do not map to a server location are dropped before batch resolve. Indexes into
      // appendages and the resolve results therefore stay aligned.
      if (!appendageOrd.isNull())
      	appendageArray.add(appendageOrd);
    }
    
    BOrd[] appendages = (BOrd[])appendageArray.trim();
    
    // Returns early, so BatchResolve is never built over an empty array.
    if (appendages.length == 0) return res;

    // get BOrd array    
    BatchResolve r = new BatchResolve(appendages);
    r.resolve(Sys.getStation());

    // Mapping of ord -> FoxMessage to return should be ordered
    LinkedHashMap m = new LinkedHashMap();

    for(int i=0; i<appendages.length; i++) 
    {
      // A failure on one ord is swallowed so the rest of the batch is still answered.
      try  // The inability to resolve a component should not cause failure.
      {
        OrdTarget ordTarget = r.getTarget(i);
        BComponent comp = ordTarget.getComponent();
        if (comp == null) continue;  // could not resolve
    
        // The BOrd could be for a component or a property in the component.
        // The properties are in the slotInComponent or in the
        // BComponent propertyInParent.
    
        Property prop = null;
        Slot slot = ordTarget.getSlotInComponent();
        if (slot != null)  // Property in comp.
        {
          // Slots that are not properties, such as actions and topics, are never reported.
          if (!slot.isProperty())   
            continue;  // Only include properties.
          prop = slot.asProperty();
        }
        if (prop == null)  // Need to check the propertyInParent of a child component.
        {
          BComponent parent = (BComponent)comp.getParent();
          if (parent != null)
          {
            prop = comp.getPropertyInParent();
            // A component ord is described through its parent, as the parent's property. The lock
            // and permission check below therefore apply to the parent.
            comp = parent;  // Before opening lock, resolve parent
          }
        }

        synchronized(comp)
        {
          // check read permission 
          if (getPermissionsFor(comp).hasOperatorRead())
          {
            FoxMessage fm = null;
            // A root virtual component has no parent, so prop stays null. It is encoded as the
            // synthetic "virtual" root entry.
            if (prop == null && comp instanceof BVirtualComponent && 
                    comp.getComponentSpace()!= null && comp.getComponentSpace().getRootComponent() == comp)
            {
              // Encode the root virtual component
                fm = encodeRootVirtualComponentToFoxMessage((BVirtualComponent)comp);
            }
            else  // This is for all non-root components
            {
              if (comp != null && prop != null)
              { 
                // Display names are optional and may be null.
                BNameMap displayNames = null;
                Property propDisplayName = comp.getProperty("displayNames");
                if (propDisplayName != null && propDisplayName.getType().is(BNameMap.TYPE))
                  displayNames = (BNameMap)comp.get(propDisplayName);
                // The default value is left out on partial discovery (false), unlike full
                // discovery.
                fm = encodePropertyToFoxMessage(comp, prop, appendages[i], displayNames, false);
              }
            }
            
            // Keyed by ord, kept in the order the Ords were batch resolved.
            if (fm != null) m.put(fm.getString(DISCOVER_ORD), fm);
          }
        }     
      }
      catch(Exception e) {/* keep going */}
    }
                
    // Add the collected messages to the response in order.
    FoxMessage fm;
    Set s = m.keySet();
    Iterator iter = s.iterator();
    while(iter.hasNext())
    {
      fm = (FoxMessage)m.get(iter.next());
      res.add(fm);
    }    
    
    if (isTraceOn()) 
    {
      trace("s:"+DISCOVER_PARTIAL);
      res.dump();
    }    
               
    // ship it
    return res; 
  }                      
    
  /**
   * Builds one "cp" tuple for a property, or returns null if it should not be shown. Null is
   * returned for unreadable values, hidden slots, the displayNames map itself, and annotations,
   * links, topics and actions. Component values send no facets, flags or default value.
   */
  private FoxMessage encodePropertyToFoxMessage(BComponent comp, Property property, BOrd ord, BNameMap displayNames, boolean putDefaultValue) throws Exception
  {  
    BValue value = comp.get(property);

    // check read permission 
    if (!getPermissionsFor(value).hasOperatorRead())
      return null;
      
    // ignore hidden 
    if (Flags.isHidden(comp,property))
      return null;
      
    // name
    String name = property.getName();

    // type
    Type valType = value.getType();

    // The displayNames map only supplies display names to the other slots, so it is not listed as
    // a slot itself.
    if (name.equals("displayNames")
      && valType.is(BNameMap.TYPE))
    {
      return null;
    }
      
    // drop WsAnnotations, BLinks, BTopics, and BActions
    if (!valType.is(BWsAnnotation.TYPE) &&
        !valType.is(BLink.TYPE) &&
        !valType.is(BTopic.TYPE) &&
        !valType.is(BAction.TYPE)) 
    {                          
      FoxMessage m = new FoxMessage(DISCOVER_COMP);

      String displayString = null;
      boolean isComponent = false;
      if (displayNames != null)
      {
        BFormat temp = displayNames.get(name);
        if (temp != null)
          displayString = temp.encodeToString();
      }
                
      if (valType.is(BComponent.TYPE)) 
        isComponent = true;
      else 
      {    
        m.add(DISCOVER_FACETS, comp.getSlotFacets(property).encodeToString());
        m.add(DISCOVER_CONFIG_FLAGS, comp.getFlags(property));
        if (putDefaultValue)
          m.add(DISCOVER_DEFAULT_VALUE, ValueDocEncoder.marshal(value));
      }              
       
      // populate common tables
      m.add(DISCOVER_NAME, name);
      m.add(DISCOVER_IS_COMPONENT, isComponent);
      m.add(DISCOVER_ORD, ord.toString());
          
      // For nested Niagara Virtual components the remote type spec is reported rather than the
      // local wrapper type. Frozen defaults to false unless the "nVirtualFroz" facet says
      // otherwise.
      if (isComponent && valType.is(com.tridium.nv.BNiagaraVirtualComponent.TYPE))
      {
        m.add(DISCOVER_TYPE, ((com.tridium.nv.BNiagaraVirtualComponent)value).getNiagaraVirtualCompInfo().getTypeSpec());    
        m.add(DISCOVER_IS_FROZEN, comp.getSlotFacets(property).getb("nVirtualFroz", false));
        m.add(DISCOVER_IS_NIAGARA_VIRTUAL, true);      
      }
      else
      {
        m.add(DISCOVER_TYPE, valType.getTypeSpec().toString());
        // For other slots the "nVirtualFroz" facet overrides the slot's real frozen state.
        m.add(DISCOVER_IS_FROZEN, comp.getSlotFacets(property).getb("nVirtualFroz", property.isFrozen()));
        m.add(DISCOVER_IS_NIAGARA_VIRTUAL, comp instanceof com.tridium.nv.BNiagaraVirtualComponent);
      }                   
                                      
      // add optional display name
      if (displayString != null)
        m.add(DISCOVER_DISPLAY_NAME, displayString);

      // return FoxTuple
      return m;
    }            
        
    return null;
  }                                  

  /**
   * The root entry is always named "virtual", is a component, and is not frozen. Its ord comes
   * from a NULL base with an empty slot name.
   */
  private FoxMessage encodeRootVirtualComponentToFoxMessage(BVirtualComponent virtRoot) 
  {
    // check read permission
    if (!getPermissionsFor(virtRoot).hasOperatorRead())
      return null;
      
    FoxMessage m = new FoxMessage(DISCOVER_COMP);
    
    m.add(DISCOVER_NAME, "virtual");
    m.add(DISCOVER_IS_COMPONENT, true);
    // ord of the root virtual component
    BOrd ord = NiagaraVirtualUtil.toSlotOrd(BOrd.NULL,virtRoot, "");
    m.add(DISCOVER_ORD, ord.toString());
    
    m.add(DISCOVER_TYPE, virtRoot.getType().getTypeSpec().toString());
    m.add(DISCOVER_IS_FROZEN,false);
    m.add(DISCOVER_IS_NIAGARA_VIRTUAL, virtRoot instanceof com.tridium.nv.BNiagaraVirtualComponent);  
      
    return m;    
  }
    
  private BSlotInfo decodeFoxMessageToSlotInfo(FoxMessage fm) throws Exception
  { 
    BSlotInfo slot = new BSlotInfo();
      
    // decode standard ones
    slot.setSlotName(fm.getString(DISCOVER_NAME));
    slot.setIsFrozen(fm.getBoolean(DISCOVER_IS_FROZEN));
    slot.setIsComponent(fm.getBoolean(DISCOVER_IS_COMPONENT));
    slot.setTypeSpec(fm.getString(DISCOVER_TYPE));
    // Flags and facets are only read for non-component entries, because only those were encoded
    // with them. Flags are OR'ed into the existing slot flags rather than replacing them.
    if (!slot.getIsComponent())
    {
      slot.setSlotFlags(slot.getSlotFlags() | fm.getInt(DISCOVER_CONFIG_FLAGS));
      slot.setFacets((BFacets)BFacets.DEFAULT.decodeFromString(fm.getString(DISCOVER_FACETS)));
    }

   // for optional 'd' tuple
    FoxTuple sdn = (FoxTuple)fm.getOptional(DISCOVER_DISPLAY_NAME);
    if (sdn != null)
      slot.setSlotDisplayName(BFormat.make(((FoxString)sdn).value));
      
    // for optional 'o' tuple
    FoxTuple ord = (FoxTuple)fm.getOptional(DISCOVER_ORD);
    if (ord != null)
      slot.setSlotOrd(BOrd.make(((FoxString)ord).value));
      
    // for optional 'nv' tuple
    FoxTuple nv = (FoxTuple)fm.getOptional(DISCOVER_IS_NIAGARA_VIRTUAL);
    if (nv != null)
      slot.setIsNiagaraVirtual((((FoxBoolean)nv).value));

    // for optional 'dv' tuple
    FoxTuple dv = (FoxTuple)fm.getOptional(DISCOVER_DEFAULT_VALUE);
    if (dv != null)
    { 
      try
      {
        // If the default value cannot be unmarshalled, that one field is left unset. Discovery
        // does not fail because of it.
        slot.setDefaultValue(ValueDocDecoder.unmarshal(((FoxString)dv).value));
      }
      catch (Exception fush) {}// leave the default value unset
    }
    
    // done!
    return slot;
  }               
}
