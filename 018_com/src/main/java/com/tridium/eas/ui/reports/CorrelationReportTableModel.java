/*
 * Builds a two-column table of points on the straight line y = slope*x + intercept for a
 * correlation report. setParameters samples the line at even steps from start to end along the
 * chosen axis, stores x and y in valueArray and fires a structure change, while clear empties it
 * again. Row count, cell values and column headers are all read from that shared state, and each
 * header joins the axis input's name with its unit.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;
import com.tridium.eas.util.CompoundUnitUtil;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * CorrelationReportTableModel holds the x and y values of a correlation line.
 */
public class CorrelationReportTableModel extends AbstractRowMappedTableModel
{
  public CorrelationReportTableModel(Lexicon lex)
  {
    super();
    this.lex = lex;
  }

  public void setParameters(CorrelationReportParameters params,
                            ReportInput xInput,
                            ReportInput yInput,
                            double lineSlope,
                            double lineYIntercept,
                            double start,
                            double end,
                            double step,
                            boolean isXAxis)
  { // start by calculating the number of rows to display and reset table
    this.params = params;
    this.xInput = xInput;
    this.yInput = yInput;
    // One row per step plus a final row for end: start 0, end 10, step 3 gives ceil(3.33) + 1 = 5
    // rows.
    this.size   = (int)(Math.ceil((end-start)/step) + 1);

    // Indexed [column][row], with x in column 0 and y in column 1, as getModelValueAt reads it.
    this.valueArray = new double [2][size];

    double n = start;
    int i = 0;
    // generate values, stepping along either the X or the Y axis
    while (n < end && i < size - 1)
    {
      // Along X the line gives y; along Y it is inverted, so x = (y - intercept) / slope.
      if (isXAxis)
      { valueArray[0][i] = n;
        valueArray[1][i] = lineSlope*n + lineYIntercept;
      }
      else // isYAxis
      { valueArray[0][i] = (n - lineYIntercept) / lineSlope;
        valueArray[1][i] = n;
      }
      n += step;
      i++;
    }
    // generate last values
    if (isXAxis)
    {
      // The last row written is set to end exactly, so a step that doesn't divide the range still
      // finishes on it: the example above yields x = 0, 3, 6, 9, 10.
      valueArray[0][i] = end;
      valueArray[1][i] = lineSlope*end + lineYIntercept;
    }
    else
    {
      valueArray[0][i] = (end - lineYIntercept) / lineSlope;
      valueArray[1][i] = end;
    }

    // A structure change rather than a data change, because the row count may differ from the
    // previous call.
    fireTableStructureChanged();
  }

  public void clear()
  {
    this.valueArray = null;
    // getRowCount then reports 0, so no cell of the null array is asked for.
    this.size   = 0;
    fireTableStructureChanged();
  }

  public ReportInput getAxisReportInput(int axis)
  {
    if (axis == 0)
      return xInput;
    else
      return yInput;
  }

  /// implements abstract methods of AbstractRowMappedTableModel ///
  public int getRowCount()
  { return size;
  }

  /**
   * Always two (2) columns of data: x and y values
   */
  public int getColumnCount()
  { return 2;
  }

  public String getColumnName(int col)
  {
    ReportInput input = (col == 0)?xInput:yInput;

    StringBuffer nameBuf = new StringBuffer();

    if (input != null)
    {
      nameBuf.append(input.getName());
      BUnit unit = input.getUnit();
			if (unit != null)
			{
				try
				{
          // The unit is compounded first with the normalizing point's unit, then with the
          // floor-area unit of the first input item's point; if a step throws, the trace is
          // printed and the unit reached so far is still shown.
          if (input.hasNormalizingPoint())
          { unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
          }
					if (params.isNormalizedByFloorArea())
          {
						unit = CompoundUnitUtil.make(unit, ((SiteDataPoint) input.getInputItem(0)).getDataPoint().getFloorAreaUnit());
          }
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			if (unit != null)
        nameBuf.append(" ("+unit.toString()+")");
    }

    return nameBuf.toString();
  }

  /**
   * Always a Number class
   */
  public Class getColumnClass(int col)
  { return (this.numberClass == null) ? (this.numberClass = loadClass("java.lang.Number")) : this.numberClass;
  }

  public Object getModelValueAt(int row, int col)
  {
    return new Double(valueArray[col][row]);
  }

  private static Class loadClass(String classname)
  { try   { return Class.forName(classname); }
    catch (ClassNotFoundException e)  { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private static Class numberClass;
  private CorrelationReportParameters params;
  private ReportInput    xInput  = null,
                         yInput  = null;
  private int            size = 0;
  private double valueArray[][] = null;

  private Lexicon lex = null;
}
