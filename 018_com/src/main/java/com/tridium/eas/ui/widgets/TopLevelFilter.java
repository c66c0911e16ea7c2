/*
 * Supplies the "Sites By Group" filter's top-level objects: the parentless static groups from the
 * session, followed by the parentless site groups. The merged list is cached in top and rebuilt
 * only when force is true.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;

import java.util.ArrayList;

import javax.baja.util.Lexicon;

public class TopLevelFilter
    extends Filter
{

    private Group [] top;

    public TopLevelFilter( EasSession session, Lexicon lexicon )
    {
        super( session, "Sites By Group", lexicon );
    }

    public Object [] getTopLevel( boolean force )
    {
        if ( top == null || force )
        {
            ArrayList l = new ArrayList();

            EasSession s = getSession();
            // The top field serves as scratch space here, holding first all static groups and then
            // all site groups before it receives the merged result.
            top = StaticGroup.getGroups( s );

            for ( int i = 0; i < top.length; i++ )
            {
                if ( top[i].getParents().length == 0 )
                    l.add( top[i] );
            }

            // Site groups are appended after the static groups, so the returned order puts every
            // parentless static group first.
            top = Site.getGroups( s );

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
            // Applies the same top-level test as StaticGroupFilter, where a null or empty parent
            // array means the group is top level.
            if ( g.getParents() == null || g.getParents().length == 0 )
                return true;
        }
        return false;
    }

}
