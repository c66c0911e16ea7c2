/*
 * Holds a reference to an owning BDefaultChartLegend and nothing more.
 */
package javax.baja.chart;

final class BDefaultChartLegend$1
{
  final BDefaultChartLegend owner;


  BDefaultChartLegend$1(BDefaultChartLegend owner)
  {
    this.owner = owner;
  }
}
