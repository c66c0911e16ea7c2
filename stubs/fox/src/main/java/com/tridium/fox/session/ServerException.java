// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import javax.baja.sys.BajaRuntimeException;

/**
 * ServerException is an exception raised at the other end of a connection: its message is the
 * remote exception's class name and message ("class: message"). FoxExceptionTranslator makes
 * it the cause of the exception it makes again here, or throws it itself when it cannot.
 */
public class ServerException
  extends BajaRuntimeException
{
  public ServerException(String message) { super(message); }
}
