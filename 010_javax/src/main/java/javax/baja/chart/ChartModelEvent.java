/*
 * Carries one change notice from a ChartModel to BChart.modelModified. It holds the source model,
 * an event id from the four constants at the end, and, for spec events, the affected ChartSpec.
 * Instances are built through either constructor and then only read.
 */
package javax.baja.chart;

/**
 * ChartModelEvent is used as policy data passed to BChart.modelModified
 * to specify a type of change to an existing model.
 *
 */
public class ChartModelEvent
{
  public ChartModel getModel() { return model; }
  public int getId() { return id; }
  public ChartSpec getSpec() { return spec; }

  public String toString()
  {
    StringBuffer buf = new StringBuffer(32);
    buf.append("ChartModelEvent.");
    // Unknown ids still produce text rather than failing. A spec event built with the two-argument
    // constructor has a null spec, which prints as "null" after the colon.
    switch (id)
    {
      case MODEL_MODIFIED: buf.append("modelModified");             break;
      case SPEC_ADDED:     buf.append("specAdded:").append(spec);   break;
      case SPEC_REMOVED:   buf.append("specRemoved:").append(spec); break;
      case SPEC_MODIFIED:  buf.append("specModified:").append(spec);break;
      default:             buf.append("unrecognizedEventId");       break;
    }
    return buf.toString();
  }

  /**
   * Meant for MODEL_MODIFIED, where no spec applies; getSpec then returns null.
   */
  public ChartModelEvent(ChartModel model, int id)
  {
    this.model = model;
    this.id = id;
  }

  public ChartModelEvent(ChartModel model, int id, ChartSpec spec)
  {
    this.model = model;
    this.id = id;
    this.spec = spec;
  }

  private ChartModel model;
  private int id;
  private ChartSpec spec;

  public static final int MODEL_MODIFIED = 0;
  public static final int SPEC_ADDED = 1;
  public static final int SPEC_REMOVED = 2;
  public static final int SPEC_MODIFIED = 3;

}
