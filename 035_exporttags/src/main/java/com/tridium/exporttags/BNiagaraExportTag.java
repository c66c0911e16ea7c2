/*
 * Abstract export-tag component that, during a join, resolves its station slot path to a target
 * parent component, adds or reuses target properties under it, and records each one as a
 * TargetInfo. A join runs in three calls: preJoin resets the target list, resolves targetParent
 * and calls doPreJoin; join calls the abstract doJoin; postJoin calls doPostJoin. Each returns
 * elapsed clock ticks. The addTarget and registerTarget helpers that use targetParent depend on
 * preJoin having set it and the targets list first. Static helpers find or replace named children,
 * make unique slot names, copy display names and build folder paths up to the nearest device or
 * network.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.util.BSimplePairList;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.category.BCategoryMask;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFilter;
import javax.baja.nre.util.TextUtil;

public abstract class BNiagaraExportTag
  extends BComponent
  implements BIStatus
{
  /**
   * Only the disabled bit is derived here, from enabled, by updateStatus; BStatus.makeDisabled
   * keeps the other bits of the previous value.
   */
  public static final Property status = newProperty(67, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Station names matched exactly by hasSupervisorStation.
   */
  public static final Property supervisorStation = newProperty(0, BNameList.DEFAULT,
    BFacets.make("fieldEditor", "exportTags:MultiStationNamePickerFE"));
  
  /**
   * Names the field editor for stationSlotPath; getSlotFacets adds a handleOrd facet on top of
   * these when the component is mounted.
   */
  protected static final BFacets makeStationSlotPathFacets()
  {
    return BFacets.make("fieldEditor", BString.make("exportTags:StationCompSelFE"));
  }

  /**
   * Resolved against the station component in resolveStationSlotPath; when a subclass returns a
   * folder type, the text is first run through BFormat with this tag as the target object.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:"), makeStationSlotPathFacets());

  /** Name of the slot holding the list of registered targets on a target parent. */
  public static final String targetNameList = "targetSlotInfoList";

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "supervisorStation"
////////////////////////////////////////////////////////////////

  /**
   * Get the {@code supervisorStation} property.
   * @see #supervisorStation
   */
  public BNameList getSupervisorStation() { return (BNameList)get(supervisorStation); }

  /**
   * Set the {@code supervisorStation} property.
   * @see #supervisorStation
   */
  public void setSupervisorStation(BNameList v) { set(supervisorStation, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "stationSlotPath"
////////////////////////////////////////////////////////////////

  /**
   * Get the {@code stationSlotPath} property.
   * @see #stationSlotPath
   */
  public BOrd getStationSlotPath() { return (BOrd)get(stationSlotPath); }

  /**
   * Set the {@code stationSlotPath} property.
   * @see #stationSlotPath
   */
  public void setStationSlotPath(BOrd v) { set(stationSlotPath, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Cache for the class object so that loadClass runs at most once.
   */
  static Class niagaraExportTagClass;
  /**
   * loadClass is given the array descriptor with lazy false, so it returns the component type,
   * which is BNiagaraExportTag itself.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraExportTag.niagaraExportTagClass == null ? (BNiagaraExportTag.niagaraExportTagClass = BNiagaraExportTag.loadClass('[' + "Lcom.tridium.exporttags.BNiagaraExportTag;", false)) : BNiagaraExportTag.niagaraExportTagClass);
  
  private static final BIcon icon = 
    BIcon.make( BIcon.std("sync.png"),
                BIcon.std("badges/export.png") );

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BNiagaraExportTag() {}

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Id 11 is the started callback and id 2 is the changed callback; both fall through to
    // super.fw so the framework's own handling still runs.
    switch (id)
    {
      case 11: // started
        fwStarted();
        break;
      case 2: // changed
        fwChanged((Property)a, (Context)b);
        break;
    }
    return super.fw(id, a, b, c, d);
  }
  
  private final void fwStarted()
  {
    updateStatus();
  }
  
  /**
   * Only enabled changes while running refresh status; before start, fwStarted sets the status
   * once.
   */
  private final void fwChanged(Property property, Context context)
  {
    if (isRunning())
      if(property == enabled)
        updateStatus();
  }

////////////////////////////////////////////////////////////////
// BIStatus
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }    
  
  /**
   * The handleOrd facet is added only for the stationSlotPath slot and only when isMounted is
   * true; every other slot gets the inherited facets unchanged.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if(isMounted() && slot.getName().equals(stationSlotPath.getName()))
        return (BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(getHandleOrd().toString())));
    return super.getSlotFacets(slot);          
  }

  /**
   * For example, enabled false sets the disabled bit and enabled true clears it, leaving any other
   * status bits as they were.
   */
  private final void updateStatus()
  {
    setStatus(BStatus.makeDisabled(getStatus(), !getEnabled()));
  }
  
  /**
   * Resolves the slot path relative to the station cast to BComponent, creating folders first when
   * getFolderType is non-null, and logs the resolved ord to the job.
   */
  private final BComponent resolveStationSlotPath(BINiagaraStation station, BJob job, Context cx) throws Exception {
    BComponent comp = (BComponent)station;
    BOrd slotPathOrd = getStationSlotPath();
    BOrd completePathOrd;
    Type folderType = getFolderType();
    BComponent targetComp;
    
    // With a folder type, the path is formatted; any "%err:" marker in the result, matched without
    // regard to case, aborts with couldNotFormatStationSlotPath. Invalid slashes are then filtered
    // and missing folders of that type are created before resolution.
    if (folderType != null) {
      String fullSlotPath = BFormat.format(slotPathOrd.toString(), this, null);
      if (fullSlotPath.toLowerCase().indexOf("%err:") > -1) {
        throw new ExportTagException("expTag.couldNotFormatStationSlotPath", new String[] { fullSlotPath, toPathString() });
      }
      completePathOrd = BOrd.make(ExportTagUtil.filterInvalidSlashesFromPath(fullSlotPath));
      ExportTagUtil.createFolderPath(comp, this, completePathOrd, folderType, cx);
    } else {
      // Without a folder type, the raw path is used after slash filtering and no folders are
      // created, so a missing component fails in get below.
      completePathOrd = BOrd.make(ExportTagUtil.filterInvalidSlashesFromPath(slotPathOrd.toString()));
    }
    
    // The ord must parse to exactly one query and that query must be a SlotPath; for example, an
    // ord that chains a slot query and a bql query has two queries and is rejected.
    OrdQuery[] querys = completePathOrd.parse();
    if (querys.length != 1)
      throw new ExportTagException("expTag.shouldUseSlot", new String[] { completePathOrd.toString(), toPathString() });
    if (!(querys[0] instanceof SlotPath))
      throw new ExportTagException("expTag.shouldUseSlot", new String[] { completePathOrd.toString(), toPathString() });
    
    targetComp = (BComponent)completePathOrd.get(comp);
    job.log().message(TYPE.getModule().getModuleName(), "expTag.resolvedStationSlotPath", new String[] { completePathOrd.toString(), toPathString() });
    return targetComp;
  }
	
	/**
	 * Returning null turns off formatting and folder creation; subclasses override this to enable
	 * both.
	 */
	protected Type getFolderType() {
		return null;
	}
  
  ////////////////////////////////////////////////////////////////
  // Abstract
  ////////////////////////////////////////////////////////////////

  final long preJoin(BINiagaraStation networkSource, BJob job, Subscriber sub,
    BCategoryMask icons, Context cx) throws Exception
  {
    // Start with an empty target list for this join.
    targets = new Array( BNiagaraExportTag.targetInfoClass == null ? (BNiagaraExportTag.targetInfoClass = BNiagaraExportTag.loadClass(
			'[' + "Lcom.tridium.exporttags.BNiagaraExportTag$TargetInfo;",
			false)) : BNiagaraExportTag.targetInfoClass);

    // ExportTagException is rethrown unchanged so its specific message survives; any other failure
    // is wrapped as noStationSlotPath with the unformatted slot path and this tag's path.
    try{
      targetParent = resolveStationSlotPath(networkSource, job, cx);
    }
    catch(ExportTagException e){
      throw e;
    }
    catch(Exception e){
        String[] params = {getStationSlotPath().toString(), toPathString()};
        throw new ExportTagException("expTag.noStationSlotPath", params, e);
   }
    
    // Timing starts after resolution, so the returned ticks cover only doPreJoin.
    long start = Clock.ticks();
    doPreJoin(networkSource, job, sub, icons, cx);
    
    return Clock.ticks() - start;
  }
  
  /**
   * Optional hook; the default does nothing.
   */
  protected void doPreJoin(BINiagaraStation networkSource, BJob job, Subscriber sub, BCategoryMask icons, Context cx) throws Exception {}
  
  final long join(BINiagaraStation networkSource, BJob job, Subscriber sub,
    BCategoryMask icons, Context cx) throws Exception
  {
    long start = Clock.ticks();
    doJoin(networkSource, job, sub, icons, cx);
    
    return Clock.ticks() - start;
  }
  
  /**
   * Implementations normally create targets through addTarget, relying on targetParent and targets
   * already set by preJoin.
   */
  protected abstract void doJoin(BINiagaraStation networkSource, BJob job, Subscriber sub,
    BCategoryMask icons, Context cx) throws Exception;
  
  final long postJoin(BINiagaraStation networkSource, BJob job, Subscriber sub,
    BCategoryMask icons, Context cx) throws Exception
  {
    long start = Clock.ticks();
    doPostJoin(networkSource, job, sub, icons, cx);
    
    return Clock.ticks() - start;
  }
  
  /**
   * Optional hook; the default does nothing.
   */
  protected void doPostJoin(BINiagaraStation networkSource, BJob job, Subscriber sub,
    BCategoryMask icons, Context cx) throws Exception {}
    
  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  /**
   * Get the folder where the comp created by this export tag should be added.
   * USE WITH CAUTION!
   */
  protected final BComponent getTargetParent() { return targetParent; }

  /**
   * Add the comp as a RW property of the specified type to the targetParent
   * and register it.
   */
  protected final void addTarget(String slotName, BComplex property, Context cx)
  {
  	// An existing slot of that name is kept and the passed value is not added, but registration
  	// happens in both cases.
  	if (targetParent.get(slotName) == null)
  		targetParent.add(slotName, property, cx);
    registerTarget(property); 
	} 
  
  /**
   * Add the comp as a property of the specified type to the targetParent
   * and register it.
   */
  protected final void addTarget(String slotName, BComplex property, int slotFlags, Context cx)
  {
  	// When the slot exists, flags are corrected only if the passed value already has a property in
  	// a parent; otherwise the existing slot's flags are left as they are.
  	if (targetParent.get(slotName) == null) {
  		targetParent.add(slotName, property, slotFlags, cx);
  	} else {
  		// if property already exists, update slotFlags if needed
  		Property prop = property.getPropertyInParent();
  		if (prop != null && targetParent.getFlags(prop) != slotFlags) {
  			targetParent.setFlags(prop, slotFlags);
  		}
  	}
    registerTarget(property); 
	} 
  
  /**
   * Add the comp as a RW property of the specified type to the given parent
   * and register it.
   */
  protected final void addTarget(BComponent parent, String slotName, BComplex property, Context cx)
  {
  	// Same as the two-argument form but under an explicit parent instead of targetParent.
  	if (parent.get(slotName) == null)
  		parent.add(slotName, property, cx);
    registerTarget(parent, property); 
	} 
  
  /**
   * Add the comp as a property of the specified type to the given parent
   * and register it.
   */
  protected final void addTarget(BComponent parent, String slotName, BComplex property, int slotFlags, Context cx)
  {
  	// Same flag handling as the targetParent variant, applied to the given parent.
  	if (parent.get(slotName) == null) {
  		parent.add(slotName, property, slotFlags, cx);
  	} else {
  		// if property already exists, update slotFlags if needed
  		Property prop = property.getPropertyInParent();
  		if (prop != null && parent.getFlags(prop) != slotFlags) {
  			parent.setFlags(prop, slotFlags);
  		}
  	}
	  registerTarget(parent, property); 
	} 
  
  /** Register the created property as a target of this export tag. */
  protected final void registerTarget(BComplex property)
  {
    // Uses targetParent, so this is only valid after preJoin has resolved it.
    registerTarget(targetParent, property);
  }
  
  /** Unregister a property that was removed manually. */
  protected final void unregisterTarget(BComplex property)
  {
    unregisterTarget(targetParent, property);
  }
  
  /** Register the created property as a target of this export tag. */
  protected final void registerTarget(BComponent parent, BComplex property)
  {
  	// Records the target twice: as a TargetInfo keyed by parent, slot name and this tag's type in
  	// the in-memory list, and as a name/type pair in the parent's targetSlotInfoList slot. That
  	// slot is added with flags 69 on first use and afterwards replaced by the union of the old
  	// list and the new pair.
  	String name  = property.getName();
    TargetInfo ti = TargetInfo.make(parent, name , BTypeSpec.make(getType()));
    BSimplePairList tsil = (BSimplePairList)parent.get(targetNameList);
    BSimplePairList itsil = BSimplePairList.make(BString.make(name), BTypeSpec.make(getType()));
    if(tsil == null)
    {
      parent.add(targetNameList, itsil, 69);
    }
    else
    {
      parent.set(targetNameList, BSimplePairList.union(tsil, itsil));
    }
    
    targets.add(ti);
  }
  
  /** Unregister a property that was removed manually. */
  protected final void unregisterTarget(BComponent parent, BComplex property)
  {
    // Removes only from the in-memory list, matched through TargetInfo.equals; the parent's
    // targetSlotInfoList is not changed here.
    targets.remove(TargetInfo.make(parent, property.getName() , BTypeSpec.make(getType())));
  }
  
  /**
   * Recreated at the start of every preJoin, so it holds only the targets registered during the
   * current join.
   */
  private Array targets;
  /**
   * Set by preJoin; it stays null until the first successful resolution.
   */
  private BComponent targetParent;
  
  /**
   * trim returns an array of the element class given when the list was created, which is why
   * preJoin builds it with the TargetInfo class and the cast holds.
   */
  TargetInfo[] getRegisteredTargetInfos()
  {
    return (TargetInfo[])targets.trim();
  }
  
  /**
   * Identifies one registered target by its parent component, slot name and the type spec of the
   * registering tag.
   */
  static class TargetInfo
  {
    static TargetInfo make(BComponent targetComp, String name, BTypeSpec typeSpec)
    {
      TargetInfo ti = new TargetInfo();
      ti.targetComp = targetComp;
      ti.name = name;
      ti.typeSpec = typeSpec;

      return ti;
    }
    /**
     * Parents are compared by slot path ord rather than by reference, so two infos that point to
     * the same location are equal.
     */
    public boolean equals(Object o)
    {
      if(o == null) return false;
      if(!(o instanceof TargetInfo)) return false;
      TargetInfo ti = (TargetInfo)o;
      
      if(!ti.targetComp.getSlotPathOrd().equals(targetComp.getSlotPathOrd()))
        return false;
      
      if(!ti.name.equals(name))
        return false;
      
      if(!ti.typeSpec.equals(typeSpec))
        return false;
      
      return true;
    }
    /**
     * Computed lazily from the parent's slot path string, the name and the type info string, the
     * same fields equals uses, and cached with -1 meaning not yet computed; a real hash of -1 is
     * simply recomputed on each call with the same result.
     */
    public int hashCode() 
    {
      if(hashCode == -1)
      {
        StringBuffer combine = new StringBuffer();

        combine.append(targetComp.getSlotPathOrd().toString());
        combine.append(name);
        combine.append(typeSpec.getTypeInfo().toString());
        String s = new String(combine);
        
        hashCode = s.hashCode();
      }
    
      return hashCode;
    }
    /**
     * Gives the parent's path with "/" and the slot name appended.
     */
    String toPathString()
    {
      StringBuffer rtn = new StringBuffer();
      rtn.append(targetComp.toPathString());
      rtn.append('/');
      rtn.append(name);
      return rtn.toString();
    }
    
    BComponent getTargetComp()
    {
      return targetComp;
    }

    String getName()
    {
      return name;
    }

    BTypeSpec getTypeSpec()
    {
      return typeSpec;
    }
    
    private final void initHashCode()
    {
      hashCode = -1;
    }
    
    /**
     * Sets the -1 sentinel so that the first hashCode call computes the value.
     */
    TargetInfo(){initHashCode();}
    private BComponent targetComp;
    private String name;
    private BTypeSpec typeSpec;
    private int hashCode;
  }
  
  /**
   * Matches by slot name: only BComplex values whose getName equals pName are accepted.
   */
  protected static final BObject findInstance(BComponent origRoot, final String pName, Type pType) throws ExportTagException
  {    
    class FindCallbackFilter implements IFilter
    {
      FindCallbackFilter(String pName){this.pName = pName;}
      public final boolean accept(Object o)
      {
        if(o instanceof BComplex)
        {
          BComplex ndec = (BComplex)o;
          return ndec.getName().equals(pName);
        }
        else
        {
          return false;
        }
      }
      private String pName;
    };
    
    return findInstance(origRoot, new FindCallbackFilter(pName), pType);
  }
  
  /**
   * Scans only dynamic properties, in order. The first accepted value is returned if its type is
   * pType or a subtype; otherwise that property is removed and the scan stops. With no usable
   * match, a new unparented pType instance is returned, which the caller must add itself.
   */
  protected static final BObject findInstance(BComponent origRoot, IFilter filter, Type pType) throws ExportTagException
  {
    Property[] props = origRoot.getDynamicPropertiesArray();
    
    for(int i = 0; i < props.length; ++i)
    {
      BValue bv = origRoot.get(props[i]);
      if(filter.accept(bv))
      {
        if(bv.getType().is(pType))
        {
          return bv;
        }
        else // not castable - bad - we will attempt to remove this
        {
          origRoot.remove(props[i]);
          break;
        }
      }
    }

    return pType.getInstance();    
  }
  
  /**
   * fw(1) yields the component's slot map, which builds a slot name based on s that is not yet
   * used on c.
   */
  protected static final String getUniqueName(BComponent c, String s)
  {
    // 1 requests the component's slot map
    return ((ComponentSlotMap) c.fw(1)  ).generateUniqueSlotName(s);
  }
  
  /**
   * Copies the display name of ndec, taken from the displayNames map on its parent, which must be
   * a BComponent, onto targetRoot under targetName, or removes that entry when the source has
   * none.
   */
  protected static final void updateTargetDisplayName(BComponent targetRoot, String targetName, BComplex ndec)
  {
    //first get the source displayName if it exists
    BNameMap sourceDisplayNames = (BNameMap)((BComponent)ndec.getParent()).get("displayNames");
    BFormat format = null;
    if(sourceDisplayNames != null)
      format = sourceDisplayNames.get(ndec.getName());
    
    //now cases:
    // 1. If targetRoot has displayName prop, then either alter, add, or remove entry
    // 2. Else, if format is NULL, then do nothing
    // 3. Else if format is NOT NULL, we need to add a prop
      
    BNameMap targetDisplayNames = (BNameMap)targetRoot.get("displayNames");


    if(targetDisplayNames != null)
    {
      BNameMap tempMap;
      if(format != null)
         tempMap = BNameMap.make(targetDisplayNames, targetName, format);
      else
         tempMap = BNameMap.remove(targetDisplayNames, targetName);
      
      // A map left empty after a removal is dropped as a slot rather than stored empty.
      if(tempMap.isNull())
      {
        targetRoot.remove("displayNames");
      }
      else
      {
        targetRoot.set("displayNames", tempMap);    
      }  
    }
    else
    {
      // With no existing map, a new one is added with flags 261 only when there is a format to
      // store; otherwise nothing changes.
      if(format != null)
        targetRoot.add("displayNames", BNameMap.make(BNameMap.DEFAULT, targetName, format), 
                       261);
    }
    
  }
  
  /**
   * target must be a BNiagaraExportTag or the cast throws; names are compared exactly, including
   * case.
   */
  public static BBoolean hasSupervisorStation(BObject target, BString stationName)
  {
    // iterate the list to see
    BNameList bnl = ((BNiagaraExportTag)target).getSupervisorStation();
    String[] names = bnl.getNames();
    for (int i = 0; i < names.length; i++)
      if(names[i].equals(stationName.getString()))
        return BBoolean.TRUE;
    
    return BBoolean.FALSE;
  }
  
   /**
    * Walks up from the parent, keeping folder names until a BDevice is reached. For example, with
    * the tag under Device/FolderA/FolderB/Point, Point is skipped and the result is
    * "FolderA/FolderB"; with no device above, the result is "".
    */
   public String getDeviceFolderPath() {
    return getFolderPath(BDevice.TYPE, deviceFolderIncludeTypes);
  }
  
  /**
   * Same walk, stopping at a BDeviceNetwork and also keeping device and device-extension names.
   */
  public String getNetworkFolderPath() {
    return getFolderPath(BDeviceNetwork.TYPE, networkFolderIncludeTypes);
  }
    
  private static final Type[] deviceFolderIncludeTypes = {BFolder.TYPE};
  private static final Type[] networkFolderIncludeTypes = {BFolder.TYPE, BDevice.TYPE, BDeviceExt.TYPE};
  
  private final String getFolderPath(Type destType, Type[] includeTypes) {
    Array pathEntries = new Array(BNiagaraExportTag.stringArrayClass == null ? (BNiagaraExportTag.stringArrayClass = BNiagaraExportTag.loadClass(
			'[' + "Ljava.lang.String;", false)) : BNiagaraExportTag.stringArrayClass);
    // Names are collected nearest-first, so the list is reversed before it is joined with '/'.
    if (createFolderPathToComp((BComponent)getParent(), pathEntries, destType, includeTypes))
      return TextUtil.join((String[])pathEntries.reverse().trim(), '/');
    return "";
  }
  
  /**
   * The destination test comes before the include test, so the destination's own name is never
   * added; reaching null returns false and the caller discards the partial path.
   */
  private final boolean createFolderPathToComp(BComponent curComp, Array pathEntries, Type destType, Type[] includeTypes) {
    if (curComp == null)
      return false;
    Type curCompType = curComp.getType();
    if (curCompType.is(destType))
      return true;
    
    for (int i = 0; i < includeTypes.length; i++)
      if (curCompType.is(includeTypes[i])) {
        pathEntries.add(curComp.getName());
        break;
      }
    
    return createFolderPathToComp((BComponent)curComp.getParent(), pathEntries, destType, includeTypes);
  }
  
  
  
  /**
   * name is an array descriptor; with lazy false the array's component type is returned.
   * ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
   */
  static Class loadClass(String name, boolean lazy)
  {
    try
    {
      Class c = Class.forName(name);
      return lazy ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg=e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  /**
   * Cached element classes for the targets list and for the path list in getFolderPath.
   */
  static Class targetInfoClass;
  static Class stringArrayClass;
}
