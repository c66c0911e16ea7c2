/*
 * Keeps an Hx operation's arguments in a positional list: the command at index 0, the id at 1, the
 * sort column at 2 and the sort order at 3. Getters return an empty string for any position the
 * list does not reach. Setters pad with empty strings so each value lands at its fixed index.
 */
package com.tridium.alarm.hx;

import javax.baja.hx.HxOp;
import javax.baja.nre.util.Array;

///////////////////////////////////////////////////////////////////////////
// AlarmConsoleOp
///////////////////////////////////////////////////////////////////////////

public class AlarmConsoleOp extends HxOp
{
  public String getCmd()       { return args.size() > 0 ? (String)args.get(0) : "";       }
  public String getId()        { return args.size() > 1 ? (String)args.get(1) : "";        }
  public String getSortCol()   { return args.size() > 2 ? (String)args.get(2) : "";   }
  public void setSortCol(String value) 
  { 
    // For example, if args holds only the command, the loop adds "" for the id and the value is
    // then appended at index 2.
    if (args.size() <= 2) 
    {
      while(args.size()<2) // fill in empty args here
        args.add("");
      this.args.add(value);    
    }
    else 
      args.set(2, value); 
  }
  public String getSortOrder()      { return args.size() > 3 ? (String)args.get(3) : "";   }
  public void setSortOrder(String value) 
  { 
    // For example, from an empty list three empty strings are added, so the value lands at index 3
    // and the command, id and sort column all read as "".
    if (args.size() <= 3) 
    {
      while(args.size()<3) // fill in empty args here
        args.add("");
      this.args.add(value);    
    }
    else 
      args.set(3, value); 
  }
  
  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  private final void initArgs()
  {
    this.args = new Array();
  }

  public AlarmConsoleOp(HxOp parent)
  {
    // The op takes its parent's unique name as its own and passes the parent for both remaining
    // arguments.
    super(parent.getUniqueName(), parent, parent);
    initArgs();
  }

  public AlarmConsoleOp(HxOp parent, String[] args)
  {
    super(parent.getUniqueName(), parent, parent);
    initArgs();
    // This replaces the empty array that initArgs just made. The order of the given strings
    // decides which getter returns which value.
    this.args = new Array(args);
  }

  ///////////////////////////////////////////////////////////
  // Attribute
  ///////////////////////////////////////////////////////////

  private Array args;
}
