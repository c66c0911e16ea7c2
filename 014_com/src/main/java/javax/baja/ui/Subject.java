package javax.baja.ui;

import java.util.ArrayList;

import javax.baja.sys.BComponent;

/**
 * Subject is the subject for commands.
 */
public class Subject
{ 
  /**
   * Constructor with list only.
   */
  public Subject(Object[] list)
  {
    // No active object is recorded, so getActive() returns null.
    this(list, null);
  }
  
  /**
   * Constructor with list and active.
   */
  public Subject(Object[] list, Object active)
  {
    // An empty array is accepted, but a null list is rejected at once.
    if (list == null) throw new NullPointerException();
    this.list = list;
    this.active = active;
  }

  /**
   * Get the list.
   */
  public Object[] get()
    throws CloneNotSupportedException
  {
    // The caller gets a new array, so changing it does not change this subject.
    return list.clone();
  }
  
  /**
   * Get the list. If the array is of the 
   * correct size, then fill it and return 
   * it.  Otherwise, throw an exception.
   * With this form of get(), the caller
   * can control the array allocation.
   * 
   * @throws IllegalArgumentException if array
   * is the wrong size.
   */
  public Object[] get(Object[] array)
  {
    // Lengths must match exactly; a larger array is rejected too, not partly filled.
    if (array.length != list.length) 
      throw new IllegalArgumentException("array.length != size()");
    System.arraycopy(list, 0, array, 0, list.length);
    return array;
  }
  
  /**
   * Get the Object at the specified index.
   */
  public Object get(int index)
  {
    return list[index];
  }
  
  /**
   * Get the number of subjects.
   */
  public int size()
  {
    return list.length;
  }
  
  /**
   * Return if the size is zero.
   */
  public boolean isEmpty()
  {
    return list.length == 0;
  }

  /**
   * Get the active object.
   */
  public Object getActive()
  {
    return active;
  }
  
  /**
   * Lease all the BObjects contained in this subject.
   */
  public void lease()
  {
    // Only BComponent entries can be leased; other objects in the list are skipped.
    ArrayList temp = new ArrayList();
    for(int i=0; i<list.length; ++i)
      if (list[i] instanceof BComponent) temp.add(list[i]);

    // An empty selection or one without components makes no lease call.
    if (temp.size() > 0)
    {
      BComponent[] comps = new BComponent[temp.size()];
      comps = (BComponent[])temp.toArray(comps);
      BComponent.lease(comps, 0);
    }
  }

  private Object[] list;
  private Object active;
}
