/*
 * Holds the ChartModel given to its constructor as its only state.
 */
package javax.baja.chart;

final class ChartModel$1
{
  final ChartModel chartModel;

  ChartModel$1(ChartModel chartModel) { super(); this.chartModel=chartModel; }
}
