package javax.baja.registry;

import javax.baja.sys.BAbsTime;

/**
 * LexiconInfo describes one lexicon resource: the module whose keys
 * it translates, its language, and the module and path holding it.
 */
public interface LexiconInfo
{
  /** The brand pattern the lexicon is meant for. */
  public String getBrandPattern();

  /** Name of the module whose keys the lexicon translates. */
  public String getModuleName();

  /** Path of the resource within its container module. */
  public String getResourcePath();

  /** Language code, empty when not given. */
  public String getLanguage();

  /** Name of the module which holds the resource. */
  public String getContainerModuleName();

  /**
   * Last modification time of the lexicon resource.
   */
  public BAbsTime getLastModified();

  /** Is this the default lexicon of its module. */
  public boolean isDefault();

  /**
   * The two setters set the same property; this one takes a raw long value.
   */
  public void setLastModified(long lastModified);

  public void setLastModified(BAbsTime lastModified);
}
