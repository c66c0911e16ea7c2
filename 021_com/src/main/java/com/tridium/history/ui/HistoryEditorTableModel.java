package com.tridium.history.ui;

import com.tridium.collection.BEmptyTable;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/**
 * Table model over trend records that tracks which rows were edited and which rows are statistical
 * outliers.
 */
public class HistoryEditorTableModel extends CollectionTableModel
{

////////////////////////////////////////////////////////////////
//  Public Interface
////////////////////////////////////////////////////////////////

  /**
   * Creates a model over an empty table.
   */
  public HistoryEditorTableModel(Context cx)
  {
    this((BITable)new BEmptyTable(), cx);
  }

  /**
   * Constructor
   * @param table the table collection to create the model from
   * @param cx    the context to create the cells from
   */
  public HistoryEditorTableModel(BITable table, Context cx)
  {
    super(table, cx);
    // Stays true for an empty collection; setCollection only tests the type when there is a first
    // row.
    isOutlierType = true;  // changed in setCollection
  }

  /**
   * Sets the collection. Handles creating qualified outliers 
   * and sets up the associated boolean arrays
   * @param collection the table collection
   */
  public void setCollection(BICollection collection)
  {
    super.setCollection(collection);
    BITable table = getBITable();
    
    // Only the first record is checked, so every row is taken to have the same value type.
    if (table.size() != 0)
      isOutlierType = ((BTrendRecord)table.get(0)).getValueProperty().getType().is(BINumeric.TYPE);
    // Both flag arrays are rebuilt at the new table size, so earlier modified marks are dropped.
    modified = new boolean[table.size()];
    outliers = new boolean[table.size()];
    updateOutliers();
    updateTable();
  }
  
  /**
   * Gets the trend record at the index specified.
   * @param row the row where the record resides
   * @return BTrendRecord the BTrendRecord at that row
   */
  public BTrendRecord getRecord(int row)
  {                                           
    return (BTrendRecord)getBITable().get(row);
  } 
                           
  /**
   * Modifies a record in the table
   * @param rows the rows where the records reside
   * @param hiddenFlag whether to modify the trend flags
   * @param value the value to change the records to
   * @return a boolean indicating if the values were modified
   */
  public boolean modifyRecords(int[] rows, BBoolean hiddenFlag, BSimple value)
  {
    // Returns true if any record's hidden flag or value changed. A null hiddenFlag or value leaves
    // that part unchanged.
    boolean valChanged = false;

    for (int i = 0; i < rows.length; i++)
    {
      BTrendRecord oldRec = getRecord(rows[i]);
      
      boolean modified = false;  
      if (hiddenFlag != null) // modify trend flags
      {
        boolean isHidden  = hiddenFlag.getBoolean();
        // bit 4 of the trend flags is the hidden flag
        if (oldRec.getTrendFlags().getBit(4) != isHidden)
        {
          oldRec.setTrendFlags(oldRec.getTrendFlags().set(4, isHidden));
          setModified(rows[i], true);
          modified = true;
          valChanged = true;
        }
      }      
      if (value != null) // modify value
      {
        if(!((BSimple)oldRec.get(oldRec.getValueProperty())).equals(value))
        {
          oldRec.set(oldRec.getValueProperty(), value);
          modified = true;
          valChanged = true;
        }
      }
      
      if (modified)
      {
        // set trend flag bit 8 to mark the record as updated
        oldRec.setTrendFlags(oldRec.getTrendFlags().set(8, true));
        this.modified[rows[i]] = true;
      }
     
    }
    
    // Outliers are recomputed only when something changed, but the table is refreshed either way.
    if (valChanged)
      updateOutliers();
    updateTable();
    return valChanged;
  }

  /**
   * Gets whether the record is modified or not
   * @param row the row where the record resides
   * @return whether the record is modified or not
   */
  public boolean isModified(int row)
  {                                           
    if (modified == null) return false;
    else return modified[row]; 
  } 

  /**
   * Sets whether a record is modified or not
   * @param row the row where the record resides
   * @param mod whether the record is modified or not
   */
  public void setModified(int row, boolean mod) 
  {
    // Created lazily at the current row count if setCollection has not yet been called.
    if (modified == null) modified = new boolean[getRowCount()];
    modified[row] = mod;
  }

  /**
   * Clears all modified flags
   */
  public void clearModified()
  {
    modified = new boolean[getBITable().size()];
  }

  /**
   * Sets the outlier parameters
   */
  public void setOutlierParams(BOutlierParams outlierParams)
  {
    this.outlierParams = outlierParams;
    updateOutliers();
  }

  /**
   * Gets whether a record is an outlier or not
   * @param row the row where the record resides
   * @return whether the record is an outlier or not
   */
  public boolean isOutlier(int row)
  {
    if (outliers == null) return false;
    else return outliers[row];
  }

