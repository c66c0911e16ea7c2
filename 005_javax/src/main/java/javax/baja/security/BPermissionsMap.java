package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryMode;
import javax.baja.category.BCategoryService;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BPermissionsMap is a map of BPermissions instances indexed by category.
  *
  * @see BPermissions
  */
public final class BPermissionsMap extends BSimple
{

  /**
   * Special permissions value used for the super-user.
   * Super-user has all permissions in every category.
   */
  public static final BPermissionsMap SUPER_USER  =
    new BPermissionsMap(new BPermissions[0], "super");


  /**
   * Default unless otherwise configured
   */
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new BPermissions[0], "");

  /**
   * Make a new instance given permissions assigned by category ID.
   */
  public static final BPermissionsMap make(BPermissions[] permissions)
  {
    // Index 0 is never read as a category, so an array of length 0 or 1 carries no permissions and
    // collapses to the shared DEFAULT instance.
    if (permissions.length <= 1) return DEFAULT;
    
    // The array is cloned so later changes by the caller cannot alter an interned, shared
    // instance.
    BPermissions[] copy = permissions.clone();
    return (BPermissionsMap)new BPermissionsMap(copy, null).intern();
  }

  /**
   * Calculate an OR combination of this and the given
   * instance of BPermissionsMap.  If either input is
   * super-user, then the result is super-user.
   */
  public final BPermissionsMap or(BPermissionsMap b)
  {
    // Super-user absorbs everything under OR, so no per-category merge is needed.
    if (isSuperUser() || b.isSuperUser()) return SUPER_USER;
    // The result covers the longer of the two arrays; the shorter side counts as granting nothing
    // past its end.
    BPermissions[] result = new BPermissions[Math.max(this.permissions.length, b.permissions.length)];
    for(int i=0; i<result.length; ++i)
    {
      BPermissions A = i < this.permissions.length ? this.permissions[i] : BPermissions.none;
      BPermissions B = i < b.permissions.length ? b.permissions[i] : BPermissions.none;
      if (A == null) A = BPermissions.none;
      if (B == null) B = BPermissions.none;
      result[i] = A.or(B);
    }
    return make(result);
  }

  /**
   * Calculate an AND combination this and the given
   * instance of BPermissionsMap.
   */
  public final BPermissionsMap and(BPermissionsMap b)
  {
    // Only both being super-user yields super-user; one alone still limits the result to the other
    // side's grants.
    if (isSuperUser() && b.isSuperUser()) return SUPER_USER;
    BPermissions[] result = new BPermissions[Math.max(this.permissions.length, b.permissions.length)];
    for(int i=0; i<result.length; ++i)
    {
      BPermissions A = i < this.permissions.length ? this.permissions[i] : BPermissions.none;
      BPermissions B = i < b.permissions.length ? b.permissions[i] : BPermissions.none;

      // account for super-user in isolation
      if (isSuperUser()) A = BPermissions.all;
      if (b.isSuperUser()) B = BPermissions.all;

      // Null slots mean no permissions, which keeps the AND from failing on sparse arrays.
      if (A == null) A = BPermissions.none;
      if (B == null) B = BPermissions.none;
      
      result[i] = A.and(B);
    }
    return make(result);
  }

  /**
   * Return if this permissions map represents
   * super-user (all permissions in every category)
   */
  public final boolean isSuperUser()
  {
    // This is an identity test, so super-user is recognized only through the single shared
    // constant, never by content.
    return this == BPermissionsMap.SUPER_USER;
  }

  /**
   * Get the number of indexed permissions.
   */
  public final int size()
  {
    // A size below zero means not yet computed; the result is cached because the instance is
    // immutable.
    if (size<0)
    {
      int last = permissions.length-1;
      // Trailing slots that are null or have a zero mask are trimmed. The loop stops at index 1,
      // so the size is never below 1 for a non-empty array; for example [x, p, none, null] gives
      // 2.
      for(; last>0; last--)
      {
        BPermissions p = permissions[last];
        if (p == null) continue;
        if (p.getMask() != 0) break;
      }
      size = last+1;
    }
    return size;
  }

  /**
   * Get the BPermissions for a given category ID.
   */
  public final BPermissions getPermissions(int id)
  {
    // Category IDs start at 1; index 0 is reserved and never holds permissions.
    if (id < 1) throw new IllegalArgumentException("Category index < 1");
    
    if (this == SUPER_USER) return BPermissions.all;
    if (id >= permissions.length) return BPermissions.none;
    BPermissions p = permissions[id];
    
    if (p == null) return BPermissions.none;
    return p;
  }

  /**
   * Get the BPermissions for the given category mask.  The permissions
   * returned is the result of all configured permissions in
   * the categories specified by the mask.
   */
  public final BPermissions getPermissions(BCategoryMask mask)
  {
    if (this == SUPER_USER) return BPermissions.all;
    boolean anyAnd = false;
    boolean anyOr  = false;
    // Starting with all bits set makes the first intersected mask pass through unchanged.
    int ands = 0xffffffff;
    int ors = 0;

    BCategoryService cs = null;
    // With no category service, or while it is not running, every category counts as union mode.
    try { cs = (BCategoryService)Sys.getService(BCategoryService.TYPE); } catch(ServiceNotFoundException | NotRunningException e) {}

    for(int i=1, n=permissions.length; i<n; ++i)
    {
      if (!mask.get(i)) continue;

      BCategoryMode mode = null;
      if (cs != null)
      {
        BCategory c = null;
        try { c = cs.getCategory(i); } catch(NotRunningException e) {}
        if (c != null) { mode = c.getMode(); }
        
      }
      BPermissions p = permissions[i];
      // A union category with no entry adds nothing, while an intersect category with no entry
      // forces the whole result to none.
      if (mode == null || mode == BCategoryMode.union)
      {
        if (p != null)
        {
          anyOr = true;
          ors |= p.getMask(); // | - union; & - intersection
        }
      }
      else // intersect
      {
        if (p == null) return BPermissions.none;   // intersection with a category granting nothing
        anyAnd = true;
        ands &= p.getMask();
      }
    }
    int result;
    if (anyAnd)
    {
      // Union and intersect results are combined with AND. For example, union bits 0b0110 with
      // intersect bits 0b0011 give 0b0010.
      if (anyOr) { result = ors & ands; }
      else  { result = ands; }
    }
    else{ result = ors; }

    return BPermissions.make(result);
  }

