/*
 * Import model for oBIX history imports: new rows are always BObixHistoryImport, and the columns
 * are the standard import columns with an href column appended at the end.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryImport;

import javax.baja.driver.ui.history.ImportModel;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixHistoryModel 
extends ImportModel 
{

  public ObixHistoryModel(BObixHistoryManager manager)                         { super(manager);  }
  public MgrTypeInfo[] getNewTypes()                                   
  { 
    return new MgrTypeInfo[]{ MgrTypeInfo.make(BObixHistoryImport.TYPE) };
  }
  
  protected MgrColumn[] makeColumns()
  {
     // append the href column to the standard import columns
     MgrColumn[] cols = super.makeColumns();
     MgrColumn[] all = new MgrColumn[cols.length + 1];
     System.arraycopy(cols, 0, all, 0, cols.length);
     href = new MgrColumn.Prop(BObixHistoryImport.href, 1);
     all[cols.length] = href;
     return all;
   } 
  
  MgrColumn name;
  /**
   * Assigned in makeColumns, so it stays null until the columns are built; ObixHistoryLearn.toRow
   * writes each discovered query into this column.
   */
  MgrColumn href;

}
