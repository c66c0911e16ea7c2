package javax.baja.history.ext;

import com.tridium.history.BNumeric64BitTrendRecord;

import java.io.IOException;

import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BNumericCovHistoryExt logs changes of a BNumericPoint, including
 *  changes where the record's status is the only new information.
 */
public class BNumericCovHistoryExt
  extends BCovHistoryExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "changeTolerance"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>changeTolerance</code> property.
   * @see #getChangeTolerance
   * @see #setChangeTolerance
   */
  public static final Property changeTolerance = newProperty(0, 0.0d, null);
  
  /**
   * Get the value of the <code>changeTolerance</code> property.
   * @see #changeTolerance
   */
  public double getChangeTolerance() { return getDouble(changeTolerance); }
  
  /**
   * Set the value of the <code>changeTolerance</code> property.
   * @see #changeTolerance
   */
  public void setChangeTolerance(double v) { setDouble(changeTolerance, v, null); }

////////////////////////////////////////////////////////////////
// Property "precision"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>precision</code> property.
   * Maximum precision of records.
   * @see #getPrecision
   * @see #setPrecision
   */
  public static final Property precision = newProperty(0, 32, BFacets.make("fieldEditor", BString.make("history:PrecisionFE")));
  
  /**
   * Get the <code>precision</code> property.
   * Maximum precision of records.
   * @see #precision
   */
  public int getPrecision() { return getInt(precision); }
  
  /**
   * Set the <code>precision</code> property.
   * Maximum precision of records.
   * @see #precision
   */
  public void setPrecision(int v) { setInt(precision, v, null); }

////////////////////////////////////////////////////////////////
// Property "minRolloverValue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>minRolloverValue</code> property.
   * Value to set when record's value exceeds the min limit of the BRolloverRange.
   * @see #getMinRolloverValue
   * @see #setMinRolloverValue
   */
  public static final Property minRolloverValue = newProperty(0, new BRolloverValue(), null);
  
  /**
   * Get the <code>minRolloverValue</code> property.
   * Value to set when record's value exceeds the min limit of the BRolloverRange.
   * @see #minRolloverValue
   */
  public BRolloverValue getMinRolloverValue() { return (BRolloverValue)get(minRolloverValue); }
  
  /**
   * Set the <code>minRolloverValue</code> property.
   * Value to set when record's value exceeds the min limit of the BRolloverRange.
   * @see #minRolloverValue
   */
  public void setMinRolloverValue(BRolloverValue v) { set(minRolloverValue, v, null); }

