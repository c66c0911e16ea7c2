package javax.baja.ui.table;

import static org.junit.Assert.*;

import javax.baja.ui.event.BMouseEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * Sorting a table: by a header click, and the ordering rules of the models.
 */
@RunWith(InUi.class)
public class TableSortTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    static DefaultTableModel points()
    {
      // The rows mix letter case, share the value 2 (Boiler, chiller) and hold one null, which
      // exercises case folding, ties and null order.
      return new DefaultTableModel(new String[] { "name", "value" }, new Object[][] {
        { "pump",    Integer.valueOf(10) },
        { "Boiler",  Integer.valueOf(2) },
        { "fan",     null },
        { "chiller", Integer.valueOf(2) },
      });
    }

    static String column0(TableModel m)
    {
      StringBuilder s = new StringBuilder();
      // Reads the model in its current row order; sorting reorders the model itself.
      for (int r=0; r<m.getRowCount(); ++r) s.append(r == 0 ? "" : ",").append(m.getValueAt(r, 0));
      return s.toString();
    }

    static void click(BTable table, double x, double y)
    {
      table.mousePressed(new BMouseEvent(BMouseEvent.MOUSE_PRESSED, table, 0, x, y, 1, false));
    }

    /** The job: a click on a header sorts by that column, a second click reverses it. */
    @Test public void headerClickSortsAndReverses()
    {
      DefaultTableModel m = points();
      BTable table = new BTable(m);
      table.setBounds(0, 0, 400, 200);
      // y = 2 falls in the header row.
      double x = table.getColumnWidth(0) + 5;   // inside the "value" header
      click(table, x, 2);
      assertEquals(1, table.getSortColumn());
      assertTrue(table.isSortAscending());
      // Ascending by value: the null (fan) first, then the two 2s in their original order, then
      // 10.
      assertEquals("fan,Boiler,chiller,pump", column0(m));
      click(table, x, 2);
      assertFalse(table.isSortAscending());
      // Descending keeps the tie in its original order, Boiler before chiller. It is not a plain
      // reversal of the ascending result.
      assertEquals("pump,Boiler,chiller,fan", column0(m));
    }

    @Test public void valuesCompareByKind()
    {
      DefaultTableModel m = points();
      m.sortByColumn(0, true);   // text ignores case
      assertEquals("Boiler,chiller,fan,pump", column0(m));
      m.sortByColumn(1, true);   // numbers by value (2 before 10), null first, equal keys keep order
      assertEquals("fan,Boiler,chiller,pump", column0(m));
      m.sortByColumn(1, false);  // descending puts null last
      assertEquals("pump,Boiler,chiller,fan", column0(m));
      assertTrue(TableModel.compareValues("a", "B") < 0);
      // Numbers of different classes compare by value: 2.5 < 10.
      assertTrue(TableModel.compareValues(Double.valueOf(2.5), Integer.valueOf(10)) < 0);
      assertEquals(0, TableModel.compareValues(null, null));
    }

    @Test public void selectionFollowsRowsThroughSort()
    {
      DefaultTableModel m = points();
      BTable table = new BTable(m);
      // Row 0 is "pump". After the sort it is the last row, and the selection moves with it.
      table.getSelection().select(0, true);            // "pump"
      table.sortByColumn(0, true);
      assertEquals("pump", m.getValueAt(table.getSelection().getRow(), 0));
      assertEquals(1, table.getSelection().getRowCount());
    }

    @Test public void unsortableOrHiddenColumns()
    {
      DefaultTableModel root = points();
      DynamicTableModel dyn = new DynamicTableModel(root);
      BTable table = new BTable(dyn);
      // Hiding root column 0 makes dynamic column 0 map to root column 1. Root column 0 has no
      // dynamic index, so the lookup gives -1.
      dyn.setShowColumn(0, false);                     // only "value" is shown, as column 0
      assertEquals(1, dyn.getColumnCount());
      assertEquals("value", dyn.getColumnName(0));
      assertEquals(1, dyn.toRootColumnIndex(0));
      assertEquals(-1, dyn.fromRootColumnIndex(0));
      table.sortByColumn(0, true);                     // sorts the root by "value"
      assertEquals("fan,Boiler,chiller,pump", column0(root));

      TableModel fixed = new DefaultTableModel(new String[] { "a" }, new Object[][] { { "y" }, { "x" } })
      {
        public boolean isColumnSortable(int column) { return false; }
      };
      BTable t2 = new BTable(fixed);
      t2.setBounds(0, 0, 200, 100);
      // No sort column is set and the rows keep their order.
      click(t2, 5, 2);                                 // header press on an unsortable column
      assertEquals(-1, t2.getSortColumn());
      assertEquals("y,x", column0(fixed));
    }
  }
}
