package com.tridium.eas.api;

import com.tridium.eas.util.Alg;
import com.tridium.eas.util.Comparator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Group is a collection of Points. Every group has a collection of properties.
 * Userid is a Userid associated with the Group. </p>
 *
 */

public class Group extends EasObject
{
  /**@status
   * Error codes of the group edit operations.
   */
  public static final int                   STATUS_OK     =  0;      // 0   No Error
  public static final int      NON_UNIQUE_NAME        = -1;      // 1   Group Name is not unique
  public static final int  NOT_A_VALID_GROUP      = -2;      // 2   Not a valid Group (new group & updating non-existent group & etc.)
  public static final int               BAD_SQL      = -3;      // 3   Bad SQL Statement
  public static final int  ERR_MULTIPLE_UPDATES   = -4;      // 4   Update old scheme affects more than 1 row
  public static final int  ERR_UPDATE_COUNT       = -5;      // 5   int != 1 during update
  public static final int                NOT_FOUND     = -6;      // 6   int not found

  /**
   *
   * Constant that specifies type of intersection of group members: none
   */

  public static final char      ISECT_NONE = 'N';

  /**
   *
   * Constant that specifies type of intersection of group members:
   * join
   */

  public static final char      ISECT_JOIN = 'A';

  /**
   *
   * Constant that specifies type of intersection of group members:
   * union
   */

  public static final char  ISECT_UNION  = 'X';

  /**
   *
   * Constant that specifies type of the group: Site
   */

  public static final char      TYPE_SITE = 'P';

  /**
   *
   * Constant that specifies type of the group: StaticGroup
   * A static group has all its members explicitly listed.
   */

  public static final char      TYPE_STATIC = 'S';

  /**
   *
   * Constant that specifies type of the group: DynamicGroup
   * A dynamic group has a query associated and lists of points changing over the time.
   */

  public static final char      TYPE_DYNAMIC = 'D';


  private String                  name;
  private String                  user;
  private char                    type;
  private boolean                 hidden;
  private Vector           parents = new Vector(0);
  private int              parentsCount;
  private boolean          parentsLoaded = false;
  private Vector           children = new Vector(0);
  private int              childrenCount;
  private boolean          childrenLoaded = false;
  private Vector           properties = new Vector(0);
  private boolean          propertiesLoaded = false;
  private int              propertiesCount;
  private Vector           linkedDataPoints = new Vector(0);
  private boolean          linkedDataPointsLoaded = false;
  private int              linkedDataPointsCount;
  private int               isect = ISECT_NONE;


  /**
   * A group built from only an id has no fields yet. Marking it out of date makes the first getter
   * load it from the database.
   */
  protected Group(int id, EasSession s) { super(id, s); status.setOutofdate(true); }

  protected Group(int id, String name, String user, char type, boolean hidden, boolean loaded, EasSession s)
  {
    super(id, s);
    this.name = name;
    this.user = user;
    this.type = type;
    this.hidden = hidden;
    // With loaded false, the given fields are only provisional and are reloaded on first access.
    if (!loaded) status.setOutofdate(true);
  }


  /**
   * Compares two Group objects. Two Groups are equal iff their Id are equal.
   * @param obj Object against which to compare this Group
   */

  public boolean equals(Object obj)
  {
    // Two Groups are equal when their ids match, whatever their subtype or loaded state.
    if (obj instanceof Group)
    {
      Group gr = (Group)obj;
      return (id == ((Group)obj).id);
    }
    else return super.equals(obj);
  }


  public static Group create(String name, char type, EasSession s)
  {
    return create(name, "", type, s);
  }

  public static Group create(String name, String user, char type, EasSession s)
  {
    // The id from session.getNewId is provisional. save replaces it with the id the database
    // assigns when the insert happens.
    int id = s.getNewId();
    Group group = null;
    switch (type)
    {
      case TYPE_STATIC:
        group = new StaticGroup(id, name, user, type, false, true, s);
        break;
      case TYPE_DYNAMIC:
        group = new DynGroup(id, name, user, type, false, true, s);
        break;
      case TYPE_SITE:
        group = new Site(id, name, user, type, false, true, s);
    }
    group.status.setInserted(true);
    // session.get may return an instance the session already holds, so callers must use the
    // returned object.
    return ((Group)s.get(group));
  }

  /**
   * Makes up a Group object with the id especified
   * @param id Group ID
   * @param s EasSession
   */

  public static Group get(long id, EasSession s)
                      throws EasException
  {
    // The long id is narrowed with an int cast, keeping only its low 32 bits.
    return get((int)id, s);
  }

  /**
   *
   * Makes up a Group object with the id especified
   * @param id Group ID
   * @param s EasSession
   */

  public static Group get(int id, EasSession s)
                      throws EasException
  {
    if (s == null) s = Manager.get();
    Group group = new Group(id, s);
    // A cached instance is returned as is, without reloading.
    Group tmp = (Group)s.cached(group);
    if (tmp != null) return tmp;
    // The temporary plain Group only reads the stored fields. The returned object is a
    // StaticGroup, DynGroup or Site built from them.
    group.load(true);
    return get(group.id, group.name, group.user, group.type,
      group.hidden, true, s);
  }

