package com.tridium.schedule;

import com.tridium.sys.Nre;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.security.AuditEvent;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * A scheduling utility class.
 */
public abstract class ScheduleUtil
{
    // skipList: we never want to update these, so don't even consider them for update
  static Array skipList = new Array(new String[] {"outSource", "out", "nextValue", "nextTime", "nextTrigger", "lastTrigger"});
  /**
   * Display strings below come from this module's lexicon, so the lexicon must load before the
   * static arrays that call lex().
   */
  static Lexicon lex = Lexicon.make(Sys.getModuleForClass(ScheduleUtil.class).getModuleName());

  /**
   * Makes o1 match o2 slot by slot, changing only what differs so each edit goes through the
   * normal set, rename, remove and add calls. If the recursive pass throws, a plain copyFrom of o2
   * is used instead.
   */
  public static void auditableCopyFrom(BComplex o1, BComplex o2, Context context)
  {
    try
    {
      // Both sides are leased first so that getPropertiesArray sees their child slots when they
      // are mounted components.
      if (o1.isComponent()) o1.asComponent().lease(99);
      if (o2.isComponent()) o2.asComponent().lease(99);
      recursiveAuditableCopyFrom(o1, o2, context);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The fallback runs after a partial recursive pass, so o1 may already hold some of o2's
      // changes when it is made.
      o1.copyFrom(o2, context);
    }
  }

  /**
   * p1Top2[i] holds the index in p2 paired with p1[i], and p2Top1[j] holds the reverse. A value of
   * -1 means unpaired. Pairing happens by name first, then by equivalent value, which treats the
   * pair as a rename.
   */
  private static final void recursiveAuditableCopyFrom(BComplex o1, BComplex o2, Context context)
    throws Exception
  {
    Property[] p1 = o1.getPropertiesArray();
    Property[] p2 = o2.getPropertiesArray();

    int[] p1Top2 = new int[p1.length];
    int[] p2Top1 = new int[p2.length];

    // find matching slots in p1 and p2
    // and note the differences
    for (int i = 0; i < p2.length; i++)
      p2Top1[i] = -1;

    for (int i = 0; i < p1.length; i++)
    {
      p1Top2[i] = -1;

      // look for same name slot in other
      for (int j = 0; j < p2.length; j++)
      {
        // Only the first slot in p2 with the same name is paired, because of the break below.
        if (p1[i].getName().equals(p2[j].getName()))
        {
          // do a comparison
          if (o1.get(p1[i]).isSimple())
          {
            // check if the simple values are equivalent
            // if not, then update the static component's
            // value with the new newly provided from o2
            // if this simple entity is on the "skipList"
            // then ignore it
            if (!o1.get(p1[i]).equivalent(o2.get(p2[j])))
            {
              // Slots on skipList are paired but never written.
              if (!skipList.contains(p1[i].getName()))
                o1.set(p1[i], o2.get(p2[j]), context);
            }
          }
          else  // either a Complex or Sequence
          {
            // make sure we have the same entity types
            if (!o1.get(p1[i]).getType().equals(o2.get(p2[j]).getType()))
            {
              // If the types differ, the complex value is replaced as a whole with a deep copy
              // instead of being merged.
              BObject o = o2.get(p2[j]).newCopy(true);
              // set this into o1 via the usual set
              o1.asComponent().set(p1[i], o.asValue(), context);
            }
            else
            {
              // If the types are the same, the merge recurses so that only the differing leaves
              // are touched.
              recursiveAuditableCopyFrom(o1.get(p1[i]).asComplex(), o2.get(p2[j]).asComplex(), context);
            }
          }

          p1Top2[i] = j;
          p2Top1[j] = i;
          break;
        }
      }
    }

    // if a property has just been renamed, then it will now
    // show up as a property that's not matched, as well as
    // the new property with the new name, but with the old value
    // let's see if we can match them up now:

    for (int i = 0; i < p1.length; i++)
    {
      // find all of the slots that aren't matched, just by name (above)
      // but now try to match them up just by equal value
      // so if a property was renamed this should do it

      for (int j = 0; j < p2.length; j++)
      {
        // Only pairs left unmatched by the name pass are considered, and once p1[i] is paired the
        // test fails for every later j.
        if ((p1Top2[i] == -1) && (p2Top1[j] == -1))  // no pair match above
        {
          // if both entities are dynamic and equivalent, then try to pair
          if (o1.isComponent() &&
              o1.get(p1[i]).equivalent(o2.get(p2[j])) &&
              (!p1[i].isFrozen() && !p2[j].isFrozen()))
          {
            // This pairing runs before the removal check below, so a renamed slot is kept and
            // renamed instead of being removed.
            p1Top2[i] = j;
            p2Top1[j] = i;
            // could be a rename, fix the "name"
            o1.asComponent().rename(p1[i], p2[j].getName(), context);
          }
        }
      }

      // we'll assume that any not filled slots haven't
      // been added yet, i.e. we're all in sync

      // if there is a slot in o1 that isn't in o2...
      if ((p1Top2[i] == -1) && (p1[i] != null))  // (not found in p2)
      {
        // if it is NOT frozen, i.e. it isn't required to be there...
        if (!p1[i].isFrozen())
        {
          // then synchronize this by removing it from o1
          o1.asComponent().remove(p1[i], context);
        }
      }
    }

    // go thru p2 and find those slots that have yet to be...
    for (int i = 0; i < p2Top1.length; i++)
    {
      // Any p2 slot that is still unpaired is new and gets added with a deep copy. The trailing
      // '?' asks add to generate a unique name when that name is already taken.
      if (p2Top1[i] == -1)
      {
        // create a copy of this source
        BValue c2 = o2.get(p2[i]).newCopy(true);

        // now add the newly copied value into o1
        o1.asComponent().add(p2[i].getName() + '?', c2, context);  // add in with the same name
      }
    }

    // day schedules are never reordered
    if (o1 instanceof BDaySchedule) return;

    // now see if we have reordering to do
    // we'll do a reorder if we:
    //   -- find a new slot in o2 that is positioned before its last slot
    //   -- find the matched slots of o1 out of ascending order

    boolean needsReorder = false;

    // The scan walks from the end of p2. An unpaired (new) slot found after some later slot has
    // already been seen means it was not appended at the end, so order has to be rebuilt. For
    // example, p2Top1 {0,-1,1} triggers this, but {0,1,-1} does not.
    int maxMap = -1;  // set once the last slot of o2 has been seen
    for (int i = p2Top1.length-1; i >= 0; i--)
    {
      if ((p2Top1[i] == -1) && (maxMap != -1)) needsReorder = true;
      else maxMap = i;
    }

    // if the o1 array doesn't have truly ascending entries, then we'll
    // do a full reordering here, rather than try to leave them "anchored"
    // according to their prior-to-this-clustering position
    int maxExistingMap = -1;
    // Paired p1 slots must point to rising p2 indexes. For example, p1Top2 {0,2,1} falls from 2 to
    // 1 and forces a reorder.
    for (int i = 0; i < p1Top2.length; i++)
    {
      if (p1Top2[i] == -1) continue;  // no anchoring
      else if (p1Top2[i] < maxExistingMap)
      {
        needsReorder = true;
        break;
      }
      else maxExistingMap = p1Top2[i];  // we're current and ascending again
    }

    // do we need to do a reorder
    if (needsReorder)
    {
      // Only dynamic slots are listed, in p2 order and looked up in o1 by name. Frozen slots keep
      // their fixed position.
      Array reordered = new Array(Property.class);  // p1 will be reordered here
      for (int i = 0; i < p2.length; i++)
      {
        if (p2[i].isDynamic())
        {
          // p1Top2 maps into p2...
          // p2Top1 maps into p1...
          reordered.add(o1.getProperty(p2[i].getName()));
        }
      }

      if (reordered.size() > 0)
      {
        o1.asComponent().reorder((Property[])reordered.trim(), context);
      }
    }
  }

