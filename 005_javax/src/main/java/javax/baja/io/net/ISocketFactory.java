package javax.baja.io.net;

/**
 * ISocketFactory.
 *
 */
public interface ISocketFactory
  extends IClientSocketFactory, IServerSocketFactory
{
}
