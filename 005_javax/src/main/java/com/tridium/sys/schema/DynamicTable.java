package com.tridium.sys.schema;

import javax.baja.sys.Property;

/**
 * DynamicTable is used to implement the explicitly
 * defined dynamic slots of a Baja object.
 *
 */
final class DynamicTable
{ 

  /**
   * Lookup a slot by name returning null if not found.
   */
  final NProperty get(String name)
  {
    // binary search
    NProperty[] alpha = this.alpha;
    // Bounds are exclusive: l starts one below index 0 and h one past the last entry, so the loop
    // ends when no index lies between them and an empty table returns null at once.
    int c, i;
    int h = count;
    int l = -1;
    while (h-l > 1)
    {
      i = (h+l)/2;
      c = name.compareTo(alpha[i].name);
      if      (c < 0) { h=i; continue; }
      else if (c > 0) { l=i; continue; }
      else return alpha[i];
    }
    return null;
  }
  
  /**
   * Put a new slot into the table.
   */
  final void put(NProperty p)
  {
    // ensure capacity
    if (slots.length <= count)
      ensureCapacity(Math.max(8, count*2));

    // insert into alphabetical index
    NProperty old = insert(p);

    // if already found, then remove old dup
    if (old != null)
    {
      // slots[i] always holds index baseIndex+i, so subtracting baseIndex turns the old property's
      // index into its array position.
      int i = old.index - baseIndex;
      int copy = count-i-1;
      // Shifting the tail left drops the old duplicate so the new property goes to the end instead
      // of keeping the old position.
      System.arraycopy(slots, i+1, slots, i, copy);
      count--;
    }
    
    // add to end of array
    slots[count] = p;
    // Capacity was ensured before insert, so slots[count] is in bounds here even when no duplicate
    // was removed.
    count++;
    
    // Every entry after a removal or append may have moved, so all indices are rewritten to keep
    // slots[i].index == baseIndex+i.
    updateIndices();
  }
  
  /**
   * Insert property into array according to alpha sort order.
   */
  private final NProperty insert(NProperty p)
  {
    NProperty[] alpha = this.alpha;
    String name = p.name;

    // Callers must have ensured alpha has room for count+1 entries; put does this before calling
    // insert.
    if (count == 0)
    {
      alpha[0] = p;
      return null;
    }

    if (count == 1)
    {
      int c = name.compareTo(alpha[0].name);
      if (c == 0)
      {
        NProperty old = alpha[0];
        alpha[0] = p;
        return old;
      }
      if (c < 0)
      {
        alpha[1]=alpha[0];
        alpha[0]=p;
      }
      else
      {
        alpha[1]=p;
      }
      return null;
    }

    // binary search
    int v, intv, l, h;
    // The search keeps l..h as the inclusive range still in play, checking both ends each pass so
    // a name outside them stops early.
    intv = l = 0;
    h = count-1;
    v = l + (h-l)/2;
    while(l <= h)
    {
      //look at middle
      intv = name.compareTo(alpha[v].name);
      if (intv == 0)
      {
        // found duplicate
        NProperty old = alpha[v];
        alpha[v] = p;
        return old;
      }

      if (intv < 0)
      {
        // bounds check low end
        intv = name.compareTo(alpha[l].name);
        if (intv == 0)
        {
          // found duplicate at the low end
          NProperty old = alpha[l];
          alpha[l] = p;
          return old;
        }
        if (intv < 0)
        {
          // insert before l
          v = l;
          break;
        }
        // it's in a lower proportion, so continue
        h = v-1;
      }
      else
      {
        // bounds check high end
        intv = name.compareTo(alpha[h].name);
        if (intv == 0)
        {
          // found duplicate at the high end
          NProperty old = alpha[h];
          alpha[h] = p;
          return old;
        }
        if (intv > 0)
        {
          // insert after h
          v = h+1;
          break;
        }
        // it's in a higher proportion, so continue
        l= v+1;
      }
      v = l + (h-l)/2;
    }
    // v is the insertion point; entries from v to count-1 move right by one, e.g. count 3 and v 1
    // moves two entries.
    System.arraycopy(alpha, v, alpha, v+1, count-v);
    alpha[v] = p;
    return null;
  }
  
  /**
   * Remove a slot of the table.
   */
  final void remove(NProperty p)
  {
    // remove from alpha
    remove(p.name);

    // remove from slots array
    int i = p.index - baseIndex;
    // Closes the gap left by p; the last cell is nulled so the array keeps no stale reference past
    // count.
    System.arraycopy(slots, i+1, slots, i, count-i-1);
    slots[count-1] = null;
    count--;

    updateIndices();
  }

  /**
   * Reorder the table.
   */
  final void reorder(Property[] props)
  {
    // props must hold at least count entries; its order becomes the new slot order and indices are
    // then renumbered.
    System.arraycopy(props, 0, slots, 0, count);
    updateIndices();    
  }
  
  /**
   * Removes only from the alphabetical index; count is left for the caller to decrement after the
   * slots array is also compacted.
   */
  private final void remove(String name)
  {
    // binary search
    NProperty[] alpha = this.alpha;
    int c, i;
    int h = count;
    int l = -1;
    while (h-l > 1)
    {
      i = (h+l)/2;
      c = name.compareTo(alpha[i].name);
      if      (c < 0) { h=i; continue; }
      else if (c > 0) { l=i; continue; }
      else {
        System.arraycopy(alpha, i+1, alpha, i, count-i-1);
        alpha[count-1] = null;
        return;
      }
    }
    // A name absent from the index means the two arrays are out of step, so this is reported as an
    // error instead of ignored.
    throw new IllegalStateException(name);
  }

  /**
   * Copy all slots into out starting at index.
   */
  final void copyInto(Object[] out, int index)
  {
    System.arraycopy(slots, 0, out, index, count);
  }
  
  /**
   * Ensure newCapacity number of slots can be held.
   */
  final void ensureCapacity(int newCapacity)
  {
    // slots and alpha always grow together, so checking alpha's length covers both.
    if (alpha.length < newCapacity)
    {
      // slots array
      NProperty[] old = slots;
      slots = new NProperty[newCapacity];
      System.arraycopy(old, 0, slots, 0, count);
      
      // alpha index
      old = alpha;
      alpha = new NProperty[newCapacity];
      System.arraycopy(old, 0, alpha, 0, count);    
    }
  }
  
  /**
   * Clear all slots from the table.
   */
  final void clear()
  {
    // Shares the single empty array; the next put grows it to at least 8 before writing.
    slots = EMPTY;
    alpha = EMPTY;
    count = 0;
  }

  /**
   * Test if two tables are equivalent.
   */
  final boolean equivalent(DynamicTable that)
  { 
    if (that == null) return false;
    if (this.count != that.count) return false;

    for(int i=0; i<count; ++i)
    {
      // Comparing in alphabetical order makes the result independent of slot order.
      if (!this.alpha[i].equivalent(that.alpha[i]))
        return false;
    }
    return true;
  }

  /**
   * Update property indices after any mutation.
   */
  private final void updateIndices()
  {
    for(int i=0; i<count; ++i)
      slots[i].index = baseIndex + i;
  } 
  
//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    this.slots = EMPTY;
    this.alpha = EMPTY;
    this.count = 0;
  }
  
  DynamicTable(int baseIndex)
  {
    initialize();
    this.baseIndex = baseIndex;
  }

  static final NProperty[] EMPTY = new NProperty[0];

  final int baseIndex;
  NProperty[] slots;  // slots[i] is guaranteed to have index of (i+baseIndex)
  NProperty[] alpha;
  int count;
  
}
