package javax.baja.xml;

/**
 * XContent is a piece of an element's content: a child XElem or an XText.
 */
public abstract class XContent
{
  /**
   * The element holding this content, or null.
   */
  public XElem parent()
  {
    return parent;
  }

  /**
   * Write this content as XML.
   */
  public abstract void write(XWriter out);

  /**
   * Return a deep copy with no parent.
   */
  public abstract XContent copy();

  /**
   * Set and cleared only by XElem's content methods; null while detached.
   */
  XElem parent;
}