  /**
   *
   * Makes up initialised Group object.
   * @param id Group ID
   * @param s EasSession
   * @param loaded boolean: specifies if the group object must be initialized.
   */

  public static Group get(int id, String name, String user, char type,
                          boolean hidden, boolean loaded, EasSession s)
  {
    if (s == null) s = Manager.get();
    Group group = null;
    switch (type)
    {
      case TYPE_STATIC:
        group = new StaticGroup(id, name, user, type, hidden, loaded, s);
        break;
      case TYPE_DYNAMIC:
        group = new DynGroup(id, name, user, type, hidden, loaded, s);
        break;
      case TYPE_SITE:
        group = new Site(id, name, user, type, hidden, loaded, s);
    }
    Group tmp = (Group)s.get(group);
    // If the session already held a different instance and the fields passed in are authoritative,
    // they are copied onto that instance so that the cache reflects them.
    if (loaded && tmp != group)
    {
      tmp.name = name; tmp.user = user; tmp.type = type; tmp.hidden = hidden;
    }
    return tmp;
  }

  /**
   *
   * Makes up initialised Group object.
   * @param name Group Name
   * @param s EasSession
   */

  public static Group get(String name, EasSession s)
                      throws EasException
  {
    return s.getGroupExec().getByName(name, s.getUserName());
  }

  /**
   *
   * Reloads the fields of this Group from the database when they are out of date
   * or when overwrite is set.
   */

  public void load(boolean overwrite)
         throws EasException
  {
    // A temporary group has no database row, so nothing is loaded.
    if (isTemporary()) return;
    if (overwrite || status.isOutofdate())
    {
      // A reload that is only due to staleness would overwrite unsaved local edits, so it is
      // refused rather than merged.
      if (!overwrite && status.isModified())
        throw new EasException("merge not supported");
      Group tmp = session.getGroupExec().load(id, session.getUserName());
      if (tmp == null)
        throw new EasException("object doesn't exist in the database");
      // If the executor returned this very object, the fields are already in place.
      if (tmp != this)
      {
        name = tmp.name; user = tmp.user; type = tmp.type; hidden = tmp.hidden;
      }
      status.setOutofdate(false);
    }
  }

  /**
   * Marks this Group as to be removed.
   */

  public void remove()
         throws EasException
  {
    status.setRemoved(true);
  }

  /**
   *
   * Creates a public StaticGroup object with specified name; userId is not used.
   * @param name String Group Name
   * @param userId String Group User Id
   */

  public static Group createStaticGroup(String name, String userId)
         throws EasException
  {
    return create(name, "", TYPE_STATIC, Manager.get());
  }

  /**
   *
   * Creates a StaticGroup object with specified name and userId.
   * @param name String Group Name
   * @param userId String Group User Id
   * @param s EasSession
   */

  public static Group createStaticGroup(String name, String userId, EasSession s)
         throws EasException
  {
    return create(name, userId, TYPE_STATIC, s);
  }


  public String getName()
  {
    // Load failures are swallowed here, so getName and toString return null instead of throwing.
    try { load(false); } catch (EasException ex) { return null; }
    return name;
  }

  public String getUserId()
         throws EasException
  {
    load(false);
    return user;
  }

  public void setUserId(String userId)
         throws EasException
  {
    load(false);
      // The group is marked modified only on a real change. A null userId throws
      // NullPointerException.
      if (isInitialized() && !userId.equals(user))
      {
        status.setModified(true);
        user = userId;
      }
  }

  /**
   * A group with a null or blank user is public.
   */
  public boolean isPublic()
         throws EasException { return (getUserId() == null || getUserId().trim().length() == 0); }

  public String toString() { return getName(); }

  public boolean isHidden()
         throws EasException
  {
    load(false);
    return hidden;
  }

  public void changeName(String name)
         throws EasException
  {
    load(false);
    if (isInitialized())
    {
      // A null, blank or unchanged name is ignored and leaves the status untouched.
      if (name == null || name.trim().length()==0 || name.equals(this.name)) return;
      status.setModified(true);
      this.name = name;
    }
  }


/**
   *
   * @return character specifying the type of the Group
   */

  public int getType()
         throws EasException
  {
    load(false);
    return type;
  }

  /**
   *
   * Returns the groups of the specified type visible to the session user.
   * @param type char Group type
   * @param s EasSession
   * @return Group [] groups of that type
   */

  public static Group[] getGroups(char type, EasSession s)
  {
    Vector vec = s.getGroupExec().getGroups(type, s.getUserName());
    int count = vec == null ? 0 :  vec.size();
    Group groups[] = new Group[count];
    // The loop fills from the last index down. A null vector yields an empty array.
    for (int i = count; --i >= 0;) groups[i] = (Group)vec.elementAt(i);
    return (groups);
  }

  /**
   *
   * Sets the way Group members (Points) participate in queries.
   * @param type int: specifies if the Group itself must participate,at what way.
   */

  public void setIsectType(int type)
  {
    isect = type;
  }

  /**
   *
   * retrieves The way Group members (Points) participate in queries.
   * @return type int: specifies if the Group itself must participate, at what way.
   */

