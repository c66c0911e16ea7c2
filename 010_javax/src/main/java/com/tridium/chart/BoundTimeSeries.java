package com.tridium.chart;

import javax.baja.chart.Series;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.chart.binding.BValueChartBinding;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BoundTimeSeries extends Series
{
////////////////////////////////////////////////////////////////
// Series
////////////////////////////////////////////////////////////////
  
/**
  * Get the name for this column series.
  */
  public String getName()
  {
    String name = binding.getSeriesName();
    // When the binding's series name is empty, the series falls back to the string form of the
    // bound value.
    if( name.length() != 0 ) return name;

    return binding.get().toString();
  }

/**
  * Get the data value type for a column.
  */
  public Type getColumnType(int column)
  {
    if( column == TIMESTAMP_COLUMN ) return BAbsTime.TYPE;
    if( !binding.isBound() ) return null;

    BObject o = binding.get();
    if( o instanceof BStatusValue )
    {
      return ((BStatusValue)o).getValueValue().getType();
    }
    return o.getType();
  }

/**
  * Get the name for a column.
  */
  public String getColumnName(int column)
  {
    if( column == TIMESTAMP_COLUMN ) { return TIMESTAMP_COLUMN_NAME; }
    return getName();
  }

/**
  * Get the data value display name for a column.
  */
  public String getColumnDisplayName(int column)
  {
    return getColumnName(column);
  }

/**
  * Get the data value facets for a column.
  */
  public BFacets getColumnFacets(int column)
  {
    // Facets come from the bound target, but a facets property on a complex value, if present,
    // takes precedence. Only the first such property is used.
    if( column == TIMESTAMP_COLUMN || (binding == null) || !binding.isBound() ) return BFacets.NULL;

    BFacets f = binding.getTarget().getFacets();

    BObject o = binding.get();
    if( o instanceof BComplex )
    {
      SlotCursor c = ((BComplex)o).getProperties();
      while( c.next(BFacets.class))
      {
        f = (BFacets)c.get();
        break;
      }
    }
    return f;
  }

/**
  * Get the number of rows in this series.
  */
  public int getRowCount()
  {
    return getSampleCount();
  }

/**
  * Get the value at a row in a column.
  */
  public Object getValue(int row, int column)
  {
    Sample s = getSample(row);
    if( column == TIMESTAMP_COLUMN ) { return s == null ? null : s.timestamp; }
    else { return s == null ? null : s.value; }
  }

/**
  * Min.
  */
  public Object getMin(int column)
  {
    if( column == TIMESTAMP_COLUMN )
    {
      BAxisBound ax = binding.getXAxis().getMin();
      // An auto bound uses the tracked range, and a fixed bound uses the value set on the
      // binding's axis.
      if( ax.isAuto() ) { return minTime; }
      else { return ax.getValue(); }
    }
    else
    {
      BAxisBound ax = binding.getYAxis().getMin();
      if( ax.isAuto() ) { return minValue; }
      else { return ax.getValue(); }
    }
  }

/**
  * Max.
  */
  public Object getMax(int column)
  {
    if( column == TIMESTAMP_COLUMN )
    {
      BAxisBound ax = binding.getXAxis().getMax();
      if( ax.isAuto() ) { return maxTime; }
      else { return ax.getValue(); }
    }
    else
    {
      BAxisBound ax = binding.getYAxis().getMax();
      if( ax.isAuto() ) { return maxValue; }
      else { return ax.getValue(); }
    }
  }

/**
  * Add non duplicate sample to chart.
  */
  public void sample(BValue v)
  {
    BAbsTime now = Clock.time();

    // add this sample to the series if it is a different
    // value than the last sample, otherwise just update
    // the timestamp of the last sample
    synchronized(this)
    {
      if( getSampleCount() == 0 )
      {
        addSample( new Sample( now, v ));
        updateRange( v );
      }
      else
      {
        Sample last = getLastSample();
        // A repeated value does not add a row. It only moves the last sample's timestamp forward,
        // which bounds memory for a steady signal.
        if( last.isChange( v ))
        {
          addSample( new Sample( now, v ));
          updateRange( v );
        }
        else
        {
          last.updateTimestamp( now );
          updateRange( v );
        }
      }
    }
    
    // if range of our data is less than time base size then
    // the min time we want to display is the sample range;
    // otherwise minTime is now minus time base.
    BAbsTime first = getFirstSample().timestamp;
    BAbsTime last =  getLastSample().timestamp;

    // While the samples span less than the time window, the view is pinned to the first sample and
    // extends forward by one window. Once they span a full window, the view slides so that it ends
    // at the current time.
    if( (first.delta( last )).compareTo( binding.getTimeWindow() ) < 0 )
    {
      minTime = first;
      maxTime = minTime.add(binding.getTimeWindow());
    }
    else
    {
      maxTime = BAbsTime.now();
      minTime = maxTime.subtract(binding.getTimeWindow());
    }
    // trim the front of our samples so we
    // don't go crazy with memory
    trim(minTime);

    // inform all parents we've changed so that
    // the chart will notice the updates
    modified();
  }
  
  /**
   * Range values are copied, and status wrappers are unwrapped to their inner value, so the bounds
   * compare plain values.
   */
  private final void updateRange( BObject v )
  {
    BValue x = null;
    if( v instanceof BStatusValue ) { x = ((BStatusValue)v).getValueValue().newCopy(true); }
    else if( v instanceof BIStatusValue ) { x = ((BIStatusValue)v).getStatusValue().getValueValue().newCopy(true); }
    else
    {
      x = (BValue)v;
      x = x.newCopy(true);
    }
    // The first sample seeds both bounds. After that, each bound only widens, and it is never
    // reset when samples are trimmed.
    if( getSampleCount() == 1 )
    {
      minValue = x;
      maxValue = x;
    }
    else
    {
      if (SortUtil.compare(x, minValue) < 0) minValue = x;
      if (SortUtil.compare(x, maxValue) > 0) maxValue = x;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Helpers

  private final int getSampleCount()
  {
    final int length = pages.length;
    if( length == 0 ) return 0;
    if( length == 1 ) return pages[0].count();
    // The first and last pages may be partly trimmed or partly filled, while every page between
    // them is full, so each of those counts as pageSize. For example, with three pages of 256,
    // where the first holds 10 and the last holds 5, the count is 10 + 5 + 256 = 271.
    return pages[0].count() + pages[length - 1].count() + ((length - 2 ) * pageSize);
  }

  private final Sample getSample(int index)
  {
    // Row 0 maps to the first kept slot of page 0. With pageSize 256, first 250 and row 10, the
    // index becomes 260, which is page 1, slot 4.
    index += pages[0].first; // offset to first valid sample
  
    int pageIndex = index / pageSize;
    
    // divide/mod might be faster, but this is definetly cleaner
    index -= pageIndex * pageSize;
  
    return pages[pageIndex].samples[index];
  }
  
  private final void addSample(Sample s)
  {
    synchronized(this)
    {
      getWritePage().addSample(s);
    }
  }
  
  private final Sample getFirstSample() { return pages.length == 0 ? null : pages[0].first(); }
  private final Sample getLastSample()
  {
    final int length = pages.length;
    return length == 0 ? null : pages[length - 1].last();
  }
  
  private final Page addPage()
  {
    final Page pg = new Page(pageSize);
    // The array grows by one page per call, so each new page copies the page references, not the
    // samples.
    final Page[] temp = new Page[pages.length + 1];
    
    System.arraycopy(pages, 0, temp, 0, pages.length);

    temp[temp.length-1] = pg;

    pages = temp;
    
    return pg;
  }
  
  private final Page getWritePage()
  {
    synchronized(this)
    {
      final int length = pages.length;
      // A new page is needed when there are no pages yet or when the last page has no free slot
      // left.
      if( length == 0  || pages[length - 1].isFull() ) return addPage();

      // if we have at least one page and the last page
      // has space then go ahead and append to it
      return pages[ length - 1];
    }
  }  
  
  // trim the collection since it can be considered static
  // within the context of the time period.  we will leaks
  // of data into the first pages, but that is ok.
  private final void trim( BAbsTime minTime )
  {
    synchronized(this)
    {
      int pageIndex = 0;
      int first = 0;
      for( pageIndex = 0; pageIndex < pages.length; ++ pageIndex )
      {
        Page page = pages[pageIndex];
        for( first = page.first; first <= page.last; ++ first )
        {
          if( !page.samples[first].timestamp.isBefore( minTime ) ) break;
        }
        if( first <= page.last ) break;
      }

      // Every sample is older than minTime, so the series becomes empty.
      if( pageIndex == pages.length ) { pages =new Page[0]; return; }

      // One sample from before minTime is kept, so the line can be drawn in from the left edge of
      // the window.
      if( first != 0 ) { pages[pageIndex].first = first - 1; }
      else if( pageIndex != 0 )
      {
        // The first kept sample opens a page, so the older sample kept to reach the left edge is
        // the last slot of the page before it.
        pageIndex--;
        Page page = pages[pageIndex];
        page.first = page.last = page.samples.length - 1;
      }

      // if our first page is not zero then we need to
      // copy the remainder of the collection -- otherwise
      // simply leak the head
      if( pageIndex != 0 )
      {
        Page[] t = new Page[pages.length - pageIndex];
        System.arraycopy(pages, pageIndex, t, 0, pages.length - pageIndex);
        pages = t;
      }
    }
  }  
  
  private final void initPages() { pages = new Page[0]; }

  // construction
  public BoundTimeSeries( BValueChartBinding binding )
  {
    initPages();
    pageSize = 256;
    this.binding = binding;
    minTime = BAbsTime.now();
    maxTime = minTime.add(binding.getTimeWindow());
    setBrush( binding.getBrush() );
    setPen( binding.getPen() );
  }

  private class Page
  {
    Sample[] samples;
    int first;
    int last;
    
    public int count()
    {
      // A first of -1 marks a page that has never been written.
      if( first == -1 ) return 0;
      return last - first + 1;
    }

    public void addSample( Sample s )
    {
      if( count() == 0 ) { samples[0] = s;  last = first = 0; }
      else
      {
        // Pages only fill from the front. Once a page is full, it never accepts another sample.
        if( last != samples.length - 1 ) samples[++last] = s;
        else throw new IllegalStateException( "Page full.");
      }
    }
    
    public boolean isFull() { return last == samples.length - 1; }
    public Sample first() { return samples[first]; }
    public Sample last() { return samples[last]; }
    
    public Page( int size ) { samples = new Sample[size]; first = last = -1; }
  }
  
  private class Sample
  {
    public BAbsTime timestamp;
    public BObject value;
    public BStatus status;
    
    public boolean isChange( BObject v )
    {
      if( v instanceof BStatusValue )
      {
        // For status values, a change of status alone also counts as a new sample.
        return !(((BStatusValue)v).getValueValue().equals( value )) || !(((BStatusValue)v).getStatus().equals( status ));
      }
      return !(v.equals( value ));
    }
    
    public void updateTimestamp( BAbsTime now )
    {
      timestamp = now;
    }
    
    public String toString() { return timestamp +": " + value; }
    
    public Sample( BAbsTime ts, BValue v )
    {
      // The value is stored as a copy, so later changes to the source do not alter history already
      // recorded.
      v = v.newCopy(true);
      timestamp = ts;
      if( v instanceof BStatusValue )
      {
        value = ((BStatusValue)v).getValueValue();
        status = ((BStatusValue)v).getStatus();
      }
      else
      {
        value = v;
        status = BStatus.ok;
      }
    }
  }

  // statics
  private static final int TIMESTAMP_COLUMN = 0;
  private static final int VALUE_COLUMN = 1;
  private static final String TIMESTAMP_COLUMN_NAME = Lexicon.make("chart").getText("timestamp");
  
  // members
  private BValueChartBinding binding;
  private BAbsTime minTime;
  private BAbsTime maxTime;
  private Object minValue;
  private Object maxValue;
  private int pageSize;
  private Page[] pages;
}
