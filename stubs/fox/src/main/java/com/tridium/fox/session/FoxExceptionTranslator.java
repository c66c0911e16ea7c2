// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxExceptionTranslator carries an exception across a fox connection: the
 * sending side puts its class and message in a message ("exception",
 * "message"), the receiving side makes an exception of that class again where
 * it is an Exception with a (String) constructor (its cause the ServerException that names the
 * remote one), else that ServerException.
 */
public class FoxExceptionTranslator
{
  public FoxMessage exceptionToMessage(Throwable e)
  {
    FoxMessage m = new FoxMessage();
    m.add("exception", e.getClass().getName());
    m.add("message", e.getMessage() == null ? "" : e.getMessage());
    return m;
  }

  public Exception messageToException(FoxMessage m)
  {
    String cls = m.getString("exception", "");
    String msg = m.getString("message", "");
    ServerException server = new ServerException(cls + ": " + msg);
    try
    {
      Class<?> c = Class.forName(cls);
      if (Exception.class.isAssignableFrom(c))
      {
        Exception e = (Exception)c.getConstructor(String.class).newInstance(msg);
        if (e.getCause() == null) e.initCause(server);
        return e;
      }
    }
    catch (Exception e)
    {
      // no such class or no (String) constructor here: fall through
    }
    return server;
  }
}