  public int getIsectType()
  {
    return isect;
  }

  /**
   *
   * Retrieves the collection of Points making the group.
   * Retrieves the intersection of Points specified by the group members.
   * Depending on the method setIsectType(...) encodes either intersection
   * or union of the co-grand-children of the group members.
   * @return Group [] Intersection of member collections
   */

  public Group[] getIntersection()
         throws EasException
  {
    Group members[] = getChildren();
    // ISECT_NONE hands back the direct children unchanged. getJoin and getUnion instead work on
    // the children of those children.
    if (members == null || getIsectType() == ISECT_NONE) return members;
    if (getIsectType() == ISECT_JOIN) return getJoin(members);
    return getUnion(members);
  }

  /**
   *
   * Collects every child of the given groups, each one once.
   * @param gIds Group [] collection of children
   */

  private Group[] getJoin(Group [] gIds)
          throws EasException
  {
    // Despite its name, this collects every child of every member group. The Hashtable is keyed by
    // the Group itself, so a child reached through several members appears only once. Null members
    // and members without children are skipped.
    if (gIds == null) return null;
    Hashtable ht = new Hashtable();
    for (int i = gIds.length; --i >= 0;)
    {
      if (gIds[i] == null) continue;
      Group [] pIds = gIds[i].getChildren();
      if (pIds == null) continue;
      for (int j = pIds.length; --j >= 0;) ht.put(pIds[j], pIds[j]);
    }
    int count = ht.size();
    Group [] gids = new Group[count];
    Enumeration en = ht.elements();
    while (en.hasMoreElements()) gids[--count] = (Group)en.nextElement();
    return gids;
  }

  /**
   *
   * Collects the children shared by all the given groups.
   * Returns null if any group is null or has no children.
   * @param gIds Group [] collection of children
   */

  private Group[] getUnion(Group [] gIds)
          throws EasException
  {
    // Despite its name, this returns only the children shared by every group in gIds, which is the
    // opposite of getJoin. A null member or a member with no children makes the shared set empty,
    // so null is returned at once.
    if (gIds == null) return null;
    // all counts the children whose tally has reached gIds.length, so it is the exact size of the
    // result array. With three groups, a child seen three times brings all from 0 to 1.
    Hashtable hp = new Hashtable(); int all = 0;
    for (int i = gIds.length; --i >= 0;)
    {
      if (gIds[i] == null) return null;
      Group [] pIds = gIds[i].getChildren();
      if (pIds == null || pIds.length == 0) return null;
      for (int j = pIds.length; --j >= 0;)
      {
        Group pId = pIds[j];
        Count ct = (Count)hp.get(pId);
        if (ct == null)
        {
          hp.put(pId, new Count(pId, 1));
          // With a single group, the first sighting already reaches the full count of 1, and the
          // else branch is never taken for that child.
          if (gIds.length == 1) ++all;
        }
        else
        {
          ++ct.n;
          // The test is equality rather than >=, so each child adds to all once, when its tally
          // first reaches the number of groups.
          if (ct.n == gIds.length) ++all;
        }
      }
    }
    int count = all;
    Group [] gids = new Group[count];
    // When no child is shared, the result is an empty array rather than null.
    if (all > 0)
    {
      Enumeration en = hp.elements();
      while (en.hasMoreElements())
      {
        Count ct = (Count)en.nextElement();
        // count runs down from all, so the array is filled from the end. Its order follows the
        // Hashtable enumeration and is not sorted.
        if (ct.n == gIds.length) gids[--count] = ct.gid;
      }
    }
    return gids;
  }

  /**
   * Returns the current collection of this group's children.
   * Ignores children marked as to be removed.
   * @return Group [] group's children
   */

  public Group[]  getChildren()
  {
    loadChildren(false);
    // The array is sized by childrenCount, which counts only entries not marked removed. It must
    // stay in step with the vector or the copy below will overflow or leave nulls.
    Group[] children = new Group[childrenCount];
    int j=0;
    for (int i = 0; i < this.children.size(); ++i)
    {
      Ch c = (Ch)this.children.elementAt(i);
      if (!c.isRemoved()) children[j++] = c.id;
    }
    return children;
  }

  /**
   * Adds several children to this group.
   * Inserts the children sequentially.
   * @param gcIds Group [] groups to add to collection of children.
   */

  public void addChildren(Group[] gcIds)
         throws EasException
  {
    for (int i = 0; i < gcIds.length; ++i) addChild(gcIds[i], 0);
  }

  /**
   * Appends a new child to this group.
   * A child is not to be inserted if it already a member of the group.
   * The child sequence number is ignored.
   * @param gId proposed child
   * @param num insertion position
   */

  public void addChild(Group gId, int num) throws EasException
  {
    addChild(gId);
  }

  /**
   * Appends a new child to this group.
   * A child is not to be inserted if it already a member of the group.
   * @param c proposed child
   */

