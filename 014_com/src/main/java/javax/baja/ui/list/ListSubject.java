package javax.baja.ui.list;

import javax.baja.ui.Subject;

/**
 * ListSubject is a subject associated with a set of items
 * within a list model.
 *
 */
public class ListSubject extends Subject
{

    static Object[] map(BList list, int[] items)
    {
        Object[] subjects = new Object[items.length];
        for(int i = 0; i < subjects.length; i++)
            subjects[i] = map(list, items[i]);
        return subjects;
    }

    static Object map(BList list, int item)
    {
        // A negative index maps to null, so an absent active item becomes a null active subject.
        if (item < 0) return null;
        return list.getModel().getItem(item);
    }

    /**
     * The list that created this subject.
     */
    public BList getList()
    {
        return this.list;
    }

    /**
     * The list of indices of the items in the list
     * associated with this subject.
     */
    public int[] getItems()
    {
        // A copy is returned so callers cannot change the indices this subject holds.
        return items.clone();
    }

    /**
     * Get a specific item.
     */
    public int getItem(int index)
    {
        return items[index];
    }

    /**
     * The active item or tail item of the subject;
     * a value less than zero signals there no tail
     * item in the subject.
     */
    public int getActiveItem()
    {
        return activeItem;
    }

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Create a ListSubject using the items in the list model.
     */
    public ListSubject(BList list, int[] items)
    {
        this(list, items, -1);
    }
    
    /**
     * Create a ListSubject using the items in the list model.
     */
    public ListSubject(BList list, int[] items, int activeItem)
    {
        // The items and active index are turned into model values when the subject is built, so
        // later model changes do not alter them.
        super(map(list, items), map(list, activeItem));
        this.list = list;
        // The array is stored as given; a caller that changes it afterwards changes getItem and
        // getItems but not the mapped values.
        this.items = items;
        this.activeItem = activeItem;
    }
    
    private BList list;
    private int[] items;
    private int activeItem;

}
