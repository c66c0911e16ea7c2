package javax.baja.sys;

/**
  * BStruct simply implements {@link BComplex} as a non-navigable,
  * meta-data oriented class.  See the <b>struct</b> schema feature for
  * details on defining a new BStruct subclass.
  *
  */
public class BStruct
  extends BComplex
{

  /**
   * BStruct keeps its own TYPE so subclasses are told apart from BComplex.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStruct.class);

}