  public void addChild(Group c)
         throws EasException
  {
    if (!isInitialized()) throw new EasException("Can't add to uninitialized group");
    if (!c.isInitialized()) throw new EasException("Can't add an uninitialized group");
    loadChildren(false);
    Ch ci = (Ch)Alg.find(children, new Ch(this, c), new ChCmp());
    boolean add = false;
    if (ci == null)
    {
      // A new entry gets seq 0 and is marked inserted, so save writes the link row.
      ci = new Ch(this, c, 0);
      ci.setInserted(true);
      children.addElement(ci);
      add = true;
      ++childrenCount;
    }
    else if (ci.isRemoved()) { ci.setRemoved(false); ++childrenCount; add = true; }
    // This calls back into the child's addParent, which in turn calls addChild here. The entry
    // already exists and is not removed, so add stays false and the mutual calls end after one
    // round trip.
    if (add) c.addParent(this);
  }

  /**
   * Removes all children from the group.
   */

  public void remChildren()
  {
    loadChildren(false);
    for (int i = 0; i < children.size(); ++i)
    {
      Ch c = (Ch)children.elementAt(i);
      if (c==null) continue;
      if (c.isInserted())
      {
        // removeElement shifts the later entries down by one, so i is stepped back to avoid
        // skipping the next entry.
        children.removeElement(c); --childrenCount; --i;
      }
      else if (!c.isRemoved())
      {
        c.setRemoved(true); --childrenCount;
      }
    }
  }

  /**
   * Removes a specified child from the group, if any.
   * @param gcId the proposed group child for removal
   */

  public void remChild(Group gcId)
  {
    if (!isInitialized() || !gcId.isInitialized()) return;
    loadChildren(false);
    Ch ci = (Ch)Alg.find(children, new Ch(this, gcId), new ChCmp());
    boolean rem = false;
    if (ci != null)
    {
      // An entry inserted since the last load was never written, so it is dropped outright. A
      // stored entry is only marked removed, so that save can delete it from the database.
      if (ci.isInserted()) { children.removeElement(ci); rem = true; --childrenCount; }
      else if (!ci.isRemoved()) { ci.setRemoved(true); rem = true; --childrenCount; }
    }
    // The child's remParent calls remChild here again. The entry is then already removed, or gone
    // if it was only inserted, so rem is false and the recursion stops.
    if (rem) gcId.remParent(this);
  }

  /**
   * Restore a specified child of the group, if any.
   */

  private void restoreChild(Group gcId)
  {
    loadChildren(false);
    Ch ci = (Ch)Alg.find(children, new Ch(this, gcId), new ChCmp());
    if (ci != null)
    {
      // Restoring undoes pending edits. An inserted entry disappears and a removed one becomes
      // current and counted again.
      if (ci.isInserted()) { children.removeElement(ci); --childrenCount; }
      else if (ci.isRemoved()) { ci.setCurrent(); ++childrenCount; }
    }
  }

  /**
   * Restore a specified parent of the group, if any.
   */

  private void restoreParent(Group c)
  {
    loadParents(false);
    Ch ci = (Ch)Alg.find(parents, new Ch(this, c), new ChCmp());
    if (ci != null)
    {
      if (ci.isInserted()) { parents.removeElement(ci); --parentsCount; }
      else if (ci.isRemoved()) { ci.setCurrent(); ++parentsCount; }
    }
  }

  /**
   * Restores all the group's children.
   * Setting current the children marked as inserted or removed.
   */

  public void restoreChildren()
  {
    loadChildren(false);
    for (int i = 0; i < children.size(); ++i)
    {
      Ch c = (Ch)children.elementAt(i);
      c.id.restoreParent(this);
      if (c.isInserted())
      {
        // The child's side of the link is restored first, while this entry still exists. The
        // inserted entry is then dropped and i is stepped back because the vector shrank.
        children.removeElementAt(i--); --childrenCount;
      }
      else if (c.isRemoved())
      {
        c.setCurrent(); ++childrenCount;
      }
    }
  }

  /**
   * Restores all the group's parents.
   * Setting current the parents marked as inserted or removed.
   */

  public void restoreParents()
  {
    loadParents(false);
    for (int i = 0; i < parents.size(); ++i)
    {
      Ch c = (Ch)parents.elementAt(i);
      // This restores the parent's matching child entry before this entry is reset, keeping both
      // directions of the link consistent.
      c.id.restoreChild(this);
      if (c.isInserted())
      {
        parents.removeElementAt(i--); --parentsCount;
      }
      else if (c.isRemoved())
      {
        c.setCurrent(); ++parentsCount;
      }
    }
  }

  /**
   * Loads all children of this Group from the database, unless they are
   * already loaded and overwrite is not set.
   */

  private void loadChildren(boolean overwrite)
  {
    if (!overwrite && childrenLoaded) return;
    if (isInitialized())
    {
      Vector vec = session.getGroupExec().loadChildren(this.id, session.getUserName());
      // The vector is replaced wholesale, so any unsaved child edits are discarded when overwrite
      // is set. Each entry gets its load position as seq.
      childrenCount = vec.size();
      children.setSize(childrenCount);
      for (int i = 0; i < childrenCount; ++i)
      {
        children.setElementAt(new Ch(this, (Group)vec.elementAt(i), i), i);
      }
      childrenLoaded = true;
    }
  }

  /**
   * Returns the current collection of this group's parents.
   * Ignores parents marked as to be removed.
   * @return Group [] group's parents
   */

