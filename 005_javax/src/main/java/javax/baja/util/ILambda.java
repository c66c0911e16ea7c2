package javax.baja.util;

/**
 * ILambda extends the NRE lambda interface.
 *
 * @see javax.baja.nre.util.ILambda ILambda
 */
public interface ILambda
  extends javax.baja.nre.util.ILambda
{
}
