// Stands in for a part this project does not ship (the Java communications API, javax.comm).
package javax.comm;

/**
 * UnsupportedCommOperationException: the port cannot do what was asked.
 */
public class UnsupportedCommOperationException
  extends Exception
{
  public UnsupportedCommOperationException(String msg) { super(msg); }
}