  public Group[]  getParents()
  {
    loadParents(false);
    Group[] parents = new Group[parentsCount];
    for (int i = 0, j=0; i < this.parents.size(); ++i)
    {
      Ch c = (Ch)this.parents.elementAt(i);
      if (!c.isRemoved()) parents[j++] = c.id;
    }
    return parents;
  }

  /**
   * Adds several parents to this group.
   * Inserts the parents.
   * @param gPIds Group [] groups to add to collection of parents.
   */

  public void addParents(Group[] gPIds)
         throws EasException
  {
    for (int i = 0; i < gPIds.length; ++i) addParent(gPIds[i]);
  }

  /**
   * Appends a new parent to this group.
   * A parent is not to be inserted if it already a member of the group.
   * @param gPId proposed parent
   */

  public void addParent(Group gPId)
         throws EasException
  {
    if (!isInitialized()) throw new EasException("Can't add to uninitialized group");
    if (!gPId.isInitialized()) throw new EasException("Can't add an uninitialized group");
    loadParents(false);
    Ch ci = (Ch)Alg.find(parents, new Ch(this, gPId), new ChCmp());
    boolean add = false;
    if (ci == null)
    {
      ci = new Ch(this, gPId, 0);
      ci.setInserted(true);
      parents.addElement(ci);
      ++parentsCount;
      add = true;
    }
    else if (ci.isRemoved())
    {
      ci.setRemoved(false);
      ++parentsCount;
      add = true;
    }
    // This mirrors addChild. The reverse call finds this group already listed as a child and does
    // not call back again.
    if (add) gPId.addChild(this, 0);
  }

  /**
   * Removes all parents from the group.
   */

  public void remParents()
  {
    loadParents(false);
    for (int i = 0; i < parents.size(); ++i)
    {
      Ch p = (Ch)parents.elementAt(i);
      if (p==null) continue;
      if (p.isInserted())
      {
        parents.removeElement(p); --parentsCount; --i;
      }
      else if (!p.isRemoved())
      {
        p.setRemoved(true); --parentsCount;
      }
    }
  }

  /**
   * Removes a specified parent from the group, if any.
   * @param gPId the proposed group parent for removal
   */

  public void remParent(Group gPId)
  {
    if (!isInitialized() || !gPId.isInitialized()) return;
    loadParents(false);
    Ch ci = (Ch)Alg.find(parents, new Ch(this, gPId), new ChCmp());
    boolean rem = false;
    if (ci != null)
    {
      if (ci.isInserted()) { parents.removeElement(ci); rem = true; --parentsCount; }
      else if (!ci.isRemoved()) { ci.setRemoved(true); rem = true; --parentsCount; }
    }
    // The parent's remChild finds this group's entry already dropped or marked removed and does
    // not call back.
    if (rem) gPId.remChild(this);
  }

  /**
   * Loads all parents of this Group.
   */

  private void loadParents(boolean overwrite)
  {
    if (!overwrite && parentsLoaded) return;
    if (isInitialized())
    {
      Vector vec = session.getGroupExec().getParents(this.id, session.getUserName());
      // A null result from the executor gives an empty parent list.
      parentsCount = vec == null ? 0 : vec.size();
      parents.setSize(parentsCount);
      for (int i = 0; i < parentsCount; ++i)
      {
        parents.setElementAt(new Ch(this, (Group)vec.elementAt(i), i), i);
      }
      parentsLoaded = true;
    }
  }

  /**
   * Loads the properties of this group from the database, unless they are
   * already loaded and overwrite is not set.
   */

  public void loadProperties(boolean overwrite)
  {
    if (!overwrite && propertiesLoaded) return;
    if (isInitialized())
    {
      String[] names = session.getGroupExec().getPropertyNames(this.id, session.getUserName());
      // Each property is fetched separately by name, so loading costs one executor call per
      // property after the name list.
      propertiesCount = names.length;
      properties.setSize(propertiesCount);
      for (int i = 0; i < propertiesCount; ++i)
      {
        properties.setElementAt(
          new Pr(this, session.getGroupExec().getProperty(this, names[i], 
                                                     session.getUserName()), i), i);
      }
      propertiesLoaded = true;
    }
  }

  /**
   * Returns the group's current list of property names, associated with this group.
   * @return String [] property names
   */

  public String[] getPropertyNames()
         throws EasException
  {
    if (isInitialized())
    {
      loadProperties(false);
      String[] pn = new String[propertiesCount];
      for (int i = 0, j = 0; i < properties.size(); ++i)
      {
        Pr p = (Pr)properties.elementAt(i);
        // pn is sized by propertiesCount, which excludes removed entries.
        if (!p.isRemoved()) pn[j++] = p.id.getName();
      }
      return pn;
    }
    else
      throw new EasException("Non-initialized group");
  }

  /**
   * Retrieves the property for this group having the name specified.
   * If there is no property having the name proposed, returns null.
   * @param n String proposed name of the property
   * @return Property having the name specified.
   */

