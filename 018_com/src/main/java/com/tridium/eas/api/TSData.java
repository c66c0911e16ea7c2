/*
 * Read-only view of a time series: start time, value unit, a type code from the TYPE_ constants,
 * size and per-sample validity, plus conversions between sample indexes and offsets or times in
 * several forms.
 */
package com.tridium.eas.api;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

public interface TSData
{
    public static final int TYPE_DOUBLE = 1;
    public static final int TYPE_FLOAT  = 2;
    public static final int TYPE_INT    = 3;
    public static final int TYPE_BOOL   = 4;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_OBJECT = 6;

    EasLocalTime getStart();
    BUnit getValueUnit();
    int getSize();
    int getType();
    boolean isValid(int i);

    int getIndexByOffset(long offset);

    long getOffsetMillis(int i);
    BTimeZone getTimeZone();
    long getDefaultTime(int i);
    long getZonelessTime(int i);
    long getLocalTime(int i);

    int getIndex(EasLocalTime defTime);
}
