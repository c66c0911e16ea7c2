/*
 * Supplies a table of the violations in an exception summary, one row per violation, showing its
 * time and its baseline, observed and difference samples. The constructor picks the populations,
 * in the input's unit or a compound unit when a normalizing point exists, and then fixes the
 * column layout from bits of the summary's limit type. Columns are addressed through columnTypes,
 * so every lookup first maps a column position to a type constant. Each row is mapped to a sample
 * index through the summary's violations array.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.ExceptionSummary;
import com.tridium.eas.function.Population;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;
import com.tridium.eas.util.CompoundUnitUtil;

import java.util.Date;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class ExceptionReportDetailTableModel extends AbstractRowMappedTableModel
{
    /**
     * This array holds the column layout of this model only. It is set from the limit type when
     * the model is built.
     */
    private int[] columnTypes;
    // Column types
    public static final int TIMESTAMP_TYPE = 0;
    /**
     * These constants are the entries stored in columnTypes, and getColumnIndex maps one back to
     * its position.
     */
    public static final int BASELINE_VALUE_TYPE = 1;
    public static final int ACTUAL_VALUE_TYPE = 2;
    public static final int DIFFERENCE_TYPE = 3;

    private ReportInput                input;
    private ExceptionReportParameters  parms;
    private ExceptionSummary           summary;
    /**
     * Each population is read by violation index, so all three must line up sample for sample with
     * the summary's default times.
     */
    private Population                 baselinePopulation, observedPopulation, diffPopulation;
    private Lexicon                    lex;

    public ExceptionReportDetailTableModel(ReportInput input,
                                           ExceptionReportParameters parms,
                                           ExceptionSummary summary,
                                           Lexicon lex)
        throws EasException
    {
        this.input  = input;
        this.parms  = parms;
        this.summary = summary;
        this.lex = lex;

        // With no usable unit, the populations are taken as the summary holds them. Otherwise they
        // are requested in the input's unit, or in a compound unit built from that unit and the
        // normalizing point's unit.
        BUnit unit = input.getUnit();
        if(unit == null || unit.isNull())
        {
            baselinePopulation = summary.getBaselinePopulation();
            observedPopulation = summary.getObservedPopulation();
            diffPopulation = summary.getDiffPopulation();
        }
        else
        {
            baselinePopulation = summary
                .getBaselinePopulation(input.hasNormalizingPoint() ?
                                       CompoundUnitUtil.make(input.getUnit(), input.getNormalizingPoint().getUnit()) : input.getUnit());
            observedPopulation = summary
                .getObservedPopulation(input.hasNormalizingPoint() ?
                                       CompoundUnitUtil.make(input.getUnit(), input.getNormalizingPoint().getUnit()) : input.getUnit());
            // When either bit of 0xc is set in the limit type, the difference population is taken
            // without a unit. getColumnName checks the same bits, so that column's header then
            // carries no unit suffix.
            if((summary.getLimitType() & 0xc) > 0)
                diffPopulation = summary.getDiffPopulation();
            else
                diffPopulation = summary
                    .getDiffPopulation(input.hasNormalizingPoint() ?
                                       CompoundUnitUtil.make(input.getUnit(), input.getNormalizingPoint().getUnit()) : input.getUnit());
        }

        // Any bit of 0xc0 in the limit type reduces the table to time and observed columns.
        // Otherwise there are four columns, in the order time, baseline, observed and difference.
        if((summary.getLimitType() & 0xc0) > 0)
        {
           columnTypes = new int[] { TIMESTAMP_TYPE,
                                     ACTUAL_VALUE_TYPE
                                    };
        }
        else
        {
            columnTypes = new int[] { TIMESTAMP_TYPE,
                                     BASELINE_VALUE_TYPE,
                                     ACTUAL_VALUE_TYPE,
                                     DIFFERENCE_TYPE
                                    };
        }
        retrieveDetailData();
    }

    public boolean retrieveDetailData()
    {
        return true;
    }

    /**
     * The time column reports Date and every value column reports Number, which matches the Date
     * and Double objects returned by getModelValueAt.
     */
    public Class getColumnClass(int columnIndex)
    {
        switch(columnTypes[columnIndex])
        {
            case BASELINE_VALUE_TYPE:
                return Number.class;

            case TIMESTAMP_TYPE:
                return Date.class;

            case ACTUAL_VALUE_TYPE:
                return Number.class;

            case DIFFERENCE_TYPE:
                return Number.class;

            default:
                throw new ArrayIndexOutOfBoundsException();
        }
    }

    public String getColumnName(int columnIndex)
    {
        switch(columnTypes[columnIndex])
        {
            case TIMESTAMP_TYPE:
                return lex.getText("time");

            case BASELINE_VALUE_TYPE:
                // When reading the unit fails, the stack trace is printed and the header stays as
                // the bare lexicon label, so a header is always returned.
                String baselineHeader = lex.getText("baseline");
                try
                {
                    baselineHeader = new StringBuffer().append(baselineHeader).append(" (").
                                                                      append(baselinePopulation.getUnit().toString()).
                                                                      append(")").
                                                                      toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return baselineHeader;

            case ACTUAL_VALUE_TYPE:
                String observedHeader = lex.getText("observed");
                try
                {
                    observedHeader = new StringBuffer().append(observedHeader).append(" (").
                                                                      append(observedPopulation.getUnit().toString()).
                                                                      append(")").
                                                                      toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return observedHeader;

            case DIFFERENCE_TYPE:
                String diffHeader = lex.getText("difference");
                // A unit suffix is added only when the 0xc bits are clear, which is the same case
                // in which the constructor built diffPopulation in the input's unit.
                if((summary.getLimitType() & 0xc) == 0)
                {
                    try
                    {
                        diffHeader = new StringBuffer().append(diffHeader).append(" (").
                                                                  append(diffPopulation.getUnit().toString()).
                                                                  append(")").
                                                                  toString();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                return diffHeader;

            default:
                throw new ArrayIndexOutOfBoundsException();
        }
    }

    public int getColumnCount()
    {
        return columnTypes.length;
    }

    public int getRowCount()
    {
        // With no summary the table has no rows; otherwise there is one row per violation.
        return summary == null ? 0 : summary.getViolationsTotal();
    }

    private int getViolationIndex(int rowIndex)
    {
        // For example, if getViolations() returns {4, 9}, row 1 reads sample 9 from each
        // population and default time 9.
        return summary.getViolations()[rowIndex];
    }

    /**
     * Each value comes from the population chosen for its column type at the violation's index and
     * is boxed as a Double. An EasException prints its stack trace and leaves that cell null.
     */
    public Object getModelValueAt(int rowIndex, int columnIndex)
    {
        try
        {
            switch(columnTypes[columnIndex])
            {
                case TIMESTAMP_TYPE:
                    return new Date(summary.getDefaultTime(getViolationIndex(rowIndex)));

                case BASELINE_VALUE_TYPE:
                    return new Double(baselinePopulation.getSample(getViolationIndex(rowIndex)));

                case DIFFERENCE_TYPE:
                    return new Double(diffPopulation.getSample(getViolationIndex(rowIndex)));

                case ACTUAL_VALUE_TYPE:
                    return new Double(observedPopulation.getSample(getViolationIndex(rowIndex)));

                default:
                    throw new ArrayIndexOutOfBoundsException();
            }
        }
        catch(EasException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public int getColumnType(int columnIndex)
    {
        return columnTypes[columnIndex];
    }

    /**
     * With the two-column layout, getColumnIndex(ACTUAL_VALUE_TYPE) returns 1 and
     * getColumnIndex(BASELINE_VALUE_TYPE) returns -1, so callers must check for -1 before using
     * the result as a column.
     */
    public int getColumnIndex(int columnType)
    {
        for (int i=0;i<columnTypes.length;i++)
        {
            if (columnTypes[i]==columnType)
                return i;
        }

        return -1;
    }
}
