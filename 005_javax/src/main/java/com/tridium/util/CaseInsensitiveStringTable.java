package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * CaseInsensitiveStringTable maintains an association table of strings
 * to values, where keys are compared without regard to case.
 */
public class CaseInsensitiveStringTable
  extends StringTable
{
  /**
   * Holds keys in their original case, kept parallel to the lower-cased keys and values at the
   * same index.
   */
  String[] origKeys;
  
  /**
   * Initialize the table with the given keys and values. The keys and
   * values are copied into the table.
   */
  public synchronized void init(String[]  keys,
                                Object[] values)
  {
    // Mismatched key and value arrays are rejected before any table state is changed.
    if ((keys.length != values.length))
    {
      throw new IllegalArgumentException();
    }

    int n = this.count = keys.length;
    String[] sortedKeys = this.keys = new String[n];
    String[] sortedOrigKeys = this.origKeys = new String[n];
    Object[] sortedValues = this.values = new Object[n];
    
    // Note that string comparison is case sensitive.
    System.arraycopy(keys, 0, this.keys, 0, n);
    System.arraycopy(keys, 0, this.origKeys, 0, n);
    System.arraycopy(values, 0, this.values, 0, n);

    // Convert all the keys to lower case. This is potentally overkill
    // since we only need those keys with uppercase chars converted but
    // getting the best performance for doing that is complicated. 
    for(int i = 0; i < n; i++){ sortedKeys[i] = TextUtil.toLowerCase(sortedKeys[i]);}

    // Sort the elements in place by shell sort
    for (int h = n / 2; h >= 1; h /= 2)
    {
      for (int i = h; i < n; i++)
      {
        String key = sortedKeys[i];
        String origKey = sortedOrigKeys[i];
        Object value = sortedValues[i];
        int j = i;
        // The original key and value move with each sorted key so the three arrays stay aligned by
        // index.
        for(; j >= h  &&  key.compareTo(sortedKeys[j - h]) < 0; j -= h)
        {
          sortedKeys[j] = sortedKeys[j - h];
          sortedOrigKeys[j] = sortedOrigKeys[j - h];
          sortedValues[j] = sortedValues[j - h];
        }
        sortedKeys[j] = key;
        sortedOrigKeys[j] = origKey;
        sortedValues[j] = value;
      }
    }
  }

  /**
   * Return the value associated with the given key.
   */
  public synchronized Object get(String key)
  {
    // Lower case to make case insensitive. 
    key = TextUtil.toLowerCase(key);
    
    String[] keys = this.keys;
    // Bounds are exclusive: low starts at -1 and high at count, so an empty table returns null at
    // once.
    int low  = -1;
    int high = this.count;
    while(high - low > 1)
    {
      int guess = (high + low) / 2;
      int cmp = key.compareTo(keys[guess]);
      if(cmp < 0) high = guess;
      else if(cmp > 0) low = guess;
      else return values[guess];
    }

    return null;
  }

  /**
   * Associate the given value with the specified key, replacing
   * any existing value. Consecutive adds should be 
   * grouped for higher performance. Return the value originally
   * associated with the key. 
   */
  public synchronized Object put(String key, Object value)
  {
    String origKey = key;
    
    // Lower case to make case insensitive.  
    key = TextUtil.toLowerCase(key);
    
    // Grows to at least 8 slots or double the count, so there is always room for one more entry.
    if(keys.length >= count)
      ensureCapacity(Math.max(8, count * 2));

    String[] keys = this.keys;

    // Special case first entry
    if(count == 0)
    {
      // In an empty table this slot holds nothing yet, so the returned old value is expected to be
      // null.
      Object oldValue = values[0];
      keys[0] = key;
      origKeys[0] = origKey;
      values[0] = value;
      count++;
      return oldValue;
    }

    // Special case one existing entry
    if(count == 1)
    {
      int cmp = key.compareTo(keys[0]);
      if(cmp == 0)
      {
        Object oldValue = values[0];
        origKeys[0] = origKey;
        values[0] = value;
        return oldValue;
      }
      else if(cmp < 0)
      {
        keys[1] = keys[0];
        origKeys[1] = origKeys[0];
        values[1] = values[0];

        keys[0] = key;
        origKeys[0] = origKey;
        values[0] = value;

        count++;
      }
      else
      {
        keys[1] = key;
        origKeys[1] = origKey;
        values[1] = value;
        count++;
      }

      return null;
    }

    // Search for the entry
    int low = 0;
    int high = count - 1;
    int guess = (high - low) / 2;
    for(; low <= high; guess = low + (high - low) / 2)
    {
      int cmp = key.compareTo(keys[guess]);
      if(cmp == 0)
      {
        Object oldValue = values[guess];
        origKeys[guess] = origKey;
        values[guess] = value;
        return oldValue;
      }
      else if (cmp < 0)
      {
        cmp = key.compareTo(keys[low]);

        if(cmp == 0)
        {
          Object oldValue = values[low];
          origKeys[low] = origKey;
          values[low] = value;
          return oldValue;
        }
        else if(cmp < 0)
        {
          // The key is smaller than everything left in range, so it is inserted at low.
          guess = low;
          break;
        }
        else
        {
          high = guess - 1;
        }
      }
      else
      {
        cmp = key.compareTo(keys[high]);

        if(cmp == 0)
        {
          Object oldValue = values[high];
          origKeys[high] = origKey;
          values[high] = value;
          return oldValue;
        }
        else if(cmp > 0)
        {
          // The key is larger than everything left in range, so it is inserted just past high.
          guess = high + 1;
          break;
        }
        else
        {
          low = guess + 1;
        }
      }
    }

    // Insert new entry
    System.arraycopy(keys, guess, keys,
      guess + 1, count - guess);
    keys[guess] = key;

    System.arraycopy(origKeys, guess, origKeys,
      guess + 1, count - guess);
    origKeys[guess] = origKey;
    
    System.arraycopy(values, guess, values,
      guess + 1, count - guess);
    values[guess] = value;

    count++;

    return null;
  }

  /**
   * Remove the value associated with the given key. Return the value
   * originally associated with the key. 
   */
  public synchronized Object remove(String key)
  {
    // Lower case to make case insensitive.
    key = TextUtil.toLowerCase(key);
    
    String[] keys = this.keys;
    int low  = -1;
    int high = this.count;
    while(high - low > 1)
    {
      int guess = (high + low) / 2;
      int cmp = key.compareTo(keys[guess]);
      if(cmp < 0) high = guess;
      else if(cmp > 0) low = guess;
      else
      { // entry found: guess
        Object oldValue = values[guess];

        System.arraycopy(this.keys, guess + 1, this.keys, guess,
          this.count - guess - 1);
        System.arraycopy(origKeys, guess + 1, origKeys, guess,
          this.count - guess - 1);        
        System.arraycopy(values, guess + 1, values, guess,
          this.count - guess - 1);

        // The freed last slot is cleared in all three arrays so they hold no stale references.
        this.keys[this.count - 1] = null;
        origKeys[this.count - 1] = null;
        values[this.count - 1]    = null;
        this.count--;
        return oldValue;
      }
    }

    return null;
  }

  /**
   * Return a copy the keys in the table. Note that the array is
   * not cached. Elements are in alphabetical order.
   */
  public synchronized String[] keyArray()
  {
    String[] result = new String[count];
    // Returns the original-case keys, ordered by their lower-cased form.
    System.arraycopy(origKeys, 0, result, 0, count);
    return result;
  }
  
  /**
   * Return the normalized keys of the table, in lower case, and in alphabetical
   * order. 
   */
  public synchronized String[] normalizedKeyArray()
  {
    String[] result = new String[count];
    System.arraycopy(keys, 0, result, 0, count);
    return result;
  }

  /**
   * Ensure that the table can minimally hold "capacity" entries.
   */
  public synchronized void ensureCapacity(int capacity)
  {
    if(keys.length < capacity)
    {
      String[] newKeys         = new String[capacity];
      String[] newOrigKeys     = new String[capacity];
      Object[] newValues       = new Object[capacity];

      System.arraycopy(keys, 0, newKeys, 0, count);
      System.arraycopy(origKeys, 0, newOrigKeys, 0, count);
      System.arraycopy(values, 0, newValues, 0, count);

      keys = newKeys;
      origKeys = newOrigKeys;
      values = newValues;
    }
  }

  /**
   * Remove all keys and values.
   */
  public synchronized void clear() 
  { 
    // All three arrays share the empty array; the next put grows them through ensureCapacity.
    keys   = EMPTY;
    origKeys = EMPTY;
    values = EMPTY;
    count = 0;
  }

  /**
   * Dump the table to standard out.
   */
  public synchronized void dump() 
  {
    for (int i = 0; i < count; i++)
    {
      System.out.println("  "+keys[i]+" ("+origKeys[i]+") = " + values[i]);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////  
  
  private final void initFields()
  {
    origKeys = EMPTY;
  }
  
  /**
   * Create an empty table.
   */
  public CaseInsensitiveStringTable() 
  {
    initFields();
  }

  /**
   * Create a table with the given initial capacity.
   */
  public CaseInsensitiveStringTable(int capacity)
  {
    initFields();
    
    this.keys     = new String[capacity];
    this.origKeys = new String[capacity];
    this.values   = new Object[capacity];
  }

  /**
   * Create a table that holds the given keys and values.
   * The keys and values are copied into the table.
   */
  public CaseInsensitiveStringTable(String[] keys, Object[] values)
  {
    initFields();
    init(keys, values);
  }
  
}
