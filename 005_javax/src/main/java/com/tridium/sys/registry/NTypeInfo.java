/*
 * Holds one type's entry in the registry database: spec, class modifiers and name, supertype,
 * interfaces, agents and the list of types it is. References to other types are stored as ids that
 * index db.types, so read resolves them through that array and write emits each referenced type's
 * id. Type tests scan the is array by identity, and agent info, lexicon and display name are built
 * lazily and cached.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Modifier;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * NTypeInfo is a type hiearchy binary snapshot.
 */
public class NTypeInfo
  implements TypeInfo
{

  public NTypeInfo(int id, BTypeSpec spec)
  {
    this.id = id;
    this.typeSpec = spec;
  }

////////////////////////////////////////////////////////////////
// TypeInfo
////////////////////////////////////////////////////////////////

  public final String getModuleName()  { return typeSpec.getModuleName(); }
  public final String getTypeName()    { return typeSpec.getTypeName(); }
  public final BTypeSpec getTypeSpec() { return typeSpec; }
  public final BObject getInstance()   { return typeSpec.getInstance();  }

  public final TypeInfo getSuperType() { return superType; }

  /**
   * Returns a copy, so callers cannot change the stored interface array.
   */
  public final TypeInfo[] getInterfaces() { return (TypeInfo[])interfaces.clone(); }

  public final boolean isAbstract()  { return Modifier.isAbstract(modifiers); }
  public final boolean isFinal()     { return Modifier.isFinal(modifiers); }
  public final boolean isInterface() { return Modifier.isInterface(modifiers); }
  public final boolean isTransient() { return isTransientType; }

  public final String getTypeClassName() { return className; }

  public final AgentInfo getAgentInfo()
  {
    // Built on first call unless read already loaded one; a type whose is list lacks BIAgent gets
    // a RegistryException instead.
    if (agentInfo == null)
    {
      if (!is(BIAgent.TYPE))
        throw new RegistryException("Type \"" +this+ "\" is not baja:Agent");

      agentInfo = new NAgentInfo(this);
    }

    return agentInfo;
  }

  public final AgentList getAgents()
  {
    NAgentList list = new NAgentList();
    // Walks the is list from its last entry to its first, adding the agent info of every agent
    // registered on each of those types.
    for(int r=is.length-1; r>=0; --r)
    {
      NTypeInfo[] agents = is[r].agents;
      for(int i=0; i<agents.length; ++i)
        list.add(agents[i].getAgentInfo());
    }
    return list;
  }

  public final boolean is(TypeInfo test)
  {
    int len = is.length;
    // Matches by reference, so test must be the very instance this registry holds.
    for(int i=0; i<len; ++i)
      if (test == is[i]) return true;
    return false;
  }

  public final boolean is(Type test) { return is(test.getTypeInfo()); }

  /**
   * Equality is identity, so hashing the spec string stays consistent with it.
   */
  public final int hashCode()  { return toString().hashCode(); }

  public final boolean equals(Object obj) { return this == obj; }

  public final String toString() { return typeSpec.toString(null); }

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  public Lexicon getLexicon(Context cx)
  {
    // Without a context the lexicon is cached and rebuilt only when the system language differs
    // from the cached one's; with a context Lexicon.make is called on every use.
    if (cx == null)
    {
      if (lexicon == null || !lexicon.language.equals(Sys.getLanguage()))
        lexicon = Lexicon.make(getModuleName());
      return lexicon;
    }
    else
    {
      return Lexicon.make(getModuleName(), cx);
    }
  }

  public String getDisplayName(Context cx)
  {
    Lexicon lex = getLexicon(cx);
    // For type name Foo the key is Foo.displayName; without that entry the friendly form of the
    // name is computed once and cached.
    String displayName = lex.get(getTypeName() + ".displayName");
    if (displayName != null) return displayName;

    if (friendlyTypeName == null)
      friendlyTypeName = TextUtil.toFriendly(getTypeName());
    return friendlyTypeName;
  }

  public BIcon getIcon(Context cx)
  {
    Lexicon lex = getLexicon(cx);
    String icon = lex.get(getTypeName() + ".icon");
    if (icon != null) return BIcon.make(icon);

    // Climbs the supertype chain until some lexicon defines an icon; reaching a type with no
    // supertype yields null.
    TypeInfo x = getSuperType();
    if (x != null) return x.getIcon(cx);
    return null;
  }

////////////////////////////////////////////////////////////////
// Read/Write
////////////////////////////////////////////////////////////////

  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Fields are read in exactly the order write emits them; changing one side alone misreads
    // every later entry in the stream.
    typeSpec       = BTypeSpec.make(in.readUTF());
    modifiers      = in.readUnsignedShort();
    className      = in.readUTF();
    superType      = readType(db, in);
    interfaces     = readTypes(db, in);
    agents         = readTypes(db, in);
    is             = readTypes(db, in);

    // A true flag means this type's agent info follows in the stream.
    if (in.readBoolean())
    {
      agentInfo = new NAgentInfo(this);
      agentInfo.read(db, in);
    }
  }

  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  {
    out.writeUTF(typeSpec.encodeToString());
    out.writeShort(modifiers);
    out.writeUTF(className);
    writeType(db, out, superType);
    writeTypes(db, out, interfaces);
    writeTypes(db, out, agents);
    writeTypes(db, out, is);

    if (agentInfo == null)
    {
      out.writeBoolean(false);
    }
    else
    {
      out.writeBoolean(true);
      agentInfo.write(db, out);
    }
  }


  static NTypeInfo readType(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Negative ids, written as -1 for a missing type, decode to null.
    short type = in.readShort();
    return type < 0 ? null : db.types[type];
  }

  static void writeType(RegistryDatabase db, DataOutputStream out, NTypeInfo t)
    throws Exception
  {
    if (t == null)
      out.writeShort(-1);
    else
      out.writeShort(t.id);
  }

  static NTypeInfo[] readTypes(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Read unsigned to match the count from writeShort; zero returns the shared empty array.
    int count = in.readUnsignedShort();
    if (count == 0) return noTypes;
    NTypeInfo[] ts = new NTypeInfo[count];
    for(int i=0; i<count; ++i)
      ts[i] = db.types[in.readShort()];
    return ts;
  }

  static void writeTypes(RegistryDatabase db, DataOutputStream out, NTypeInfo[] ts)
    throws Exception
  {
    int count = ts.length;
    out.writeShort(count);
    for(int i=0; i<count; ++i)
      out.writeShort(ts[i].id);
  }

  /**
   * Writes the count, then for each agent its type id followed by its default preference, all as
   * shorts.
   */
  static void writeAgentTypes(RegistryDatabase db, DataOutputStream out, NAgentInfo[] agents)
    throws Exception
  {
    int count = agents.length;
    out.writeShort(count);
    for(int i=0; i<count; ++i)
    {
      out.writeShort(agents[i].typeInfo.id);
      out.writeShort(agents[i].defaultPreferrence);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final NTypeInfo[] noTypes = new NTypeInfo[0];

  /**
   * Index of this entry in db.types; references to this type are written as this id and resolved
   * through it.
   */
  int id;
  BTypeSpec typeSpec;

  int modifiers = 0;
  String className = null;
  boolean isTransientType = false;
  NAgentInfo agentInfo = null;

  NTypeInfo superType = null;
  NTypeInfo[] interfaces = noTypes;
  NTypeInfo[] agents = noTypes;
  NTypeInfo[] is = noTypes;
  /**
   * Neither read nor write touches this, so a read entry keeps the empty default.
   */
  NTypeInfo[] agentOn = noTypes;

  Lexicon lexicon;
  String friendlyTypeName;

}
