/*
 * A group whose children are computed from a list of field conditions as well as from stored
 * links. Fields are loaded lazily through the DynGroupExec that Manager supplies. The same
 * executor turns the field list into child groups, sub-groups and a level count. getChildren and
 * getDirectChildren put those computed groups after the children the base Group reports;
 * getChildren also drops hidden entries and descends through a hidden DynGroup.
 */
package com.tridium.eas.api;

import com.tridium.eas.util.Alg;
import com.tridium.eas.util.Comparator;

import java.util.Vector;

public class DynGroup extends Group
{
  /**
   * Orders fields by rank, where a group field adds 4 and a where field adds 2. Plain fields
   * therefore come first, then where-only, then group-only, then both; equal ranks fall back to
   * seq, then to name.
   */
  private class FldComparator implements Comparator
  {
    public int compare(Object a, Object b)
    {
      DynGroupFld fa = (DynGroupFld)a, fb = (DynGroupFld)b;
      int ra = (fa.isGroup() ? 4 : 0) + (fa.isWhere() ? 2 : 0);
      int rb = (fb.isGroup() ? 4 : 0) + (fb.isWhere() ? 2 : 0);
      if (ra > rb) return 1;
      if (ra < rb) return -1;
      if (fa.seq > fb.seq)
        return 1;
      if (fa.seq < fb.seq)
        return -1;
      return fa.name.compareTo(fb.name);
    }
  }

  private Vector fldv;
  /**
   * True once fldv holds the current fields. The session constructor starts it true with an empty
   * vector, so fields added there are never replaced by a server load.
   */
  private boolean fieldsLoaded;

  public DynGroup(EasSession session)
  {
    super(-1, session);
    this.fldv = new Vector();
    fieldsLoaded = true;
  }

  protected DynGroup(int id, String name, String user, char type, boolean hidden, boolean initialized, EasSession session)
  {
    super(id, name, user, type, hidden, initialized, session);
    fieldsLoaded = false;
  }

  protected DynGroup(int id, EasSession session)
  {
    super(id, session);
    fieldsLoaded = false;
  }

  public int getType()
  {
    return 'D';
  }

  public String getName()
  {
    // An uninitialized group takes its name from the value of its last group field.
    return isInitialized() ? super.getName() : levelName();
  }

  public static Group[] getGroups(EasSession session)
  {
    return getGroups('D', session);
  }

  public Group[] getGroups()
  {
    return getGroups('D', session);
  }

  public Group[] getChildren()
  {
// include actual (old fashioned) direct children of the current group, if any
    Group[] children = super.getChildren();

// load and ask about dynamic children also
    loadFields(false);
    if (fldv != null && fldv.size() != 0)
    {
      int actCount = children == null ? 0 : children.length;
      Vector dynKids = Manager.get().getDynGroupExec().getChildren(fldv);
      if (dynKids == null)
        return children;

      // Starts from the full count and subtracts one per hidden child, so the array has room only
      // for the visible ones.
      int nn = actCount + dynKids.size();

// need to remove hidden children from counted elements

      for (int ii = 0; ii < dynKids.size(); ii++)
        try
        {
          // A hidden DynGroup among the results stands in for its own children, which are returned
          // in place of this whole list, stored children included. An entry whose isHidden check
          // throws is skipped.
          Group g = (Group)dynKids.elementAt(ii);
          if (!g.isHidden())
            continue;
// going to exclude the hidden primary grouping element
          nn--;
// if hidden and a DynGroup, then jump directly to it's children
          if (g instanceof DynGroup)
            return g.getChildren();
        }
        catch (EasException e)
        {
        }

      Group[] ret = new Group[nn];
      int jj;
      for (jj = 0; jj < actCount; jj++)
        ret[jj] = children[jj];
      // Copies the visible computed groups after the stored children, walking dynKids until the
      // array is full.
      for (int ii = 0; jj < ret.length; ii++)
        try
        {
          Group g = (Group)dynKids.elementAt(ii);
          if (!g.isHidden())
            ret[jj++] = g;
        }
        catch (EasException e)
        {
        }
      children = ret;
    }
    return children;
  }

