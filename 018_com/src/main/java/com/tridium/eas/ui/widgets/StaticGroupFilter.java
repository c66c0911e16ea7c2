/*
 * Supplies the "By Group" filter's top-level objects, which are the static groups that have no
 * parent groups. The list is built once from the session and cached in top, and it is rebuilt only
 * when force is true.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.StaticGroup;

import java.util.ArrayList;

import javax.baja.util.Lexicon;

/**
 * Implements a filter for showing top-level StaticGroups.
 */
public class StaticGroupFilter
    extends Filter
{

    private Group [] top;

    public StaticGroupFilter( EasSession session, Lexicon lexicon )
    {
        super( session, "By Group", lexicon );
    }

    public Object [] getTopLevel( boolean force )
    {
        // Rebuilds the list on the first call or when force is set; otherwise the cached array is
        // returned as it is.
        if ( top == null || force )
        {
            ArrayList l = new ArrayList();
            // The top field holds every group for a moment and is then replaced by the filtered,
            // parentless subset.
            top = StaticGroup.getGroups( getSession() );

            for ( int i = 0; i < top.length; i++ )
            {
                if ( top[i].getParents().length == 0 )
                    l.add( top[i] );
            }

            top = new Group [l.size()];
            l.toArray( top );
        }

        return top;
    }

    public boolean isTopLevelObject( Object obj )
    {
        if ( obj instanceof Group )
        {
            Group g = (Group) obj;
            // A group counts as top level when its parent array is null or empty.
            if ( g.getParents() == null || g.getParents().length == 0 )
                return true;
        }
        return false;
    }

}
