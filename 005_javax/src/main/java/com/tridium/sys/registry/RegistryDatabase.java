/*
 * Holds an in-memory registry of modules, types, defs, file extensions, ord schemes, lexicons and
 * adapters, and reads and writes it as a binary stream with a fixed section order. read() must
 * call readHeader first, because the header sizes and preallocates the module and type arrays so
 * later sections can refer to types by index; write() emits the same sections in the same order.
 * The public queries read the arrays and hash maps filled during reading. synthesizeModule and
 * synthesizeType add transient entries at runtime by replacing those arrays and updating the maps,
 * then hand off to Nre.moduleManager to build the runtime objects.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.util.ArrayUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * The query methods assume read() has already filled every field; before that, the arrays and maps
 * are null.
 */
public class RegistryDatabase
{

////////////////////////////////////////////////////////////////
// public API
////////////////////////////////////////////////////////////////

  public ModuleInfo[] getModules()
  {
    // Array clone is shallow, so callers get their own order but share the same ModuleInfo
    // objects.
    return (ModuleInfo[])modules.clone();
  }

  public ModuleInfo getModule(String moduleName)
  {
    // lookup module
    ModuleInfo info = (ModuleInfo)modulesByName.get(moduleName);
    // Names are exact, case-sensitive HashMap keys; an unknown name raises rather than returning
    // null.
    if (info == null) throw new ModuleNotFoundException(moduleName);
    return info;
  }

  public TypeInfo[] getTypes()
  {
    // return a copy to avoid corruption
    return (TypeInfo[])types.clone();
  }

  /**
   * Walks each module's own types array rather than the global one, so types that synthesizeType
   * patched into a module are included; results come out in module order.
   */
  public TypeInfo[] getTypes(TypeInfo of, boolean excludeAbstract)
  {
    // build array list
    ArrayList acc = new ArrayList();
    ModuleInfo[] modules = getModules();
    for(int i=0; i<modules.length; ++i)
    {
      TypeInfo[] types = modules[i].getTypes();
      for(int j=0; j<types.length; ++j)
      {
        TypeInfo info = types[j];
        if (excludeAbstract && info.isAbstract()) continue;
        if (info.is(of)) acc.add(info);
      }
    }
    
    // copy to an array
    return (TypeInfo[])acc.toArray(new TypeInfo[acc.size()]);
  }


  public TypeInfo getType(String typeSpec)
  {
    // lookup type
    NTypeInfo info = (NTypeInfo)typesBySpec.get(typeSpec);
    // Keys are the spec strings stored by readTypes via info.toString(); a miss throws
    // TypeNotFoundException.
    if (info == null) throw new TypeNotFoundException(typeSpec);
    return info;
  }

  public String[] getDefs()
  {
    int size = defs.size();
    String[] ids = new String[size];
    // Ids come back in HashMap iteration order, which is not sorted.
    defs.keySet().toArray(ids);
    return ids;
  }

  public String[] getDefs(String id)
  {
    String[] result = (String[])defs.get(id);
    // An unknown id gets the shared zero-length array, which callers cannot alter.
    if (result == null) return noDefs;
    return result.clone();
  }

  public String getDef(String id, String def)
  {
    String[] defs = (String[])this.defs.get(id);
    if (defs == null) return def;
    // Only the first stored value is returned; the fallback def is used only when the id is
    // absent.
    return defs[0];
  }

  public AgentList getAgents(TypeInfo forType)
  {
    return forType.getAgents();
  }

  /**
   * Lists only agents registered directly on forType, with no inherited ones, wrapping each agent
   * type's AgentInfo.
   */
  public AgentList getSpecificAgents(TypeInfo forType)
  {
    NAgentList acc = new NAgentList();
    NTypeInfo base = (NTypeInfo)forType;
    NTypeInfo[] a = base.agents;
    for(int i=0; i<a.length; ++i)
      acc.add(a[i].getAgentInfo());
    return acc;
  }

  public boolean isAgent(TypeInfo agent, TypeInfo forType)
  {
    NTypeInfo target = (NTypeInfo)forType;
    NTypeInfo[] targetIs = target.is;
    // is[] holds forType, its supertypes and interfaces, so an agent registered on any ancestor
    // counts; matching is by reference identity of the agent TypeInfo.
    for(int i=targetIs.length-1; i >= 0; --i)
    {
      NTypeInfo[] ti = targetIs[i].agents;
      for(int j=0; j<ti.length; ++j)
        if (ti[j].getAgentInfo().getAgentType() == agent) return true;
    }
    return false;
  }

