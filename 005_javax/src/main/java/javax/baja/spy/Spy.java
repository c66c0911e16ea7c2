/*
 * Base for spy pages that write themselves to a SpyWriter; ROOT is a shared top directory, and
 * equality is identity.
 */
package javax.baja.spy;

public abstract class Spy
{
  public static final SpyDir ROOT = new SpyDir();

  public String getTitle() { return null; }

  public abstract void write(SpyWriter out) throws Exception;

  public boolean equals(Object obj)
  {
    return this == obj;
  }
}
