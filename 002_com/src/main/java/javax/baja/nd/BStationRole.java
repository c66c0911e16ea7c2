package javax.baja.nd;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationRole represents the role a station will take 
 * relative to another station within a binding. For example, a 
 * station can be a peer relative to a neighboring station,
 * or it can be a supervisor or a subordinate. 
 *
 */
public final class BStationRole 
  extends BFrozenEnum    
{
  
  /**
   * These ordinals are switched on in isValidRoleChange and getOppositeRole; a new role needs a
   * case in each, or both throw IllegalStateException for it.
   */
  public static final int PEER       = 0;  
  public static final int SUBORDINATE  = 1;
  public static final int SUPERVISOR  = 2;
  
  public static final BStationRole peer        = new BStationRole(PEER);
  public static final BStationRole subordinate  = new BStationRole(SUBORDINATE);
  public static final BStationRole supervisor  = new BStationRole(SUPERVISOR);
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BStationRole.class);

  /**
   * Under isValidRoleChange, peer can be reached from every role and can change to every role.
   */
  public static final BStationRole DEFAULT = peer;

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Factory method to get a static instance by ordinal.
   * @see javax.baja.sys.BFrozenEnum#make(int)
   */
  public static final BStationRole make(int ordinal)
  {
    // Any instance's range holds all three roles; peer is used only to reach it.
    return (BStationRole)peer.getRange().get(ordinal, false);
  }

  /**
   * Factory method to get a static instance by tag.
   * @see javax.baja.sys.BFrozenEnum#make(String)
   */
  public static final BStationRole make(String tag)
  {
    return (BStationRole)peer.getRange().get(tag);
  }

    /**
   * Return true if the new role is valid, false otherwise.
   */
  public static final boolean isValidRoleChange(BStationRole from, BStationRole to)
  {
    // A null from throws NullPointerException. A null to does too, except when from is PEER, which
    // returns before touching it.
    switch(from.getOrdinal())
    {
      // can always stay as a peer
      case BStationRole.PEER: 
        return true;
      case BStationRole.SUBORDINATE:
        // A subordinate may stay a subordinate or become a peer, but never jump straight to
        // supervisor.
        return !to.equals(BStationRole.supervisor)?true:false;
      case BStationRole.SUPERVISOR:
        return !to.equals(BStationRole.subordinate)?true:false;
    }
    throw new IllegalStateException("Unexpected from role ordinal: " + from.getOrdinal());
  }


  /**
   * Return the opposite role
   */
  public final BStationRole getOppositeRole()
  {
    // A peer's opposite is itself.
    switch(this.getOrdinal())
    {
      case PEER:  return peer;
      case SUPERVISOR: return subordinate;
      case SUBORDINATE: return supervisor;
    }
    throw new IllegalStateException("Invalid ordinal for role: " + this.getOrdinal());
  }

  /**
   * Return true if ordinal == PEER, false otherwise
   */
  public final boolean isPeer()
  {
    return getOrdinal() == PEER ? true : false;
  }

  /**
   * Return true if ordinal == SUPERVISOR, false otherwise
   */
  public final boolean isSupervisor()
  {
    return getOrdinal() == SUPERVISOR ? true : false;
  }

  /**
   * Return true if ordinal == SUBORDINATE, false otherwise
   */
  public final boolean isSubordinate()
  {
    return getOrdinal() == SUBORDINATE ? true : false;
  }

  /**
   * Private constructor.
   */
  private BStationRole(int val)
  {
    super(val);
  }
}
