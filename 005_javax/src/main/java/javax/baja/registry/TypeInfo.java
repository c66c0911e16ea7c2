package javax.baja.registry;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * TypeInfo describes a type as the registry knows it, without
 * loading its class.
 */
public interface TypeInfo
{
  /** Name of the module which declares the type. */
  public String getModuleName();

  /** Name of the type within its module. */
  public String getTypeName();

  /** The "module:type" spec of the type. */
  public BTypeSpec getTypeSpec();

  /** Create an instance of the type (loads its class). */
  public BObject getInstance();

  /** The super type, or null for the root type. */
  public TypeInfo getSuperType();

  /** The interface types directly implemented. */
  public TypeInfo[] getInterfaces();

  /**
   * Like the other flags, this is read from the registry, so it can be tested without loading the
   * type's class.
   */
  public boolean isAbstract();

  public boolean isFinal();

  public boolean isInterface();

  /**
   * Answered from registry data, without calling getInstance, which does load the class.
   */
  public boolean isTransient();

  /** Fully qualified name of the implementing java class. */
  public String getTypeClassName();

  /** Agent information; throws RegistryException if the type is not an agent. */
  public AgentInfo getAgentInfo();

  /** The agents registered on this type and its ancestors. */
  public AgentList getAgents();

  /** Is this type the specified type or a subtype of it. */
  public boolean is(TypeInfo test);

  /** Is this type the specified type or a subtype of it. */
  public boolean is(Type test);

  /** Lexicon of the declaring module. */
  public Lexicon getLexicon(Context cx);

  /** Display name from the lexicon, or the friendly form of the type name. */
  public String getDisplayName(Context cx);

  /** Icon from the lexicon, inherited from the super type when not defined. */
  public BIcon getIcon(Context cx);
}
