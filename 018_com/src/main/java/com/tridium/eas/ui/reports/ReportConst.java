package com.tridium.eas.ui.reports;

/**
 * Normalization flags are bit values and can be combined, for example 2 | 4 = 6 for floor area and
 * weather.
 */
public interface ReportConst {

	// normalization types
	// They can be combined Ex: NORMALIZE_FLOOR_AREA | NORMALIZE_WEATHER
	public static final int NORMALIZE_NONE = 0;
	public static final int NORMALIZE_BASELINE = 1;
	public static final int NORMALIZE_FLOOR_AREA = 2;
	public static final int NORMALIZE_WEATHER = 4;

}
