package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasSession;

import java.util.Vector;

import javax.baja.util.Lexicon;

/*****************************************************************************************
 * DynamicGroupFilter is a filterable object, much like the
 * site filter.  Instead of viewing all sites in the systems,
 * the user can specify a base dynamic group and view only
 * those objects nested within that group.
 *****************************************************************************************/
public class DynamicGroupFilter
   extends Filter
{
   /***************************************************************************************
    * Constructor.
    ***************************************************************************************/
   public DynamicGroupFilter(EasSession session, DynGroup group, Lexicon lex)
{
      // The group must not be null, because its name is read before it is stored.
      super(session, group.getName(), lex);
      this.group = group;
   }

   /***************************************************************************************
    * As a filterable item, the dyn group returns it's sub-groups.
    ***************************************************************************************/
   public Object[] getTopLevel(boolean refresh)
   {
      // The sub-groups are cached, and refresh forces a new fetch.
      if (top == null || refresh)
      {
         getSession();
         try
         {
            top = group.getSubIDs();
            
            // At no time should a group with no name appear
            Vector nonNullNamedChildren = new Vector(top.length);
            boolean shouldUpdateTop = false;
            for (int i = 0; i < top.length; i++)
            {
               if (top[i].getName().length() != 0)
               {
                  nonNullNamedChildren.add(top[i]);
               }
               else
               {
                  shouldUpdateTop = true;
               }
            }
            // A new array is built only when some child had an empty name. Otherwise the fetched
            // array is kept as is.
            if (shouldUpdateTop)
            {
               top = new DynGroup[nonNullNamedChildren.size()];
               nonNullNamedChildren.copyInto(top);
            }
         }
         catch (Exception e)
         {
            // On failure the filter shows an empty list and does not rethrow.
            e.printStackTrace();
            top = new DynGroup[0];
         }
      }
      return top;
   }

   /***************************************************************************************
    * For a given object return true if it is a top level group.
    ***************************************************************************************/
   public boolean isTopLevelObject(Object group)
   {
      // A group is top level only when its first parent is this filter's base group. Any other
      // parents are ignored.
      return (group instanceof DynGroup) &&
         ((DynGroup)group).getParents() != null && ((DynGroup)group).getParents().length > 0 && ((DynGroup)group).getParents()[0].equals(this.group);
   }


   private DynGroup   group;
   private DynGroup[] top;
}
