/*
 * Manages the columns of the alarm console table, shared by any number of ConsoleTableModel
 * instances. The constructor builds one fixed column per BAlarmRecord property. Callers can then
 * append and remove columns that read keys from the record's alarmData. Models register themselves
 * and are told of column changes through fireModified. Alarm class display names are looked up
 * through the BIAlarmServiceView given to init and cached per station and class. Before init is
 * called, the raw class name is shown.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BConsoleRecipient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

/**
 * ConsoleColumns is a manager for client-configurable
 * table columns.  It is used in conjunction with ConsoleTableModel.
 *
 *
 */
public class ConsoleColumns
{

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  public ConsoleColumns()
  {
    // build base columns from BAlarmRecord properties
    Property[] base = new BAlarmRecord().getPropertiesArray();
    // Base columns keep the property array order at indices 0..n-1. Data columns are always
    // appended after them. Time-typed properties get a TimeColumn, and all other properties get a
    // PropertyColumn.
    columns = new ArrayList(base.length);
    for(int i=0; i<base.length; ++i)
      if (base[i].getType() == BAbsTime.TYPE)
      {
        columns.add(new TimeColumn(base[i]));
      }
      else
        columns.add(new PropertyColumn(base[i]));
  }

  /**
   * Until this runs, getAlarmClassDisplayName returns the raw alarm class. The view and context
   * set here apply to every model sharing this instance.
   */
  public void init(BIAlarmServiceView view, Context cx)
  {
    alarmServiceView = view;
    this.cx = cx;
    inited=true;
  }

  Context cx;
  public static final UiLexicon lexicon = new UiLexicon(BAlarmConsole.class);

  ////////////////////////////////////////////////////////////////
  // Constituent columns
  ////////////////////////////////////////////////////////////////

  public int getColumnCount()
  {
    return columns.size();
  }

  public Column getColumn(int index)
  {
    return (Column)columns.get(index);
  }

  public void addDataColumn(String name, String key)
  {
    // The key is stored escaped and the name may be null. A null name is resolved lazily in
    // DataColumn.getName. Adding does not notify models; fireModified does that.
    columns.add(new DataColumn(name,SlotPath.escape(key)));
  }

  public int removeDataColumn(String name)
  {
    // Returns the removed index, or -1 when no data column matches. As with adding, models are not
    // notified here.
    int keyIndex = dataColumnIndex(name);
    if (keyIndex != -1)
      columns.remove(keyIndex);
    return keyIndex;
  }

  public int dataColumnIndex(String name)
  {
    // The lookup escapes the given name before comparing it, so it matches the raw key that was
    // passed to addDataColumn. If keys repeat, the first matching column wins. Only DataColumn
    // entries are considered, so base property columns can never be removed this way.
    int sz = columns.size();
    for(int i=0; i<sz; ++i)
    {
      Column col = (Column) columns.get(i);
      if (col instanceof DataColumn)
        if (((DataColumn)col).key.equals(SlotPath.escape(name)))
          return i;
    }
    return -1;
  }
  ////////////////////////////////////////////////////////////////
  // Models
  ////////////////////////////////////////////////////////////////

  public void addModel(ConsoleTableModel m) { models.add(m); }
  public void removeModel(ConsoleTableModel m) { models.remove(m); }

  public void fireModified()
  {
    // Notifies each registered model in registration order. ConsoleTableModel responds by
    // rebuilding its table.
    int sz = models.size();
    for(int i=0; i<sz; ++i)
      ((ConsoleTableModel)models.get(i)).columnsModified();
  }

  ////////////////////////////////////////////////////////////////
  // Column
  ////////////////////////////////////////////////////////////////

  /**
   * Column defines a column in the table
   */
  public abstract static class Column
  {
    public abstract String getName();
    public abstract String getQueryName();
    public abstract Object getValue(BAlarmRecord rec);
    /**
     * The default ignores the context. PropertyColumn overrides this to pass the context into
     * source-name formatting and alarm-class lookup.
     */
    public Object getValue(BAlarmRecord rec, Context c) { return getValue(rec);}
  }

  /**
   * PropertyColumn is used for columns that are always
   * based on a BAlarmRecord property
   */
  public class PropertyColumn
    extends Column
  {
    public PropertyColumn (Property prop)
    {
      this.prop = prop;
    }

    public String getName() { return prop.getDefaultDisplayName(null);}
    public Object getValue(BAlarmRecord rec) { return getValue(rec, null); }    
    public Object getValue(BAlarmRecord rec, Context cx)
    {
      // For the source column, a non-default sourceName entry in alarmData is treated as a BFormat
      // pattern and formatted against the record. Otherwise the raw source property is returned.
      if (prop.equals(BAlarmRecord.source))
      {
        BString sourceName = (BString)rec.getAlarmData().get("sourceName");
        if( sourceName==null || sourceName == BString.DEFAULT )
          return (rec.get(prop));
        else
          return (BFormat.make(sourceName.toString(cx)).format(rec) );
      }
      else if (prop.equals(BAlarmRecord.alarmClass))
        return getAlarmClassDisplayName(rec);
      else
        return rec.get(prop);
    }
    public String getQueryName() { return prop.getName(); }

    private Property prop;
  }