  public boolean isSpecificAgent(TypeInfo agent, TypeInfo forType)
  {
    NTypeInfo t = (NTypeInfo)forType;
    // Checks only forType's own agents array, by reference identity.
    NTypeInfo[] a = t.agents;
    for(int i=0; i<a.length; ++i)
      if (a[i] == agent) return true;
    return false;
  }

  public TypeInfo[] getAdapters(TypeInfo from, TypeInfo to)
  {
    ArrayList acc = new ArrayList();
    NAdapterInfo[] adapters = this.adapters;
    // Linear scan; each NAdapterInfo decides for itself whether it matches the from/to pair.
    for(int i=0, len=adapters.length; i<len; ++i)
      if (adapters[i].isMatch(from, to)) acc.add(adapters[i].type);
    return (TypeInfo[])acc.toArray(new TypeInfo[acc.size()]);
  }

  public String[] getFileExtensions()
  {
    return fileExts.clone();
  }

  public String[] getFileExtensions(TypeInfo forType)
  {
    ArrayList acc = new ArrayList();
    for(int i=0; i<fileExts.length; ++i)
      if (((TypeInfo)typesByFileExt.get(fileExts[i])).is(forType))
        acc.add(fileExts[i]);
    return (String[])acc.toArray(new String[acc.size()]);
  }

  public TypeInfo getFileTypeForExtension(String fileExt)
  {
    // The input is lowercased but keys are stored exactly as read, so a lookup matches only a key
    // stored in lower case; unknown extensions fall back to baja:DataFile, and getType throws if
    // that type is absent.
    NTypeInfo info = (NTypeInfo)typesByFileExt.get(TextUtil.toLowerCase(fileExt));
    if (info == null) return getType("baja:DataFile");
    return info;
  }

  public String[] getOrdSchemes()
  {
    return ordSchemes.clone();
  }

  public TypeInfo getOrdScheme(String scheme)
  {
    // Same case rule as file extensions; an unregistered scheme throws UnknownSchemeException,
    // while isOrdScheme below reports it as false.
    NTypeInfo info = (NTypeInfo)typesByOrdScheme.get(TextUtil.toLowerCase(scheme));
    if (info == null) throw new UnknownSchemeException(scheme);
    return info;
  }

  public boolean isOrdScheme(String scheme)
  {
    NTypeInfo info = (NTypeInfo)typesByOrdScheme.get(TextUtil.toLowerCase(scheme));
    return info != null;
  }

  public LexiconInfo[] getLexicons()
  {
    return (LexiconInfo[])lexicons.values().toArray(new LexiconInfo[lexicons.size()]);
  }

  public LexiconInfo[] getLexicons(String moduleName)
  {
    return getLexicons(moduleName, null);
  }

  public LexiconInfo[] getLexicons(String moduleName, String locale)
  {
    ArrayList matches = new ArrayList();
    Iterator iter = lexicons.values().iterator();
    // A null locale means the base lexicon, stored with an empty language; module and language are
    // compared ignoring case, unlike getLexicon.
    if (locale == null) locale = "";
    while(iter.hasNext())
    {
      LexiconInfo info = (LexiconInfo)iter.next();
      if (info.getModuleName().equalsIgnoreCase(moduleName) &&
          info.getLanguage().equalsIgnoreCase(locale))
            matches.add(info);
    }
    return (LexiconInfo[])matches.toArray(new LexiconInfo[matches.size()]);
  }

  public LexiconInfo getLexicon(String moduleName, String locale, String container)
  {
    // Builds the same key as readLexicons: module "alarm", locale "fr", container "core" gives
    // "alarm-fr-core", and no locale gives "alarm-core"; this lookup is case sensitive.
    if (locale != null && locale.length()>0) moduleName += '-'+locale;
    String key = moduleName + '-' + container;
    LexiconInfo info = (LexiconInfo)lexicons.get(key);
    if (info == null)
      throw new RegistryException("Unknown lexicon" + key);
    return info;
  }

////////////////////////////////////////////////////////////////
// read
////////////////////////////////////////////////////////////////

