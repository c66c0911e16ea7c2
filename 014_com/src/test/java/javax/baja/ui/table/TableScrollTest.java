package javax.baja.ui.table;

import static org.junit.Assert.*;

import javax.baja.ui.BMenu;
import javax.baja.ui.event.BMouseEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * A table wider than its columns' room gets a horizontal scroll bar that shifts the columns;
 * the options button in the header's right corner asks the controller for its options menu.
 */
@RunWith(InUi.class)
public class TableScrollTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    static DefaultTableModel wide()
    {
      String[] names = new String[8];
      Object[][] rows = new Object[2][8];
      for (int c=0; c<8; ++c)
      {
        names[c] = "column number " + c;
        rows[0][c] = rows[1][c] = "a long value of column " + c;
      }
      return new DefaultTableModel(names, rows);
    }

    @Test public void wideColumnsScrollSideways()
    {
      BTable table = new BTable(wide());
      table.setBounds(0, 0, 300, 200);
      // Lays out the children, which decides which scroll bars show.
      table.doLayout(table.getChildWidgets());
      assertTrue(table.getHscrollBar().getVisible());
      // Two rows fit in 200 high, so there is no vertical bar.
      assertFalse(table.getVscrollBar().getVisible());
      double w0 = table.getColumnWidth(0);
      // w0 - 1 is the last pixel still inside column 0.
      assertEquals(0, table.columnAt(w0 - 1));
      // scrolled by the first column's width, the second column is at the left edge
      table.getHscrollBar().setPosition((int)Math.ceil(w0));
      assertEquals(1, table.columnAt(1));

      // columns that fit need no bar
      table.setBounds(0, 0, 5000, 200);
      table.sizeColumnsToFit();
      table.doLayout(table.getChildWidgets());
      assertFalse(table.getHscrollBar().getVisible());
      assertEquals(0, table.columnAt(1));
    }

    @Test public void theOptionsButtonOpensTheControllersOptionsMenu()
    {
      final int[] asked = { 0 };
      BTable table = new BTable(wide(), new TableController()
      {
        public BMenu makeOptionsMenu() { asked[0]++; return null; }
      });
      table.setBounds(0, 0, 300, 200);
      table.doLayout(table.getChildWidgets());
      // 295, 2 is the header's right corner in the 300-wide table.
      assertTrue(table.isOnOptionsButton(295, 2));
      press(table, 295, 2);
      assertEquals(1, asked[0]);
      // A press on the options button does not sort.
      assertEquals(-1, table.getSortColumn());

      // hidden, the corner is a header like the others: a press there sorts
      table.setOptionsButtonVisible(false);
      assertFalse(table.isOnOptionsButton(295, 2));
      press(table, 295, 2);
      assertEquals(1, asked[0]);
      // The same press now sorts, and the menu is not asked for again.
      assertTrue(table.getSortColumn() >= 0);
    }

    static void press(BTable table, double x, double y)
    {
      table.mousePressed(new BMouseEvent(BMouseEvent.MOUSE_PRESSED, table, 0, x, y, 1, false));
    }
  }
}
