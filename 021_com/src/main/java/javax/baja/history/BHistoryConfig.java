package javax.baja.history;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryConfig defines a series of definition properties, when needed
 * by a history space to configure a new logged history
 * collection.
 * <p>
 * The configuration includes {@link #getRecordType() record type},
 * {@link #getCapacity() capacity},  {@link #getStorageType() storage type}, {@link #getSource() source}
 * and {@link #getTimeZone() time zone}.
 */
public class BHistoryConfig
  extends BComponent
{ 

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>id</code> property.
   * This is the history identifier for the collection.
   * 
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(329, BHistoryId.NULL, null);  
  
  /**
   * Casts the stored value to BHistoryId, so a value of any other type under this slot fails here
   * with a ClassCastException.
   */
  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }
  
////////////////////////////////////////////////////////////////
// historyName
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>historyName</code> property.
   * 
   * @see #getHistoryName
   * @see #setHistoryName
   */
  public static final Property historyName = newProperty(6, "", null);  
  
  public String getHistoryName() { return getString(historyName); }
  public void setHistoryName(String v) { setString(historyName, v, null); }
  
////////////////////////////////////////////////////////////////
// Source
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>source</code> property.
   * This is the source which the history data came from.
   * 
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(265, BOrdList.NULL, null);
  
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

////////////////////////////////////////////////////////////////
// Source Handle
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sourceHandle</code> property.
   * This is functionally very similar to source.
   *
   * @see #getSourceHandle
   * @see #setSourceHandle
   */
  public static final Property sourceHandle = newProperty(4, BOrd.NULL, null);
  
  public BOrd getSourceHandle() { return (BOrd)get(sourceHandle); }
  public void setSourceHandle(BOrd v) { set(sourceHandle, v, null); }

////////////////////////////////////////////////////////////////
// Time Zone
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>timeZone</code> property.
   * This is the time zone which the history records are
   * in terms of their time stamps.
   * 
   * @see #getTimeZone
   * @see #setTimeZone
   */
  public static final Property timeZone = newProperty(65, BTimeZone.NULL, null);  
  
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }
  
////////////////////////////////////////////////////////////////
// Record Type
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>recordType</code> property.
   * This is the type of record in the collection.
   * 
   * @see #getRecordType
   * @see #setRecordType
   */
  public static final Property recordType = newProperty(1, BTypeSpec.NULL, null);  
  
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }
  
////////////////////////////////////////////////////////////////
// Schema
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>schema</code> property.
   * The record schema tells us how to serialize instances 
   * of the record type to make them compatible with the data
   * stored in the history.  If the schema is left 
   * as the default, BHistorySchema.DEFAULT, then when the 
   * record type changes, the schema will be set to 
   * match the schema of the record type.
   * 
   * @see #getSchema
   * @see #setSchema
   */
  public static final Property schema = newProperty(5, BHistorySchema.DEFAULT, null);  
  
  public BHistorySchema getSchema() { return (BHistorySchema)get(schema); }
  public void setSchema(BHistorySchema v) { set(schema, v, null); }
  
////////////////////////////////////////////////////////////////
// Capacity
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>capacity</code> property.
   * This is the capacity of the collection.
   * 
   * @see #getCapacity
   * @see #setCapacity
   */
  public static final Property capacity = newProperty(0, BCapacity.makeByRecordCount(500), null);  
  
  public BCapacity getCapacity() { return (BCapacity)get(capacity); }
  public void setCapacity(BCapacity v) { set(capacity, v, null); }
  
////////////////////////////////////////////////////////////////
// Full Policy
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>fullPolicy</code> property.
   * This is the action to take when a history reaches 
   * capacity.
   * 
   * @see #getFullPolicy
   * @see #setFullPolicy
   */
  public static final Property fullPolicy = newProperty(0, BFullPolicy.roll, null);  
  
  public BFullPolicy getFullPolicy() { return (BFullPolicy)get(fullPolicy); }
  public void setFullPolicy(BFullPolicy v) { set(fullPolicy, v, null); }
  
////////////////////////////////////////////////////////////////
// BStorageType
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>storageType</code> property.
   * This is the type of storage that this
   * history will use.
   * 
   * @see #getStorageType
   * @see #setStorageType
   */
  public static final Property storageType = newProperty(4, BStorageType.file, null);  
  
  public BStorageType getStorageType() { return (BStorageType)get(storageType); }
  public void setStorageType(BStorageType v) { set(storageType, v, null); }
  
////////////////////////////////////////////////////////////////
// Interval
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>interval</code> property.
   * This tells what type of trending activity this
   * history collection is intended for (irregular
   * event based collection, or periodic sampling
   * of various types).
   * 
   * @see #getInterval
   * @see #setInterval
   */
  public static final Property interval = newProperty(257, BCollectionInterval.IRREGULAR, null);  
  
  public BCollectionInterval getInterval() { return (BCollectionInterval)get(interval); }
  public void setInterval(BCollectionInterval v) { set(interval, v, null); }
  
////////////////////////////////////////////////////////////////
// SystemTags
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>systemTags</code> property.
   * 
   * @see #getSystemTags
   * @see #setSystemTags
   */
  public static final Property systemTags = newProperty(0, BNameList.NULL, null);  
  
  public BNameList getSystemTags() { return (BNameList)get(systemTags); }
  public void setSystemTags(BNameList v) { set(systemTags, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

  /**
   * Returns the statically loaded TYPE, so every instance reports the same Type regardless of its
   * record type or configuration.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Get the type of the specified column in this configuration.<br/>
   * If a record proto cannot be created for this config then
   * null will be returned.  If the column is not found
   * in the record then null will be returned.
   */
  public Type getColumnType(String columnName)
  {
    // Any failure in resolving or instantiating the record type is swallowed and reported as null,
    // the same result as an unknown column.
    try
    {
      // A fresh record is built on every call, so each lookup pays for type resolution and
      // allocation.
      Property p = makeRecord().getProperty(columnName);
      if (p == null)
        return null;
      
      // grab type of property default value
      return p.getDefaultValue().getType();
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  /**
   * Make a new instance of {@link BHistoryRecord}
   * which matches the {@link #getRecordType record type}.
   * This is a convenience method to simplify the common
   * tasks of invoking type resolution, allocating the instance,
   * and casting, to create a new instance of the needed
   * history record.
   */
  public BHistoryRecord makeRecord()
    throws HistoryException
  { 
    // Read before the try so the catch block can still inspect the type name that failed to
    // resolve.
    BTypeSpec recTypeSpec = getRecordType();
    try
    {
      // A TypeNotFoundException thrown here is the only failure handled below; other exceptions
      // propagate unchanged.
      return makeRecord(recTypeSpec);
    }
    catch (TypeNotFoundException e)
    {
      // a FloatTrendRecord type is switched over to BNumericTrendRecord
      if (recTypeSpec.getTypeName().equals("FloatTrendRecord"))
      {
        // Rewriting the stored record type fires changed() for recordType, which may replace a
        // default schema and notify a running history source.
        setRecordType(BNumericTrendRecord.TYPE.getTypeSpec());
        return new BNumericTrendRecord();
      }
      // Any other unresolvable type name is rethrown as is.
      throw e;
    }
  }
  
  /**
   * Static and free of instance state, so the constructors can call it before the config's
   * properties are fully set.
   */
  private static final BHistoryRecord makeRecord(BTypeSpec recTypeSpec)
  {
    Type rec_t = recTypeSpec.getResolvedType();
    // The cast fails with a ClassCastException if the resolved type is not a BHistoryRecord.
    BHistoryRecord rec = (BHistoryRecord)rec_t.getInstance();
    
    return rec;
  }
    
  /**
   * Get a prototype of the record type of this history.
   */
  public BObject makePrototype()
  {
    try
    {
      return makeRecord();
    }
    catch(Exception e)
    {
      // Checked and unchecked failures alike are wrapped, so callers of makePrototype never see a
      // HistoryException directly.
      throw new BajaRuntimeException(e);
    }
  }
  
////////////////////////////////////////////////////////////////
// record size
////////////////////////////////////////////////////////////////

  /**
   * Get the config's fixed record size.
   * @throws HistoryException if the record type could not be loaded.
   * @throws UnsupportedOperationException if the record size is not
   * fixed (only fixed sized records have fixed record sizes).
   * @see BHistoryRecord#isFixedSize
   */
  public int getRecordSize()
    throws IOException, HistoryException
  { 
    // A value of -1 means not yet computed; once set, the size is never recomputed, even if the
    // record type changes later.
    if (recordSize == -1)
    {
      try
      {
        // A variable-size record throws before recordSize is assigned, so the cache stays at -1
        // and every later call repeats the check and throws again.
        BHistoryRecord rec = makeRecord();
        if (!rec.isFixedSize())
          throw new UnsupportedOperationException(
            "A fixed record size cannot be determined for a history with variable length records.");
        
        recordSize = rec.getRecordSize();
      }
      catch(ModuleException e)
      {
        // Module and type loading failures are both converted to HistoryException, keeping the
        // declared throws list small.
        throw new HistoryException(e.getMessage(), e);
      }
      catch(TypeException e)
      {
        throw new HistoryException(e.getMessage(), e);
      }
    }
    
    // The cached value is returned on every later call.
    return recordSize; 
  }
  
  /**
   * The cached fixed record size, or -1 if not yet determined.
   */
  private int recordSize;

  private BHistoryRecord prototype;

////////////////////////////////////////////////////////////////
// Change Notification
////////////////////////////////////////////////////////////////

  /**
   * When the record type changes and the schema is still the default,
   * the schema is resolved from the record type.  The change is then
   * propagated to the history source.
   */
  public void changed(Property property, Context context)
  {
    // Property loads during decoding are ignored, so restoring a saved config neither rewrites the
    // schema nor notifies the source.
    if (context == Context.decoding)
      return;
    
    ///////////////////////////////////////////////////////
    // HistorySchema
    ///////////////////////////////////////////////////////
    if (property == recordType)
    {
      // If the history schema property is default, resolve it from the record
      if (getSchema().equals(BHistorySchema.DEFAULT))
        setSchema(makeRecord().getSchema());
    }
      
    ///////////////////////////////////////////////////////
    // Propagate Change
    ///////////////////////////////////////////////////////
    // leave if not running
    if (!isRunning()) return;

    // Notification goes only to a direct parent that is a BIHistorySource; any other parent, or
    // none, gets nothing.
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, property);
  }

  /**
   * Propagate to history source.
   */
  public void added(Property property, Context context)
  {
    // Skipped during decoding for the same reason as changed().
    if (context == Context.decoding)
      return;
    
    // leave if not running
    if (!isRunning()) return;

    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, property);
  }
  
  /**
   * Propagate to history source.
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    // Skipped during decoding for the same reason as changed().
    if (context == Context.decoding)
      return;
    
    // leave if not running
    if (!isRunning()) return;

    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, property);
  }
  
  /**
   * Propagate to history source.
   */
  public void renamed(Property property, String oldName, Context context)
  {
    // Skipped during decoding for the same reason as changed().
    if (context == Context.decoding)
      return;
    
    // leave if not running
    if (!isRunning()) return;

    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, property);
  }
  
  /**
   * Propagate to history source.
   */
  public void flagsChanged(Slot slot, Context context)
  {
    // Skipped during decoding, when the component is not running, or for non-property slots,
    // because historyConfigChanged takes a Property.
    if (context == Context.decoding)
      return;
    
    // not running
    if (!isRunning()) return;
    
    // not property
    if (!slot.isProperty()) return;
    
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, slot.asProperty());
  }
  
  /**
   * Propagate to history source.
   */
  public void facetsChanged(Slot slot, Context context)
  {
    // Same guards as flagsChanged; only property slots can be forwarded.
    if (context == Context.decoding)
      return;
    
    // not running
    if (!isRunning()) return;
    
    // not property
    if (!slot.isProperty()) return;
    
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
      ((BIHistorySource)parent).historyConfigChanged(this, slot.asProperty());
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  { 
    StringBuffer s = new StringBuffer();
    
    // interval
    s.append(interval.getDefaultDisplayName(cx)).append(": ")
     .append(getInterval());
    s.append(", ");

    // record type
    s.append(recordType.getDefaultDisplayName(cx)).append(": ");
    // Resolving the record type may throw if its module is missing; a null type spec is printed as
    // the literal text "null".
    s.append(getRecordType().isNull() ? "null" : getRecordType().getResolvedType().getDisplayName(cx).toLowerCase());
    s.append(", ");
    
    // capacity
    s.append(capacity.getDefaultDisplayName(cx)).append(": ")
     .append(getCapacity());
    s.append(", ");
    
    // full policy
    s.append(fullPolicy.getDefaultDisplayName(cx)).append(": ")
     .append(getFullPolicy());
    
    return s.toString();
  } 

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////    
  
  /** 
   * Private initializer. 
   */ 
  private void init()
  {
    // Marks the record size cache as empty; a field left at 0 would be taken as a real cached
    // size.
    recordSize = -1;
  }
  
  /**
   * Constructor. 
   */
  public BHistoryConfig()
  {
    init();
  }

  /**
   * Constructor with id and record type (capacity and policy
   * will be set to default).
   * @param id the {@link #getId id} of the history.
   * @param recordType the {@link #getRecordType history record type}.
   */  
  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    // init() must run first so that recordSize is -1 before anything else happens.
    init();
    setId(id);
    // Called during construction, so the component is not yet running and changed() only has a
    // chance to update the schema, not to notify a source.
    setRecordType(recordType);
    
    ///////////////////////////////////////////////////////
    // Schema
    ///////////////////////////////////////////////////////
    
    // Initialize the record schema based on the passed in record
    // type.
    setSchema(makeRecord(recordType).getSchema());
    
    ///////////////////////////////////////////////////////
    // End Schema
    ///////////////////////////////////////////////////////
  }
  
  /**
   * Constructor with capacity and policy.
   * @param capacity the {@link #getCapacity capacity} of the
   * collection.
   * @param fullPolicy the {@link #getFullPolicy full policy}
   * for the collection, which defines what to do when it
   * reaches capacity.
   */
  public BHistoryConfig(BCapacity capacity, BFullPolicy fullPolicy)
  {
    init();
    setCapacity(capacity);
    setFullPolicy(fullPolicy);
  }
  
  /**
   * Constructor with id, record type and capacity.
   * @param id the {@link #getId id} of the history.
   * @param recordType the {@link #getRecordType history record type}.
   * @param capacity the {@link #getCapacity capacity} of the collection.
   */
  public BHistoryConfig(BHistoryId id, BTypeSpec recordType, BCapacity capacity)
  {
    init();
    setId(id);
    // The record type must be set before capacity; the schema is then taken from a new record of
    // that type.
    setRecordType(recordType);
    
    ///////////////////////////////////////////////////////
    // Schema
    ///////////////////////////////////////////////////////
    
    // Initialize the record schema based on the passed in record
    // type.
    setSchema(makeRecord(recordType).getSchema());
    
    ///////////////////////////////////////////////////////
    // End Schema
    ///////////////////////////////////////////////////////
    setCapacity(capacity);
  }

}
