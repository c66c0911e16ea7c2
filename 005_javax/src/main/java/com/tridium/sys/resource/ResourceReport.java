/*
 * Holds one station's resource figures: resource units in total, by default and by named category,
 * plus per-second CPU and memory series and free-form string properties. generate() fills a fresh
 * report by walking from the station through every property the walk marks as complex, counting
 * units. It then adds memory, heap, version and platform entries. encode() and decode() carry the
 * report as a tagged, versioned binary layout, so it can travel in a station message and be
 * rebuilt on the other side. Static helpers turn KB and RU counts into display strings.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.baja.io.ByteBuffer;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

/**
 * Station resource metrics
 */
public class ResourceReport implements Cloneable
{
////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  public int[] cpu()         { return cpu; }
  public int[] mem()         { return mem; }
  public int totalMem()      { return totalMem; }
  public String platStationFault()  { return platStationFault; }
  public int ruLimit()       { return ruLimit; }
  public int ruTotal()       { return ruTotal; }
  public int ruDefault()     { return ruDefault; }
  /**
   * The order follows HashMap iteration and is not fixed. encode() writes the map size and then
   * these same keys, so the count and pairs agree.
   */
  public String[] ruCategories() { return (String[])ru.keySet().toArray(new String[ru.size()]); } 
  /**
   * An unknown category counts as 0 instead of failing.
   */
  public int ru(String cat)  { Category x = (Category)ru.get(cat); return x == null ? 0 : x.usage; }
  public String[] props()    { return (String[])props.keySet().toArray(new String[props.size()]); }
  public String prop(String name) { return (String)props.get(name); }

////////////////////////////////////////////////////////////////
// Add and Put
////////////////////////////////////////////////////////////////

  /**
   * Increment count of default resource units. 
   */
  public final void add(int amount)
  {
    // Default units count toward both totals, whereas the category form below skips ruDefault. For
    // a report filled only through these two methods, ruTotal equals ruDefault plus every
    // category's usage.
    ruTotal += amount;
    ruDefault += amount;
  }

  /**
   * Increment count of resource units for given category. 
   */
  public final void add(String category, int amount)
  {
    ruTotal += amount;
    Category c = (Category)ru.get(category);
    // The first add for a category creates its entry, so a category appears only after something
    // has been counted under it.
    if (c == null) ru.put(category, c = new Category(category));
    c.usage += amount;
  }

  /**
   * Add a generic key/value property to this report.
   */
  public final void put(String name, String val)
  {
    props.put(name, val);
  }

////////////////////////////////////////////////////////////////
// Generate
////////////////////////////////////////////////////////////////
  
