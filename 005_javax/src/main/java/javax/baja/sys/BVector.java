package javax.baja.sys;

/**
  * BVector simply implements {@link BComponent} as an anonymous,
  * non-navigable class.
  *
  */
public class BVector
  extends BComponent
{

  /**
   * Vectors are hidden from navigation even though they are components.
   */
  public boolean isNavChild() { return false; }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);

}
