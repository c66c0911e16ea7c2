/*
 * Holds integer codes for orientation, chart type and axis type, plus converters that turn chart
 * type and axis type codes into short lowercase names; unknown codes come out as "invalid-"
 * followed by the number.
 */
package com.tridium.eas.ui.chart;

public class ChartConst
{
    /** The horizontal orientation.  */
    public static final int ORIENTATION_HORIZONTAL = 0;
    
    /** The vertical orientation. */
    public static final int ORIENTATION_VERTICAL = 1;
    
    public static final int CHART_TYPE_UNDEFINED = 0;
    
    /**
     * Chart type codes run without gaps from 1 to 6.
     */
    public static final int CHART_TYPE_LINE = 1;
    public static final int CHART_TYPE_BAR = 2;
    public static final int CHART_TYPE_AREA = 3;
    public static final int CHART_TYPE_PIE = 4;
    public static final int CHART_TYPE_SCATTER = 5;
    public static final int CHART_TYPE_SPECTRUM = 6;
    
    public static final int AXIS_TYPE_UNDEFINED = 0;
    
    /**
     * Axis type codes run without gaps from 1 to 6.
     */
    public static final int AXIS_TYPE_FLOAT = 1;
    public static final int AXIS_TYPE_INTEGER = 2;
    public static final int AXIS_TYPE_MULTISTATE = 3;
    public static final int AXIS_TYPE_SERIES = 4;
    public static final int AXIS_TYPE_TIME = 5;
    public static final int AXIS_TYPE_TIME_OF_DAY = 6;
    
    /**
     * For example, 0 gives "undefined", 2 gives "bar" and 9 gives "invalid-9".
     */
    public static String chartTypeToString(int t)
    {
    	switch (t)
    	{
    		case CHART_TYPE_UNDEFINED:
    			return "undefined";
    			
    		case CHART_TYPE_LINE:
    			return "line";
    			
       		case CHART_TYPE_BAR:
    			return "bar";
 
       		case CHART_TYPE_AREA:
    			return "area";

       		case CHART_TYPE_PIE:
    			return "pie";

       		case CHART_TYPE_SCATTER:
    			return "scatter";

       		case CHART_TYPE_SPECTRUM:
    			return "spectrum";

    		default:
    			return new StringBuffer().append("invalid-").append(t).toString();
    	}
    			
    }
    
    
    public static String axisTypeToString(int t)
    {
    	switch (t)
    	{
    		case AXIS_TYPE_UNDEFINED:
    			return "undefined";
    			
    		case AXIS_TYPE_FLOAT:
    			return "float";
    			
    		case AXIS_TYPE_INTEGER:
    			return "integer";
    			
    		case AXIS_TYPE_MULTISTATE:
    			return "multistate";
    			
    		case AXIS_TYPE_SERIES:
    			return "series";
    			
    		case AXIS_TYPE_TIME:
    			return "time";
    			
    		case AXIS_TYPE_TIME_OF_DAY:
    			// This is the only name that contains spaces.
    			return "time of day";
    			
    		default:
    			return new StringBuffer().append("invalid-").append(t).toString();
    	}
    }
    
}
