/*
 * A type spec editor for the synthetic module editor. Its module and type lists combine the
 * registry's modules with the module being edited, which is read from that module's parsed
 * module.xml. setModuleXml must be called before the lists are built, because both getModules and
 * getTypes read moduleXml. An optional Filter can hide module/type pairs.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import java.util.Comparator;

import javax.baja.nre.util.Array;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BSyntheticTypeSpecFE extends BTypeSpecFE
{
  public static final Type TYPE = Sys.loadType(BSyntheticTypeSpecFE.class);

  /**
   * Get the type of the component
   */
  public Type getType() { return TYPE; }
  
  public void setModuleXml(XElem moduleXml)
  {
    this.moduleXml = moduleXml;
  }
  
  public void setFilter(Filter filter)
  {
    this.filter = filter;
  }
  
  /**
   * Lists registry modules that declare at least one type, adds the edited module's name if it is
   * not already there, and sorts the result case-insensitively; trim gives a String array sized to
   * its contents.
   */
  protected String[] getModules()
  {
    Array array = new Array(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));

    ModuleInfo[] modules = Sys.getRegistry().getModules();
    for (int i = 0; modules.length > i; i++)
    {
      // only modules that declare types
      if (modules[i].getTypes().length > 0)
        array.add(modules[i].getModuleName());
    }
    if (!array.contains(moduleXml.get("name")))
      array.add(moduleXml.get("name"));
    return (String[])array.sort(
      new Comparator()
      {
        public int compare(Object obj1, Object obj2)
        {
          // Case-insensitive ordering puts "alarm", "Baja" and "control" in that order regardless
          // of capitals.
          return obj1.toString().compareToIgnoreCase(obj2.toString());
        }
      }
    ).trim();
  }
  
  /**
   * For the edited module, the names come from the children of its <types> element, and a missing
   * <types> gives an empty list. Any other module uses the registry's TypeInfo entries.
   */
  protected String[] getTypes(String module)
  {
    Array array = new Array(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
    if (module.equals(moduleXml.get("name")))
    {
      XElem typesXml = moduleXml.elem("types");
      // A manifest without a <types> element yields no types instead of failing.
      XElem[] elems = typesXml != null ? typesXml.elems() : new XElem[0];
      for (int i = 0; elems.length > i; i++)
      {
        if (this.filter != null)
          if (!filter.accept(module, elems[i].get("name")))
            continue;
        array.add(elems[i].get("name"));
      }
    }
    else
    {
      TypeInfo[] infos = Sys.getRegistry().getModule(module).getTypes();
      for (int i = 0; infos.length > i; i++)
      {
        TypeInfo typeInfo = infos[i];
        // A registry type is kept only if it is an interface or is the base type or a subtype of
        // it; final types are then dropped as well.
        if (!typeInfo.isInterface() && (!typeInfo.is(getBaseType())))
          continue;
        if (typeInfo.isFinal())
          continue;
        if (this.filter != null)
          if (!filter.accept(module, typeInfo.getTypeName()))
            continue;
        array.add(typeInfo.getTypeName());
      }
    }
    return (String[])array.trim();
  }

  ModuleInfo moduleInfo = null;
  XElem moduleXml;
  Filter filter = null;
  
  /**
   * Returning false from accept hides a type in both the manifest and the registry branch; with no
   * filter set, every type is kept.
   */
  public static abstract class Filter
  {
    public abstract boolean accept(String module, String type);
  }

  static Class stringClass;
  static Class classForName(String arg0)
  {
    try
    {
      return Class.forName(arg0);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
