/*
 * Holds a fixed BResourceManager reference given at construction.
 */
package com.tridium.chart.wb;

final class BResourceManagerClosure {
    final BResourceManager outer;

    BResourceManagerClosure(BResourceManager outer) {
        this.outer = outer;
    }
}
