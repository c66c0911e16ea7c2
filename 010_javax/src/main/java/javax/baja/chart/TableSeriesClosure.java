/*
 * Holds a fixed reference to one TableSeries, set once at construction.
 */
package javax.baja.chart;

final class TableSeriesClosure
{
  final TableSeries owner;

  TableSeriesClosure(TableSeries owner)
  {
    this.owner = owner;
  }
}
