/*
 * Introspects a synthetic complex class by building its slot tables, then creates its type and its
 * per-instance slot map. mapSlots starts from the superclass. If the superclass type is not
 * synthetic, the class's own Property, Action and Topic fields are reflected. Otherwise the
 * synthetic supertype's slot arrays are inherited. Property entries for this type from the
 * module's module.xml are then merged in, either replacing same-named properties or being
 * appended. makeType wraps the result in a SyntheticComplexType. generateSlotMapClass chooses the
 * component or complex slot map implementation.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.JarEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.baja.io.BIEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * SyntheticComplexIntrospector is used to introspect a synthetic Class
 * descending from BComplex.
 * 
 * 
 */
public class SyntheticComplexIntrospector extends ComplexIntrospector
{

////////////////////////////////////////////////////////////////
// Mapping
////////////////////////////////////////////////////////////////
  protected void mapSlots()
    throws Exception
  {
    // The module is needed later to find the module.xml that supplies extra property metadata.
    NModule module = Nre.moduleManager.getModuleForClass(cls);
    ArrayList slotList = new ArrayList();
    ArrayList propertyList = new ArrayList();
    ArrayList actionList = new ArrayList();
    ArrayList topicList = new ArrayList();
    ComplexType superType;
    // The superclass must expose a static TYPE field. It is read reflectively to decide which of
    // the two paths below builds the base slots.
    superType = (ComplexType) cls.getSuperclass().getField("TYPE").get(null); 
    if (!(superType instanceof SyntheticComplexType))
    {
      // Only fields whose declared type exactly equals the property, action or topic class become
      // slots; all other fields are skipped.
      Field[] fields = resolveFields();
      
      for (int i=0; i<fields.length; i++)
      {
        Field field = fields[i];
        
        if (field == null)
          continue;
        
        Class fieldType = field.getType();
        
        NSlot slot = null;
        
        try 
        {
          if (fieldType == propertyClass) 
          {  slot = mapProperty((NProperty)getSlotField(field));            propertyList.add(slot); }
          
          else if (fieldType == actionClass) 
          { slot =  mapAction((NAction)getSlotField(field));                actionList.add(slot); }
          
          else if (fieldType == topicClass) 
          {  slot =  mapTopic((NTopic)getSlotField(field));                 topicList.add(slot); }
 
        }
        catch (Exception e)
        {
          // The failing field is logged before the exception is rethrown, so introspection still
          // aborts.
          err(field.toString());
          throw e;
        }
  
        if (slot == null) continue;
        
        // set the slot index
        slot.index = slotList.size();
        // Each slot's index equals its position in slotList; the module.xml merge below depends on
        // this.
        slotList.add(slot);
      } // outer for
    }
    else
    {
      SyntheticComplexType superType2 = (SyntheticComplexType)superType;
      // These are the supertype's own NSlot objects added by reference, not copies.
      slotList.addAll(Arrays.asList(superType2.slots));
      propertyList.addAll(Arrays.asList(superType2.properties));
      actionList.addAll(Arrays.asList(superType2.actions));
      topicList.addAll(Arrays.asList(superType2.topics));
    }
    
    // mix in runtime metadata from module.xml
    if (module.jarFile != null)
    {
      // The upper-case path is tried first and the lower-case path second; if neither exists the
      // module is rejected.
      JarEntry xmlJarEntry = module.jarFile.getJarEntry("META-INF/module.xml");
      if (xmlJarEntry == null)
        xmlJarEntry = module.jarFile.getJarEntry("meta-inf/module.xml");
      if (xmlJarEntry == null)
        throw new ModuleException("Module missing META-INF/module.xml: "+module.jarFile.getFile());
      InputStream in = new BufferedInputStream(xmlJarEntry.getInputStream());
      
      XElem xml = XParser.make(in).parse();
      
      if (xml.elem("types") != null)
      for (XElem typeElem : xml.elem("types").elems("type"))
      {
        // Only the first type element whose name equals typeName is used; the break at the end of
        // its block stops the search.
        if (typeElem.get("name").equals(typeName))
        {
          XElem slotsElem = typeElem.elem("slots");
          if (slotsElem == null)
            continue;
          
          for (XElem propElem : slotsElem.elems("property"))
          {
            try
            {
              String propName = propElem.get("name");
              // Flags default to 0 and facets default to an empty string when the attribute is
              // absent.
              int propFlags = propElem.geti("flags", 0);
              
              BTypeSpec propTypeSpec = BTypeSpec.make(propElem.get("type"));
              
              BValue propValue = null;
              
              // Values of BIEncodable types are decoded from their string form by a fresh instance
              // of the declared type. All other values are parsed as a value document.
              if (propTypeSpec.getResolvedType().is(BIEncodable.TYPE))
              {
                propValue = (BValue)((BIEncodable)propTypeSpec.getInstance()).decodeFromString(propElem.get("value"));
              }
              else
              {
                propValue = ValueDocDecoder.unmarshal(propElem.get("value"));
              }
              
              BFacets propFacets = (BFacets)BFacets.DEFAULT.decodeFromString(propElem.get("facets", ""));
              
              NProperty newProp = new NProperty(propName, propFlags, propValue, propFacets, true);
              
              boolean propertyOverride = false;
              
              // Example: with base slots [a (property), go (action)] and module.xml declaring a
              // and b, a replaces entry 0 in both lists and keeps index 0. b has no match, so it
              // is appended with index 2.
              for (int i = 0; i < propertyList.size(); i++)
              {
                NProperty builtInProp = (NProperty)propertyList.get(i);
                if (builtInProp.name.equals(newProp.name))
                {
                  propertyList.set(i, newProp);
                  propertyOverride = true;
                  break;
                }
              }
              
              if (propertyOverride)
              {
                for (int i = 0; i < slotList.size(); i++)
                {
                  NSlot superSlot = (NSlot)slotList.get(i);
                  if (superSlot.name.equals(newProp.name))
                  {
                    // An override keeps the replaced slot's index, so slot positions stay stable.
                    newProp.index = i;
                    slotList.set(i, newProp);
                    break;
                  }
                }
              }
              else
              {
                newProp.index = slotList.size();
                propertyList.add(newProp);
                slotList.add(newProp);
              }
            }
            catch (IOException e)
            {
              // A property that fails to decode is reported and skipped, and the remaining
              // properties are still processed.
              e.printStackTrace();
            }
          }
          
          break;
        }
      }
    }
    
    // The lists are frozen into arrays only after the merge, so overrides and appended properties
    // are included.
    this.slots      = (NSlot[])slotList.toArray(      new NSlot[slotList.size()]);
    this.properties = (NProperty[])propertyList.toArray(new NProperty[propertyList.size()]);
    this.actions    = (NAction[])actionList.toArray(   new NAction[actionList.size()]);
    this.topics     = (NTopic[])topicList.toArray(    new NTopic[topicList.size()]);
   
    // special case for map/fix super slots...
    if (superSlotsToFix != null)
     fixSuperSlots();
  }
  