  /**
   * Generate a snapshot of this station's resources.
   * This is an expensive process so it should be done sparingly.
   */
  void generate(ResourceManager rm)
  {
    final BIPlatform plat = Nre.getPlatform();

    // General Platform Stats
    totalMem = plat.getTotalMemory();

    // Update ruLimit
    ruLimit = rm.ruLimit;
    
    // Resource Units
    computeResourceUnits(Sys.getStation());
    
    // Station
    put("resources.total",    rustr(ruTotal));
    put("resources.limit",    ruLimit < 0 ? "none" : rustr(ruLimit));
    put("resources.category.component", rustr(ruDefault));
    String[] cats = ruCategories();
    for(int i=0; i<cats.length; ++i)
      put("resources.category." + cats[i], rustr(ru(cats[i])));
    
    // Memory
    put("mem.used",           memstr(plat.getMemoryUsage()));
    put("mem.total",          memstr(totalMem));
    
    // Memory - Java
    long tTotal = Runtime.getRuntime().totalMemory()/1024;
    long tFree = Runtime.getRuntime().freeMemory()/1024;
    put("heap.total",         memstr(tTotal));
    put("heap.free",          memstr(tFree));
    
    // Capture max heap size, if defined
    String maxHeap = System.getProperty("platform.maxHeap");
    // The value is read in M or K suffix form: "512M" gives 524288 KB, stored as "512 MB". Any
    // other suffix leaves mh at 0 and stores "0 KB". A non-numeric prefix throws out of
    // generate().
    if (maxHeap != null)
    {
      long mh=0;
      if (maxHeap.endsWith("M"))
        mh = Integer.parseInt(maxHeap.substring(0, maxHeap.length()-1))*1024;
      else
      if (maxHeap.endsWith("K"))
        mh = Integer.parseInt(maxHeap.substring(0, maxHeap.length()-1));
      put("heap.max",         memstr(mh));
    }
    
    // Component count
    put("component.count", Sys.getStation().getComponentSpace().getComponentCount()+"");
    
    // Version
    put("version.niagara",    Sys.getBajaModule().getVendorVersion()+"");
    put("version.java",       System.getProperty("java.vm.name") + ' ' + System.getProperty("java.vm.version"));
    put("version.os",         System.getProperty("os.arch") + ' ' + System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
    
    // Metrics
    if (Metrics.isUsingCapacityLicensing())
      Metrics.writeToResourceReport(this);

    
    // PlatStat
    platStationFault = plat.checkForStationFault();
    
    // Platform
    plat.queryResources(this);
  }
  
  private final void computeResourceUnits(BObject obj)
  {
    // Each object walked costs one unit, a component adds 20 more, and each non-complex property
    // adds one. A component with three plain properties and no complex ones therefore counts 24,
    // plus whatever its callback adds.
    add(1);
    
    // framework callback letting the object add its own resource units to this report
    try { obj.fw(21, this, null, null, null);  }
    catch(Exception e) { System.out.println("ERROR: ResourceReport on " + obj.getType() + ": " + e); }

    // Values that are not complex end the recursion here after their single unit.
    if (!(obj instanceof BComplex)) return;
    BComplex complex = (BComplex)obj;

    if (obj instanceof BComponent) add(20);

    SlotCursor c = complex.getProperties();
    while(c.next())
    {
      try
      {
        // type access 7 marks a complex property, which is walked recursively
        if (c.property().getTypeAccess() != 7)
          add(1);
        else
          computeResourceUnits(c.get());
      }
      catch(Exception e)
      {
        // Errors are caught per property, so one failing slot does not stop the rest of the tree
        // from being counted.
        System.out.println("ERROR: ResourceReport: " + e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Format
////////////////////////////////////////////////////////////////
  
  public static String memstr(long kb)
  {
    // Input is in KB and the division truncates: 1023 gives "1023 KB" and 1536 gives "1 MB".
    if (kb< 1024) return kb + " KB";
    return (kb/1024) + " MB";
  }
  
  public static String rustr(int ru)
  {
    // Input is in RU: 1234567 is divided by 1000 and formatted as "1,234.567 kRU".
    return ruFormat.format(ru/1000d);
  }
  
  static DecimalFormat ruFormat = new DecimalFormat("#,##0.000 kRU");
  
////////////////////////////////////////////////////////////////
// Clone
////////////////////////////////////////////////////////////////
  
  /**
   * Clone this report (performs shallow clone).
   */
  public Object clone()
  {
    // The class implements Cloneable, so the catch is not expected to run.
    try { return super.clone(); }
    catch(Exception e) { throw new IllegalStateException(); }
  }
  
////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
    
  /**
   * Encode to a byte array.
   */
  public byte[] encode()
    throws Exception
  {
    ByteBuffer buf = new ByteBuffer(1024);
    // cpu and mem must be set and of equal length. A report from generate() alone has them null,
    // which is why report() fills them on its copy first.
    int cpuNum = cpu.length;
    
    buf.writeUTF("startReport"); 
    // decode() rejects any version other than 1, so a layout change has to be made in both methods
    // together.
    buf.writeInt(1);           // version
    buf.writeUTF("");          // reserved
    buf.writeInt(totalMem);    
    buf.writeInt(ruLimit);     
    buf.writeInt(ruTotal);     
    buf.writeInt(ruDefault);   
    
    String[] cats = ruCategories();
    buf.writeInt(ru.size());
    for(int i=0; i<cats.length; ++i)
    {
      buf.writeUTF(cats[i]);
      buf.writeInt(ru(cats[i]));
    }
    
    buf.writeInt(cpuNum);   
    for(int i=0; i<cpuNum; ++i)
    {
      // One byte per CPU reading is enough because the manager caps those values to 0..100. Memory
      // needs a full int.
      buf.writeByte(cpu[i]);
      buf.writeInt(mem[i]);
    }
    
    String[] propNames = props();
    buf.writeInt(propNames.length);
    for(int i=0; i<propNames.length; ++i)
    {
      buf.writeUTF(propNames[i]);
      buf.writeUTF(prop(propNames[i]));
    }
    
    buf.writeUTF("endReport");
    
    return buf.toByteArray();
  }
    
  /**
   * Decode from a byte array.
   */
  public static ResourceReport decode(byte[] bytes)
    throws Exception
  {
    // Fields are read in exactly the order encode() writes them. platStationFault is not in the
    // stream, so it stays null on a decoded report.
    ByteBuffer buf = new ByteBuffer(bytes);
    ResourceReport r = new ResourceReport();
    
    // A wrong start tag or version throws IOException before any field is read.
    if (!buf.readUTF().equals("startReport")) throw new IOException();
    if (buf.readInt() != 1) throw new IOException();
    buf.readUTF();  // reserved
    r.totalMem = buf.readInt();
    r.ruLimit = buf.readInt();
    r.ruTotal = buf.readInt();
    r.ruDefault = buf.readInt();

    int ruc = buf.readInt();
    for(int i=0; i<ruc; ++i) 
    {
      String name = buf.readUTF();
      int usage = buf.readInt();
      r.ru.put(name, new Category(name, usage));
    }
    
    int cpuNum = buf.readInt();    
    r.cpu = new int[cpuNum];
    r.mem = new int[cpuNum];
    for(int i=0; i<cpuNum; ++i)
    {
      // The signed byte read back holds the 0..100 values that were written.
      r.cpu[i] = buf.readByte();
      r.mem[i] = buf.readInt();
    }

    int propNum = buf.readInt();
    for(int i=0; i<propNum; ++i)
    {
      String key = buf.readUTF();
      String val = buf.readUTF();
      r.props.put(key, val);
    }
    
    // The end tag confirms the reader stayed aligned through all the variable-length sections.
    if (!buf.readUTF().equals("endReport")) throw new IOException();

    return r;
  }

////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////
  
  static class Category
  {
    Category(String key) { this.key = key; }
    /**
     * Used by decode() to restore a usage count directly.
     */
    Category(String key, int usage) { this.key = key; this.usage = usage; }
    String key;
    int usage;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  int[] cpu;             // percentage of cpu capacity
  int[] mem;             // memory used in kb
  private int totalMem;        // total installed memory on station
  private int ruLimit;         // current resource unit limit
  private int ruTotal;         // total resource units in use
  private int ruDefault;       // component resource units in use
  /**
   * Maps category name to Category. Every usage here is also counted in ruTotal.
   */
  private HashMap ru = new HashMap();  // map of resource units categories
  /**
   * Free-form string properties, all of which are written by encode().
   */
  private HashMap props = new HashMap();
  private int numComps;
  private String platStationFault;

}
