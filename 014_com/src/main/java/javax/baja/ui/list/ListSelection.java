package javax.baja.ui.list;

import java.util.BitSet;

import javax.baja.ui.event.BWidgetEvent;

/**
 * ListSelection keeps track of which items are selected in a
 * list.
 *
 */
public class ListSelection
    extends BList.ListSupport
{

    /**
     * Return if the item with the specified index
     * is currently selected.
     */
    public boolean isSelected(int index)
    {
        return bits.get(index);
    }

    /**
     * Select the entire list.
     */
    public void selectAll()
    {
        int s = getModel().getItemCount();
        if (s > 0)
            select(0, s-1);
    }

    /**
     *  Select the single item specified by index.  This has the same behavior
     *  as select(index, false);
     */
    public void select(int index)
    {
        select(index, false);
    }

    /**
     * Select the active item.  If clearOthers is true, or active
     * is negative, the previous selection is cleared first.
     */
    public void select(int active, boolean clearOthers)
    {
        // A negative active clears everything and leaves lead and anchor unchanged, giving a way
        // to deselect all.
        if (clearOthers || active < 0)
            bits = new BitSet(bits.size());

        if (active >= 0)
        {
            bits.set(active);
            lead = active;
            anchor = active;
        }
        updateList();
    }

    /**
    *  Select items between the anchor and the active item.
    */
    public void select(int anchor, int active)
    {
        select(anchor, active, true);
    }

    public void select(int anchor, int active, boolean append)
    {
        // Anchor and lead keep the caller's order, so the lead stays on the item the user moved to
        // even when it lies above the anchor.
        this.anchor = anchor;
        this.lead = active;

        // The bounds are swapped only for the loop, so select(5, 2) sets items 2 through 5.
        if (active < anchor) {
            int t = anchor;
            anchor = active;
            active = t;
        }

        // Unless append is true, earlier bits are cleared so the range replaces the current
        // selection.
        if (!append)
            bits = new BitSet(bits.size());
        for(int i = anchor; i <= active; i++)
            bits.set(i);

        updateList();
    }

    /**
    *  Select the array of items
    */
    public void select(int[] items)
    {
        bits = new BitSet(bits.size());
        // An empty array clears the selection but leaves lead and anchor unchanged and skips
        // updateList, so no repaint or event follows.
        if (items.length == 0) return;
        anchor = items[0];
        lead = items[items.length-1];
        for(int i = 0; i < items.length; i++)
            bits.set(items[i]);
        updateList();
    }

    public void deselect(int index)
    {
        bits.clear(index);
        lead = index;
        anchor = index;
        updateList();
    }

    public void deselectAll()
    {
        bits = new BitSet(bits.size());
        updateList();
    }

    public boolean isEmpty()
    {
        boolean empty = false;
        if (getItemCount() == 0)
        {
            empty = true;
        }
        return empty;
    }

    /**
     * Return the number of selected items
     */
    public int getItemCount()
    {
        // BitSet.size is the allocated capacity, not the highest set index, so every allocated bit
        // is scanned.
        int s = bits.size();
        int cnt = 0;
        for(int i = 0; i < s; i++)
        {
            if (bits.get(i))
                ++cnt;
        }
        return cnt;
    }

    /**
    *  The the index of first selected item.
    *  @return -1 if no items are selected
    */
    public int getItem()
    {
        for(int i = 0; i < bits.size(); i++)
            if (bits.get(i))
                return i;
        return -1;
    }

    /**
     * The list of selected items, or an empty array of no
     * items are selected.
     */
    public int[] getItems()
    {
        // Only indices below the model's item count are reported; bits set beyond it are left out
        // of the result.
        int s = getList().getModel().getItemCount();
        int[] items = new int[s];
        int cnt = 0;
        for(int i = 0; i < s; i++)
        {

            if (bits.get(i))
                items[cnt++] = i;
        }

        int[] values = new int[cnt];
        System.arraycopy(items, 0, values, 0, cnt);
        return values;
    }

    /**
     * Get the ListSubject corresponding to selected items in this
     * ListSelection.
     */
    public final ListSubject getSubject()
    {
        return getSubject(lead);
    }

    /**
     * Get the ListSubject corresponding to selected items in this
     * ListSelection, with activePoint as the active item.
     */
    public ListSubject getSubject(int activePoint)
    {
        return new ListSubject(getList(), getItems(), activePoint);
    }

    /**
     * The anchor or start selection of the selection.
     */
    public int getAnchor()
    {
        return anchor;
    }

    /**
     * The lead or active item in the selection.
     */
    public int getLead()
    {
        return lead;
    }

    /**
     * Whenever data has been modified to insure the item is painted,
     * call this method.
     */
    public void updateList()
    {
        BList l = getList();
        if (l != null)
        {
            l.repaint();
            // Listeners are told of the change only when the selection is attached to a list.
            getList().fireSelectionModified(new BWidgetEvent(1, getList()));
        }
    }

    private final void initialize()
    {
        bits = new BitSet();
        lead = -1;
        anchor = -1;
    }

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //////////////////////////////////////////////////////////////////////////
    public ListSelection()
    {
        initialize();
    }

    private BitSet bits;
    private int lead;
    private int anchor;
}
