/*
 * Walks an array of records forward, starting before the first element, so next must return true
 * before get is called. next(Class) skips elements whose class is not assignable to the given one.
 * get returns the element at the current position.
 */
package com.tridium.alarmRdb;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.nre.util.Array;

class ResultSetCursor implements Cursor
{
  ResultSetCursor(Array a)
  {
    arr = a;
    idx = -1;
  }
  
  public Context getContext()
  {
    return null;
  }
  
  public boolean next()
  {
    idx++;
    return idx < arr.size();
  }
  
  public boolean nextComponent()
  {
    return next();
  }
  
  public boolean next(Class cls)
  {
    idx++;
    while (idx < arr.size() && !cls.isAssignableFrom(arr.get(idx).getClass())) idx++;
    return idx < arr.size();
  }
  
  public BObject get()
  {
    return (BComplex)arr.get(idx);
  }

  Array arr = null;
  int idx = -1;
}
