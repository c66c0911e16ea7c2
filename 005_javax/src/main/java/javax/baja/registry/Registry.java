package javax.baja.registry;

import javax.baja.agent.AgentList;
import javax.baja.sys.BAbsTime;

/**
 * Registry is the database of the modules and types installed,
 * built from the module manifests without loading classes.
 */
public interface Registry
{
  /** When the registry database was last built. */
  public BAbsTime getLastBuildTime();

  /** All installed modules. */
  public ModuleInfo[] getModules();

  /** The named module; throws ModuleNotFoundException if not installed. */
  public ModuleInfo getModule(String moduleName);

  /** All types. */
  public TypeInfo[] getTypes();

  /** All types which are the given type or derive from it. */
  public TypeInfo[] getTypes(TypeInfo of);

  /** The concrete types which are the given type or derive from it. */
  public TypeInfo[] getConcreteTypes(TypeInfo of);

  /** The type for "module:type"; throws TypeNotFoundException if unknown. */
  public TypeInfo getType(String typeSpec);

  /** All definition keys. */
  public String[] getDefs();

  /** The definition keys declared by a module. */
  public String[] getDefs(String moduleName);

  /** The value of a definition, or null. */
  public String getDef(String key);

  /** The value of a definition, or def if not defined. */
  public String getDef(String key, String def);

  /** The agents on the given type. */
  public AgentList getAgents(TypeInfo base);

  /** The agents registered specifically on the given type. */
  public AgentList getSpecificAgents(TypeInfo base);

  /** Is agent an agent on targetType. */
  public boolean isAgent(TypeInfo agent, TypeInfo targetType);

  /** Is agent a specific agent on targetType. */
  public boolean isSpecificAgent(TypeInfo agent, TypeInfo targetType);

  /** The adapters from subjectType to facetType. */
  public TypeInfo[] getAdapters(TypeInfo subjectType, TypeInfo facetType);

  /** All registered file extensions. */
  public String[] getFileExtensions();

  /** The file extensions registered for a type. */
  public String[] getFileExtensions(TypeInfo ofType);

  /** The file type registered for an extension. */
  public TypeInfo getFileTypeForExtension(String ext);

  /** All registered ord schemes. */
  public String[] getOrdSchemes();

  /** The type registered for an ord scheme. */
  public TypeInfo getOrdScheme(String scheme);

  /** Is a type registered for the ord scheme. */
  public boolean isOrdScheme(String scheme);

  /** All lexicons. */
  public LexiconInfo[] getLexicons();

  /** The lexicons of a module. */
  public LexiconInfo[] getLexicons(String moduleName);

  /** The lexicons of a module in a language. */
  public LexiconInfo[] getLexicons(String moduleName, String language);

  /** One lexicon of a module in a language. */
  public LexiconInfo getLexicon(String moduleName, String language, String locale);
}
