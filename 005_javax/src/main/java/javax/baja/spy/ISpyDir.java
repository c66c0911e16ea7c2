/*
 * Lets a spy expose named children to list and look up by name.
 */
package javax.baja.spy;

public interface ISpyDir
{
  public String[] list();
  public Spy find(String name);
}
