package javax.baja.ui.text;

import javax.baja.gx.BColor;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BColorCoding holds the colors a text editor paints each kind of segment with.
 */
public class BColorCoding
  extends BStruct
{
  /**
   * The defaults are RGB values. Identifier and bracket match the foreground, both comment kinds
   * share one gray, and whitespace is light gray so that shown markers stay faint.
   */
  public static final Property foreground       = newProperty(0, BColor.make(0, 0, 0), null);
  public static final Property whitespace       = newProperty(0, BColor.make(192, 192, 192), null);
  public static final Property numberLiteral    = newProperty(0, BColor.make(128, 0, 128), null);
  public static final Property identifier       = newProperty(0, BColor.make(0, 0, 0), null);
  public static final Property keyword          = newProperty(0, BColor.make(0, 0, 192), null);
  public static final Property preprocessor     = newProperty(0, BColor.make(128, 64, 0), null);
  public static final Property bracket          = newProperty(0, BColor.make(0, 0, 0), null);
  public static final Property stringLiteral    = newProperty(0, BColor.make(0, 128, 0), null);
  public static final Property lineComment      = newProperty(0, BColor.make(128, 128, 128), null);
  public static final Property multiLineComment = newProperty(0, BColor.make(128, 128, 128), null);


  public BColor getForeground() { return (BColor)get(foreground); }
  public void setForeground(BColor v) { set(foreground, v, null); }
  public BColor getWhitespace() { return (BColor)get(whitespace); }
  public void setWhitespace(BColor v) { set(whitespace, v, null); }
  public BColor getNumberLiteral() { return (BColor)get(numberLiteral); }
  public void setNumberLiteral(BColor v) { set(numberLiteral, v, null); }
  public BColor getIdentifier() { return (BColor)get(identifier); }
  public void setIdentifier(BColor v) { set(identifier, v, null); }
  public BColor getKeyword() { return (BColor)get(keyword); }
  public void setKeyword(BColor v) { set(keyword, v, null); }
  public BColor getPreprocessor() { return (BColor)get(preprocessor); }
  public void setPreprocessor(BColor v) { set(preprocessor, v, null); }
  public BColor getBracket() { return (BColor)get(bracket); }
  public void setBracket(BColor v) { set(bracket, v, null); }
  public BColor getStringLiteral() { return (BColor)get(stringLiteral); }
  public void setStringLiteral(BColor v) { set(stringLiteral, v, null); }
  public BColor getLineComment() { return (BColor)get(lineComment); }
  public void setLineComment(BColor v) { set(lineComment, v, null); }
  public BColor getMultiLineComment() { return (BColor)get(multiLineComment); }
  public void setMultiLineComment(BColor v) { set(multiLineComment, v, null); }

  /**
   * Get the color of the segment: the context it lies in (comment or
   * string literal) first, then its own type.
   */
  public BColor getColor(Segment seg)
  {
    // The context is checked before the type, so a keyword inside a comment or string is painted
    // in the comment or string color. A line comment wins over a multi-line comment, and both win
    // over a string literal.
    if (seg.isInLineComment()) return (BColor)get(lineComment);
    if (seg.isInMultiLineComment()) return (BColor)get(multiLineComment);
    if (seg.isInStringLiteral()) return (BColor)get(stringLiteral);
    switch (seg.type)
    {
      case Segment.SPACES:
      case Segment.TAB:
      // Spaces, tabs and newlines share the whitespace color.
      case Segment.NEWLINE:                  return (BColor)get(whitespace);
      case Segment.NUMBER_LITERAL:           return (BColor)get(numberLiteral);
      case Segment.IDENTIFIER:               return (BColor)get(identifier);
      case Segment.KEYWORD:                  return (BColor)get(keyword);
      case Segment.PREPROCESSOR:             return (BColor)get(preprocessor);
      case Segment.BRACKET:                  return (BColor)get(bracket);
      // The quote characters take the string color, matching the text between them.
      case Segment.STRING_DELIMITER:         return (BColor)get(stringLiteral);
      case Segment.LINE_COMMENT:             return (BColor)get(lineComment);
      case Segment.MULTI_LINE_COMMENT_START:
      // The start and end markers take the multi-line comment color even when the segment is not
      // flagged as inside one.
      case Segment.MULTI_LINE_COMMENT_END:   return (BColor)get(multiLineComment);
      // Any type not listed here is painted in the foreground color.
      default:                               return (BColor)get(foreground);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColorCoding.class);
}