  public Property getProperty(String n)
  {
    if (isInitialized())
    {
      loadProperties(false);
      // PrCmp accepts a bare String as the search key and compares it with each property's name.
      Pr p = (Pr)Alg.find(properties, n, new PrCmp());
      if (p == null) return null;
      // A property marked removed is reported as absent.
      if (!p.isRemoved()) return p.id;
    }
    return null;
  }

  /**
   * Adds the property proposed to the group. If a property with the same
   * name was removed, it is restored; otherwise a duplicate name is an error.
   * @param p the property to add.
   */

  public void addProperty(Property p)
         throws EasException
  {
    if (isInitialized())
    {
      loadProperties(false);
      Pr pi = (Pr)Alg.find(properties, p, new PrCmp());
      if (pi == null)
      {
        // The new property is bound to this group before it is recorded as inserted.
        pi = new Pr(this, p); p.setGroup(this, p); 
        pi.setInserted(true);
        properties.addElement(pi); ++propertiesCount;
      }
      else
      {
        // A property with the same name that is pending removal is revived. Any other existing
        // name is rejected.
        if (pi.isRemoved()) { pi.setRemoved(false); ++propertiesCount; }
        else
          throw new EasException("Property name must be unique within a group");
      }
    }
  }

  /**
   * Removes from the group the property specified by the name.
   * @param pn the name of the property to remove.
   */

  public void remProperty(String pn)
  {
    if (isInitialized())
    {
      loadProperties(false);
      Pr pi = (Pr)Alg.find(properties, pn, new PrCmp());
      if (pi != null)
      {
        if (pi.isInserted()) { properties.removeElement(pi); --propertiesCount; }
        else if (!pi.isRemoved()) { pi.setRemoved(true); --propertiesCount; }
      }
    }
  }

  /**
   * Marks the property associated with this group as modified.
   * @param np Property the changed property;
   *        its name is used to search for the property within the group
   */

  public void changeProperty(Property np)
          throws EasException
  {
    // A property bound to another group is rejected. An unbound one is accepted and bound below.
    if (np.getGroup() != null && np.getGroup() != this)
      throw new EasException("The property doesn't belong to the group");
    if (!isInitialized())
      throw new EasException("not initialized group ");
    loadProperties(false);
    Pr pi = (Pr)Alg.find(properties, np, new PrCmp());
    // The lookup is by name, so a different Property object with the same name is a clash. No
    // match means the name was changed after loading.
    if (pi != null && pi.id != np)
      throw new EasException("Property name must be unique within a group");
    if (pi == null)
      throw new EasException("Property name can not be changed");
    else if (pi.isRemoved())
      throw new EasException("Property was removed from the group");
    if (np.getGroup() == null) np.setGroup(this, np);
    pi.setModified(true);
  }

  /**
   * Loads the data points linked to this group.
   */

  public void loadLinkedDataPoints(boolean overwrite)
  {
    if (!overwrite && linkedDataPointsLoaded) return;
    if (isInitialized())
    {
      Vector result = session.getDataPointExec().getGroupDataPoints(this.getId());
      linkedDataPointsCount = result.size();
      linkedDataPoints.setSize(linkedDataPointsCount);
      for (int i = 0; i < linkedDataPointsCount; ++i)
      {
        linkedDataPoints.setElementAt(
          new Dp(this, (DataPoint)result.elementAt(i)), i);
      }
      linkedDataPointsLoaded = true;
    }
  }

  /**
   * Adds the DataPoint proposed to the Group linking the items.
   * @param p the point to add.
   */

  public void linkDataPoint(DataPoint p)
         throws EasException
  {
    if (isInitialized())
    {
      loadLinkedDataPoints(false);
      Dp pi = (Dp)Alg.find(linkedDataPoints, p, new DpCmp());
      boolean add = false;
      if (pi == null)
      {
        pi = new Dp(this, p);
        pi.setInserted(true);
        linkedDataPoints.addElement(pi);
        ++linkedDataPointsCount;
        add = true;
      }
      else if (pi.isRemoved())
      {
        pi.setRemoved(false);
        ++linkedDataPointsCount;
        add = true;
      }
      // This notifies the data point so that it records the reverse link.
      if (add) p.linkGroup(this);
    }
  }

  /**
   * Unlinks the specified DataPoint from this Group.
   * @param p the point to unlink.
   */

  public void unlinkDataPoint(DataPoint p)
  {
    loadLinkedDataPoints(false);
    Dp pi = (Dp)Alg.find(linkedDataPoints, p, new DpCmp());
    boolean del = false;
    if (pi != null)
    {
      // A link added since loading is simply forgotten. A stored one is marked removed, for save
      // to delete.
      if (pi.isInserted()) { linkedDataPoints.removeElement(pi);
                                              --linkedDataPointsCount; del = true; }
      else if (!pi.isRemoved())
      {
        pi.setRemoved(true); --linkedDataPointsCount; del = true;
      }
    }
    if (del) p.unlinkGroup(this);
  }

  /**
   * Retrieves the DataPoints linked to the group.
   * Returns the linked DataPoints which are not marked as removed.
   * @return DataPoint []: the linked points
   */

