/*
 * Cursor over a window of Records, where first restarts the walk and next advances it, both
 * returning null in PopulationResult once nothing is left.
 */
package com.tridium.eas.cost.util;

import java.io.IOException;

public interface Result
{
    long getSize();

    Record extra(Record r, int size)
	throws IOException;

    Record first(Record r)
    	throws IOException;

    Record next(Record r)
    	throws IOException;
}
