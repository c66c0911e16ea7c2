/*
 * Table model that shows several load duration series side by side. The leading columns hold one
 * value column per distinct value unit; after them comes one column per series, holding its
 * converted duration. addSeries grows both arrays and clears the cached row count, which is then
 * recomputed lazily as the length of the longest series. Every column lookup maps an index below
 * the unit count to a unit column, and any higher index, minus that count, to a position in the
 * series list.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class LoadDurationTableModel
    extends AbstractRowMappedTableModel
{
    private LoadDurationSeries[] seriesList = null;

    /**
     * Distinct value units in order of first appearance, compared with equals.
     */
    private BUnit[] unitColumns = null;

    /**
     * -1 marks the row count as not yet computed.
     */
    private int rowCount = -1;

    private Lexicon lex;

    public LoadDurationTableModel(Lexicon lex)
    {
        super();
        this.lex = lex;
    }

    public void addSeries(LoadDurationSeries series, ValueColors colors)
    {
        if (unitColumns != null)
        {
            // A linear scan skips units already present; for example, series in kW, kW and kWh
            // give two unit columns.
            boolean needToAddUnit = true;
            for(int count = 0; count < unitColumns.length; count++)
            {
                if (unitColumns[count].equals(series.getValueUnits()))
                {
                    needToAddUnit = false;
                    break;
                }
            }
            if (needToAddUnit)
            {
                BUnit[] newUnits = new BUnit[unitColumns.length+1];
                for(int count = 0; count < unitColumns.length; count++)
                    newUnits[count] = unitColumns[count];
                newUnits[unitColumns.length] = series.getValueUnits();
                unitColumns = newUnits;
            }
        }
        else
        {
            unitColumns = new BUnit[1];
            unitColumns[0] = series.getValueUnits();
        }

        if(seriesList == null)
        {
            seriesList = new LoadDurationSeries[1];
            seriesList[0] = series;
        }
        else
        {
            LoadDurationSeries[] newSeriesList = new LoadDurationSeries[seriesList.length + 1];
            System.arraycopy(seriesList, 0, newSeriesList, 0, seriesList.length);
            newSeriesList[seriesList.length] = series;
            seriesList = newSeriesList;
        }

        // A new series may be longer, so the cached row count is dropped.
        reset();
    }

    public LoadDurationSeries[] getLoadDurationSeries()
    {
        return seriesList;
    }

    private void reset()
    {
        rowCount =  -1;
    }

    public void clear()
    {
        seriesList = null;
        unitColumns = null;
        rowCount = -1;
    }

    public LoadDurationSeries getLoadDurationSeries(int idx)
    {
        int realIdx = idx;
        if (unitColumns != null)
        {
            // Unit columns have no series of their own, so null is returned.
            if (realIdx < (unitColumns.length))
            {
                //this is a units column, not a data point column
                return null;
            }
            else
            {
                realIdx = realIdx - unitColumns.length;
            }
        }
        if(seriesList == null || seriesList.length == 0)
            return null;
        return seriesList[realIdx];
    }

    public int getRowCount()
    {
        if(rowCount == -1)
        {
            if(seriesList == null)
                return 0;

            rowCount = 0;
            int size = seriesList == null ? 0 : seriesList.length;
            // Example: series of 40 and 55 rows give 55 rows, and the shorter one shows nulls from
            // row 40 on.
            for(int i = 0; i < size; i++)
                rowCount = Math.max(rowCount, seriesList[i].getRowCount());
        }
        return rowCount;
    }

    public int getColumnCount()
    {
        int ret = 0;
        if (unitColumns != null)
        {
            ret = ret + unitColumns.length;
        }
        if(seriesList != null)
            ret = ret + seriesList.length;
        // The model reports at least one column even when empty; that column's name is then an
        // empty string.
        if(ret == 0)
            ret = 1;
        return ret;
    }

    public String getColumnName(int idx)
    {
        int realIdx = idx;
        if (unitColumns != null)
        {
            if (realIdx < (unitColumns.length))
            {
                //this is a units column, not a data point column
                return unitColumns[realIdx].toString();
            }
            else
            {
                realIdx = realIdx - unitColumns.length;
            }
        }
        if(seriesList == null || seriesList.length == 0)
            return "";
        // Header is the input name followed by the duration unit in parentheses.
        return seriesList[realIdx].getInput().getName() + " (" + seriesList[realIdx].getDoubleUnits().toString() + ")";
    }

    /**
     * Cached on first use; every column reports Number.
     */
    static Class numberClass;
    public Class getColumnClass(int idx)
    {
        return numberClass == null ?
            numberClass = classForName("java.lang.Number") :
            numberClass;
    }

    public Object getModelValueAt(int rowIdx, int colIdx)
    {
        int realIdx = colIdx;
        if (unitColumns != null)
        {
            if (realIdx < (unitColumns.length))
            {
                //this is a units column, not a data point column
                for(int count = 0; count < seriesList.length; count++)
                {
                    // A unit column shows the values of the first series whose value unit matches;
                    // later series with the same unit add no values to that column.
                    if (seriesList[count].getValueUnits().equals(unitColumns[realIdx]))
                    {
                        // Rows beyond a shorter series' length have no value.
                        if (rowIdx >= seriesList[count].getRowCount())
                            return null;
                        return new Double(seriesList[count].getValue(rowIdx, 0));
                    }
                }
                System.out.println("Shouldn't ever get here in LoadDurationTableModel.getModelValueAt()");
                return null;
            }
            else
            {
                realIdx = realIdx - unitColumns.length;
            }
        }
        // Duration column: null when there are no series or the row is past this series' length,
        // otherwise the converted duration.
        return seriesList == null || seriesList.length == 0 || rowIdx >= seriesList[realIdx].getRowCount() ? null : new Double(seriesList[realIdx].getDouble(rowIdx));
    }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////

    static Class classForName(String cname)
    { try { return Class.forName(cname); } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
}
