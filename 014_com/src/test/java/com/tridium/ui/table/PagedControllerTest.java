package com.tridium.ui.table;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.table.DefaultTableModel;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * The page keys of a paged table: Page Down goes to the next page, Page Up back to the previous.
 */
@RunWith(InUi.class)
public class PagedControllerTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    @Test public void pageDownGoesForwardAndPageUpBack()
    {
      Object[][] rows = new Object[6][1];
      for (int r=0; r<6; ++r) rows[r][0] = "row " + r;
      PagedTableModel model = new PagedTableModel(new DefaultTableModel(new String[] { "name" }, rows), 2);
      BPagedTable table = new BPagedTable(model);
      assertEquals(3, model.getPageCount());

      press(table, KeyEvent.VK_PAGE_DOWN);
      press(table, KeyEvent.VK_PAGE_DOWN);
      assertEquals(3, model.getCurrentPage());
      press(table, KeyEvent.VK_PAGE_UP);
      assertEquals(2, model.getCurrentPage());
    }

    static void press(BPagedTable table, int keyCode)
    {
      table.getController().keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, table, 0, keyCode, BKeyEvent.CHAR_UNDEFINED));
    }
  }
}
