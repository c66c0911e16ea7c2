/*
 * Discovery job that reads oBIX objects through the device extension's client and converts each
 * one into a BObixPointDiscoveryResult tree. doDiscover reads the starting uri and stores the tree
 * under the "result" slot, where getResult finds it. Ref children are kept as href strings and
 * read later through the fetch action. Conversion maps oBIX value kinds to Baja values and facets,
 * sets the read/write mode, and recurses into child objects that carry an href.
 */
package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import java.util.Arrays;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import obix.Bool;
import obix.Contract;
import obix.Int;
import obix.Obj;
import obix.Real;
import obix.Reltime;
import obix.Uri;
import obix.Val;

public class BObixPointDiscoveryJob
  extends BObixDiscoveryJob
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////    
  
  
  protected BValue uri;
  /**
   * Supplies the oBIX client used by read and result. Only the two-argument constructor sets it,
   * so the no-argument constructor leaves it null.
   */
  protected BObixPointDeviceExt ext;
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  
  
  public BObixPointDiscoveryJob()                      { super(); }
  
  public BObixPointDiscoveryJob(BObixPointDeviceExt ext, BValue uri)                      
  { 
    super(ext.getObixNetwork());
    this.ext = ext; 
    this.uri = uri;
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////
  
  public static final Action fetch = newAction(0, BString.make(""), null);
  public static final Type TYPE = Sys.loadType(BObixPointDiscoveryJob.class);
  public BObixPointDiscoveryResult fetch(BString id)    
  { 
    return (BObixPointDiscoveryResult)invoke(fetch, id, null);
  }  
 
////////////////////////////////////////////////////////////////
// Job
////////////////////////////////////////////////////////////////

  public void doDiscover()
  {    
    try
    {
      // Progress is reported as 25 before the read and 75 after conversion. Any failure while
      // reading or converting marks the job failed instead of successful.
      progress(25);
      BObixPointDiscoveryResult result = read(uri.toString(null), Context.decoding);
      progress(75);
      addResult("result", result);
      success();
    }
    catch(Throwable t)
    { 
      failed(t); 
    }
  }
  
  /**
   * A failure here marks the whole job failed and returns null, which
   * BObixPointDiscoveryResult.getChildren then drops.
   */
  public BObixPointDiscoveryResult doFetch(BString id)
  {        
    try
    {                
      return read(id.getString(), Context.decoding);
    } 
    catch(Throwable t)  
    { 
      t.printStackTrace();
      failed(t);
    } 
    return null;
  }
  
  public BObixPointDiscoveryResult getResult()  { return (BObixPointDiscoveryResult)get("result"); }  
  
////////////////////////////////////////////////////////////////
// Helper
////////////////////////////////////////////////////////////////  
    
  protected boolean checkAddRef(Obj obj)
  {
    // A ref child is kept only when its normalized href is not null.
    return obj.getNormalizedHref() != null;
  }  
  
  protected boolean checkAddResult(BObixPointDiscoveryResult result, Obj obj) { return result != null; }
    
  protected BObixPointDiscoveryResult read(String href, Context cx)
    throws Exception
  {
    BObixClient cli = ext.getObixClient();
    Uri uri = new Uri(href);
    return result(cli.obixRead(uri));
  }
  
  private final Uri normalize(Obj obj, Uri href)
  {
    // Returns null for a missing or empty href. Returns the href unchanged when there is no object
    // or the root has no href. Otherwise returns the href resolved against the root's href.
    if (href == null || href.get().equals("")) return null;
    
    if (obj == null) return href;
    
    Uri base = obj.getRoot().getHref();
    if (base == null || base.get().equals("")) return href;
    
    return href.normalize(base);    
  }
  
  private final BObixPointDiscoveryResult result(Obj obj)
    throws Exception
  {
    BObixPointDiscoveryResult result = new BObixPointDiscoveryResult();
    BObixClient cli = ext.getObixClient();
    // The stored href is the client-relative form of the object's normalized href.
    result.setHref(cli.getRelativeUri(obj.getNormalizedHref()).get());
    // An unnamed object that is an obix:Lobby gets the name "lobby"; other unnamed objects keep
    // the empty default.
    if (obj.getName() != null)
      result.setObixName(obj.getName());
    else
    if (obj.is(lobby))      
      result.setObixName("lobby");
    
    BFacets facets = BFacets.DEFAULT;
    if (obj.isVal())
    {    
      if (obj.isBool())
      {
        facets = BFacets.makeBoolean();
        result.setValue(BBoolean.make(((Bool)obj).get()));          
      }
      else if (obj.isReal())
      {
        facets = BFacets.makeNumeric();
        result.setValue(BDouble.make(((Real)obj).get()));          
      } 
      else if (obj.isInt())
      {
        facets = BFacets.makeInt();
        result.setValue(BDouble.make(((Int)obj).get()));
      }
      else if (obj.isEnum())
      {
        facets = BFacets.makeEnum();
        obix.Enum e = (obix.Enum)obj;
        
        Uri rangeUri = normalize(e, e.getRange());
        String tag = e.get();
        // Without a range uri, the value gets a one-tag range that holds the escaped tag at
        // ordinal -1.
        if (rangeUri == null)
        {
          result.setValue(BDynamicEnum.make(-1, BEnumRange.make(new int[] { -1 }, new String[] { SlotPath.escape(tag) })));
        }
        else
        {
          BEnumRange range = cli.makeEnumRange(rangeUri);
          String escTag = SlotPath.escape(tag);
          if (range.isTag(escTag))
          {
            result.setValue(range.get(escTag));
          }
          else // might be an ordinal
          {
            // A tag not found in the range is tried as an ordinal, so the tag "2" becomes ordinal
            // 2 of the fetched range.
            try
            {
              result.setValue(BDynamicEnum.make(Integer.parseInt(tag), range));
            }
            catch(NumberFormatException nfe)
            {                                           
              // A tag that is neither in the range nor a number is appended one above the highest
              // ordinal. For ordinals {0,1,2} and tag "high", newOrd is 3, the new range holds
              // ordinals {0,1,2,3}, and the value is ordinal 3.
              int[] ordinals = range.getOrdinals();
              int[] o2 = new int[ordinals.length+1];
              System.arraycopy(ordinals, 0, o2, 0, ordinals.length);
               
              Arrays.sort(ordinals);                                              
              int newOrd = ordinals[ordinals.length-1]+1;
              o2[o2.length-1] = newOrd;
              
              String[] tags = new String[o2.length];
              for (int i=0; i<o2.length-1; ++i) tags[i] = range.getTag(o2[i]);
              tags[tags.length-1] = escTag;
              
              result.setValue(BDynamicEnum.make(newOrd, BEnumRange.make(o2, tags)));
            }
          }
          // The range facet is the range fetched from rangeUri.
          facets = BFacets.make(facets, "range", range);
        }
      }  
      else if (obj.isReltime())
      {
        BFacets rel = BFacets.makeNumeric();
        result.setValue(BDouble.make(((Reltime)obj).get()));
        // Relative times get numeric facets with millisecond units.
        facets = BFacets.make(rel, "units", BUnit.getUnit("millisecond"));
      }
      else
      {
        // Any other value kind is kept as its encoded string.
        result.setValue(BString.make(((Val)obj).encodeVal()));
      }    
      
      if (obj.isWritable())
        result.setMode(BReadWriteMode.readWrite);
      else
        result.setMode(BReadWriteMode.readonly);  
    }
    
    if (obj.getIs() != null)
    {
      result.setIs(obj.getIs().toString());
    }
      
    // The mode set above is recomputed after the proxy extension adds its facets. A writable
    // object, or facets holding a "writeOp" entry, gives readWrite; anything else gives readonly.
    facets = BObixProxyExt.makeFacets(facets, obj, cli);
    result.setFacets(facets);      
    if (obj.isWritable())
    {
      result.setMode(BReadWriteMode.readWrite);
    }
    else
    if (facets.gets("writeOp", null) != null)
    {
      result.setMode(BReadWriteMode.readWrite);
    }
    else
    {
      result.setMode(BReadWriteMode.readonly);
    }
    Obj[] list = obj.list();
    BComponent kids = result.getKids();
    for (int i=0; i<list.length; ++i)
    {
      if (list[i].isOp() || list[i].isFeed()) continue;  // we just don't care
        
      // The slot name falls back from name to display name, then to "lobby" for a contract that
      // includes obix:Lobby, then to the element name.
      String name = list[i].getName();
      if (name == null || name.equals("")) name = list[i].getDisplayName();
      if (name == null || name.equals(""))
      {
        Contract is = list[i].getIs();
        if (is != null && is.contains(lobby))
        {
          name = "lobby";
        }
        else
        {
          name = list[i].getElement();
        }
      }
      
      // Every child slot name is escaped and ends with "?".
      name = SlotPath.escape(name);
      name += '?';
      // Refs are stored only as href strings for a later fetch. Other children with an href are
      // converted recursively right away, and children with neither are skipped.
      if (list[i].isRef())
      {  
        if (checkAddRef(list[i]))
          kids.add(name, BString.make(list[i].getNormalizedHref().get()));
      }
      else
      if (list[i].getHref() != null)
      {
        BObixPointDiscoveryResult child = result(list[i]);
        if (checkAddResult(child, list[i]))
          kids.add(name, child);             
      }      
      //else this obj is odd or unsupported
    }
    return result;
  }

  private static Uri lobby = new Uri("obix:Lobby");
}
