/*
 * Carries a change notice from a ChartModel: the kind of change and, for series or overlay
 * changes, the affected id and object. The constructor used decides which fields are filled; the
 * rest stay null. Type codes are grouped into contiguous ranges, so the series and overlay tests
 * are simple range checks.
 */
package com.tridium.eas.ui.chart;

public class ChartEvent
{
    /**
     * Codes 1 to 3 are series events and 4 to 6 are overlay events; 0 and 7 belong to neither
     * group, and a new code placed inside a range changes what these tests return.
     */
    public static final int REBUILD_REQUIRED = 0;
    public static final int SERIES_ADDED = 1;
    public static final int SERIES_REMOVED = 2;
    public static final int SERIES_MODIFIED = 3;
    public static final int OVERLAY_ADDED = 4;
    public static final int OVERLAY_REMOVED = 5;
    public static final int OVERLAY_MODIFIED = 6;
    public static final int TITLE_MODIFIED = 7;
    
    private ChartModel model;
    
    private int eventType;
    private Id id;
    private Series series;
    private Overlay overlay;
    
    
    /**
     * Defaults to REBUILD_REQUIRED, with id, series and overlay all null.
     */
    public ChartEvent(ChartModel model)
    {
        this.model = model;
        eventType = REBUILD_REQUIRED;
    }
    
    
    /**
     * Sets only the type; the id and both payloads stay null.
     */
    public ChartEvent(ChartModel model, int eventType)
    {
        this.model = model;
        this.eventType = eventType;
    }
    
    
    /**
     * Sets a series payload and leaves overlay null; the overlay constructor below does the
     * opposite.
     */
    public ChartEvent(ChartModel model, int eventType, Id id, Series series)
    {
        this.model = model;
        this.eventType = eventType;
        this.id = id;
        this.series = series;
    }
    
    
    public ChartEvent(ChartModel model, int eventType, Id id, Overlay overlay)
    {
        this.model = model;
        this.eventType = eventType;
        this.id = id;
        this.overlay = overlay;
    }
    
    
    public ChartModel getModel()
    {
        return model;
    }
    
    
    public int getEventType()
    {
        return eventType;
    }
    
    
    public boolean isSeriesEvent()
    {
        return isSeriesEvent(eventType);
    }
    
    
    public static boolean isSeriesEvent(int t)
    {
        // For example, SERIES_MODIFIED (3) returns true and OVERLAY_ADDED (4) returns false.
        return t >= SERIES_ADDED && t <= SERIES_MODIFIED;
    }
    
    
    public boolean isOverlayEvent()
    {
        return isOverlayEvent(eventType);
    }
    
    
    public static boolean isOverlayEvent(int t)
    {
        return t >= OVERLAY_ADDED && t <= OVERLAY_MODIFIED;
    }
    
    
    public Id getId()
    {
        return id;
    }
    
    
    public Series getSeries()
    {
        return series;
    }
    
    
    public Overlay getOverlay()
    {
        return overlay;
    }
    
    
    /**
     * Appends the series or overlay right after the type name with no separator, giving
     * "ChartEvent { SERIES_ADDED" followed by the series text and " }". REBUILD_REQUIRED and
     * TITLE_MODIFIED append nothing, and a null payload prints as "null".
     */
    public String toString()
    {
        StringBuffer b = new StringBuffer(128);
        b.append("ChartEvent { ");
        b.append(eventTypeToString(eventType));
        
        if (eventType != REBUILD_REQUIRED)
        {
            if ((eventType >= SERIES_ADDED) && (eventType <= SERIES_MODIFIED))
            {
                b.append(series);
            }
            else 
            if ((eventType >= OVERLAY_ADDED) && (eventType <= OVERLAY_MODIFIED))
            {
                b.append(overlay);
            }
        }
        
        b.append(" }");
        return b.toString();
    }
    
    
    /**
     * Unknown codes give a fixed "INVALID EVENT TYPE" and, unlike the ChartConst converters, do
     * not include the number.
     */
    public static String eventTypeToString(int t)
    {
        switch (t)
        {
            case REBUILD_REQUIRED:
                return "REBUILD_REQUIRED";
                
            case SERIES_ADDED:
                return "SERIES_ADDED";
                
            case SERIES_REMOVED:
                return "SERIES_REMOVED";
                
            case SERIES_MODIFIED:
                return "SERIES_MODIFIED";
                
            case OVERLAY_ADDED:
                return "OVERLAY_ADDED";
                
            case OVERLAY_REMOVED:
                return "OVERLAY_REMOVED";
                
            case OVERLAY_MODIFIED:
                return "OVERLAY_MODIFIED";
                
            default:
                return "INVALID EVENT TYPE";
        }
    }
}