  void read(InputStream in) throws Exception
  {
    DataInputStream dis = new DataInputStream(in);
    // Sections must be read in exactly the order write() emits them, because the stream carries no
    // section markers.
    readHeader(dis);
    readModules(dis);
    readTypes(dis);
    readDefs(dis);
    readFileExts(dis);
    readOrdSchemes(dis);
    readLexicons(dis);
    readAdapters(dis);
    // Closing the DataInputStream also closes the caller's stream.
    dis.close();
  }

  void readHeader(DataInputStream in) throws Exception
  {
    // magic number
    if (in.readLong() != magic)
      throw new IOException("Invalid magic");

    // version
    if (in.readInt() != version)
      throw new IOException("Invalid version");

    // initialize modules
    int moduleLen = in.readInt();
    // Modules and types are created empty with ids equal to their index, so records read later can
    // resolve forward references to entries not yet read.
    this.modules = new NModuleInfo[moduleLen];
    this.modulesByName = new HashMap(moduleLen*3);
    for(int i=0; i<moduleLen; ++i) modules[i] = new NModuleInfo(i);

    // initialize types
    int typesLen = in.readInt();
    this.types = new NTypeInfo[typesLen];
    this.typesBySpec = new HashMap(typesLen*3);
    // The null name is filled in when readTypes calls info.read.
    for(int i=0; i<typesLen; ++i) types[i] = new NTypeInfo(i, null);
  }

  void readModules(DataInputStream in) throws Exception
  {
    NModuleInfo[] modules = this.modules;
    HashMap modulesByName = this.modulesByName;
    for(int i=0, len=modules.length; i<len; ++i)
    {
      NModuleInfo info = modules[i];
      info.read(this, in);
      // A repeated module name replaces the earlier map entry, although both stay in the modules
      // array.
      modulesByName.put(info.moduleName, info);
    }
  }

  void readTypes(DataInputStream in) throws Exception
  {
    NTypeInfo[] types = this.types;
    HashMap typesBySpec = this.typesBySpec;
    for(int i=0, len=types.length; i<len; ++i)
    {
      NTypeInfo info = types[i];
      info.read(this, in);
      // A repeated spec string likewise replaces the earlier map entry.
      typesBySpec.put(info.toString(), info);
    }

    // we defer building the agentOn arrays until now - to do this we
    // build a temporary table mapping each agent type to an Array of
    // agent infos for the types it is an agent on
    Map map = new HashMap();
    // Each type lists its agents; this pass inverts that list so that every agent type ends up
    // knowing the types it is an agent on.
    for(int i=0; i<types.length; ++i)
    {
      NTypeInfo info = types[i];
      for(int j=0; j<info.agents.length; ++j)
      {
        NTypeInfo key = info.agents[j];
        Array acc = (Array)map.get(key);
        if (acc == null)
        {
          // class_ is called with false, so it loads the NAgentInfo array class and returns its
          // component type, NAgentInfo; the result is cached in a static field for later reads.
          Class accType = nAgentInfoArrayClass;
          if (accType == null)
          {
            accType = class_("[Lcom.tridium.sys.registry.NAgentInfo;", false);
            nAgentInfoArrayClass = accType;
          }
          acc = new Array(accType);
          map.put(key, acc);
        }
        acc.add(new NAgentInfo(info));
      }
    }

    // now we can finish setting the agentOn fields
    Iterator it = map.keySet().iterator();
    while(it.hasNext())
    {
      NTypeInfo key = (NTypeInfo)it.next();
      Array acc = (Array)map.get(key);
      NTypeInfo[] settingsOn = new NTypeInfo[acc.size()];
      // trim returns an array of the element class given to the Array, which is why the cast to
      // NAgentInfo[] holds.
      NAgentInfo[] temp = (NAgentInfo[])acc.trim();
      for(int i=0; i<temp.length; ++i)
        settingsOn[i] = (NTypeInfo)temp[i].getTypeInfo();
      // Agent types not found in any agents list keep whatever agentOn value NTypeInfo.read left.
      key.agentOn = settingsOn;
    }
  }

  void readDefs(DataInputStream in) throws Exception
  {
    int len = in.readInt();
    this.defs = new HashMap(len*3);
    for(int i=0; i<len; ++i)
    {
      String id = in.readUTF();
      // Each id holds 0 to 255 values, because one unsigned byte carries the count.
      int defLen = in.readUnsignedByte();
      String[] x = new String[defLen];
      for(int j=0; j<defLen; ++j) x[j] = in.readUTF();
      this.defs.put(id, x);
    }
  }

