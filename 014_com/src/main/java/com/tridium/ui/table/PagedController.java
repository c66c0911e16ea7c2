/*
 * Maps Page Up and Page Down to the previous and next page and Home and End to the first and last
 * page of a BPagedTable, consuming those events. Other keys go to the base TableController.
 */
package com.tridium.ui.table;

import java.awt.event.KeyEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.table.TableController;

/**
 Paged table counterpart to TableController
 */

public class PagedController
  extends TableController
{

  public void keyPressed( BKeyEvent pevt )
  {
    
    // Alt-modified keys return at once, so they are neither used for paging nor passed to the base
    // controller.
    if (pevt.isAltDown()) return;
    
    int keyCode = pevt.getKeyCode();
    // The cast assumes this controller is attached to a BPagedTable.
    BPagedTable table = (BPagedTable)getTable();

        switch (keyCode)
    {
      // Page Up moves to the previous page and Page Down to the next one.
      case KeyEvent.VK_PAGE_UP:
      {
             pevt.consume();
             table.previousPage();
             break;
      }
      
      case KeyEvent.VK_PAGE_DOWN:
      {
             pevt.consume();
             table.nextPage();
             break;
      }
      
      case KeyEvent.VK_END:
      {
             pevt.consume();
             table.lastPage();
             break;
      }
            
      case KeyEvent.VK_HOME:
      {
             pevt.consume();
             table.firstPage();
             break;
      }
      
      default:   break;
    }
    // Only unconsumed keys reach the base handling, so paging keys are not processed twice.
    if ( !pevt.isConsumed() )
    { super.keyPressed(pevt);  }
    
  }
  
}
