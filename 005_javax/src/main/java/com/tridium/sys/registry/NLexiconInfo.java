/*
 * Describes one lexicon resource: its module, language, resource path, brand pattern and container
 * module, plus a default flag and a last-modified time. Instances come either from an XML element,
 * with brand pattern and container supplied by the caller, or empty from the no-arg constructor
 * and then filled by read. read and write handle the same six values in the same order, so they
 * must change together; the last-modified time is not part of that stream.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.log.Log;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XElem;

public class NLexiconInfo
  implements LexiconInfo
{

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public NLexiconInfo(XElem elem, String brandPattern, String containerModuleName)
  {
    initFields();
    moduleName = elem.get("module");
    this.brandPattern = brandPattern;
    resourcePath = elem.get("resource"); 
    // A missing language attribute becomes an empty string, not null.
    language = elem.get("language", ""); 
    this.containerModuleName = containerModuleName;
    defaultLexicon = elem.getb("default", false);
    // Starts as BAbsTime.NULL until a setter supplies a time.
    lastModified = BAbsTime.NULL;
  }

  ///////////////////////////////////////////////////////////////
  // Accessor
  ///////////////////////////////////////////////////////////////

  public String getBrandPattern() { return brandPattern; }
  public String getModuleName() { return moduleName; }
  public String getResourcePath() { return resourcePath; }
  public String getLanguage() { return language; }
  public String getContainerModuleName() { return containerModuleName; }
  public BAbsTime getLastModified() { return lastModified; }
  public boolean isDefault() { return defaultLexicon; }

  public void setLastModified(long lastModified)
  { 
    // Wraps the raw long with BAbsTime.make; the other setter stores the given time as is.
    this.lastModified = BAbsTime.make(lastModified);
  }
  
  public void setLastModified(BAbsTime newLastModified)
  { 
    lastModified = newLastModified;
  }
  
  ///////////////////////////////////////////////////////////////
  // Database Serialization
  ///////////////////////////////////////////////////////////////
  
  public void read(DataInputStream in)
    throws Exception
  {
    // The field order here must match write exactly.
    moduleName = in.readUTF();
    brandPattern = in.readUTF();
    resourcePath = in.readUTF();
    language = in.readUTF();
    containerModuleName = in.readUTF();
    defaultLexicon = in.readBoolean();
  }  
  
  public void write(DataOutputStream out)
    throws Exception
  {
    // writeUTF cannot encode null, so every string field must be set before writing.
    out.writeUTF(moduleName);
    out.writeUTF(brandPattern);
    out.writeUTF(resourcePath);
    out.writeUTF(language);
    out.writeUTF(containerModuleName);
    out.writeBoolean(defaultLexicon);
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
    
  private static final Log log = Log.getLog("sys.registry");  
  
  private static final NLexiconInfo[] none = new NLexiconInfo[0];
    
  private String brandPattern;
  private String moduleName;
  private String resourcePath;
  private String language;
  private String containerModuleName;
  private BAbsTime lastModified;
  private boolean defaultLexicon;
  
  ////////////////////////////////////////////////////////////////
  //  toString
  ////////////////////////////////////////////////////////////////
  
  public String toString()
  { 
    // Example: module m, empty language, brand b, container c, resource r and not default give
    // m--b-c-r-false; a null part is skipped along with its dash.
    StringBuffer s = new StringBuffer(moduleName);
    if (language != null)
      s.append('-').append(language);

    if (brandPattern != null)
      s.append('-').append(brandPattern);

    if (containerModuleName != null)
      s.append('-').append(containerModuleName);
    
    if (resourcePath != null)
      s.append('-').append(resourcePath);
    
    if (defaultLexicon)
      s.append('-').append("true");
    else
      s.append('-').append("false");
    
    return s.toString();
  }  

  private void initFields() { defaultLexicon = false; }
  /**
   * Strings and lastModified stay null until read fills them, and read never sets lastModified.
   */
  public NLexiconInfo() { initFields(); }

}