////////////////////////////////////////////////////////////////
// Property "maxRolloverValue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>maxRolloverValue</code> property.
   * Value to set when record's value exceeds the max limit of the BRolloverRange.
   * @see #getMaxRolloverValue
   * @see #setMaxRolloverValue
   */
  public static final Property maxRolloverValue = newProperty(0, new BRolloverValue(), null);
  
  /**
   * Get the <code>maxRolloverValue</code> property.
   * Value to set when record's value exceeds the max limit of the BRolloverRange.
   * @see #maxRolloverValue
   */
  public BRolloverValue getMaxRolloverValue() { return (BRolloverValue)get(maxRolloverValue); }
  
  /**
   * Set the <code>maxRolloverValue</code> property.
   * Value to set when record's value exceeds the max limit of the BRolloverRange.
   * @see #maxRolloverValue
   */
  public void setMaxRolloverValue(BRolloverValue v) { set(maxRolloverValue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type of this object.
   */
  public Type getType() { return TYPE; }
  
  public static final Type TYPE;
  
  static
  {
    TYPE = Sys.loadType(BNumericCovHistoryExt.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNumericCovHistoryExt()
  {
  }

  /**
   * @return true if this ext is a child of a BNumericPoint(ex)
   */
  public boolean isParentLegal(BComponent c)
  {
    return (c instanceof BNumericPoint);
  }

  /**
   * @return the 64-bit record type when precision is 64, otherwise the
   * standard numeric record type
   */
  public Type getRecordType()
  {
    if (getPrecision() == 64)
      return BNumeric64BitTrendRecord.TYPE;
    
    return BNumericTrendRecord.TYPE;
  }
  
  /**
   * Builds the record instance that matches the current precision, then copies the rollover and
   * precision settings into the history config. The record is built after super.started() and is
   * reused for every write.
   */
  public void started()
    throws Exception
  {
    super.started();
    
    if (getPrecision() == 64)
      rec = new BNumeric64BitTrendRecord();
    else
      rec = new BNumericTrendRecord();
    
    // Copies into the config only values that are missing or different, so a restart with
    // unchanged settings leaves the config as it is.
    syncProperties();
  }
  
  /**
   * Called any time a slot changes in the component; keeps the rollover
   * and precision properties of the history config in step.
   *
   * @param p changed Property
   * @param context Context
   */
  public void changed(Property p, Context context)
  {
    // Property changes made while decoding or before the ext is running are skipped here;
    // started() copies them all at once through syncProperties().
    super.changed(p, context);
    
    if (context == Context.decoding) 
      return;
    
    if (!isRunning()) 
      return;
    
    // Each branch adds the slot to the config when it is missing and otherwise overwrites it. A
    // copy is stored so the config never shares the ext's own BRolloverValue instance.
    if (p.equals(minRolloverValue))
    {
      BHistoryConfig cfg = getHistoryConfig();
      // loadSlots() is called before the lookup so that slots not yet loaded are not reported as
      // missing and then added a second time.
      Property local = cfg.loadSlots().getProperty(minRolloverValue.getName());
      if (local == null)
        cfg.add(minRolloverValue.getName(), getMinRolloverValue().newCopy(), 1);
      else 
        cfg.set(local, getMinRolloverValue().newCopy());
    }
    else if (p.equals(maxRolloverValue))
    {
      BHistoryConfig cfg = getHistoryConfig();
      Property local = cfg.loadSlots().getProperty(maxRolloverValue.getName());
      if (local == null)
        cfg.add(maxRolloverValue.getName(), getMaxRolloverValue().newCopy(), 1);
      else 
        cfg.set(local, getMaxRolloverValue().newCopy());
    }
    else if (p.equals(precision))
    {
      // The precision slot is added with the same fieldEditor facet as the ext's own property, so
      // both are edited the same way.
      BHistoryConfig cfg = getHistoryConfig();
      Property local = cfg.loadSlots().getProperty(precision.getName());
      if (local == null)
        cfg.add(precision.getName(), BInteger.make(getPrecision()), 1,
                BFacets.make("fieldEditor", BString.make("history:PrecisionFE")), null);
      else
        cfg.set(local, BInteger.make(getPrecision()));
      
      /* Update the record type */
      if (getPrecision() == 64)
        rec = new BNumeric64BitTrendRecord();
      else
        rec = new BNumericTrendRecord();
      
      // The record type is written only when it differs, so setting precision to its current value
      // leaves the config's record type alone.
      if (!cfg.getRecordType().equals(getRecordType().getTypeSpec()))
      {
        cfg.setRecordType(getRecordType().getTypeSpec());
      }      
      
    }
  }
  
  /**
   * Returns true when a new record should be logged. A change in status alone is enough, even if
   * the value is the same.
   */
  protected boolean isChange(BStatusValue oldValue, BStatusValue newValue)
  {
    /*
      The record needs to be logged when the status is
      the only thing that changed.
    */
    if (!oldValue.getStatus().equals(newValue.getStatus()))
      return true;
    
    // The casts assume both values are BStatusNumeric, which holds while the parent is a
    // BNumericPoint.
    double newValue0 = ((BStatusNumeric)newValue).getValue();
    double oldValue0 = ((BStatusNumeric)oldValue).getValue();
    
    /*
      It is important to consider all 4 of the cases that follow.
      Just checking one or two cases is not enough.

    */
    if (Double.isNaN(newValue0) && Double.isNaN(oldValue0))
    {
      /* (NaN, NaN) */
      return false;
    }
    else if (Double.isNaN(newValue0) || Double.isNaN(oldValue0))
    {
      /* (NaN, not NaN) and (not NaN, NaN) */
      return true;
    }
    else
    {
      /* (not NaN, not NaN) */
      return (Math.abs(newValue0 - oldValue0) > getChangeTolerance());
    }
  }
  
  /**
   * Reuses the one record instance for each append, setting it from the value and status.
   */
  protected void writeRecord(BAbsTime timestamp, BStatusValue newRecord)
    throws IOException
  {
    append(rec.set(timestamp, ((BStatusNumeric)newRecord).getValue(), ((BStatusNumeric)newRecord).getStatus()));
  }
  
  /*
   * Copies the rollover and precision properties into the history config.
   */
  private final void syncProperties()
  {
    // Each slot is looked up by the ext property's name, so the config slot and the ext property
    // share a name.
    BHistoryConfig cfg = getHistoryConfig();
    
    Property local = cfg.loadSlots().getProperty(minRolloverValue.getName());
    if (local == null)
      cfg.add(minRolloverValue.getName(), getMinRolloverValue().newCopy(), 1);
    else if (!((BRolloverValue)cfg.get(local)).equivalent(getMinRolloverValue()))
      cfg.set(local, getMinRolloverValue().newCopy());
    
    local = cfg.loadSlots().getProperty(maxRolloverValue.getName());
    if (local == null)
      cfg.add(maxRolloverValue.getName(), getMaxRolloverValue().newCopy(), 1);
    else if (!((BRolloverValue)cfg.get(local)).equivalent(getMaxRolloverValue()))
      cfg.set(local, getMaxRolloverValue().newCopy());
    
    local = cfg.loadSlots().getProperty(precision.getName());
    if (local == null)
      cfg.add(precision.getName(), BInteger.make(getPrecision()), 1,
              BFacets.make("fieldEditor", BString.make("history:PrecisionFE")), null);
    else if (((BInteger)cfg.get(local)).getInt() != getPrecision())
      cfg.set(local, BInteger.make(getPrecision()));
  }
  
  /**
   * Set in started() and replaced whenever precision changes; its class follows getPrecision().
   */
  private BNumericTrendRecord rec;
}
