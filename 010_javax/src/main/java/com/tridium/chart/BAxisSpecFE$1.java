/*
 * Holds, in the final owner field, the BAxisSpecFE it was constructed with.
 */
package com.tridium.chart;

final class BAxisSpecFE$1
{

    final BAxisSpecFE owner;

    BAxisSpecFE$1(BAxisSpecFE axisspecfe)
    {
        owner = axisspecfe;
    }
}