//////////////////////////////////////////////////////////////////////////
// String
//////////////////////////////////////////////////////////////////////////

  /**
   * Hash code is based on string encoding.
   */
  public final int hashCode()
  {
    try
    {
      // A value of -1 marks an uncomputed hash; a hash that really equals -1 is simply recomputed
      // on each call.
      if (hashCode == -1) hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      return System.identityHashCode(this);
    }
  }

  /**
   * Equals is based on comparision of permission masks by category.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BPermissionsMap)
    {
      BPermissionsMap that = (BPermissionsMap) obj;
      // Super-user equals only itself, since its empty array would otherwise compare equal to a
      // map granting nothing.
      if (this.isSuperUser()) return that.isSuperUser();
      if (that.isSuperUser()) return this.isSuperUser();
      int max = Math.max(permissions.length, that.permissions.length);

      // Slots are compared through getPermissions, so null, a missing slot and a zero mask are all
      // treated as equal.
      for(int i=1; i<max; ++i)
      {
        if ( !this.getPermissions(i).equals(that.getPermissions(i) ))
           return false;
      }
      return true;
    }
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Codec
//////////////////////////////////////////////////////////////////////////

  /**
   * Encode
   */
  public final void encode(DataOutput out) throws IOException
  {
    String s = encodeToString();
    out.writeUTF(s);
  }

  /**
   * Decode.
   */
  public final BObject decode(DataInput in) throws IOException
  {
    String s = in.readUTF();
    return decodeFromString(s);
  }

  /**
   * Encode to string.  Format is ID=PERM;ID=PERM;...
   */
  public final String encodeToString()
  {
    // The encoding is cached. Maps created with a given string, such as "super" and "", return
    // that string unchanged.
    if (string == null)
    {
      StringBuffer buf = new StringBuffer();
      for(int i=1, n=permissions.length; i<n; ++i)
      {
        BPermissions p = permissions[i];
        // Empty slots are left out, so maps that differ only in null or zero entries encode the
        // same way.
        if (p != null && p.getMask() != 0)
        {
          if (buf.length() > 0) buf.append(';');
          buf.append(i).append('=').append(p.encodeToString());
        }
      }
      string = buf.toString();
    }
    return string;
  }

  public final BObject decodeFromString(String s) throws IOException
  {

    // These two reserved strings map back to the shared constants, which keeps isSuperUser's
    // identity test valid after a round trip.
    if (s.equals("super")) return SUPER_USER;
    if (s.equals("")) return DEFAULT;


    BPermissions[] permissions = new BPermissions[8];
    String[] pair = TextUtil.split(s, ';');
    for(int i=0; i<pair.length; ++i)
    {
      String str = pair[i];
      int eq = str.indexOf('=');
      // A pair without '=' makes indexOf return -1, so substring throws; the same happens with a
      // non-numeric ID.
      int id = Integer.parseInt(str.substring(0, eq));
      BPermissions p = BPermissions.make(str.substring(eq+1));

      // grow the array if needed
      if (id >= permissions.length)
      {
        // Growth at least doubles the array and leaves 4 slots of headroom. For example, ID 20 in
        // a length-8 array grows it to 24.
        BPermissions[] temp = new BPermissions[Math.max(id+4, permissions.length*2)];
        System.arraycopy(permissions, 0, temp, 0, permissions.length);
        permissions = temp;
      }
      permissions[id] = p;
    }
    // The encoding is rebuilt from the decoded permissions, so equal maps encode and hash the
    // same way.
    return (BPermissionsMap)new BPermissionsMap(permissions, null).intern();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  private BPermissionsMap(BPermissions[] permissions, String string)
  {
    init();
    this.permissions = permissions;
    this.string      = string;
  }

  /**
   * Initialize transient fields.
   */
  private void init()
  {
    // Both caches start at -1 and are filled on first use.
    size = -1;    // compute
    hashCode = -1;  // compute
  }


//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private BPermissions[] permissions;
  private int size;
  private String string;
  private int hashCode;

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BPermissionsMap.class); 
  public final Type getType() { return TYPE; }

}
