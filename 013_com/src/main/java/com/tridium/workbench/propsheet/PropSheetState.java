/*
 * Remembers, per target ord, which property-sheet entries were expanded, and re-expands them
 * later. save walks the expanded entries from the root into slash-separated name paths and pushes
 * the result onto a shared, bounded history. restore finds a state by the same key and walks each
 * path back down, expanding entries found by their "e_" child names. Failures in either step are
 * printed and otherwise ignored.
 */
package com.tridium.workbench.propsheet;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BValue;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * Remembers which entries of a property sheet were expanded,
 * keyed by the ord of the active target.
 */
public class PropSheetState
{  

  static void save(BPropertySheet ps)
  {
    try
    {
      String key = toKey(ps);  
      PropSheetState state = new PropSheetState(key);    
      state.save("", ps.sheet.root);
      add(state);
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  static void restore(BPropertySheet ps)
  {           
    try
    {
      String key = toKey(ps);
      PropSheetState state = get(key);
      if (state != null)
        state.restore(ps.sheet.root);     
    }
    catch(Exception e) { e.printStackTrace(); } 
  }                  
  
  static String toKey(BWbView view) 
  { 
    BWbShell shell = view.getWbShell();
    if(shell == null) return null;
    // The key is the active target's ord with its view query dropped, so different views of one
    // target share a key.
    return "" + shell.getActiveOrdTarget().getOrdWithoutViewQuery();
  }
  
  static PropSheetState get(String key)
  { 
    for(int i = history.size() - 1; i >= 0; --i)
    {
      PropSheetState state = (PropSheetState)history.get(i);    
      if (state.key.equals(key))
        return state;
    }    
    // With no matching key, this falls back to the most recently added state, whatever its key.
    return (PropSheetState)history.last();
  }
  
  static void add(PropSheetState state)
  { 
    // Trims only when more than ten entries exist, so the history tops out at eleven: at size 11
    // the oldest goes before the add.
    if (history.size() > 10)
      history.remove(0);
    history.add(state);
  }
   
  PropSheetState(String key)  { this.key = key; }
  
  void save(String path, BPropertyEntry entry) 
  { 
    // Records the path of each visited entry, parent before children; the root records the empty
    // path, which restore skips. An expanded child b under an expanded child a yields "/a" then
    // "/a/b".
    expands.add(path);
    BPropertyEntry[] kids = entry.getChildEntries();
    for(int i=0; i<kids.length; ++i)
    {
      BPropertyEntry kid = kids[i];
      if (!kid.isExpanded) continue;          
      save(path + "/" + kid.property.getName(), kid);
    }
  }
                                      
  void restore(BPropertyEntry entry)
  {
    if (expands.size() == 0) return;
    for(int i=0; i<expands.size(); ++i)
    {
      String path = (String)expands.get(i);
      if (path.length() == 0) continue;
      tryToExpand(entry, new SlotPath(path));     
    }
    entry.relayout();
  }   
  
  void tryToExpand(BPropertyEntry entry, SlotPath path) 
  { 
    for(int i = 0; i < path.depth(); ++i)
    {
      String x = path.nameAt(i);  
      BValue v = entry.get("e_" + x);   
      // Stops at the first name with no matching entry, leaving the ancestors already expanded.
      if (!(v instanceof BPropertyEntry)) return;
      entry = (BPropertyEntry)v;
      entry.expand();
    } 
  }  

  final String key;
  Array expands = new Array();
  static Array history = new Array();

}
