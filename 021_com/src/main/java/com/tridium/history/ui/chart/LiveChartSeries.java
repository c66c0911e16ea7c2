package com.tridium.history.ui.chart;

import javax.baja.chart.BChartPane;
import javax.baja.chart.Series;
import javax.baja.chart.TableSeries;
import javax.baja.chart.TrendFlags;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.gx.BBrush;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.Type;

/**
 * LiveChartSeries keeps a fixed-size ring buffer of timestamped values
 * for a live history chart.
 */
public class LiveChartSeries
    extends Series
{

    
    public LiveChartSeries(BLiveHistoryChartEditor historyChart,
        BChartPane pane, TableSeries series, 
        String name, int maxSize, boolean deltaEnabled, boolean showDelta)
    {
        this.historyChart = historyChart;
        setName(name);
        setPane(pane);
        setMaxSize(maxSize);
        setDeltaEnabled(deltaEnabled);
        setShowDelta(showDelta);
        // Column 0 holds timestamps and column 1 values; both are filled from the same indices of
        // the given TableSeries, so it must follow that layout.
        seriesCol = new SeriesColumn[2];
        seriesCol[TIMESTAMP_COLUMN] = new SeriesColumn();
        seriesCol[VALUE_COLUMN] = new SeriesColumn();
                
        // copy series info from the TableSeries
        seriesCol[TIMESTAMP_COLUMN].setName(series.getColumnName(TIMESTAMP_COLUMN));
        seriesCol[TIMESTAMP_COLUMN].setDisplayName(series.getColumnDisplayName(TIMESTAMP_COLUMN));
        seriesCol[TIMESTAMP_COLUMN].setType(series.getColumnType(TIMESTAMP_COLUMN));
        seriesCol[TIMESTAMP_COLUMN].setFacets(series.getColumnFacets(TIMESTAMP_COLUMN));
        // Timestamp min and max are seeded from the source series, while the value min and max are
        // left to initializeSeries, which recomputes them from the buffered data.
        seriesCol[TIMESTAMP_COLUMN].setMin(series.getMin(TIMESTAMP_COLUMN));
        seriesCol[TIMESTAMP_COLUMN].setMax(series.getMax(TIMESTAMP_COLUMN));
        
        seriesCol[VALUE_COLUMN].setName(series.getColumnName(VALUE_COLUMN));
        seriesCol[VALUE_COLUMN].setDisplayName(series.getColumnDisplayName(VALUE_COLUMN));
        seriesCol[VALUE_COLUMN].setType(series.getColumnType(VALUE_COLUMN));
        seriesCol[VALUE_COLUMN].setFacets(series.getColumnFacets(VALUE_COLUMN));
        // Must run after setMaxSize and the delta flags are set, because the buffer is sized by
        // getMaxSize and the computed min and max read values through the delta setting.
        initializeSeries(series);    
       
    }

    /** Current series time-series data */
    private SeriesData seriesData;

    private BLiveHistoryChartEditor historyChart;
    
    /**
     * Populate series dataset from tableSeries.
    */
    public void initializeSeries(TableSeries series)
    {  
        // Starts a fresh, empty buffer. If the source has more rows than maxSize, only the last
        // maxSize rows are kept.
        seriesData = new SeriesData();
        for (int i = 0; i < series.getRowCount(); i++)
        {
            seriesData.addData(series.getValue(i, 0), series.getValue(i, 1), series.getTrendFlags(i));
        }
        computeMinMaxValue();
    }
     
    /**
     * Add a record time stamp and value and fire modified event.
    */  
    public void addData(Object time, Object rawValue, int trendFlags, boolean quiet)
    {
        // Only the validity of the status is carried over; every other bit of the incoming flags
        // is dropped, and an invalid status is stored as hidden.
        int flags = 0;
        //translate status to trend flags (4 = hidden)
        if (!BStatus.make(trendFlags).isValid()) flags = 4;        
        seriesData.addData(time, rawValue, flags);
        // Hidden samples still take a slot in the buffer but never widen the bounds and never fire
        // modified.
        if (!TrendFlags.isHidden(flags))
        {
            // update min and max values
            if (SortUtil.compare(time, seriesCol[TIMESTAMP_COLUMN].getMin()) < 0)
            {
                seriesCol[TIMESTAMP_COLUMN].setMin(time);
            }
            if (SortUtil.compare(time, seriesCol[TIMESTAMP_COLUMN].getMax()) > 0)
            {
                seriesCol[TIMESTAMP_COLUMN].setMax(time);
            }
            // The newest entry is at size - 1, so the bounds grow by the value just stored (after
            // any delta is applied) without rescanning the whole buffer.
            int last = seriesData.getSize() - 1;
            if (last < 0) last = 0;//check just to avoid exceptions...
    
            // When the first row is read as a delta it can come back null; SortUtil.compare then
            // gets a null.
            Object value = seriesData.getValue(last, true);
            if (SortUtil.compare(value, seriesCol[VALUE_COLUMN].getMin()) < 0)
            {
                seriesCol[VALUE_COLUMN].setMin(value);
            }
            if (SortUtil.compare(value, seriesCol[VALUE_COLUMN].getMax()) > 0)
            {
                seriesCol[VALUE_COLUMN].setMax(value);
            }
        
            // A quiet add lets the caller batch several samples and fire a single refresh.
            if (!quiet) modified();
        }
    }
 
    private static final int TIMESTAMP_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;

    private class SeriesData
    {
        /**
         * Until the first wrap, head stays 0, so the size is just tail. Afterwards every slot is
         * in use, so it is maxSize.
         */
        public int getSize()
        {
            if (!bufferWrapped) 
            {
                return getTail() - getHead();
            }
            else 
            {
                return owner.getMaxSize(); 
            }
        }
    
        /**
         * Return timestamp from current set of series data.
         */
        public Object getTime( int row)
        {
            if (time != null) 
            {
                return time[getAdjustedPosition(row)];
            } 
            else 
            {
                return null;
            }
        }
    
        /**
         * Return value from current set of series data.
         */
        public Object getValue( int row, boolean applyDelta)
        {
            if (value != null)
            {
                // A delta is shown only when both showDelta and deltaEnabled are set. Row 0
                // compares against firstDeltaValue, and the result is null if that is null.
                if (applyDelta && owner.getShowDelta() && owner.getDeltaEnabled()) 
                {
                    BNumber number = (BNumber)value[getAdjustedPosition(row)];
                    BNumber previousValue = (BNumber)getPreviousValue(row);
                    if (previousValue == null) return null;
    
                    // For example, a stored 12.5 with a previous value of 10.0 gives a delta of
                    // 2.5, as a BDouble whatever the original number type was.
                    return BDouble.make(number.getNumeric() - previousValue.getNumeric());
                }
                else 
                {
                    return value[getAdjustedPosition(row)];
                }
            } 
            else 
            {
                return null;
            }
        }
    
        public Object getLastValue()
        {
            return lastValue;
        }
        
        /**
         * Return the trend flags of the series data.
         * @return the trend flags
         */
        public int getTrendFlags( int row)
        {
            if (trendFlags != null) {
                return trendFlags[getAdjustedPosition(row)];
            } else {
                return 0;
            }
        }    
    
        /**
         * Add a record time stamp and value.
         */
        public void addData(Object time, Object firstDelta, int trendFlags)
        {
            try
            {
                // The arrays are allocated on the first add only, so a later change to maxSize
                // does not resize them and can put indices out of step with the arrays.
                if (getSize() == 0)
                {
                    this.time = new Object[owner.getMaxSize()];
                    this.value = new Object[owner.getMaxSize()];
                    this.trendFlags = new int[owner.getMaxSize()];
                    firstDeltaValue = firstDelta;
                }
                else
                {
                    // Before the write, this keeps the value at the current oldest row. Once the
                    // buffer is full and the head moves, that becomes the value just before the
                    // new row 0, which serves as row 0's delta base.
                    firstDeltaValue = value[getAdjustedPosition(0)];
                }
                this.time[getTail()] = time;
                this.value[getTail()] = firstDelta;
    
                this.trendFlags[getTail()] = trendFlags;
                lastValue = firstDelta;   
                incrementHeadAndTail();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    
        /**
         * Return previous value based on the current position. In the event that there
         * is no data in the series, null is returned.
         * @param position Current position
         * @return previous value or null if there is none
         */
        private final Object getPreviousValue(int position)
        {
            if (this.value != null) 
            {
                if (position == 0) 
                {
                    return firstDeltaValue;//See value of firstDeltaValue set in addData
                } 
                else 
                {
                    int previousPos = position - 1;
                    // Across a segment start or after a hidden sample, a row is compared with
                    // itself, giving a delta of 0 instead of a jump.
                    if (TrendFlags.isStart(getTrendFlags(position))
                        || TrendFlags.isHidden(getTrendFlags(previousPos))) 
                    {
                        return this.value[getAdjustedPosition(position)];
                    } 
                    else 
                    {
                        return this.value[getAdjustedPosition(previousPos)];
                    }
                }
            } 
            else 
            {
                return null;
            }            
        }
        
        /**
         * Get the head pointer of the data.
         * @return the head pointer value
         */
        private final int getHead()
        {
            return head;
        }
        
        /**
         * Get the tail pointer of the data.
         * @return the tail pointer value
         */
        private final int getTail()
        {
            return tail;
        }
    
        /**
         * Return the adjusted position of a relative position.
         * @param position The position to adjust for the buffer
         * @return the adjusted position
         */
        private final int getAdjustedPosition( int position)
        {
            int adjustedPosition = 0;
            int adjustedVal = getHead() + position;
            if (adjustedVal >= owner.getMaxSize()) 
            {
                adjustedPosition = adjustedVal - owner.getMaxSize();
            } 
            else 
            {
                adjustedPosition = adjustedVal;
            }
            return adjustedPosition;
        }
    
        /**
         * Increment the head and tail pointers.  The head only moves once the
         * buffer has wrapped, i.e. after maxSize puts.
         */
        private final void incrementHeadAndTail()
        {
            //once wrapped, advance the head pointer too
            if (bufferWrapped == true) 
            {
                head = getHead() + 1;
                if (head >= owner.getMaxSize()) 
                {
                    head = 0;
                }
            }
            
            //advance the tail pointer, wrapping at maxSize
            tail = getTail() + 1;
            if (tail >= owner.getMaxSize()) 
            {
                bufferWrapped = true;
                tail = 0;
            }
        }
    
        Object[] time;
        Object[] value;
        Object lastValue;
        Object firstDeltaValue;
        int[] trendFlags;
        int head = 0;
        int tail = 0;
        boolean bufferWrapped = false;
        
        /** Reference to LiveChartSeries this is a part of */
        final LiveChartSeries owner;
        /**
         * Constructor initializes class.
         */
        private SeriesData()
        {
            owner = LiveChartSeries.this;
        }
    } 
    
    /**
     * Return the number of rows contained in the series.
     */
    public int getRowCount()
    {
        return seriesData.getSize();
    }
    
    /** The max size of this series -- the number of data points. */
    private int maxSize;
    
    /**
     * Get the max number of points for this series.
     */
    public int getMaxSize()
    {
        return maxSize;
    }
    
    /**
     * Set the max number of points for this series.
     * @param size the max size
     */
    public void setMaxSize( int size)
    {
        maxSize = size;
    }

    /** A sub-class to track the vital stats for each of the table series columns. */
    private class SeriesColumn 
    {
        public String getName()
        {
            return name;
        }
        
        public String getDisplayName()
        {
            return displayName;
        }
        
        public Type getType()
        {
            return type;
        }
        
        public BFacets getFacets()
        {
            return facets;
        }
        
        public Object getMin()
        {
            return min;
        }
        
        public Object getMax()
        {
            return max;
        }
        
        public void setName( String name)
        {
            this.name = name;
        }
        
        public void setDisplayName( String name)
        {
          displayName = name;
        }
        
        public void setType( Type type)
        {
            this.type = type;
        }
        
        public void setFacets( BFacets facets)
        {
            this.facets = facets;
        }
        
        public void setMin( Object min)
        {
            this.min = min;
        }
        
        public void setMax( Object max)
        {
            this.max = max;
        }
    
        /**
         * Compute the minimum and maximum values and set appropriate values.
         */
        public void computeMinMaxValue(SeriesData data)
        {
            boolean first = true;
    
            for (int i = 0; i < data.getSize(); i++)
            {
                if (!TrendFlags.isHidden(data.getTrendFlags(i)))
                {
                    Object value = data.getValue(i, true);
                    if (first)
                    {
                        setMin(value);
                        setMax(value);
                        first = false;
                    } 
                    else
                    {
                        if (SortUtil.compare(value, getMin()) < 0)
                        {
                            setMin(value);
                        }
                        if (SortUtil.compare(value, getMax()) > 0)
                        {
                            setMax(value);
                        }
                    }
                }
            }
        }
        
        String name;
        String displayName;
        Type type;
        BFacets facets;
        Object min;
        Object max;
        /** Reference to LiveChartSeries this is a part of */
        final LiveChartSeries owner;
    
        private SeriesColumn()
        {
            owner = LiveChartSeries.this;
        }
    }

    /** The collection of columns that belong to the series. */
    private SeriesColumn[] seriesCol;

    /** The name of the series. */
    private String seriesName;
    
    /**
     * Get an object for the specified cell.
     */
    public Object getValue(int row, int column)
    {
        if (column == TIMESTAMP_COLUMN)
        {
            return seriesData.getTime(row);
        }
        else if (column == VALUE_COLUMN)
        {
            return seriesData.getValue(row, true);
        }
    
        throw new IllegalArgumentException();
    }
    
    public Object getLastValue()
    {
        return seriesData.getLastValue();
    }
    
    /**
     * Get the trend flags for the specified row.
     */
    public int getTrendFlags(int row)
    {
        return seriesData.getTrendFlags(row);
    }
    
    /**
     * Get the name of the series.
     */
    public String getName()
    {
        return seriesName;
    }
    
    /**
     * Set the name of the series.
     */
    public void setName(String name)
    {
        seriesName = name;
    }
    
    /**
     * Get the column name.
     */
    public String getColumnName(int column)
    {
        if (column == TIMESTAMP_COLUMN || column == VALUE_COLUMN)
        {
            return seriesCol[column].getName();
        }
        else
        {
            // Unknown columns get a placeholder name instead of an exception, unlike the type,
            // facets and bound getters.
            return new StringBuffer("Error-").append(column).toString();
        }
    }

    
    /**
     * Get the column display name.
     */
    public String getColumnDisplayName(int column)
    {
        if (column == TIMESTAMP_COLUMN || column == VALUE_COLUMN)
        {
            return seriesCol[column].getDisplayName();
        }
        else
        {
            return getColumnName(column);
        }
    }
    
    /**
     * Get the column type.
     */
    public Type getColumnType(int column)
    {
        if (column == TIMESTAMP_COLUMN || column == VALUE_COLUMN)
        {
            return seriesCol[column].getType();
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
    
    public BFacets getColumnFacets(int column)
    {
        if (column == TIMESTAMP_COLUMN || column == VALUE_COLUMN)
        {
            return seriesCol[column].getFacets();
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the minimum value.
     */
    public Object getMin(int column)
    {
        // The time axis comes from the editor's window, not from the data: its max is the min time
        // plus the time window, in the editor's time zone.
        if (column == TIMESTAMP_COLUMN  )
        {
            return historyChart.getMinTime();
            
        }
        else if (column == VALUE_COLUMN)
        {
            // Fixed axis bounds apply only to raw values of a delta-capable series. Auto bounds,
            // delta display, or series without deltas use the tracked data bounds, and the bound
            // fields must be set before this runs.
            if (deltaEnabled && !showDelta  && !minAxisBound.isAuto())
            {
                 return minAxisBound.getValue().asObject();
            }
            else return seriesCol[column].getMin();
        }  
        else
        {
            throw new IllegalArgumentException();
        }
    }
    
    public Object getMax(int column)
    {
        if (column == TIMESTAMP_COLUMN)
        {
            // Assumes the editor's min time is a BAbsTime.
            return BAbsTime.make(((BAbsTime) historyChart.getMinTime()).getMillis() + historyChart.getTimeWindow().getMillis(),
                historyChart.getTimeZone());
        }
        else if (column == VALUE_COLUMN)
        {
            if (deltaEnabled && !showDelta && !maxAxisBound.isAuto())
            {
                 return maxAxisBound.getValue().asObject();
            }
            else return seriesCol[column].getMax();
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
    
    public Object getMinTime()
    {
        // The oldest buffered timestamp, or null before any data has been added.
        return seriesData.getTime(0);
    }
    
    public Object getMaxTime()
    {
        return seriesCol[TIMESTAMP_COLUMN].getMax();
    }
    
    public void computeMinMaxValue()
    {
        seriesCol[VALUE_COLUMN].computeMinMaxValue(seriesData);
    }
    
    public void refresh()
    {
        computeMinMaxValue();
        // While the canvas is zoomed, the pane is refreshed instead of firing modified.
        if (!getPane().getCanvas().isZoomed()) modified();
        else getPane().refresh();
    }
    
    /** The brush this LiveChartSeries will use. */
    private BBrush brush;
    
    public BBrush getBrush() { return brush; }
    public void setBrush(BBrush brush) { this.brush = brush; }
    
    private BAxisBound minAxisBound;
    private BAxisBound maxAxisBound;
    public void setMinAxisBound(BAxisBound bound) { this.minAxisBound = bound; }
    public void setMaxAxisBound(BAxisBound bound) { this.maxAxisBound = bound; }    
    
    public BChartPane getPane() { return pane; }
    public void setPane(BChartPane p) { this.pane = p; }
    
    private BChartPane pane;   
    
    
   public void setShowDelta(boolean b)
   {
       showDelta = b;
   }
   public boolean getShowDelta()
   {
       return showDelta;
   }
   public boolean getDeltaEnabled()
   {
       return deltaEnabled;
   }
   public void setDeltaEnabled(boolean b)
   {
       deltaEnabled = b;
   }
    
   private boolean showDelta;
   private boolean deltaEnabled;
   
}
