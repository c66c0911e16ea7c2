/*
 * Steps through a fixed BObject array as a Cursor, starting before the first element, so next()
 * must be called before get(); nextComponent() and next(Class) skip ahead to the next matching
 * element.
 */
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class BObjectArrayCursor implements Cursor
{
  public Context getContext() { return cx; }
  
  public BObject get() { return objs[index]; }
  
  public boolean next()
  {
    // The index stops at objs.length, so calls to next() after the end keep returning false rather
    // than moving further.
    if (index != objs.length)
      ++index;
      
    return index < objs.length;
  }


  public boolean nextComponent()
  {
    while (next())
      if (get().isComponent())
        return true;
    return false;
  }
  
  public boolean next(Class c)
  {
    while (next())
      if (c.isInstance(get()))
        return true;
      
    return false;
  }
  
  private BObject[] objs;
  private Context cx;
  private int index;
  
  public BObjectArrayCursor(BObject[] objs, Context cx)
  {
    this.objs = objs;
    this.cx = cx;
    this.index = -1;
  }
}