  protected Type makeType()
  {
    return new SyntheticComplexType(this, cls);
  }
  
  protected void generateSlotMapClass() throws Exception
  {
    // pick the synthetic slot map matching the class hierarchy
    if( componentClassCache == null )
      componentClassCache = classForName("[Ljavax.baja.sys.BComponent;",false);
    // The descriptor resolves, through its element type, to BComponent. Components get the
    // component slot map; any other class must be a BComplex, or an IllegalStateException is
    // thrown.
    if (componentClassCache.isAssignableFrom(cls))
      slotMap = new SyntheticComponentSlotMap();
    else
    { 
      if (complexClassCache == null)
        complexClassCache = classForName("[Ljavax.baja.sys.BComplex;",false);
      
      if (!complexClassCache.isAssignableFrom(cls))
        throw new IllegalStateException();
      
      slotMap = new SyntheticComplexSlotMap(); 
    }
  } 
  
  /**
   * Both are filled lazily on first use and reused after that.
   */
  static Class componentClassCache = null;
  static Class complexClassCache = null;
  
  static Class classForName(String clsName,boolean asType)
  {
    Class ret;
    try { ret = Class.forName(clsName); } catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
    // A missing class surfaces as NoClassDefFoundError. With asType false the element class of the
    // array is returned.
    return asType ? ret : ret.getComponentType();
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public SyntheticComplexIntrospector(int orientation, Class cls)
  {
    super(orientation, cls);
  }
  
}