  void readFileExts(DataInputStream in) throws Exception
  {
    // Counts and type indexes are unsigned shorts, which limits both to 0–65535; the index selects
    // one of the types preallocated by readHeader.
    int len = in.readUnsignedShort();
    this.fileExts = new String[len];
    this.typesByFileExt = new HashMap(len*3);
    for (int i=0; i<len; ++i)
    {
      String ext = in.readUTF();
      this.fileExts[i] = ext;
      NTypeInfo info = types[in.readUnsignedShort()];
      this.typesByFileExt.put(ext, info);
    }
  }

  void readOrdSchemes(DataInputStream in) throws Exception
  {
    int len = in.readUnsignedShort();
    this.ordSchemes = new String[len];
    this.typesByOrdScheme = new HashMap(len*3);
    for (int i=0; i<len; ++i)
    {
      String scheme = in.readUTF();
      this.ordSchemes[i] = scheme;
      NTypeInfo info = types[in.readUnsignedShort()];
      this.typesByOrdScheme.put(scheme, info);
    }
  }

  void readLexicons(DataInputStream in) throws Exception
  {
    int len = in.readInt();
    // The key mirrors getLexicon; entries with equal keys overwrite each other, so the map can end
    // up smaller than len.
    this.lexicons = new HashMap(len*3);
    for(int i=0; i<len; ++i)
    {
      NLexiconInfo info = new NLexiconInfo();
      info.read(in);
      String module = info.getModuleName();
      String locale = info.getLanguage();
      String container = info.getContainerModuleName();
      if (locale != null && locale.length()>0) module += '-'+locale;
      String key = module + '-' + container;
      this.lexicons.put(key, info);
    }
  }

  void readAdapters(DataInputStream in) throws Exception
  {
    // Each adapter reads itself and can resolve types through this database, because types were
    // read earlier.
    int len = in.readUnsignedShort();
    this.adapters = new NAdapterInfo[len];
    for(int i=0; i<len; ++i)
    {
      this.adapters[i] = new NAdapterInfo();
      this.adapters[i].read(this, in);
    }
  }

////////////////////////////////////////////////////////////////
// synthesize BModule
////////////////////////////////////////////////////////////////

  public BModule synthesizeModule(
           String moduleName, 
           Version version,
           String vendor, 
           Version vendorVersion, 
           String desc)
  {
    // check for duplicate module names
    if (modulesByName.containsKey(moduleName))
      throw new RegistryException("Duplicate module name: " + moduleName);

    // construct the new NModuleInfo that is modeling this synthesized module
    NModuleInfo info = new NModuleInfo(-1);
    // Id -1 marks a module that is not at any index of the file-loaded arrays.
    info.moduleName = moduleName;
    info.bajaVersion = version;
    info.vendor = vendor;
    info.vendorVersion = vendorVersion;
    info.description = desc;
    info.hasPalette = false;
    info.buildTime = BAbsTime.now().getMillis();
    // Starts with no types; each later synthesizeType call for this module appends to it.
    info.types = NTypeInfo.noTypes;  // synthesizeType() will fill it in
    info.moduleContent = "doc";
    info.depends = new NDependencyInfo[0];
    info.isTransientModule = true;

    // add it to our internal databases
    this.modulesByName.put(info.moduleName, info);
    // A new array is built, so copies handed out earlier by getModules do not see the module.
    this.modules = (NModuleInfo[])ArrayUtil.addOne(this.modules, info);
    // After sorting, a module's position in modules no longer has to equal its id.
    SortUtil.sort(this.modules);

    // let the module manager create the synthesized BModule
    return Nre.moduleManager.synthesizeModule(info).bmodule();
  }

////////////////////////////////////////////////////////////////
// synthesize BType
////////////////////////////////////////////////////////////////