  public DataPoint[] getLinkedDataPoints()
  {
    loadLinkedDataPoints(false);
    // The array is sized by the count of entries not marked removed.
    DataPoint[] dps = new DataPoint[linkedDataPointsCount];
    for (int i = 0, j = 0; i < linkedDataPoints.size(); ++i)
    {
      Dp dpi = (Dp)linkedDataPoints.elementAt(i);
      if (!dpi.isRemoved()) dps[j++] = dpi.id;
    }
    return dps;
  }

  /**
   * Calls save with update operation.
   */

  public void save()
         throws EasException { save(-1, true); }

  /**
   * Saves self in the database under the oper specified.
   * @param oper int: the operation being done.
   * @param separately boolean: dependently saves the object on the components level.
   */

  public void save(int oper, boolean separately)
         throws EasException
  {
    // Each bit of oper selects a part to write. 1 is the group record, 0x20 the children, 0x10 the
    // parents, 0x40 the properties and 4 the linked data points. save() passes -1, which sets
    // every bit.
    boolean changedChildren = false;
    if ((oper & 1) != 0) // group record
    {
      if (status.isRemoved()) // to be removed
      {
        session.remove(this);
        session.getGroupExec().remove(id, session.getUserName());
      }
      else if (status.isInserted()) // to be inserted
      {
        // The id from the database replaces the one taken from session.getNewId in create.
        // session.get then registers this object under the new id.
        id = session.getGroupExec().create(name, type, user, session.getUserName());
        if (id == -1) throw new EasException("Can't create new group in the database.");
        session.get(this); status.setCurrent();
      }
      else if (status.isModified())
      session.getGroupExec().update(id, name, user, session.getUserName());
      // This runs for every branch, so a removed group is also left with a current status after
      // its delete.
      status.setCurrent();
    }
    if ((oper & 0x20) != 0)
    {
      // children
      for (int i = 0; i < children.size(); ++i)
      {
        Ch c = (Ch)children.elementAt(i);
        if (c.isRemoved()) // to be removed
        {          
          if (separately)
          {
            // When separately is false, the SQL is not issued here because the caller writes the
            // link itself. The entry is still treated as changed so that the vector is compacted
            // below.
            session.getGroupExec().remChild(id, c.id.getId(), session.getUserName());
            // Only the child's parents are saved (bit 16), with separately false. The child then
            // drops its own removed entry without issuing the same remChild call a second time.
            c.id.save(16, false);
          }
          changedChildren = true;
        }
        else if (c.isInserted()) // to be inserted
        {
          if (separately)
          {
            // The child record is saved first, so a newly inserted child has its database id
            // before the link row refers to it.
            c.id.save(1, true);
            session.getGroupExec().addChild(id, c.id.getId(), c.seq, session.getUserName());
            // This settles the child's parent entry for the same link without writing it twice.
            c.id.save(16, false);
          }
          c.setCurrent();
        }
        else if (c.isModified()) // modified
        {
          c.setCurrent();
        }
      }
    }
    // Entries marked removed are now deleted in the database, so they are dropped from memory.
    // childrenCount already excludes them and serves only as the initial capacity.
    if (changedChildren)
    {
      Vector v = new Vector(childrenCount);
      for (int i = 0; i < children.size(); ++i)
      {
        Ch c = (Ch)children.elementAt(i);
        if (!c.isRemoved()) v.addElement(c);
      }
      children = v;
    }
    boolean rc = false;
    if ((oper & 0x10) != 0)
    {
      // parents
      for (int i = 0; i < parents.size(); ++i)
      {
        Ch p = (Ch)parents.elementAt(i);
        if (p.isRemoved()) // to be removed
        {
          if (separately)
          {
            session.getGroupExec().remChild(p.id.getId(), id, session.getUserName());
            p.id.save(32, false);
          }
          rc = true;
        }
        else if (p.isInserted()) // to be inserted
        {
          if (separately)
          {
            p.id.save(1, true);
            // A link added from the parent side is always written with sequence 0.
            session.getGroupExec().addChild(p.id.getId(), id, 0, session.getUserName());
            p.id.save(32, false);
          }
          p.setCurrent();
        }
      }
    }
    if (rc)
    {
      Vector v = new Vector(parentsCount);
      for (int i = 0; i < parents.size(); ++i)
      {
        Ch p = (Ch)parents.elementAt(i);
        if (!p.isRemoved()) v.addElement(p);
      }
      parents = v;
    }
    rc = false;
    if ((oper & 0x40) != 0)
    {
      // properties
      for (int i = 0; i < properties.size(); ++i)
      {
        Pr p = (Pr)properties.elementAt(i);
        if (p.isRemoved()) // to be removed
        {
          session.getGroupExec().remProperty(getId(), p.id.getName(), session.getUserName());
          rc = true;
        }
        else if (p.isInserted()) // to be inserted
        {
          // A nonzero result from addProperty is treated as failure. Entries earlier in the loop
          // are already marked current by then.
          if (session.getGroupExec().addProperty(getId(), p.id, session.getUserName()) != 0)
            throw new EasException();
          p.setCurrent();
        }
        else if (p.isModified())
        {
          session.getGroupExec().setProperty(getId(), p.id, session.getUserName());
          p.setCurrent();
        }
      }
    }
    if (rc)
    {
      Vector v = new Vector(propertiesCount);
      for (int i = 0; i < properties.size(); ++i)
      {
        Pr p = (Pr)properties.elementAt(i);
        if (!p.isRemoved()) v.addElement(p);
      }
      properties = v;
    }
    rc = false;
    if ((oper & 4) != 0)
    {
      // linkedDataPoints
      for (int i = 0; i < linkedDataPoints.size(); ++i)
      {
        Dp dpi = (Dp)linkedDataPoints.elementAt(i);
        if (dpi.isRemoved()) // to be removed
        {
          if (separately)
          {
            session.getDataPointExec().remGroupLink(dpi.id.getId(), getId());
            // Only the data point's own record is saved here, with separately false, so the link
            // row is not removed a second time.
            dpi.id.save(1, false);
          }
          rc = true;
        }
        else if (dpi.isInserted()) // to be inserted
        {
          if (separately)
          {
            // Bit 4 with separately true saves the data point's own links. The link row is then
            // added here, and the point is saved with bit 1 only.
            dpi.id.save(4, true);
            session.getDataPointExec().addGroupLink(dpi.id.getId(), getId());
            dpi.id.save(1, false);
          }
          dpi.setCurrent();
        }
        else if (dpi.isModified()) // modified
        {
          if (separately) dpi.id.save();
          dpi.setCurrent();
        }
      }
    }
    if (rc)
    {
      Vector v = new Vector(linkedDataPointsCount);
      for (int i = 0; i < linkedDataPoints.size(); ++i)
      {
        Dp dpi = (Dp)linkedDataPoints.elementAt(i);
        if (!dpi.isRemoved()) v.addElement(dpi);
      }
      linkedDataPoints = v;
    }
  }

