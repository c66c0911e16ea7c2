/*
 * Holds a reference to its enclosing BHxHistoryChartBuilder and nothing else.
 */
package com.tridium.history.hx;

final class BHxHistoryChartBuilder$1
{
  final BHxHistoryChartBuilder outer;

  BHxHistoryChartBuilder$1(BHxHistoryChartBuilder outer)
  {
    this.outer = outer;
  }
}
