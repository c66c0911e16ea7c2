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
 *  Logs the value of a BNumericPoint at a regular interval.
 */
public class BNumericIntervalHistoryExt
  extends BIntervalHistoryExt  
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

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
    TYPE = Sys.loadType(BNumericIntervalHistoryExt.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

 

  /**
   * @return true if the parent is a BNumericPoint(ex)
   */
  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BNumericPoint;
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
   * Builds the record for the current precision, then copies the rollover and precision settings
   * into the history config, adding any slot that is missing.
   */
  public void started()
    throws Exception
  {
    super.started();
    
    if (getPrecision() == 64)
      rec = new BNumeric64BitTrendRecord();
    else
      rec = new BNumericTrendRecord();
    
    syncProperties();
  }
  
  public void changed(Property p, Context context)
  {
    super.changed(p, context);
    
    // Changes made while decoding or while the ext is not running are ignored; started() copies
    // all values through syncProperties().
    if (context == Context.decoding) 
      return;
    
    if (!isRunning()) 
      return;
    
    if (p.equals(minRolloverValue))
    {
      BHistoryConfig cfg = getHistoryConfig();
      // loadSlots() is called first so a slot that is not yet loaded is not added again. The
      // stored value is a copy, never the ext's own BRolloverValue.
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
      
      // The type spec is compared first so that an unchanged precision does not rewrite the
      // config's record type.
      if (!cfg.getRecordType().equals(getRecordType().getTypeSpec()))
      {
        cfg.setRecordType(getRecordType().getTypeSpec());
      }      
      
    }
  }
  
  protected void writeRecord(BAbsTime timestamp, BStatusValue newRecord)
    throws IOException
  {
    // Casts to BStatusNumeric, which holds while the parent is a BNumericPoint. The same record
    // instance is refilled for each interval sample.
    append(rec.set(timestamp, ((BStatusNumeric)newRecord).getValue(), ((BStatusNumeric)newRecord).getStatus()));
  }
  
  /*
   * Copies the rollover and precision properties into the history config.
   */
  private final void syncProperties()
  {
    BHistoryConfig cfg = getHistoryConfig();
    
    // Writes a value only when it is missing or different, so an unchanged config is not rewritten
    // at each start.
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
   * Its class tracks getPrecision(): BNumeric64BitTrendRecord at 64 and BNumericTrendRecord for
   * any other value.
   */
  private BNumericTrendRecord rec;

}