  public Type synthesizeType(
           BTypeSpec name, 
           String className,
           TypeInfo superType, 
           TypeInfo[] interfaces, 
           AgentInfo[] agentOn,
           boolean isAbstract, 
           boolean isFinal)
  {
    // check for duplicate type names
    if (typesBySpec.get(name.toString()) != null)
      throw new RegistryException("Type already exists: " + name);  
    
    // verify the module already exists
    if (!modulesByName.containsKey(name.getModuleName()))
      throw new RegistryException("Module does not exist: " + name.getModuleName());  
    
    // verify package and type name
    if (!className.startsWith("auto."))
      throw new IllegalArgumentException("Class package must start with 'auto.'.");  
    // For spec "myMod:Foo" the class name must end in ".BFoo", for example "auto.x.BFoo".
    if (!className.endsWith(".B"+name.getTypeName()))
      throw new IllegalArgumentException("TypeSpec does not match class name.");  

    // make sure FrozenEnums are final
    if (superType.is(BFrozenEnum.TYPE) && !isFinal)
      throw new IllegalArgumentException("Frozen enumerations must be declared final.");  
    
    // build the type info for the new type
    int modifiers;
    // Id -1 again marks a runtime type rather than a file-loaded one.
    NTypeInfo type = new NTypeInfo(-1, name);
    type.superType = (NTypeInfo)superType;
    // Every synthesized type is given the "baja" lexicon.
    type.lexicon = Lexicon.make("baja");
    type.className = className;
    type.isTransientType = true;

    // copy the interfaces and note whether any of them is a BIAgent
    boolean isAgent = false;
    NTypeInfo[] ia = new NTypeInfo[interfaces.length];
    for(int i=0; i<ia.length; ++i)
    {
      ia[i] = (NTypeInfo)interfaces[i];   
      if (interfaces[i].is(BIAgent.TYPE)) isAgent = true;
    }
    type.interfaces = ia;
    // A type may declare agentOn targets only if at least one of its direct interfaces is a
    // BIAgent.
    if (agentOn.length > 0 && !isAgent)
      throw new RegistryException("Type is an agent on other types, " +
                                  "but does not implement BIAgent.");

    // build the agentOn array - requires us to update the existing NTypeInfo
    NTypeInfo[] agentOnTypes = new NTypeInfo[agentOn.length];
    for(int i=0; i<agentOnTypes.length; ++i)
      agentOnTypes[i] = (NTypeInfo)agentOn[i].getAgentType();   
    type.agentOn = agentOnTypes;
    
    // now we need to update NTypeInfo.agents for agentOn types
    for(int i=0; i<type.agentOn.length; ++i)
      type.agentOn[i].agents = (NTypeInfo[])ArrayUtil.addOne(type.agentOn[i].agents, type);
    
    // modifiers - base all public and maybe final/abstract
    modifiers = Modifier.PUBLIC;
    if (isAbstract) modifiers |= Modifier.ABSTRACT;
    if (isFinal) modifiers |= Modifier.FINAL;
    type.modifiers = modifiers;

    // setup is[]
    Builder.IsMap map = new Builder.IsMap();
    // The superclass chain is added first, from the new type up to the root; interfaces from every
    // level follow, so is[] is ordered class chain, then interfaces.
    for(NTypeInfo x = type; x != null; x = x.superType) map.add(x);
    for(NTypeInfo x = type; x != null; x = x.superType) mapInterfaces(map, x);
    type.is = map.toArray();

    // add it to our internal databases
    this.types = (NTypeInfo[])ArrayUtil.addOne(this.types, type);
    this.typesBySpec.put(type.toString(), type);
    
    // patch in new type into the containing module
    NModuleInfo m = (NModuleInfo)modulesByName.get(name.getModuleName());
    m.types = (NTypeInfo[])ArrayUtil.addOne(m.types, type);

    // delegate to ModuleManager to create and initialize the type
    Nre.moduleManager.synthesizeType(name, className, superType, interfaces, isAbstract, isFinal);
    // By this point the module manager has built the runtime Type, which the spec then resolves
    // to.
    return name.getResolvedType();
  }

