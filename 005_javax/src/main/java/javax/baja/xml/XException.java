package javax.baja.xml;

/**
 * XException reports bad or unexpected XML, with the line and column
 * where it was found when known (0 when not).
 */
public class XException
  extends RuntimeException
{
  public XException(String msg)
  {
    this(msg, 0, 0, null);
  }

  public XException(String msg, Throwable cause)
  {
    this(msg, 0, 0, cause);
  }

  public XException(Throwable cause)
  {
    // String.valueOf keeps a null cause from failing here, and the message is then "null".
    this(String.valueOf(cause), 0, 0, cause);
  }

  public XException(String msg, int line, int column)
  {
    this(msg, line, column, null);
  }

  public XException(String msg, int line, int column, Throwable cause)
  {
    super(line > 0 ? msg + " [" + line + ':' + column + ']' : msg, cause);
    this.line = line;
    this.column = column;
  }

  /**
   * An error about the given element, located at its start tag.
   */
  public XException(String msg, XElem elem)
  {
    this(msg, elem, null);
  }

  public XException(String msg, XElem elem, Throwable cause)
  {
    this(msg, elem == null ? 0 : elem.line(), elem == null ? 0 : elem.column(), cause);
  }

  /**
   * An error at the parser's current token.
   */
  public XException(String msg, XParser parser)
  {
    this(msg, parser, null);
  }

  public XException(String msg, XParser parser, Throwable cause)
  {
    this(msg, parser == null ? 0 : parser.line(), parser == null ? 0 : parser.column(), cause);
  }

  /**
   * Line of the error, starting at 1, or 0 if unknown.
   */
  public int getLine()
  {
    return line;
  }

  /**
   * Column of the error, starting at 1, or 0 if unknown.
   */
  public int getColumn()
  {
    return column;
  }

  private final int line;
  private final int column;
}