  /**
   * Gets the outliers
   * @return the row indices of all outlier records
   */
  public int[] getOutliers()
  {
    // The first pass counts the flagged rows so the result array can be sized exactly.
    if (outliers == null) return new int[0];
    
    int count = 0;
    for (int i = 0; i < outliers.length; i++)
    {
      if (outliers[i]) count++;
    }

    int[] selection = new int[count];
    int j = 0;
    for (int i = 0; i < outliers.length; i++)
    {
      if (j >= count) break;
      if (outliers[i]) selection[j++] = i;
    }

    return selection;
  }

  /**
   * Clears all outliers
   */
  public void clearOutliers()
  {
    this.outliers = new boolean[getBITable().size()];
    getTable().repaint();
  }
  
  /**
   * Selects only records that are outliers
   */
  public void selectOutliers()
  {
    getTable().getSelection().deselectAll();
    int[] outliers = getOutliers();

    // The selection is already cleared, so with no outliers nothing stays selected.
    if (outliers.length == 0) return;

    getTable().getSelection().select(outliers);
  }

  /**
   * Gets whether a record is an outlier or not. It does this by
   * computing the mean and standard deviation of the other records in a
   * window around the row and checking whether the row's value lies outside
   * mean +/- (stddev * tolerance).
   * @param table the table to examine
   * @param rowNum the row where the record in question resides
   * @param numValues the size of the window of rows centered on rowNum
   * that the record is measured against
   * @param tolerance how much +/- stddev must occur to fail outlier test
   * @return Whether the record is an outlier or not
   */
  public static boolean isOutlier(BITable table, int rowNum, int numValues, float tolerance)
  {
    if (table == null || table.size() < 1) return false;

    int tableSize = table.size();
    // The window is centered on rowNum and clipped to the table. With rowNum 10 and numValues 5 it
    // covers rows 8 to 12.
    int start = rowNum - (numValues/2);
    int end = start + numValues - 1;
    if (start < 0) start = 0;
    if (end >= tableSize) end = tableSize - 1;

    // special case for first and last row
    if (rowNum == start) return false;
    if (rowNum == end) return false;
    
    int migrator = 0;
    double values[] = new double[(end-start)+1];
    double total = 0;
    
    for (int i = start; i <= end; i++)
    {
      // The tested row is left out of the mean and the standard deviation.
      if (i == rowNum) continue;
      BTrendRecord rec = (BTrendRecord)table.get(i);
      // Values are read as BDouble; any other value type fails the cast.
      values[migrator] = ((BDouble)rec.get(rec.getValueProperty())).getDouble();
      total += values[migrator];
      migrator++;
    }

    // The sample standard deviation divides by n-1, so at least two other values are needed.
    if (migrator <= 1) return false;
    
    double real_values[] = new double[migrator];
    System.arraycopy(values, 0, real_values, 0, migrator);
    
    // get stddev
    double mean = total / (migrator);
    float stddev = 0.0f;
    
    for (int i = 0; i < migrator; i++)
      stddev += (real_values[i] - mean) * (real_values[i] - mean);
      
    // Values 10, 12 and 14 give a mean of 12 and a stddev of 2; with tolerance 1.5 a value outside
    // 9 to 15 is an outlier.
    stddev = (float)Math.sqrt(stddev / (migrator-1));

    BTrendRecord rec = (BTrendRecord)table.get(rowNum);
    double val = ((BDouble)rec.get(rec.getValueProperty())).getDouble();
    if ((val >= (mean - (stddev*tolerance))) && (val <= (mean + (stddev*tolerance))))
      return false;
    else
      return true;
  }

  /**
   * Updates outliers based on model values
   */
  public void updateOutliers()
  {
    // Non-numeric records and disabled parameters clear all flags. outlierParams must be set
    // before this runs, or the call fails.
    if (!isOutlierType || !outlierParams.getEnabled()) { clearOutliers(); return; }

    int windowSize = outlierParams.getWindowSize();
    float stdDev = outlierParams.getPercentStdDev();
    // The percentage becomes a multiplier: 150 percent gives a tolerance of 1.5 standard
    // deviations.
    float tolerance = stdDev/100.0f;
    
    BITable t = getBITable();
    int numValues = t.size();
    
    // The existing array is reused, so it must already match the table size; setCollection and
    // clearOutliers size it.
    if (outliers == null) outliers = new boolean[numValues];
    
    for (int i = 0; i < numValues; i++){
      outliers[i] = isOutlier(t, i, windowSize, tolerance);
    }
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  private boolean modified[];
  private boolean outliers[];
  private boolean isOutlierType;
  private BOutlierParams outlierParams;
}
