/*
 * Keeps a chart's title, subtitle and its ordered lists of series and overlays, each with its axis
 * info, and tells registered ChartModelListeners about every change. Each list is an array of spec
 * records that is replaced by a new array on every add or remove. Callers hold Id objects that the
 * model shares with those specs, so renumbering after a removal keeps each live Id pointing at its
 * current slot, and a removed Id is invalidated. Every change goes through fireEvent, which either
 * delivers the event now or, while updates are held, merges events into at most one rebuild, one
 * series and one overlay event. Those merged events are delivered when the hold is released. An
 * overlay's own changes reach listeners through a ModelOverlayListener that is attached when the
 * overlay is added.
 */
package com.tridium.eas.ui.chart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ChartModel
{
    public ChartModel()
    {
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Title changes fire an event of type 7 with no id or element, so a held batch drops them
     * unless ChartEvent counts that type as a series or overlay event.
     */
    public void setTitle(String title)
    {
        this.title = title;
        fireEvent(new ChartEvent(this, 7));
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
        fireEvent(new ChartEvent(this, 7));
    }

    public void setTitle(String title, String subtitle)
    {
        this.title = title;
        this.subtitle = subtitle;
        fireEvent(new ChartEvent(this, 7));
    }

    /**
     * The iterator copies the current Ids when it is created, so later adds are not seen, while
     * series removed since then are skipped because their Ids are invalid.
     */
    public synchronized Iterator getSeriesIds()
    {
        return new ElementIdIterator(seriesSpecs);
    }

    public synchronized Id addSeries(Series series,
        ChartConfig config,
        AxisInfo xInfo,
        AxisInfo yInfo)
    {
        // The new Id's index is the current length, which is the slot the spec is appended to:
        // with two series, the new Id gets index 2. An empty array left by removeAllSeries gives
        // index 0 the same way.
        Id id = new Id(seriesSpecs == null ? 0 : seriesSpecs.length);

        SeriesSpec spec = new SeriesSpec(id, series, config, xInfo, yInfo);

        if (seriesSpecs == null)
        {
            seriesSpecs = new SeriesSpec[] { spec };
        }
        else
        {
            SeriesSpec[] specs = new SeriesSpec[seriesSpecs.length + 1];
            System.arraycopy(seriesSpecs, 0, specs, 0, seriesSpecs.length);
            specs[seriesSpecs.length] = spec;
            seriesSpecs = specs;
        }
        fireSeriesAdded(id, series);

        return id;
    }

    /**
     * Holding updates means removeAllSeries only leaves a pending rebuild, and the add event that
     * follows is dropped by fireEvent. Releasing the hold then sends one rebuild instead of a
     * rebuild followed by an add.
     */
    public synchronized Id setSeries(Series series,
        ChartConfig config,
        AxisInfo xInfo,
        AxisInfo yInfo)
    {
        setHoldUpdates(true);
        removeAllSeries();
        Id id = addSeries(series, config, xInfo, yInfo);
        setHoldUpdates(false);
        return id;
    }

    /**
     * Series are matched by reference through getSeriesId, so an equal but different Series object
     * is not found and false is returned.
     */
    public synchronized boolean removeSeries(Series series)
    {
        Id id = getSeriesId(series);
        if (id == null)
        {
            return false;
        }
        else
        {
            return removeSeries(id);
        }
    }

    /**
     * The caller must pass an Id that came from this model. An Id that has already been removed
     * returns false without changing anything.
     */
    public synchronized boolean removeSeries(Id id)
    {
        if (!id.isValid())
        {
            return false;
        }
        else
        {
            // The series is read before the array is replaced, because getSeries indexes the
            // current array.
            Series series = getSeries(id);
            // The two copies close the gap: with three specs and index 1, slot 0 is copied and
            // then old slot 2 moves to slot 1. Either copy is skipped when the removed series is
            // first or last.
            SeriesSpec[] specs = new SeriesSpec[seriesSpecs.length - 1];
            if (id.index > 0)
            {
                System.arraycopy(seriesSpecs, 0, specs, 0, id.index);
            }
            if (id.index < seriesSpecs.length - 1)
            {
                System.arraycopy(seriesSpecs, id.index + 1,
                    specs, id.index, seriesSpecs.length - id.index - 1);
            }
            // The removed Id is invalidated before the renumbering, so iterators skip it, while
            // the event that follows still carries it.
            id.invalidate();
            seriesSpecs = specs;
            // Renumbering the remaining Ids to their new positions keeps every Id held by a caller
            // or an iterator valid for the getters.
            updateSeriesIds();
            fireSeriesRemoved(id, series);
        }
        return true;
    }

    /**
     * The array becomes empty, not null, and a single rebuild replaces one removal event per
     * series. Each old Id is invalidated so that stale Ids are refused by removeSeries and skipped
     * by iterators.
     */
    public synchronized void removeAllSeries()
    {
        if (seriesSpecs == null) return;

        int len = seriesSpecs.length;
        for( int i = 0; i < len; i++ )
        {
            seriesSpecs[i].id.invalidate();
        }
        seriesSpecs = new SeriesSpec[0];
        fireRebuild();
    }

    public synchronized int getSeriesCount()
    {
        if (seriesSpecs == null)
        {
            return 0;
        }
        else
        {
            return seriesSpecs.length;
        }
    }

    /**
     * Returns the live Id object stored in the spec, so the caller sees later renumbering, and
     * returns null when the series is not present.
     */
    public synchronized Id getSeriesId(Series series)
    {
        if (seriesSpecs == null)
        {
            return null;
        }
        int len = seriesSpecs.length;
        for (int i = 0; i < len; i++)
        {
            if (seriesSpecs[i].series == series)
            {
                return seriesSpecs[i].id;
            }
        }
        return null;
    }

    /**
     * The Id must be valid and in range, because it is used directly as an array index with no
     * check.
     */
    public synchronized Series getSeries(Id id)
    {
        return seriesSpecs[id.index].series;
    }

    private synchronized void updateSeriesIds()
    {
        if (seriesSpecs == null) return;

        int len = seriesSpecs.length;
        for (int i = 0; i < len; i++)
        {
            seriesSpecs[i].id.index = i;
        }
    }

    public synchronized ChartConfig getChartConfig(Id id)
    {
        return seriesSpecs[id.index].config;
    }

    /**
     * Each setter replaces the value in place and fires a series-modified event carrying the same
     * Id and series.
     */
    public synchronized void setChartConfig(Id id, ChartConfig config)
    {
        seriesSpecs[id.index].config = config;
        fireSeriesModified(id, getSeries(id));
    }

    public synchronized AxisInfo getSeriesXAxisInfo(Id id)
    {
        return seriesSpecs[id.index].xInfo;
    }

    public synchronized void setSeriesXAxisInfo(Id id, AxisInfo xInfo)
    {
        seriesSpecs[id.index].xInfo = xInfo;
        fireSeriesModified(id, getSeries(id));
    }

    public synchronized AxisInfo getSeriesYAxisInfo(Id id)
    {
        return seriesSpecs[id.index].yInfo;
    }

    public synchronized void setSeriesYAxisInfo(Id id, AxisInfo yInfo)
    {
        seriesSpecs[id.index].yInfo = yInfo;
        fireSeriesModified(id, getSeries(id));
    }

    public synchronized int getChartType(Id id)
    {
        return seriesSpecs[id.index].config.getChartType();
    }

    public synchronized Iterator getOverlayIds()
    {
        return new ElementIdIterator(overlaySpecs);
    }

    /**
     * The overlay is tied to an existing series Id, and its own axis types stay 0 with null axis
     * info. The Id index is the current overlay count, the slot it is appended to.
     */
    public synchronized Id addOverlay(Overlay overlay, Id seriesId)
    {
        Id id = new Id(getOverlayCount());
        addOverlay(new OverlaySpec(id, overlay, seriesId));
        // The listener is attached before the added event, so a listener that reacts to the event
        // already receives the overlay's own change notifications.
        addOverlayListener(id, overlay);
        fireOverlayAdded(id, overlay);
        return id;
    }

    /**
     * Unlike the series-bound form, this form gives the overlay its own axis types and axis info,
     * with no series Id.
     */
    public synchronized Id addOverlay(Overlay overlay,
        int xType, AxisInfo xInfo,
        int yType, AxisInfo yInfo)
    {
        Id id = new Id(getOverlayCount());
        addOverlay(new OverlaySpec(id, overlay, xType, xInfo, yType, yInfo));
        addOverlayListener(id, overlay);
        fireOverlayAdded(id, overlay);
        return id;
    }

    /**
     * The overlay array grows by one copy per add, in the same way as the series array.
     */
    private synchronized void addOverlay(OverlaySpec spec)
    {
        if (overlaySpecs == null)
        {
            overlaySpecs = new OverlaySpec[] { spec };
        }
        else
        {
            OverlaySpec[] specs = new OverlaySpec[overlaySpecs.length + 1];
            System.arraycopy(overlaySpecs, 0, specs, 0, overlaySpecs.length);
            specs[overlaySpecs.length] = spec;
            overlaySpecs = specs;
        }
    }

    /**
     * The listener is detached before the Id is checked, so it is also called when the overlay is
     * not in the model and the Id is null.
     */
    public synchronized boolean removeOverlay(Overlay overlay)
    {
        Id id = getOverlayId(overlay);
        removeOverlayListener(id, overlay);
        if (id == null || !id.isValid())
        {
            return false;
        }
        else
        {
            return removeOverlay(id);
        }
    }

    /**
     * Stale Ids and an empty model both return false, and a null overlay in the slot also returns
     * false before the array is touched.
     */
    public synchronized boolean removeOverlay(Id id)
    {
        if (!id.isValid() || overlaySpecs == null)
        {
            return false;
        }
        else
        {
            Overlay overlay = getOverlay(id);
            if( overlay == null )
                return false;
            // The listener is detached before the spec is removed, so the overlay's later changes
            // no longer produce events for this Id.
            removeOverlayListener(id, overlay);
            // The gap is closed and the Ids are renumbered the same way as in removeSeries.
            OverlaySpec[] specs = new OverlaySpec[overlaySpecs.length - 1];
            if (id.index > 0)
            {
                System.arraycopy(overlaySpecs, 0, specs, 0, id.index);
            }
            if (id.index < overlaySpecs.length - 1)
            {
                System.arraycopy(overlaySpecs, id.index + 1,
                    specs, id.index, overlaySpecs.length - id.index - 1);
            }
            id.invalidate();
            overlaySpecs = specs;
            updateOverlayIds();
            fireOverlayRemoved(id, overlay);
        }
        return true;
    }

    /**
     * Unlike removeAllSeries, this fires one removed event for each overlay. It also leaves the
     * array null rather than empty.
     */
    public synchronized void removeAllOverlays()
    {
        if( overlaySpecs == null ) return;

        OverlaySpec[] temp = overlaySpecs;
        // The field is cleared before any event fires, so a listener that queries the model during
        // these events already sees no overlays.
        overlaySpecs = null;

        int len = temp.length;
        for( int i = 0; i < len; i++ )
        {
            temp[i].id.invalidate();
            removeOverlayListener(temp[i].id, temp[i].overlay);
            fireOverlayRemoved(temp[i].id, temp[i].overlay);
        }
    }

    public synchronized int getOverlayCount()
    {
        return overlaySpecs == null ? 0 : overlaySpecs.length;
    }

    public synchronized Id getOverlayId(Overlay overlay)
    {
        if (overlaySpecs == null)
        {
            return null;
        }
        int len = overlaySpecs.length;
        for (int i = 0; i < len; i++)
        {
            if (overlaySpecs[i].overlay == overlay)
            {
                return overlaySpecs[i].id;
            }
        }
        return null;
    }

    public synchronized Overlay getOverlay(Id id)
    {
        return overlaySpecs[id.index].overlay;
    }

    /**
     * As with series, each live Id's index is reset to its array position after a removal.
     */
    private synchronized void updateOverlayIds()
    {
        if (overlaySpecs == null) return;

        int len = overlaySpecs.length;
        for (int i = 0; i < len; i++)
        {
            overlaySpecs[i].id.index = i;
        }
    }

    /**
     * Returns null for overlays added with their own axis types, because only the series-bound
     * constructor stores a series Id.
     */
    public synchronized Id getOverlaySeriesId(Id id)
    {
        return overlaySpecs[id.index].seriesId;
    }

    public synchronized int getOverlayXAxisType(Id id)
    {
        return overlaySpecs[id.index].xType;
    }

    public synchronized AxisInfo getOverlayXAxisInfo(Id id)
    {
        return overlaySpecs[id.index].xInfo;
    }

    public synchronized void setOverlayXAxisInfo(Id id, AxisInfo xInfo)
    {
        overlaySpecs[id.index].xInfo = xInfo;
        fireOverlayModified(id, getOverlay(id));
    }

    public synchronized int getOverlayYAxisType(Id id)
    {
        return overlaySpecs[id.index].yType;
    }

    public synchronized AxisInfo getOverlayYAxisInfo(Id id)
    {
        return overlaySpecs[id.index].yInfo;
    }

    public synchronized void setOverlayYAxisInfo(Id id, AxisInfo yInfo)
    {
        overlaySpecs[id.index].yInfo = yInfo;
        fireOverlayModified(id, getOverlay(id));
    }

    /**
     * The Vector is created lazily on the first listener. Adding the same listener twice stores it
     * twice, so it is notified twice per event.
     */
    public void addListener(ChartModelListener l)
    {
        if (listeners == null)
        {
            listeners = new Vector(1);
        }
        listeners.add(l);
    }

    public void removeListener(ChartModelListener l)
    {
        if (listeners == null)
        {
            return;
        }
        listeners.remove(l);
    }

    /**
     * Batch option for update. Events are not fired from add and remove methods if this is true.
     * @param yes True to turn update hold on, false to turn it off.
     */
    public void setHoldUpdates(boolean yes)
    {
        // Releasing the hold delivers a pending rebuild alone, because it covers any series or
        // overlay change. Otherwise it delivers the series event and then the overlay event, and a
        // pending event that was merged away to null sends nothing. All three are cleared, so
        // releasing when nothing is pending does nothing.
        holdUpdates = yes;
        if (!holdUpdates)
        {
            if (pendingRebuildEvent != null)
            {
                fireEvent(pendingRebuildEvent);
            }
            else
            {
                if (pendingSeriesEvent != null)
                {
                    fireEvent(pendingSeriesEvent);
                }
                if (pendingOverlayEvent != null)
                {
                    fireEvent(pendingOverlayEvent);
                }
            }
            pendingRebuildEvent = null;
            pendingSeriesEvent = null;
            pendingOverlayEvent = null;
        }
    }

    protected void fireRebuild()
    {
        fireEvent(new ChartEvent(this));
    }

    protected void fireSeriesAdded(Id id, Series s)
    {
        fireEvent(
            new ChartEvent(this, 1, id, s));
    }

    protected void fireSeriesRemoved(Id id, Series s)
    {
        fireEvent(
            new ChartEvent(this, 2, id, s));
    }

    protected void fireSeriesModified(Id id, Series s)
    {
        fireEvent(
            new ChartEvent(this, 3, id, s));
    }

    protected void fireOverlayAdded(Id id, Overlay o)
    {
        fireEvent(
            new ChartEvent(this, 4, id, o));
    }

    protected void fireOverlayRemoved(Id id, Overlay o)
    {
        fireEvent(
            new ChartEvent(this, 5, id, o));
    }

    protected void fireOverlayModified(Id id, Overlay o)
    {
        fireEvent(
            new ChartEvent(this, 6, id, o));
    }

    /**
     * While updates are held, no listener is called and the event is only recorded as pending.
     */
    protected void fireEvent(ChartEvent e)
    {
        if (holdUpdates)
        {
            // A pending rebuild absorbs every later event, so the remaining events in the batch
            // are dropped.
            if (pendingRebuildEvent != null)
            {
                // Once pending is set to rebuild there are no other cases to consider.
                return;
            }
            else
            {
                int type = e.getEventType();
                // An event of type 0 becomes the pending rebuild. Event types that are neither
                // rebuild, series nor overlay types are dropped while updates are held.
                if (type == 0)
                {
                    pendingRebuildEvent = e;
                }
                else if (ChartEvent.isSeriesEvent(type))
                {
                    // Events are merged only when both carry the same id according to ==, so two
                    // different series in one batch turn into a full rebuild.
                    if (pendingSeriesEvent == null)
                    {
                        pendingSeriesEvent = e;
                    }
                    else if (pendingSeriesEvent.getId() == e.getId())
                    {
                        pendingSeriesEvent = coalesceSeriesEvents(pendingSeriesEvent, e);
                    }
                    else
                    {
                        // Multiple series in flight, so just rebuild.
                        pendingRebuildEvent = new ChartEvent(this);
                    }
                }
                else if (ChartEvent.isOverlayEvent(type))
                {
                    if (pendingOverlayEvent == null)
                    {
                        pendingOverlayEvent = e;
                    }
                    else if (pendingOverlayEvent.getId() == e.getId())
                    {
                        pendingOverlayEvent = coalesceOverlayEvents(pendingOverlayEvent, e);
                    }
                    else
                    {
                        // Multiple overlays in flight, so just rebuild.
                        pendingRebuildEvent = new ChartEvent(this);
                    }
                }
            }
            return;
        }
        if (listeners == null)
        {
            return;
        }
        // Listeners are called in registration order on the caller's thread.
        for (ChartModelListener l : (Vector<ChartModelListener>)listeners)
        {
            l.chartModified(e);
        }
    }

    /**
     * Merges two events for the same series. An add followed by a modify stays an add, and an add
     * followed by a remove returns null, so neither is delivered. In every other pair the later
     * event wins, so a modify followed by a remove delivers only the remove.
     */
    private ChartEvent coalesceSeriesEvents(ChartEvent e1, ChartEvent e2)
    {
        if (e1 == null)
        {
            return e2;
        }
        if (e2 == null)
        {
            return e1;
        }
        int type1 = e1.getEventType();
        int type2 = e2.getEventType();
        if (type1 == 1 && type2 == 3)
        {
            return e1;
        }
        else if (type1 == 1 && type2 == 2)
        {
            return null;
        }
        else
        {
            return e2;
        }
    }

    /**
     * Applies the same merge rules as coalesceSeriesEvents, using the overlay added, removed and
     * modified types 4, 5 and 6.
     */
    private ChartEvent coalesceOverlayEvents(ChartEvent e1, ChartEvent e2)
    {
        if (e1 == null)
        {
            return e2;
        }
        if (e2 == null)
        {
            return e1;
        }
        int type1 = e1.getEventType();
        int type2 = e2.getEventType();
        if (type1 == 4 && type2 == 6)
        {
            return e1;
        }
        else if (type1 == 4 && type2 == 5)
        {
            return null;
        }
        else
        {
            return e2;
        }
    }

    /**
     * Each overlay gets its own listener that remembers the overlay's Id. The model keeps these
     * listeners so it can detach them on removal.
     */
    private void addOverlayListener(Id overlayId, Overlay overlay)
    {
        if (overlayListeners == null)
        {
            overlayListeners = new ArrayList(5);
        }
        ModelOverlayListener l = new ModelOverlayListener(overlayId);
        overlayListeners.add(l);
        overlay.addListener(l);
    }

    /**
     * Listeners are matched by the Id object itself, not by its index, and only the first match is
     * removed.
     */
    private void removeOverlayListener(Id overlayId, Overlay overlay)
    {
        if (overlayListeners == null)
        {
            return;
        }
        Iterator i = overlayListeners.iterator();
        while (i.hasNext())
        {
            ModelOverlayListener l = (ModelOverlayListener)i.next();
            if (l.overlayId == overlayId)
            {
                i.remove();
                overlay.removeListener(l);
                break;
            }
        }
    }


    /**
     * Holds what series and overlay specs share: the shared Id and the x and y axis info.
     */
    private class ElementSpec
    {
        public Id id;
        public AxisInfo xInfo;
        public AxisInfo yInfo;

        public ElementSpec(Id id, AxisInfo xInfo, AxisInfo yInfo)
        {
            this.id = id;
            this.xInfo = xInfo;
            this.yInfo = yInfo;
        }
    }

    private class SeriesSpec extends ElementSpec
    {
        public Series series;
        public ChartConfig config;

        public SeriesSpec(Id id,
            Series series,
            ChartConfig config,
            AxisInfo xInfo,
            AxisInfo yInfo)
        {
            super(id, xInfo, yInfo);
            this.series = series;
            this.config = config;
        }
    }

    private class OverlaySpec extends ElementSpec
    {
        public Overlay overlay;
        public Id seriesId;
        public int xType;
        public int yType;

        public OverlaySpec(Id overlayId, Overlay overlay, Id seriesId)
        {
            this(overlayId, overlay, seriesId, 0, null, 0, null);
        }

        public OverlaySpec(Id overlayId,
            Overlay overlay,
            int xType, AxisInfo xInfo,
            int yType, AxisInfo yInfo)
        {
            this(overlayId, overlay, null, xType, xInfo, yType, yInfo);
        }

        private OverlaySpec(Id overlayId,
            Overlay overlay,
            Id seriesId,
            int xType, AxisInfo xInfo,
            int yType, AxisInfo yInfo)
        {
            super(overlayId, xInfo, yInfo);
            this.overlay = overlay;
            this.seriesId = seriesId;
            this.xType = xType;
            this.yType = yType;
        }
    }

    /**
     * The iterator walks a snapshot of Ids. An index of -1 means it has not started, and reaching
     * ids.length means it is exhausted.
     */
    private class ElementIdIterator implements Iterator
    {
        private Id[] ids;
        private int index;
        private Id last;
        private boolean forSeries;

        {
            index = -1;
        }

        public ElementIdIterator(ElementSpec[] specs)
        {
            // A null spec array, as in a model with nothing added, gives an empty iterator. The
            // series or overlay kind is taken from the class of the first spec, so remove calls
            // the matching model method.
            int count = specs == null ? 0 : specs.length;
            ids = new Id[count];
            for (int i = 0; i < count; i++)
            {
                ids[i] = specs[i].id;
            }
            if( count != 0 )
                forSeries = specs[0] instanceof SeriesSpec;
        }

        public boolean hasNext()
        {
            advanceToNextValid();
            // With no Ids, the first call moves the index from -1 to 0, which equals the length,
            // so hasNext returns false.
            return index != ids.length;
        }

        public Object next()
        {
            // next skips invalid Ids itself, so it also works without a prior hasNext.
            advanceToNextValid();
            if (index == ids.length)
            {
                throw new NoSuchElementException();
            }
            last = ids[index];
            advance();
            return last;
        }

        /**
         * Removes the last returned element through the model, so the model's own events fire.
         * Calling remove again for the same element finds its Id invalid and has no effect.
         */
        public void remove()
        {
            if( last == null ) throw new IllegalStateException();
            if (forSeries)
            {
                ChartModel.this.removeSeries(last);
            }
            else
            {
                ChartModel.this.removeOverlay(last);
            }
        }

        private void advance()
        {
            if (index != ids.length)
            {
                index++;
                advanceToNextValid();
            }
        }

        /**
         * Skips Ids that were invalidated after the snapshot was taken. The first call starts the
         * walk by stepping from -1 to 0.
         */
        private void advanceToNextValid()
        {
            if (index == -1)
            {
                advance();
            }
            else
            {
                while (index != ids.length && !ids[index].isValid())
                {
                    index++;
                }
            }
        }

    }

    private class ModelOverlayListener implements OverlayListener
    {
        public Id overlayId;

        public ModelOverlayListener(Id overlayId)
        {
            this.overlayId = overlayId;
        }

        /**
         * The overlay's own change is reported with the Id stored at add time. Because renumbering
         * updates that Id, the event carries the overlay's current position.
         */
        public void overlayModified(Overlay overlay)
        {
            ChartModel.this.fireOverlayModified(overlayId, overlay);
        }
    }

    private String title;
    private String subtitle;
    /**
     * Both spec arrays stay null until the first add. removeAllSeries leaves an empty series
     * array, and removeAllOverlays leaves the overlay array null again.
     */
    private SeriesSpec[] seriesSpecs;
    private OverlaySpec[] overlaySpecs;
    private Vector listeners;
    private boolean holdUpdates = false;
    private boolean pendingUpdate = false;
    /**
     * The pending events exist only while updates are held. setHoldUpdates clears them when the
     * hold is released.
     */
    private ChartEvent pendingRebuildEvent;
    private ChartEvent pendingSeriesEvent;
    private ChartEvent pendingOverlayEvent;
    private ArrayList overlayListeners;

}