  public class TimeColumn
    extends PropertyColumn
  {
    public TimeColumn(Property prop) { super(prop); }
    // NOTE: Don't override getName()
    public Object getValue(BAlarmRecord rec) { return (BAbsTime)super.getValue(rec); }
  }

  /**
   * DataColumn is a column used to display an item in the alarmData slot
   */
  public class DataColumn
    extends Column
  {
    public DataColumn (String name, String key)
    {
      this.name = name;
      this.key = key;
    }

    public String getName()
    {
      // Name resolution order is explicit name, then the lexicon entry "alarmData.<key>", then a
      // friendly form of the key. The result is cached in name and unescaped for display.
      if (name == null)
        name = ConsoleColumns.lexicon.get("alarmData."+key, null);
      if (name == null)
        name = TextUtil.toFriendly(key);
      return SlotPath.unescape(name);
    }

    public String getKey() { return key; }

    public Object getValue(BAlarmRecord rec)
    {
      // The sourceOrd key is special-cased to return the record's source ord list instead of an
      // alarmData entry.
      if (key.equals("sourceOrd"))
        return rec.getSource();

      BObject obj = rec.getAlarmData().get(key);
      // A missing key shows as an empty string. A present value's text is itself used as a BFormat
      // pattern against the record.
      if (obj == null) return "";
      return BFormat.make(obj.toString()).format(rec);
    }
    public String getQueryName() { return "alarmData."+key; }

    private String name;
    private String key;

  }

  private class AlarmClassKey
  {
    public AlarmClassKey(String station, String alarmClass)
    {
      this.station = station;
      this.alarmClass = alarmClass;
    }

    public boolean equals(Object o)
    {
      if (o instanceof AlarmClassKey)
      {
        AlarmClassKey ack = (AlarmClassKey) o;
        return ack.station.equals(station) && ack.alarmClass.equals(alarmClass);
      }
      return false;
    }

    /**
     * The hash is built from "station|alarmClass", which keeps it consistent with equals on both
     * fields.
     */
    public int hashCode()
    {                        
      StringBuffer buffer = new StringBuffer("");
      buffer.append(station);
      buffer.append("|");
      buffer.append(alarmClass);
      return new String(buffer).hashCode();
    }

    String station;
    String alarmClass;
  }

  private BAlarmService getAlarmService(BConsoleRecipient cr)
  {
    try
    {
      BOrd ord = BOrd.make("serivce:alarm:AlarmService");
      return (BAlarmService)ord.resolve(cr).get();
    }
    catch(Exception e)
    {
      return null;
    }
  }

  protected String getAlarmClassDisplayName(BAlarmRecord rec)
  {
    String alarmClass = rec.getAlarmClass();
    if( inited )
    {
      BOrdList ord = rec.getSource();
      // The station is taken from the last ord in the source list and cut before the "|station:|"
      // marker. For example, "ip:host|station:|slot:/a" becomes "ip:host", so different alarm
      // classes on one station share a station part.
      String station = ord.get(ord.size()-1).toString();
      if( station.indexOf( "|station:|" ) >= 0 )
        station = station.substring(0,station.indexOf( "|station:|" ) );
      AlarmClassKey ack = new AlarmClassKey(station,alarmClass);
      String acDisplayName = (String)alarmClassDisplayNames.get(ack);
      if( acDisplayName == null )
      {
        BAlarmService alarmService = alarmServiceView.getAlarmService(rec);
        // When the view finds no alarm service, the raw class name is returned and not cached, so
        // the next call tries the lookup again.
        if( alarmService == null )
        {
          acDisplayName = alarmClass;
        }
        else
        {
          BString acDisplayString = alarmService.getAlarmClassDisplayName(BString.make(alarmClass), cx );
          acDisplayName = acDisplayString.toString();
          // Only resolved names are cached, keyed by station and class, for the lifetime of this
          // instance.
          alarmClassDisplayNames.put(ack,acDisplayName);
        }
      }
      return acDisplayName;
    }
    else
    {
      return alarmClass;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected ArrayList columns;       // columns
  /**
   * Models to notify in fireModified, added and removed by ConsoleTableModel's constructor and
   * close.
   */
  protected ArrayList models = new ArrayList(); // models we are connected to
  protected BIAlarmServiceView alarmServiceView;
  protected HashMap alarmClassDisplayNames=new HashMap();
  private boolean inited=false;
}