  private final void mapInterfaces(Builder.IsMap map, NTypeInfo t)
  {
    // Depth-first: t is added only when it is itself an interface, then every interface it extends
    // is visited in turn.
    if (t.isInterface()) map.add(t);
    for(int i=0; i<t.interfaces.length; ++i)
      mapInterfaces(map, t.interfaces[i]);
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  void write(File file) throws Exception
  {
    // The buffer is flushed when close() runs at the end; an exception before that leaves the file
    // unclosed.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    writeHeader(out);
    writeModules(out);
    writeTypes(out);
    writeDefs(out);
    writeFileExts(out);
    writeOrdSchemes(out);
    writeLexicons(out);
    writeAdapters(out);
    out.close();
  }

  void writeHeader(DataOutputStream out) throws Exception
  {
    out.writeLong(magic);
    out.writeInt(version);
    // The reader uses these counts to preallocate the module and type arrays before any record is
    // read.
    out.writeInt(modules.length);
    out.writeInt(types.length);
  }

  void writeModules(DataOutputStream out) throws Exception
  {
    NModuleInfo[] a = this.modules;
    for(int i=0; i<a.length; ++i)
      a[i].write(this, out);
  }

  void writeTypes(DataOutputStream out) throws Exception
  {
    NTypeInfo[] a = this.types;
    for(int i=0; i<a.length; ++i)
      a[i].write(this, out);
  }

  void writeDefs(DataOutputStream out) throws Exception
  {
    out.writeInt(defs.size());
    Iterator it = defs.keySet().iterator();
    while(it.hasNext())
    {
      // write this id
      String id = (String)it.next();
      String[] defs = (String[])this.defs.get(id);
      out.writeUTF(id);
      // write(int) emits only the low 8 bits, matching readUnsignedByte in readDefs.
      out.write(defs.length);

      // write its values
      for(int j=0; j<defs.length; ++j)
        out.writeUTF(defs[j]);
    }
  }

  void writeFileExts(DataOutputStream out) throws Exception
  {
    int len = fileExts.length;
    out.writeShort(len);
    for(int i=0; i<len; ++i)
    {
      String ext = fileExts[i];
      NTypeInfo type = (NTypeInfo)typesByFileExt.get(ext);
      out.writeUTF(ext);
      // The type is stored by its id, which readFileExts uses as an index into its preallocated
      // types array.
      out.writeShort(type.id);
    }
  }

  void writeOrdSchemes(DataOutputStream out) throws Exception
  {
    int len = ordSchemes.length;
    out.writeShort(len);
    for(int i=0; i<len; ++i)
    {
      // scheme
      String scheme = ordSchemes[i];
      NTypeInfo type = (NTypeInfo)typesByOrdScheme.get(scheme);
      out.writeUTF(scheme);
      // Same id-as-index rule as file extensions.
      out.writeShort(type.id);
    }
  }

  void writeLexicons(DataOutputStream out) throws Exception
  {
    // The order of entries does not matter, because readLexicons rebuilds each key from the
    // entry's own fields.
    out.writeInt(lexicons.size());
    Iterator it = lexicons.keySet().iterator();
    while(it.hasNext())
    {
      NLexiconInfo info = (NLexiconInfo)lexicons.get(it.next());
      info.write(out);
    }
  }

  void writeAdapters(DataOutputStream out) throws Exception
  {
    NAdapterInfo[] adapters = this.adapters;
    int len = adapters.length;
    // writeShort keeps the low 16 bits, matching readUnsignedShort in readAdapters.
    out.writeShort(len);
    for(int i=0; i<len; ++i)
      adapters[i].write(this, out);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  static Class class_(String name, boolean componentType)
  {
    try
    {
      // With componentType false, the loaded class is expected to be an array class and its
      // element class is returned; for a non-array class getComponentType gives null.
      Class c = Class.forName(name);
      if (!componentType) c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // The checked ClassNotFoundException is turned into an Error that carries the same message.
      throw new NoClassDefFoundError(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Instance Fields
////////////////////////////////////////////////////////////////

  static String[] noDefs = new String[0];
  /**
   * Written first by writeHeader and checked first by readHeader.
   */
  public static final long magic = 7958534985112118370L;
  public static final int version = 3;

  /**
   * Filled by readHeader with index equal to id; synthesizeModule appends to it and re-sorts it.
   */
  NModuleInfo[] modules;
  HashMap modulesByName;
  NTypeInfo[] types;
  HashMap typesBySpec;
  /**
   * Maps each def id to a String[] of one to 255 values in stream order.
   */
  HashMap defs;
  String[] fileExts;
  /**
   * Keyed by extension exactly as read from the stream, not lowercased.
   */
  HashMap typesByFileExt;
  String[] ordSchemes;
  /**
   * Keyed by module[-locale]-container, as built in readLexicons and getLexicon.
   */
  HashMap lexicons;
  HashMap typesByOrdScheme;
  NAdapterInfo[] adapters;
  
  /**
   * Lazily set in readTypes to the NAgentInfo class and reused across later reads.
   */
  static Class nAgentInfoArrayClass = null;
}