  /**
   * Station-side version of auditableCopyFrom. It requires operator write on o1 and throws
   * PermissionException otherwise. Each change is recorded as an AuditEvent under the caller's
   * user name.
   */
  public static void stationSideAuditableCopyFrom(BAbstractSchedule o1, BAbstractSchedule o2, Context context)
  {

  if (!o1.getPermissions(context).hasOperatorWrite())
    throw new PermissionException(
      o1.asComponent().getPermissions(context)
      + " < "+BPermissions.operatorWrite);

  try
  {
    // context must be non-null and have a user here. If it does not, the exception lands in the
    // catch, which falls back to an unaudited copyFrom.
    String userName = context.getUser().getUsername();
    stationSideRecursiveAuditableCopyFrom(o1, o2, userName);
  }
  catch (Exception e)
  {
   e.printStackTrace();
   o1.copyFrom(o2, context);
  }
}

  /**
   * Same pairing algorithm as recursiveAuditableCopyFrom, but every change is also audited. Writes
   * are made without a Context.
   */
  private static final void stationSideRecursiveAuditableCopyFrom(BComplex o1, BComplex o2, String userName)
    throws Exception
  {
  Property[] p1 = o1.getPropertiesArray();
  Property[] p2 = o2.getPropertiesArray();

  int[] p1Top2 = new int[p1.length];
  int[] p2Top1 = new int[p2.length];

  // find matching slots in p1 and p2
  // and note the differences
  for (int i = 0; i < p2.length; i++)
    p2Top1[i] = -1;

  for (int i = 0; i < p1.length; i++)
  {
    p1Top2[i] = -1;

    // look for same name slot in other
    for (int j = 0; j < p2.length; j++)
    {
      if (p1[i].getName().equals(p2[j].getName()))
      {
        // do a comparison
        if (o1.get(p1[i]).isSimple())
        {
          // check if the simple values are equivalent
          // if not, then update the static component's
          // value with the new newly provided from o2
          // if this simple entity is on the "skipList"
          // then ignore it
          if (!o1.get(p1[i]).equivalent(o2.get(p2[j])))
          {
            if (!skipList.contains(p1[i].getName()))
            {
              // lastModified changes are applied but not audited, to avoid an entry on every save.
              if ((!p1[i].getName().equals("lastModified")) && (Nre.auditor != null))
              {
                // the audit uses the slot path of the parent component
                AuditEvent event = new AuditEvent("Changed", o1.getParentComponent().getSlotPath().getBody(), p1[i].getName(), 
                                                  o1.get(p1[i]).toString(), o2.get(p2[j]).toString(), userName);
                Nre.auditor.audit(event);
              }
              o1.set(p1[i], o2.get(p2[j]));
            }
          }
        }
        else
        {
          // make sure we have the same entity types
          if (!skipList.contains(p1[i].getName()))
          {
            if (!o1.get(p1[i]).getType().equals(o2.get(p2[j]).getType()))
            {
              BObject o = o2.get(p2[j]).newCopy(true);
              // set this into o1 via the usual set
              if (Nre.auditor != null)
              {
                // The audit path is the parent component of o1, so it needs a parent. The values
                // are recorded with toString before the set overwrites them.
                AuditEvent event = new AuditEvent("Changed", o1.getParentComponent().getSlotPath().getBody(), p1[i].getName(), 
                                                  o1.get(p1[i]).toString(), o2.get(p2[j]).toString(), userName);
                Nre.auditor.audit(event);
              }
              o1.asComponent().set(p1[i], o.asValue());
            }
            else
            {
              stationSideRecursiveAuditableCopyFrom(o1.get(p1[i]).asComplex(), o2.get(p2[j]).asComplex(), userName);
            }
          }
        }

        p1Top2[i] = j;
        p2Top1[j] = i;
        break;
      }
    }
  }

  // if a property has just been renamed, then it will now
  // show up as a property that's not matched, as well as
  // the new property with the new name, but with the old value
  // let's see if we can match them up now:

  for (int i = 0; i < p1.length; i++)
  {
    // find all of the slots that aren't matched, just by name (above)
    // but now try to match them up just by equal value
    // so if a property was renamed this should do it

    for (int j = 0; j < p2.length; j++)
    {
      if ((p1Top2[i] == -1) && (p2Top1[j] == -1))  // no pair match above
      {
        // if both entities are dynamic and equivalent, then try to pair
        if (o1.isComponent() && o1.get(p1[i]).equivalent(o2.get(p2[j])) && (!p1[i].isFrozen() && !p2[j].isFrozen()))
        {
          p1Top2[i] = j;
          p2Top1[j] = i;
          // could be a rename, fix the "name"
          if (Nre.auditor != null)
          {
            // The old name goes in the slot field and the new name in the new-value field, with an
            // empty old value.
            AuditEvent event = new AuditEvent("Renamed", o1.getParentComponent().getSlotPath().getBody(), p1[i].getName(), 
                                              "", p2[j].getName(), userName);
            Nre.auditor.audit(event);
          }
          o1.asComponent().rename(p1[i], p2[j].getName());
        }
      }
    }

    // we'll assume that any not filled slots haven't
    // been added yet, i.e. we're all in sync

    // if there is a slot in o1 that isn't in o2...
    if ((p1Top2[i] == -1) && (p1[i] != null))  // (not found in p2)
    {
      // if it is NOT frozen, i.e. it isn't required to be there...
      if (!p1[i].isFrozen())
      {
        // then synchronize this by removing it from o1
        if (Nre.auditor != null)
        {
          // The old value is captured before remove, because after removal it can no longer be
          // read.
          AuditEvent event = new AuditEvent("Removed", o1.getParentComponent().getSlotPath().getBody(), p1[i].getName(), 
                                            o1.get(p1[i]).toString(), "", userName);
          Nre.auditor.audit(event);
        }
        o1.asComponent().remove(p1[i]);
      }
    }
  }

  // go thru p2 and find those slots that have yet to be...
  for (int i = 0; i < p2Top1.length; i++)
  {
    if (p2Top1[i] == -1)
    {
      // create a copy of this source
      BObject c2 = o2.get(p2[i]).newCopy(true);

      // now add the newly copied value into o1
      AuditEvent event = new AuditEvent("Added", o1.getParentComponent().getSlotPath().getBody(), p2[i].getName(), "", c2.toString(), userName);
      // The event is built before the add, using the name from p2. If '?' makes the add pick a
      // different name, the audit keeps the requested one.
      o1.asComponent().add(p2[i].getName() + '?', c2.asValue());  // add in with the same name
      if (Nre.auditor != null)
      {
        Nre.auditor.audit(event);
      }
    }
  }

  // day schedules are never reordered
  if (o1 instanceof BDaySchedule) return;

  // now see if we have reordering to do
  // we'll do a reorder if we:
  //   -- find a new slot in o2 that is positioned before its last slot
  //   -- find the matched slots of o1 out of ascending order

  boolean needsReorder = false;

  int maxMap = -1;  // set once the last slot of o2 has been seen
  for (int i = p2Top1.length-1; i >= 0; i--)
  {
    if ((p2Top1[i] == -1) && (maxMap != -1)) needsReorder = true;
    else maxMap = i;
  }

  // if the o1 array doesn't have truly ascending entries, then we'll
  // do a full reordering here, rather than try to leave them "anchored"
  // according to their prior-to-this-clustering position
    int maxExistingMap = -1;
    for (int i = 0; i < p1Top2.length; i++)
    {
      if (p1Top2[i] == -1) continue;  // no anchoring
      else if (p1Top2[i] < maxExistingMap)
      {
        needsReorder = true;
        break;
      }
      else maxExistingMap = p1Top2[i];  // we're current and ascending again
    }

  // do we need to do a reorder
  if (needsReorder)
  {
    Array reordered = new Array(Property.class);  // p1 will be reordered here
    for (int i = 0; i < p2.length; i++)
    {
      if (p2[i].isDynamic())
      {
        // p1Top2 maps into p2...
        // p2Top1 maps into p1...
        reordered.add(o1.getProperty(p2[i].getName()));
      }
    }

    if (reordered.size() > 0)
    {
      if (Nre.auditor != null)
      {
        AuditEvent event = new AuditEvent("Reordered", o1.getParentComponent().getSlotPath().getBody(), "", "", "", userName);
        Nre.auditor.audit(event);
      }
      o1.asComponent().reorder((Property[])reordered.trim());
    }
  }
}

