/*
 * Adapts a BITable, given directly or built from a BICollection, to the table widget model.
 * updateColumns works out one header string and one formatter per column, so it must run whenever
 * the table is replaced. getValueAt then formats each cell through its column's formatter, using
 * the column facets. Sorting swaps in a sorted table from BISortableTable, and the export methods
 * hand out the raw table or cell objects rather than formatted text.
 */
package com.tridium.workbench.util;

import com.tridium.collection.BISortableTable;
import com.tridium.sys.Nre;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.table.TableModel;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.util.IFormat;
import javax.baja.util.Lexicon;

public class CollectionTableModel extends TableModel
{

    public CollectionTableModel(BICollection c, Context cx)
    {
        this(c.toTable(), cx);
    }

    public CollectionTableModel(BITable t, Context cx)
    {
        itable = t;
        this.cx = cx;
        updateColumns();
    }

    public BITable getBITable()
    {
        return itable;
    }

    public void setCollection(BICollection v)
    {
        itable = v.toTable();
        updateColumns();
        updateTable();
    }

    private void updateColumns()
    {
        ColumnList cl = itable.getColumns();
        int n = cl.size();
        // Both arrays are indexed by column position; getColumnCount and getValueAt depend on them
        // matching the column list of the current table.
        collist = new String[n];
        formats = new IFormat[n];
        for(int i = 0; i < n; i++)
        {
            Column col = cl.get(i);
            formats[i] = getFormatter(col);

            collist[i] = col.getDisplayName(cx);

            BFacets f = col.getFacets();
            if(f != null && !f.isNull())
            {
                // When the column facets carry units, the unit symbol is appended to the header,
                // so a column named Value whose units have symbol kW becomes "Value (kW)".
                BUnit u = (BUnit)f.get("units");
                if(u != null && !u.isNull())
                {
                    // The facet's own unitConversion value takes precedence, with
                    // Nre.unitConversion used when the facet is absent; a nonzero value replaces
                    // the unit with the one that conversion asks for, so the header matches the
                    // unit the values are shown in.
                    int uconv = f.geti("unitConversion", Nre.unitConversion);
                    if(uconv != 0) u = BUnitConversion.make(uconv).getDesiredUnit(u);

                    collist[i] = (new StringBuffer()).append(collist[i]).append(" (").append(u.getSymbol()).append(")").toString();
                }
            }
        }

    }

    public int getRowCount()
    {
        return itable.size();
    }

    public int getColumnCount()
    {
        return collist.length;
    }

    public String getColumnName(int x)
    {
        return collist[x];
    }

    public Object getValueAt(int row, int col)
    {
        // The column is looked up from the held table on each call, so the lookup follows
        // whichever table is current, including one that replaced it after a sort.
        Column column = itable.getColumns().get(col);
        BObject obj = itable.get(row, column);
        return formats[col].format(obj, column.getFacets());
    }

    public Object getSubject(int row)
    {
        return itable.get(row);
    }

    private IFormat getFormatter(Column col)
    {
        // Integer columns named trendFlags are shown as flag sets, ORD list columns as single-line
        // text, and every other column goes through the shared default formatter.
        if(col.getName().equals("trendFlags") && col.getType() == BInteger.TYPE) return new TrendFlagsFormat();
        else
        if(col.getType() == BOrdList.TYPE)
            return new OrdListFormat();
        else
            return defaultFormat;
    }

    public BITable export()
    {
        return itable;
    }

    public BObject export(int row, int col)
    {
        return itable.get(row, itable.getColumns().get(col));
    }

    public boolean isColumnSortable(int col)
    {
        // An empty table reports no column as sortable, even when the table supports sorting.
        if(itable.size() <= 0) return false;
        return itable instanceof BISortableTable;
    }

    public void sortByColumn(int col, boolean ascending)
    {
        if(itable instanceof BISortableTable)
        {
            // The sorted table replaces the held one, while the headers and formatters built
            // earlier are kept as they are.
            itable = ((BISortableTable)itable).sort(itable.getColumns().get(col), ascending);
            return;
        } else
        {
            throw new UnsupportedOperationException();
        }
    }

    private static IFormat defaultFormat = new DefaultFormat();
    private static Lexicon lex = Lexicon.make("workbench");
    private BITable itable;
    private Context cx;
    private String collist[];
    private IFormat formats[];

    private static class DefaultFormat
        implements IFormat
    {

        public String format(Object obj, BFacets f)
        {
            // BObject values are rendered with the column facets, so facet-driven formatting
            // applies; any other value falls back to plain toString.
            if(obj instanceof BObject) return ((BObject)obj).toString(f);
            else return obj.toString();
        }

    }


    private static class TrendFlagsFormat
        implements IFormat
    {

        public String format(Object obj, BFacets f)
        {
            // Each of the low eight bits maps by position to one tag, and the tags are joined by
            // commas inside braces. For example, 5 (bits 0 and 2) yields the lexicon texts for
            // start and hidden. Higher bits are ignored, and zero yields "{ }".
            int val = ((BInteger)obj).getInt();
            if(val == 0) return "{ }";
            StringBuffer b = new StringBuffer();
            b.append('{');
            for(int i = 0, mask = 1, flg = 1; i < 8; i++, mask <<= 1)
            {
                if((val & mask) != 0)
                {
                    // flg stays 1 until the first set bit is written, so commas appear only
                    // between names.
                    if(flg == 0) b.append(",");
                    flg = 0;
                    b.append(tags[i]);
                }
            }

            b.append('}');
            return b.toString();
        }

        private String tags[] = {
            "TrendFlags.start", "TrendFlags.outOfOrder", "TrendFlags.hidden", "TrendFlags.modified", "TrendFlags.interpolated", "TrendFlags.reserved1", "TrendFlags.reserved2", "TrendFlags.reserved3"
        };

        public TrendFlagsFormat()
        {
            // Each tag key is replaced by its history lexicon text once, when the formatter is
            // built, so format only indexes the array.
            Lexicon lex = Lexicon.make("history");
            tags[0] = lex.getText(tags[0]);
            tags[1] = lex.getText(tags[1]);
            tags[2] = lex.getText(tags[2]);
            tags[3] = lex.getText(tags[3]);
            tags[4] = lex.getText(tags[4]);
            tags[5] = lex.getText(tags[5]);
            tags[6] = lex.getText(tags[6]);
            tags[7] = lex.getText(tags[7]);
        }
    }


    private static class OrdListFormat
        implements IFormat
    {

        public String format(Object value, BFacets f)
        {
            BOrdList l = (BOrdList)value;
            try
            {
                // An encoded ORD list may span several lines; newlines become bars so the cell
                // stays on one line, and toString is the fallback if encoding throws.
                return l.encodeToString().replace('\n', '|');
            }
            catch(Exception e)
            {
                return l.toString();
            }
        }

    }


}