  /**
   * Combines the edit status of every child, property and linked data point entry into one
   * PStatus. Parents are not included.
   */
  private PStatus msStatus()
  {
    PStatus ps = new PStatus();
    ps.or(mStatus(children));
    ps.or(mStatus(properties));
    ps.or(mStatus(linkedDataPoints));
    return ps;
  }

  private PStatus mStatus(Vector v)
  {
    PStatus ps = new PStatus();
    for (int i = v.size(); --i >= 0;) ps.or((PStatus)v.elementAt(i));
    return ps;
  }


/////////////////////////////////////////////////////////////////////////////
//
//  Inner classes
//
/////////////////////////////////////////////////////////////////////////////


  /**
   * Inner class not mentioned in the interface.
   * Ch stands for a maintained group parent/child association, holding its
   * edit status and the sequence number of the child.
   */

  private static class Ch extends PStatus
  {
    /**
     * id holds the related Group, not a numeric id. seq is its position when loaded, or 0 when it
     * was added.
     */
    public Group    id;
    public int     seq;

    public Ch(Group parent, Group c, int seq)
    {
      owner = parent; id = c; this.seq = seq;
    }
    public Ch(Group parent, Group c)
    {
      owner = parent; id = c; seq = 0;
    }

    private final Group owner;
  }

  /**
   * Tallies how many of the given groups list gid as a child, for getUnion.
   */
  private class Count
  {
    public Count(Group g, int n) { gid = g; this.n = n; }

    Group gid; int n;
  }


  /**
   * A matching id returns 0 before seq is looked at. Alg.find therefore locates an entry by group
   * id alone, even though new search keys carry seq 0 and loaded entries carry their load
   * position.
   */
  private class ChCmp implements Comparator
  {
    public int compare(Object k1, Object k2)
    {
      Group v1 = ((Ch)k1).id; Group v2 = ((Ch)k2).id;
      if (v1.getId() == v2.getId()) return 0;
      if (((Ch)k1).seq > ((Ch)k2).seq) return 1;
      if (((Ch)k1).seq < ((Ch)k2).seq) return -1;
      if (v1.getId() > v2.getId()) return 1;
      if (v1.getId() < v2.getId()) return -1;
      return 0;
    }
  }

  private static class Dp extends PStatus
  {
    public Dp(Group g, DataPoint d){ owner = g; id = d; }
    public DataPoint id;

    private final Group owner;
  }

  private class DpCmp implements Comparator
  {
    /**
     * The Dp's DataPoint is compared with the raw key passed to Alg.find, which here is the
     * DataPoint itself.
     */
    public int compare(Object k1, Object k2) { return (((Dp)k1).id.compareTo(k2)); }
  }

  private static class Pr extends PStatus
  {
    public Pr(Group g, Property p, int s) { owner = g; id = p; seq = s; }
    public Pr(Group g, Property p) { owner = g; id = p; seq = 0; }
    public Property id; public int seq;

    private final Group owner;
  }

  private class PrCmp implements Comparator
  {
    /**
     * k2 may be a String name, a Property or a Pr. All three are reduced to a name, and entries
     * are ordered and matched by name alone.
     */
    public int compare(Object k1, Object k2)
    {
      String rn = null;
      if (k2 instanceof String) rn = (String)k2;
      else if (k2 instanceof Property) rn = ((Property)k2).getName();
      else rn = ((Pr)k2).id.getName();
      return (((Pr)k1).id.getName().compareTo(rn));
    }
  }

}
