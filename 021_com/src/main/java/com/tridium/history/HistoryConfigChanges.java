/*
 * Builds and holds the list of property differences between two BHistoryConfig instances. compare
 * first walks the old config's properties to find removals and changes, then the new config's
 * properties to find additions, and appends a HistoryConfigChange for each. addMissingMetadata
 * takes such a list and copies removed metadata slots from the old config back onto the new one.
 * The entries live in one ArrayList that only add appends to; nothing removes entries.
 */
package com.tridium.history;

import java.util.ArrayList;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

public class HistoryConfigChanges
{

    /**
     * Compare two history configs and generate a change descriptor.
     */
    public static HistoryConfigChanges compare(BHistoryConfig oldConfig, BHistoryConfig newConfig)
    {
        HistoryConfigChanges changes = new HistoryConfigChanges();

        //  The same instance has no changes.
        if (newConfig == oldConfig) return changes;

        //  Find everything that's been removed or changed.
        SlotCursor c = oldConfig.getProperties();
        while(c.next())
        {
            Property oldProp = c.property();

            // Properties are matched by name only. A renamed property therefore appears here as a
            // removal of the old name, and in the second loop as an addition of the new name.
            Property newProp = newConfig.getProperty(oldProp.getName());
            if (newProp == null)
            {
                changes.add(HistoryConfigChange.makeRemoved(oldProp, (BValue)c.get()));
            }
            else // check changed
            {
                BValue oldValue = (BValue)c.get();
                BValue newValue = newConfig.get(newProp);

                // A change is recorded when either the declaration (name, type, flags, slot
                // facets) or the value differs. Values are compared with equivalent, not by
                // identity.
                if (!equalProps(oldConfig, oldProp, newConfig, newProp) ||
                    !oldValue.equivalent(newValue))
                    changes.add(HistoryConfigChange.makeChanged(oldProp, oldValue,
                                                                newProp, newValue));
            }
        }

        //  Find everything new.
        c = newConfig.getProperties();
        while(c.next())
        {
            Property newProp = c.property();

            // Only names absent from the old config count as added. Names present in both configs
            // were already handled by the first loop, so the second loop never reports them again.
            if (oldConfig.getProperty(newProp.getName()) == null)
            {
                changes.add(HistoryConfigChange.makeAdded(newProp, (BValue)c.get()));
            }
        }

        return changes;
    }

    /**
     * Is there any difference between old and new property declaration?
     */
    private static final boolean equalProps(BHistoryConfig oldConfig, Property oldProp,
                                            BHistoryConfig newConfig, Property newProp)
    {
        // Flags and slot facets are read through each owning config rather than from the property
        // alone. The first mismatch found decides the result.
        if (oldProp == newProp)
            return true;
        else if (!oldProp.getName().equals(newProp.getName()))
            return false;
        else if (!oldProp.getType().equals(newProp.getType()))
            return false;
        else if (oldConfig.getFlags(oldProp) != newConfig.getFlags(newProp))
            return false;
        else if (!oldConfig.getSlotFacets(oldProp).equals(newConfig.getSlotFacets(newProp)))
            return false;
        else
            return true;
    }

    /**
     * Try to update missing meta data between old and new.
     * @param oldConfig The config from which you want to take old data
     * @param newConfig The config which is missing the old data
     * @param changes The changes between these configs.  This must have been created
     *              with newConfig as input and oldConfig as a base.
     */
    public static void addMissingMetadata(BHistoryConfig oldConfig, BHistoryConfig newConfig,
                                           HistoryConfigChanges changes)
    {
        // Only PROPERTY_REMOVED entries whose old property is flagged as metadata on the old
        // config are acted on. Added and changed entries are skipped. Example: if the old config
        // had a metadata slot that the new one lacks, compare(oldConfig, newConfig) yields a
        // removed entry, and this loop adds that slot to newConfig.
        int numChanges = changes.getChangeCount();
        for(int i=0; i<numChanges; i++)
        {
            HistoryConfigChange change = changes.get(i);
            Property oldProp = change.getOldProperty();
            // The try sits inside the loop, so a failed add for one slot is reported and the
            // remaining entries are still processed.
            try {
                if (change.getChangeType() == HistoryConfigChange.PROPERTY_REMOVED &&
                    oldProp != null && Flags.isMetadata(oldConfig, oldProp))
                {
                    // The value, flags and facets all come from the old side, so the slot is
                    // restored as it was declared there.
                    newConfig.add(oldProp.getName(),
                                change.getOldValue(),
                                oldConfig.getFlags(oldProp),
                                oldConfig.getSlotFacets(oldProp),
                                null);
                }
            }
            catch(Exception e)
            {
                // Guards the message against a null old property, so the handler itself does not
                // throw while reporting.
                String name = (oldProp != null) ? oldProp.getName() : "null";
                System.out.println("Could not re-add missing dynamic metadata slot '" +
                                    name +
                                    "' to the new config from the old config for " +
                                    oldConfig.getId());
                e.printStackTrace();
            }
        }
    }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

    public int getChangeCount()
    {
        return list.size();
    }

    public HistoryConfigChange get(int i)
    {
        return (HistoryConfigChange)list.get(i);
    }

    /**
     * Linear search that returns the first entry whose old or new property has this name, or null
     * if there is none.
     */
    public HistoryConfigChange get(String name)
    {
        int len = this.list.size();
        for(int i=0; i<len; i++)
        {
            HistoryConfigChange change = (HistoryConfigChange)list.get(i);

            Property oldProp = change.getOldProperty();
            if ((oldProp != null) && (oldProp.getName().equals(name)))
                return change;

            Property newProp = change.getNewProperty();
            if ((newProp != null) && (newProp.getName().equals(name)))
                return change;
        }
        return null;
    }

    public String toString()
    {
        // Prints a header line, then one entry per line, each indented by two spaces.
        int totalChanges = list.size();
        StringBuffer s = new StringBuffer(64);
        s.append("HistoryConfigChanges:").append('\n');
        for(int i=0; i<totalChanges; i++)
            s.append("  ").append((HistoryConfigChange)list.get(i)).append('\n');
        return s.toString();
    }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    /**
     * Add an individual change into the list of total changes.
     */
    public void add(HistoryConfigChange change)
    {
        list.add(change);
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public HistoryConfigChanges()
    {
        // Starts empty; compare returns such an instance unchanged when it finds no differences.
        list = new ArrayList(2);
    }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private ArrayList list;
}
