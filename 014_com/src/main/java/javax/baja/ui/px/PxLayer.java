package javax.baja.ui.px;

/**
 * A named layer of a px document and its status (normal, locked,
 * invisible ...).
 */
public class PxLayer
{
  /**
   * The name is fixed for the life of the layer; only the status can change.
   */
  public PxLayer(String name, BLayerStatus status)
  {
    this.name = name;
    this.status = status;
  }

  public String getName() { return name; }

  public BLayerStatus getStatus() { return status; }

  public void setStatus(BLayerStatus status) { this.status = status; }

  public String toString() { return name + " " + status; }

  private final String name;
  private BLayerStatus status;
}
