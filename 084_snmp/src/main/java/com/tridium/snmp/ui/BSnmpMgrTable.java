/*
 * Table for SNMP manager views whose renderer draws an optional per-cell icon, supplied by the
 * manager, ahead of the text. Only the model constructor installs this renderer; the no-argument
 * constructor keeps the default one.
 */
package com.tridium.snmp.ui;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;

public class BSnmpMgrTable extends BMgrTable
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpMgrTable.class);


  public BSnmpMgrTable() 
  {
  }
   
  public BSnmpMgrTable(MgrModel model)
  {
    super(model);
    setCellRenderer(new SnmpTableCellRenderer(this));
  }
    
  static class SnmpTableCellRenderer extends TableCellRenderer
  {
     SnmpTableCellRenderer(BSnmpMgrTable table)
     {
        this.table = table;
     }

     public void paintCell(Graphics g, Cell cell)
     {
        BSnmpMgrTable table1 = (BSnmpMgrTable) getTable();
        TableModel model = getTable().getModel();

        paintCellBackground(g, cell);

        double x = 2;
        // Centers a 16-pixel-high icon vertically.
        double y = (cell.height - 16) / 2;

        // The owning manager must be a BSnmpTableManager. With a null icon the text starts at x =
        // 2; otherwise the icon is drawn at 2 and the text moves to 22.
        BImage image = ((BSnmpTableManager)table1.getManager()).getIcon(cell.column, cell.row);
        if (image != null)
        {
           g.drawImage(image, x, y);
           x += 20;
        }

        String s = getCellText(cell);
        
        BFont font = getFont(cell);
        // Centered and right alignment recompute x from the cell width and drop the icon offset;
        // for a 100-wide cell and 40-wide text, centering gives x = 30.
        switch(model.getColumnAlignment(cell.column).getOrdinal())
        {
        case 1: // centered
           x = (cell.width - font.width(s)) / 2;
           break;
        case 2: // right aligned
           x = cell.width - 2 - font.width(s);
           break;
        }
        
        // Places the baseline so the text's ascent and descent sit evenly around the cell's
        // vertical middle.
        y = (cell.height + font.getAscent() - font.getDescent()) / 2;

        g.setFont(font);
        g.drawString(s, x, y);
     }
  
     private final BSnmpMgrTable table;
  }


}
