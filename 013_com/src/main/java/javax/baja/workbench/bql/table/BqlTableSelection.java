package javax.baja.workbench.bql.table;

import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;

/**
 * BqlTableSelection is responsible for making
 * BqlTableSubject subject objects.
 * 
 * To provide the correct popup and hyperlinks.
 *
 */
public class BqlTableSelection
  extends TableSelection
{   

  /**
   * Make a subject for the selected rows with the given anchor.
   */
  public TableSubject getSubject(int index)
  {
    // The index becomes the subject's anchor row.
    return new BqlTableSubject((BBqlTable)getTable(), getRows(), index);
  }

}
