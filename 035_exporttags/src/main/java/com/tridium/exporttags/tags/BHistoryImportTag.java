package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.history.BNiagaraHistoryImport;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.driver.history.BArchiveFolder;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 *  The BHistoryImportTag is used to set up remote station 
 *  history configurations to the publishing station.  The tag
 *  can be linked to either a single history config, or a parent
 *  component under which history configs exist.  
 */
public class BHistoryImportTag
    extends BNiagaraExportTag
{
    public static final Property   stationSlotPath          = newProperty(0, BOrd.make("slot:histories"),
                                                                          makeStationSlotPathFacets());
    public static final Property   historyImportName        = newProperty(0, BFormat
                                                                          .make("%defaultHistoryImportName%"),
                                                                          null);
    public static final Property   executionTime            = newProperty(0, BDailyTriggerMode.make(), null);
    public static final Property   configOverrides          = newProperty(0, new BComponent(), null);
    public static final Property   onDemandPollEnabled      = newProperty(0, true, null);
    public static final Property   onDemandPollFrequency    = newProperty(0, BPollFrequency.normal, null);
    public static final Property   useCategoryMask          = newProperty(0, true, null);
    
    public static final Type       TYPE                     = Sys.loadType(BHistoryImportTag.class);
    
    ////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////
    
    // historyImportName
    public BFormat getHistoryImportName()                          { return (BFormat)get(historyImportName); }
    public void setHistoryImportName(BFormat v)                    { set(historyImportName, v, null); }

    // executionTime
    public BTriggerMode getExecutionTime()                         { return (BTriggerMode)get(executionTime); }
    public void setExecutionTime(BTriggerMode v)                   { set(executionTime, v, null); }

    // configOverrides
    public BComponent getConfigOverrides()                         { return (BComponent)get(configOverrides); }
    public void setConfigOverrides(BComponent v)                   { set(configOverrides, v, null); }

    // onDemandPollEnabled
    public boolean getOnDemandPollEnabled()                        { return getBoolean(onDemandPollEnabled); }
    public void setOnDemandPollEnabled(boolean v)                  { setBoolean(onDemandPollEnabled, v, null); }

    // onDemandPollFrequency
    public BPollFrequency getOnDemandPollFrequency()               { return (BPollFrequency)get(onDemandPollFrequency); }
    public void setOnDemandPollFrequency(BPollFrequency v)         { set(onDemandPollFrequency, v, null); }

    // useCategoryMask
    public boolean getUseCategoryMask()                            { return getBoolean(useCategoryMask); }
    public void setUseCategoryMask(boolean v)                      { setBoolean(useCategoryMask, v, null); }
     
///////////////////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////////////////
// Component
///////////////////////////////////////////////////////////////////////////

    /// Internal callback.
    public void started()
      throws Exception
    {
        //unless already overridden, default the capacity to unlimited and the
        //full policy to its default value.
        BComponent config = getConfigOverrides();
        // These defaults are only added when missing, so values the user has already set are never
        // overwritten. They are copied into each import by configImport.
        if (config.get("capacity") == null) config.add("capacity", BCapacity.UNLIMITED);
        if (config.get("fullPolicy") == null)
            config.add("fullPolicy", BHistoryConfig.fullPolicy.getDefaultValue());
    }
    
///////////////////////////////////////////////////////////////////////////
// BAbstractExportTag
///////////////////////////////////////////////////////////////////////////

    protected Type getFolderType() { return BArchiveFolder.TYPE; }
    
    protected void doJoin(BINiagaraStation station,
                          BJob job,
                          Subscriber eventSubscriber,
                          BCategoryMask mask,
                          Context cx)
      throws Exception
    {
        // pre-fetch all important stuff
        BHistoryDatabase database =
            ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

        // get history IDs
        BComponent parent = (BComponent)getParent();

        // subscribe to parent in case user changes within property sheet
        eventSubscriber.subscribe(parent);
        
        // if our parent is a single history then I subscribe to it but I use it and only it
        BHistoryConfig[] cfgs;
        if (parent instanceof BHistoryConfig)
            cfgs = new BHistoryConfig[] { (BHistoryConfig)parent };
        
        // else our parent is a container of histories, subscribe it it so we join and
        // automatically deactivate if a child history config is added/removed
        else
        {
            // getChildren returns only direct children that are history configs; deeper
            // descendants are not collected.
            cfgs = (BHistoryConfig[])parent.getChildren(BHistoryConfig.class);
        }
        
        // Subscribing to every config before the empty check means that a later added child still
        // triggers a rejoin after the failure below.
        eventSubscriber.subscribe(cfgs, 0, null);
        // A parent with no history configs fails the whole join. When some configs are present but
        // all are invalid, the join completes with only failures logged.
        if (cfgs.length <= 0)
            throw new ExportTagException("histImpExpTag.noHistoryConfigsFound");               
                
        // category service is used to fix-up category mask
        BCategoryService catServ =
            (BCategoryService)Sys.getService(BCategoryService.TYPE);
        
        // for each config...
        for(int i = 0; i < cfgs.length; ++i)
        {
            // get remote Id; if not valid then skip it
            BHistoryId remoteId = cfgs[i].getId();
            // An invalid id is logged as a failure and skipped, so one bad config does not stop
            // the others from being imported.
            if (!remoteId.isValid())
            {
                job.log().failed(getType().getModule().getModuleName(), 
                                 "histImpExpTag.invalidHistoryConfig",
                                    cfgs[i].toPathString());
                continue;
            }
            
            // localize
            BHistoryId localId = remoteId;

            // if linking to local node then rewrite as "^", else rewrite history name
            if (remoteId.getDeviceName().equals(station.getStationName()))
            {
                // A history from the device this station calls by the same name is addressed as
                // "^". For example, remote "stationA"/"temp" with station name "stationA" becomes
                // "^"/"temp".
                localId = BHistoryId.make("^", remoteId.getHistoryName());
                
                // This must be set before the name format below is evaluated, because
                // %defaultHistoryImportName% reads this field. The local case gives "Remote_temp".
                cachedHistoryImportName = "Remote_" + localId.getHistoryName(); 
            }
            
            // else rewrite as "{deviceName}_{historyName}"
            else
            {
                // A remote device "stationB" with history "temp" gives "stationB_temp".
                cachedHistoryImportName = remoteId.getDeviceName() + '_' + remoteId.getHistoryName();
            }
            
            // get history import name
            String historyImportName = getHistoryImportName().format(this);
            // Device and history names may hold characters that are not legal in a slot name, so
            // the formatted result is escaped before it is used as a child name.
            if (!SlotPath.isValidName(historyImportName))
                historyImportName = SlotPath.escape(historyImportName);
            
            // get existing import
            BNiagaraHistoryImport hi = (BNiagaraHistoryImport)findInstance(getTargetParent(), historyImportName, 
                                             BNiagaraHistoryImport.TYPE);

            // The import is reused when one with this name already exists, and its id is rewritten
            // on every join.
            hi.set(BNiagaraHistoryImport.historyId, localId, cx);

            // subscribe to override config
            eventSubscriber.subscribe(getConfigOverrides());

            // configure import based on export tag
            configImport(hi, cx);
            
            // add new import or update existing - update target fixes up properties
            addTarget(historyImportName, hi, cx);
            
            // configure local history
            BHistoryConfig localCfg = hi.makeLocalConfig(cfgs[i]);
            
            // if history already exists, we reconfigure it; else create it
            if (database.getHistory(localCfg.getId()) == null)
                database.createHistory(localCfg);
            else
                database.reconfigureHistory(localCfg);

            // setup the category mask in the history if we need to
            if (getUseCategoryMask())
            {
                // The category map is replaced as a whole. Each localCfg id adds or updates one
                // "history:" entry with the join's mask.
                catServ.setOrdMap(catServ.getOrdMap().setCategoryMask(
                        BOrd.make("history:" + localCfg.getId()), mask));
            }
            
            // execute
            hi.invoke(BNiagaraHistoryImport.execute, null, cx);
        }
    }
    
    /**
     * Every slot of this tag's config overrides is pushed onto the import. Existing slots are
     * overwritten with a deep copy, missing ones are added, and extra slots already on the import
     * are left as they are.
     */
    protected final void configImport(BNiagaraHistoryImport hi, Context c)
    {
        // copy trigger
        hi.getExecutionTime().set(BTimeTrigger.triggerMode, getExecutionTime().newCopy(), c);
        
        // copy on demand
        hi.setBoolean(BNiagaraHistoryImport.onDemandPollEnabled, getOnDemandPollEnabled(), c);
        hi.set(BNiagaraHistoryImport.onDemandPollFrequency, getOnDemandPollFrequency(), c);
        
        // override any slots into the config override
        BComponent ur = hi.getConfigOverrides();
        BComponent or = getConfigOverrides();
        Property[] props = or.getPropertiesArray();
        for(int i = 0; i < props.length; ++i)
        {
            // Slots are matched by name. The import's own property object is used when setting,
            // because the tag's Property instance belongs to a different component.
            Property p = ur.getProperty(props[i].getName());
            if (p == null)
                ur.add(props[i].getName(), or.get(props[i]).newCopy(true), c);
            else
                ur.set(p, or.get(props[i]).newCopy(true), c);
        }
    }
    
    /**
     * This backs the %defaultHistoryImportName% format token. It returns only the value cached for
     * the config currently being processed in doJoin, and "" before any join.
     */
    public String getDefaultHistoryImportName()
    {
        return cachedHistoryImportName;
    }
    
    /**
     * contains a cached working value used by the getter method of the "historyImportName" property.
     * This allows the default format value to make some sense.
     */
    private String cachedHistoryImportName;
    
    private void initialize()
    {
        // This starts as empty, so formatting the name before any join yields an empty default.
        this.cachedHistoryImportName="";
    }
    
    public BHistoryImportTag()
    {
        initialize();
    }
}
