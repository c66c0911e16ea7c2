/*
 * Keeps one manager type's view settings: which root columns of the main and learn tables are
 * shown, whether learn mode is on, and the shell's active ord at the last save. Instances are
 * keyed by the manager's type string in one static map shared by all managers. save records the
 * ord and then the type-level and ord-level settings. restore always reapplies the type-level
 * settings, but applies ord-level ones only when the shell is still on the saved ord. Subclasses
 * extend the protected hooks and call super so the column handling is kept.
 */
package javax.baja.workbench.mgr;

import java.util.BitSet;
import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.treetable.DynamicTreeTableModel;

/**
 * MgrState tracks settings on a manager type basis.
 * 
 */
public class MgrState
{ 
  public static String toKey(BAbstractManager m)
  { 
    return m.getType().toString();
  }

  public static MgrState getCached(String key)
  {
    return (MgrState)cache.get(key);
  }  

  public static void cache(String key, MgrState state)
  {
    cache.put(key, state);
  }  

  public void restore(BAbstractManager m)
  {
    restoreForType(m);    
    if (m.getWbShell()!=null)
    {
      BOrd key = m.getWbShell().getActiveOrd();
      // A null lastSaveOrd, left by no save or a save without a shell, never matches, so
      // restoreForOrd is skipped.
      if (lastSaveOrd!=null && lastSaveOrd.equals(key)) restoreForOrd(m);
    }
  }
  
  protected void restoreForType(BAbstractManager m)
  { 
    MgrController controller = m.getController();
    MgrLearn learn = m.getLearn();
    
    // Learn mode and learn columns are touched only when the manager has a learn pane, so a state
    // saved without one leaves them unchanged.
    restoreColumns(m.getModel().getTable().dynamicModel, modelColumns);
    if (learn!=null) 
    {
      controller.learnMode.setSelected(isLearnMode);    
      restoreColumns(learn.getTable().dynamicModel, learnColumns);
    }
  }
  
  protected void restoreForOrd(BAbstractManager m)
  {
  }

  public void save(BAbstractManager m)
  {
    lastSaveOrd = m.getWbShell()!=null ? m.getWbShell().getActiveOrd() : null;
    saveForType(m);
    saveForOrd(m);
  }
  
  protected void saveForType(BAbstractManager m)
  { 
    MgrController controller = m.getController();
    MgrLearn learn = m.getLearn();
    
    modelColumns = saveColumns(m.getModel().getTable().dynamicModel);
    if (learn!=null) 
    {
      isLearnMode = controller.learnMode.isSelected();
      learnColumns = saveColumns(learn.getTable().dynamicModel);
    }
  }

  protected void saveForOrd(BAbstractManager m)
  {
  }

  BitSet saveColumns(DynamicTableModel m)
  {
    BitSet b = new BitSet();
    for (int i = 0; i < m.getRootColumnCount(); i++)
    {
      // For three columns with the middle one hidden, the result is {0, 2}.
      if (m.showColumn(i)) b.set(i);
      else b.clear(i);
    }
    return b;  
  }
  
  void restoreColumns(DynamicTableModel m, BitSet b)
  {
    if (b==null) return;
    for (int i = 0; i < m.getRootColumnCount(); i++)
    {
      // BitSet.get is false past the saved bits, so if three columns were saved and five now
      // exist, columns 3 and 4 come back hidden.
      m.setShowColumn(i, b.get(i));
    }
  }
  
  BitSet saveColumns(DynamicTreeTableModel m)
  {
    BitSet b = new BitSet();
    for (int i = 0; i < m.getRootColumnCount(); i++)
    {
      if (m.showColumn(i)) b.set(i);
      else b.clear(i);
    }
    return b;  
  }
  
  void restoreColumns(DynamicTreeTableModel m, BitSet b)
  {
    if (b==null) return;
    for (int i = 0; i < m.getRootColumnCount(); i++)
    {
      m.setShowColumn(i, b.get(i));
    }
  }  
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static HashMap cache = new HashMap(); 
  
  BOrd lastSaveOrd;
  boolean isLearnMode;
  BitSet modelColumns;
  BitSet learnColumns;
}
