package javax.baja.history;

import java.util.Map;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryGroupings is container for BHistoryGroup components.
 */
public final class BHistoryGroupings
    extends BComponent
{

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

    /**
     * History content grouping.
     */
    public static final Type TYPE = Sys.loadType(BHistoryGroupings.class);

    /**
     * Get the type for this object.
     */
    public final Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

    /**
     * Public no-arg constructor required.
     */
    public BHistoryGroupings()
    {
    }

///////////////////////////////////////////////////////////////////////////
// Component
///////////////////////////////////////////////////////////////////////////

    /**
     * Only BHistoryGroup children are allowed.
     */
    public final boolean isChildLegal(BComponent c)
    {
        // Any other kind of child is rejected, so every child component here is a BHistoryGroup.
        return (c instanceof BHistoryGroup);
    }

    /**
     * Callback when a slot has been changed.
     * We have to clear the history group lookup.
     */
    public final void changed(Property property, Context cx)
    {
        // The lookup map is cleared only while the component is running, and only for
        // history-group slots. This keeps the database's cached group lookup from pointing at
        // stale groups. The cache is dropped whole rather than patched.
        super.changed(property, cx);

        if (isRunning() && property.getType().is(BHistoryGroup.TYPE))
        {
            BHistoryDatabase db = ((BHistoryService)
                Sys.getService(BHistoryService.TYPE)).getDatabase();
            if (db != null)
            {
                // history group lookup map
                Map map = (Map)db.fw(9904);
                if (map != null)
                {
                    map.clear();
                }
            }
        }
    }

    /**
     * Callback when a slot has been removed.
     * We have to clear the history group lookup.
     */   
    public final void removed(Property property, BValue oldValue, Context cx)
    {
        // oldValue is the removed child. Its type decides whether the cache must be dropped.
        super.removed(property, oldValue, cx);

        // This method dereferences the history service directly, so it throws if no
        // BHistoryService is registered while running. The same applies to the changed and renamed
        // callbacks.
        if (isRunning() && oldValue.getType().is(BHistoryGroup.TYPE))
        {
            BHistoryDatabase db = ((BHistoryService)
                Sys.getService(BHistoryService.TYPE)).getDatabase();
            if (db != null)
            {
                // history group lookup map
                Map map = (Map)db.fw(9904);
                if (map != null)
                {
                    map.clear();
                }
            }
        }
    }

    /**
     * Callback when a slot has been renamed.
     * We have to clear the history group lookup.
     */   
    public final void renamed(Property property, String oldName, Context cx)
    {
        // A rename changes the key a group is looked up by, so the cached map must be cleared in
        // the same way as a change or removal.
        super.renamed(property, oldName, cx);

        if (isRunning() && property.getType().is(BHistoryGroup.TYPE))
        {
            BHistoryDatabase db = ((BHistoryService)
                Sys.getService(BHistoryService.TYPE)).getDatabase();
            if (db != null)
            {
                // history group lookup map
                Map map = (Map)db.fw(9904);
                if (map != null)
                {
                    map.clear();
                }
            }
        }
    }

    /**
     * Get the icon for this object.
     */
    public final BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("historyProperties.png");
}
