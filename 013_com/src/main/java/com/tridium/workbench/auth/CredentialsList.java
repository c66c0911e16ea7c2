/*
 * Keeps an in-memory map from realm name to credentials, backed by an XML file with one entry
 * element per realm carrying the realm, the credentials type spec and the Base64-encoded
 * credential bytes. A shared INSTANCE reads credentials.xml under the credentials home when the
 * class initializes, and logs instead of throwing if that fails. put and lookup copy values in and
 * out, so callers never hold the stored objects, while lookup and save also depend on the general
 * option that allows user credential caching.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.WbMain;

import java.io.File;
import java.util.HashMap;

import javax.baja.nre.util.Base64;
import javax.baja.security.BICredentials;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * CredentialsList is map from realm string, to credentials.
 */
public class CredentialsList
{

  public static final CredentialsList INSTANCE = new CredentialsList(new File(Sys.getCredentialsHome(), "credentials.xml"));

  /**
   * Runs after INSTANCE is assigned, since static initializers run in source order.
   */
  static
  {
    try
    {
      INSTANCE.load();
    }
    catch (Exception e)
    {
      AuthUtil.log.error("Cannot load credentials list", e);
    }
  }

  public CredentialsList(File file)
  {
    this.file = file;
  }
  
  /**
   * Takes only the map from the source list, as a shallow copy.
   */
  public CredentialsList(CredentialsList list)
  {
    this.copyFrom(list);
  }
  
  public BICredentials lookup(String realm)
  {
    // In kiosk mode, or with caching turned off, lookup reports no credentials even when the map
    // holds some.
    if (WbMain.isKiosk())
      return null;
  
    if (!gopt.getAllowUserCredentialCaching())
      return null;
    
    BValue v = (BValue)map.get(realm);
    if (v == null) return null;
    // Hands out a fresh copy so the caller can edit it without changing the stored entry.
    return (BICredentials)v.newCopy();
  }

  public String[] keys()
  {
    return (String[])map.keySet().toArray(new String[map.size()]);
  }

  public void put(String realm, BICredentials creds)
  {
    // Credentials that are not BValues fail this cast with a ClassCastException.
    map.put(realm, ((BValue)creds).newCopy());
  }

  public void remove(String realm)
  {
    map.remove(realm);
  }

  public void clear()
  {
    map.clear();
  }
  
  public void copyFrom(CredentialsList src)
  {
    // clone copies the HashMap itself but shares the stored credential objects with src.
    map = (HashMap)src.map.clone();
  }

  public void load()
    throws Exception
  {
    // Clearing first means a missing file leaves the list empty, and an exception inside the loop
    // leaves only the entries read so far.
    map.clear();
    if (!file.exists()) return;
    XElem root = XParser.make(file).parse();
  
    XElem[] kids = root.elems("entry");
    for(int i=0; i<kids.length; ++i)
    {
      XElem n = kids[i];
      String realm = n.get("realm");
      // The instance serves only as a prototype whose decodeCredentials builds the real
      // credentials from the decoded bytes.
      BICredentials type = (BICredentials)BTypeSpec.make(n.get("type")).getInstance();  // this should result in a class-load
      byte[] b = Base64.decode(n.get("value"));
      BICredentials cred = type.decodeCredentials(b);
      put(realm, cred);
    }
  }

  public void save()
    throws Exception
  {
    // With caching turned off nothing is written, so the file keeps its earlier contents.
    if (!gopt.getAllowUserCredentialCaching())
      return;
      
    // Each save rewrites the whole file from the current map.
    XWriter out = new XWriter(file);
    out.w("<credentials>\n");
    String list[] = keys();
    for(int i=0; i<list.length; ++i)
    {
      String key = list[i];
      // Values are read from the map directly, since lookup returns null in kiosk mode.
      BICredentials value = (BICredentials)map.get(key);
      out.w(" <entry").attr(" realm", key)
        .attr(" type",  value.asObject().getType().toString())
        .attr(" value", Base64.encode(value.encodeCredentials()))
        .w("/>\n");
    }
    out.w("</credentials>\n");
    out.close();
  }

  File file;
  private HashMap map = new HashMap();
  private BGeneralOptions gopt = BGeneralOptions.make();
}