  /**
   * Lexicon text is escaped so the result can be used as a slot name.
   */
  public static String lex(String tag)
  {
    return SlotPath.escape(lex.getText(tag));
  }

public static void main(String[] args) {
  try
  {
    auditableCopyFrom(new BComponent(), new BComponent(), null);
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
}

  /**
   * Index 0 means any week, 1–5 are week-of-month entries, 6 is the last seven days, and 7–12 are
   * calendar weeks.
   */
  public static String[] weeksOfMonth = {
    lex("week.anyWeek"),
    lex("week.week")+SlotPath.escape(" 1"),
    lex("week.week")+SlotPath.escape(" 2"),
    lex("week.week")+SlotPath.escape(" 3"),
    lex("week.week")+SlotPath.escape(" 4"),
    lex("week.week")+SlotPath.escape(" 5"),
    lex("dayofmonth.last7days"),
    lex("week.calendarWeek")+SlotPath.escape(" 1"),
    lex("week.calendarWeek")+SlotPath.escape(" 2"),
    lex("week.calendarWeek")+SlotPath.escape(" 3"),
    lex("week.calendarWeek")+SlotPath.escape(" 4"),
    lex("week.calendarWeek")+SlotPath.escape(" 5"),
    lex("week.calendarWeek")+SlotPath.escape(" 6")};

  /**
   * Twelve months in calendar order, followed by the odd-month and even-month groups at indexes 12
   * and 13.
   */
  public static String[] months = {
    SlotPath.escape(BMonth.january.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.february.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.march.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.april.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.may.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.june.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.july.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.august.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.september.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.october.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.november.getShortDisplayTag(null)),
    SlotPath.escape(BMonth.december.getShortDisplayTag(null)),
    lex("month.jan_mar_may_jul_sep_nov"),
    lex("month.feb_apr_jun_aug_oct_dec")};

  public static String[] weekdays = {
    SlotPath.escape(BWeekday.sunday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.monday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.tuesday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.wednesday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.thursday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.friday.getDisplayTag(null)),
    SlotPath.escape(BWeekday.saturday.getDisplayTag(null))};

  public static String[] daysOfMonth;
  /**
   * Index 0 is "any day" and indexes 1–31 are the day numbers, so a day number can be used
   * directly as the index.
   */
  static
  {
    daysOfMonth = new String[32];
    daysOfMonth[0] = lex("dayofmonth.anyDay");
    for (int i = 1; i < daysOfMonth.length; i++)
    {
      daysOfMonth[i] = SlotPath.escape(Integer.toString(i));
    }
  }

}