  public Group[] getDirectChildren()
  {
// include actual (old fashioned) direct children of the current group, if any
    Group[] children = super.getChildren();

// load and ask about dynamic children also
    loadFields(false);
    if (fldv != null && fldv.size() != 0)
    {
      int actCount = children == null ? 0 : children.length;
      Vector dynKids = Manager.get().getDynGroupExec().getChildren(fldv);
      if (dynKids == null)
        return children;

      // Unlike getChildren, this keeps hidden computed groups and never consults isHidden.
      Group[] ret = new Group[actCount + dynKids.size()];
      int jj;
      for (jj = 0; jj < actCount; jj++)
        ret[jj] = children[jj];
      for (int ii = 0; jj < ret.length; ii++)
        ret[jj++] = (Group)dynKids.elementAt(ii);
      children = ret;
    }
    return children;
  }

  public int countLevels()
  {
    loadFields(false);
    // The level count is requested by id alone; the loaded fields are not passed.
    return Manager.get().getDynGroupExec().countLevels(getId());
  }

  public DynGroup[] getSubIDs()
    throws EasException
  {
    loadFields(false);
    if (fldv != null && fldv.size() != 0)
    {
      Vector subs = Manager.get().getDynGroupExec().getSubIDs(getId(), fldv);
      int nn = subs == null ? 0 : subs.size();
      DynGroup[] ret = new DynGroup[nn];

// if subs is empty, then maybe the group is a node in the setup view and actually its children are below

      if (nn == 0)
      {
        // When no sub-groups come back and a direct child is a hidden DynGroup, that child's
        // sub-groups are returned instead; otherwise the result is an empty array.
        Group[] children = getDirectChildren();
        for (int ii = 0; children != null && ii < children.length; ii++)
          if (children[ii].isHidden() && children[ii] instanceof DynGroup)
            return ((DynGroup)children[ii]).getSubIDs();
      }

      for (int ii = ret.length; --ii >= 0; )
        ret[ii] = (DynGroup)subs.elementAt(ii);
      return ret;
    }
    // Groups with no fields share one empty array.
    return empty;
  }

  private static DynGroup[] empty = new DynGroup[0];

  public void addFld(String name,double nval,char orig,boolean isGroup,boolean isWhere,int order)
  {
    loadFields(false);
    fldv.addElement(new DynGroupFld(name, nval, orig, isGroup, isWhere, order));
    // Each addition re-sorts the vector with FldComparator.
    Alg.sort(fldv, new FldComparator());
  }

  public void addFld(String name,String val,char orig,boolean isGroup,boolean isWhere,int order)
  {
    loadFields(false);
    fldv.addElement(new DynGroupFld(name, val, orig, isGroup, isWhere, order));
    Alg.sort(fldv, new FldComparator());
  }

  public DynGroupFld[] getFlds()
  {
    loadFields(false);
    // Returns null when the executor supplied no field vector; otherwise returns a fresh array of
    // the current fields.
    if (this.fldv == null) return null;
    DynGroupFld[] ret = new DynGroupFld[this.fldv.size()];
    for (int ii = 0; ii < this.fldv.size(); ii++)
      ret[ii] = (DynGroupFld)this.fldv.elementAt(ii);
    return ret;
  }

  public String levelName()
  {
    loadFields(false);
    // Scans from the end, so the last group field that has a value wins. A numeric field is
    // rendered through Double.toString, so 3 becomes 3.0; with no such field the result is an
    // empty string.
    for (int ii = fldv.size(); --ii >= 0; )
    {
      DynGroupFld dgf = (DynGroupFld)fldv.elementAt(ii);
      if (dgf.isGroup() && dgf.hasValue())
        return dgf.isNumeric() ? Double.toString(dgf.nval) : dgf.val;
    }
    return "";
  }

  private void loadFields(boolean reload)
  {
    // Fields are fetched from the executor at most once unless reload is set, and a null result
    // still counts as loaded.
    if (reload || !fieldsLoaded )
    {
      fldv = Manager.get().getDynGroupExec().loadFields(getId());
      fieldsLoaded = true;
    }
  }

}
