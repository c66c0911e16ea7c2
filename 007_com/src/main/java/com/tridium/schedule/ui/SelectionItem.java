package com.tridium.schedule.ui;

/**
 * Item that can be used in either a {@link BList} or a 
 * {@link BDropDown}.  It's used to associate display values
 * with objects.  The object values are used to simplify 
 * identifying the selected item.
 *
 */
class SelectionItem {

  /**
   * The display value of the item.  This 
   * is the same value returned by {@link #toString()}.
   */
  public String display;
  
  /**
   * The object value associated with the display value.
   */
  public Object value;

  /**
   * Compares this object by value.
   */
  public boolean equals(Object obj) {

    // Compares the stored value against obj itself, not against another item's value, so an item
    // equals the raw value it holds. hashCode is not overridden to match.
    if(obj == this) return true;
    // A null value matches only a null argument.
    if(value == null) return ((obj == null) ? true : false);
    if(obj == null) return false;
    return value.equals(obj);
  }


  /**
   * Returns the value specified in the constructor.
   */
  public Object getValue() { return value; }
    
  /**
   * Returns the display value specified in the constructor.
   */
  public String toString() { return display; }
  
  /**
   * Constructs a selection item.
   */
  public SelectionItem(String display, Object value) {
    this.display = display;
    this.value = value;
  }
}
