package com.tridium.eas.api;

/**
 * The representation of an object in the EAS data model in memory.  It has a
 * unique ID and resides in the context of a manager and associated EAS Server.
 */
public abstract class EasObject
{

  /**
   * A null session falls back to the one from Manager.get.
   */
  public EasObject(int id, EasSession sess)
  {
    session = sess;
    if (session == null)
      session = Manager.get();
    this.id = id;

  }

   public EasSession getSession() { return session; }

   public void setSession(EasSession session) { this.session = session; }

   public int getId() { return id; }

   /**
    * The id is an int, so shifting by 32 gives the id again and the xor yields 0 for every object;
    * all objects share one hash bucket.
    */
   public int hashCode()
   {
      return id ^ (id >> 32);
   }
   
   public boolean isInitialized() { return id != uninitialized; }
   
   /**
    * Any negative id, including uninitialized, marks the object as temporary.
    */
   public boolean isTemporary() { return id < 0; }

   protected int id;
   protected EasSession session;
   protected PStatus status = new PStatus();
   // id of an object that has not been given one yet
   public static final int uninitialized = -1;
}
