/*
 * Wraps another EasSession and passes open, close, exec lookups, user and permission checks, file
 * streams and requests straight to it. It adds three caches of its own, for groups, data points
 * and meters. get returns one shared instance per object, so repeated lookups give the same
 * in-memory copy; cached only looks, while remove and clear drop entries. The caches live in this
 * wrapper, not in the wrapped session.
 */
package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.baja.user.BUser;

public class EasCachedSession extends EasSession
{
   public EasCachedSession(EasSession session)
   {
      this.session = session;
   }

   public int open() throws IOException
   {
      return session.open();
   }

   public void close()
   {
      session.close();
   }

   public GroupExec getGroupExec() { return session.getGroupExec(); }

   public DynGroupExec getDynGroupExec() { return session.getDynGroupExec(); }

   public DataPointExec getDataPointExec() { return session.getDataPointExec(); }

   public MeterExec getMeterExec() { return session.getMeterExec(); }

   public BUser getUser() { return session.getUser(); }

   public final String getUserName() { return session.getUserName(); }

   public final boolean hasAdminRead() { return session.hasAdminRead(); }

   public final boolean hasAdminWrite() { return session.hasAdminWrite(); }

   public final boolean hasOperatorRead() { return session.hasOperatorRead(); }

   public final boolean hasOperatorWrite() { return session.hasOperatorWrite(); }

   public int getNewId()
   {
      return session.getNewId();
   }

   /**
    * Looks up without adding anything; temporary objects and types that have no cache give null.
    */
   public EasObject cached(EasObject obj)
   {
      if (obj.isTemporary())
         return null;
      Hashtable allobs = getCache(obj);
      if (allobs == null)
         return null;
      return (EasObject)allobs.get(obj);
   }

   public void remove(EasObject obj)
   {
      Hashtable allobs = getCache(obj);
      if (allobs == null)
         return;
      allobs.remove(obj);
   }

   /**
    * The first instance stored for an object becomes the one handed back to every later caller.
    * Null, temporary and uninitialized objects pass through without being stored.
    */
   public EasObject get(EasObject obj)
   {
      if (obj == null || obj.isTemporary() || !obj.isInitialized())
         return obj;

      EasObject cached = null;
      Hashtable allobs = getCache(obj);
      if (allobs == null) return obj;
      cached = (EasObject) allobs.get(obj);
      if (cached == null)
      {
         allobs.put(obj,obj);
         cached = obj;
      }
      return cached;
   }

   /**
    * Empties only this wrapper's three caches; the wrapped session is not touched.
    */
   public void clear()
   {
      allgroups.clear();
      alldatapoints.clear();
      allmeters.clear();
   }

   /**
    * Picks the table by runtime type. An object matching none of the three types gets null, which
    * the callers treat as not cacheable.
    */
   private Hashtable getCache(EasObject obj)
   {
      Hashtable allobs = null;
      if (obj instanceof Group)
         allobs = allgroups;
      if (obj instanceof DataPoint)
         allobs = alldatapoints;
      if (obj instanceof Meter)
         allobs = allmeters;

      return allobs;
   }

   public OutputStream put(String name) throws IOException { return session.put(name); }

   public InputStream get(String name) throws IOException { return session.get(name); }

   public String getText(String name) throws IOException { return session.getText(name); }

   public XmlMessage sendRequest(XmlMessage msg) { return session.sendRequest(msg); }

   public void setServerDebugTag(String tag) { session.setServerDebugTag(tag); }

   public String getServerDebugTag() { return session.getServerDebugTag(); }

   /**
    * True whenever the wrapped session has a non-null debug tag, even an empty one.
    */
   public boolean isServerDebugEnabled() { return session.getServerDebugTag() != null; }


   private EasSession session;
   private Hashtable allgroups = new Hashtable();
   private Hashtable alldatapoints = new Hashtable();
   private Hashtable allmeters = new Hashtable();
}
