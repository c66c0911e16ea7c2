/*
 * Splits text into Segment tokens, one per call to nextSegment, by looking at the current
 * character and its neighbours (next, last, lastLast) in the buffer inherited from TextParser.
 * Whitespace is tried first; then single punctuation characters, comment delimiters, quote marks,
 * number literals and words each get their own rule, and anything left over becomes a run of
 * symbol characters. Words are cut by parseIdentifier, which lets ':' and ';' join the word, and
 * are then classified by exact, case-sensitive lookups in three word lists tried in a fixed order.
 * The lookups read the buffer from segmentStart, so they must run right after the word is parsed
 * and before the cursor moves on. Comments and quoted strings are not consumed whole: only their
 * delimiters become segments, and the text between them is split by the same rules.
 */
package javax.baja.ui.text.parsers;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

/**
 * Defines no fields; all the state it reads and moves (cursor characters, buffer, segmentStart)
 * lives in TextParser. Every path in nextSegment after the whitespace check calls advance at least
 * once, so repeated calls keep moving through the text.
 */
public class CssParser extends TextParser
  {
  /**
   * The switch picks a rule from current, and for '/', '*', '.' and '-' also from the lookahead
   * next. Any case that breaks instead of returning, including the word test for a non-identifier
   * character, drops to the fallback after the switch, which emits a symbol run. The default label
   * sits in the middle of the switch but, as in any Java switch, runs only when no case label
   * matches, so digits, quotes and the listed punctuation never reach the word test.
   */
  protected Segment nextSegment()
  {
    // A non-null result ends the call here, so none of the character rules below see a character
    // that parseWhitespace claimed.
    Segment lw = parseWhitespace();
    if (lw != null) return lw;

    switch (current)
    {
      // check for braces
      case '{': // left brace
      case '}': // right brace
      case '(': // left paren
      case ')': // right paren
      case '[': // left brack
      case ']': // right brack
      case ',': // comma
      case ';': // semicolon
        // Each of these characters becomes a one-character segment with code 8 on its own, even
        // when several stand together, so '});' gives three segments. Because ',' and ';' are
        // caught here, their entries in isSymbol matter only when they follow another symbol in a
        // fallback run.
        advance();
        return newSegment(8);

      // Parse identifiers
      default:
        // Java identifier starts include letters, '$' and '_', so '_' starts a word here even
        // though isSymbol lists it. A character that fails the test, such as '>' or '@', breaks to
        // the fallback.
        if (Character.isJavaIdentifierStart((char) current))
        {
        // parseIdentifier moves the cursor to the end of the word; the lookups that follow read
        // the word back from buffer at segmentStart and rely on it still marking the word's first
        // character.
        Segment s = parseIdentifier();
        // The order of tests settles overlaps: keyword list first, then data values, then bare
        // names, and a word in none keeps the segment from parseIdentifier. Example: 'center:'
        // matches the keyword list and gets code 6, 'center;' fails there at its last character
        // and matches a data value, code 4, and plain 'center' reaches the bare-name list, code 5.
        // 'a:hover' matches nothing and is returned as parsed.
        if (isKeyword(s))
          return new Segment(
            6,
            8,
            s.offset,
            s.length);
        else if (isDataValue(s))
          return new Segment(
            4,
            8,
            s.offset,
            s.length);
        else if (isIdentifier(s))
          return new Segment(
            5,
            8,
            s.offset,
            s.length);
        else return s;
        }
        // Reached for a character that is not a Java identifier start; breaking hands it to the
        // symbol fallback after the switch.
        break;
      case '/':
        if (next == '*')
        {
          advance();
          advance();
          int type = 16;
          if (current == '*') { advance(); type = 0; }
          return newSegment(11, 0);
        }
        break;
      case '*':
        if (next == '/')
        {
          advance();
          advance();
          return newSegment(12);
        }
        break;
      // The segment holds just the quote mark, code 9; the quoted text is split by the normal
      // rules on later calls. For the escape test: in \" last is a backslash and lastLast is not,
      // so the quote breaks to the fallback and starts a symbol run; in \\" the backslash is
      // itself escaped, lastLast is a backslash too, and the quote is emitted.
      case '\"':
      case '\'':
        // Make sure the quotation mark isn't escaped
        if (last == '\\' && lastLast != '\\')
          break;
        advance();
        return newSegment(9);
      // Every leading digit goes to parseNumberLiteral, which takes this first character without
      // testing it again.
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return parseNumberLiteral();
      // '#' starts a number literal, so a hex color such as #ff0000 comes out as one segment: the
      // '#' is taken first, then the six hex digits, and the following ';' or space ends it. A
      // selector such as '#main' gives '#' alone, since 'm' is not in the literal's character set,
      // and the name follows as a word.
      case '#':
        return parseNumberLiteral();
      // A dot begins a number only when a digit follows, as in '.5'. Before a letter, as in the
      // class selector '.note', it breaks to the fallback, and because 'n' is not a symbol the dot
      // is emitted alone with code 0.
      case '.':
        if (('0' <= next && next <= '9'))
          return parseNumberLiteral();
        break;
      // A minus begins a number only before a digit, so '-2px' yields '-2' here and 'px' as a word
      // on the next call. Before a letter, as in '-moz', the '-' goes to the fallback because it
      // is not a Java identifier start, even though parseIdentifier accepts it inside a word.
      case '-':
        if (('0' <= next && next <= '9'))
          return parseNumberLiteral();
        break;
    }

    // Fallback for every case that broke and for any character no case names: the first character
    // is taken whatever it is, then a run of isSymbol characters follows. Example: '>#main' yields
    // '>#' as one code 0 segment, because '#' is a symbol and 'm' is not; this is also why a '#'
    // after another symbol does not start a number.
    advance();
    // The loop stops at the first non-symbol character or when advance returns false, and the
    // segment covers everything taken up to that point.
    while (isSymbol(current))
      if (!advance()) break;
    return newSegment(0);
  }

  /**
   * Extends the word through every Java identifier part plus '-', ':' and ';', so a property name
   * keeps its colon and a value keeps its semicolon, which is what the ':' and ';' endings in the
   * lists depend on. Example: in 'font-size: 12px;' this takes 'font-size:' and stops at the
   * space; a pseudo-class such as 'a:hover' is also taken whole.
   */
  private final Segment parseIdentifier()
  {
    while (Character.isJavaIdentifierPart((char) current)
      || current == '-'
      || current == ':'
      || current == ';')
    {
      advance();
    }

    // Codes 5 and 8 are what a word keeps when nextSegment finds it in none of the three lists.
    return newSegment(5, 8);
  }

  /**
   * Every entry ends in ';', so this succeeds only on a word that parseIdentifier carried through
   * its semicolon; 'bold' followed by '}' arrives without one and is not matched here. Example:
   * '12px;' splits into the number '12' and the word 'px;', which matches here and is given code
   * 4, the same code parseNumberLiteral uses for the number.
   */
  private final boolean isDataValue(Segment s)
  {
    if (isKeyword(s, "bold;"))
      return true;
    if (isKeyword(s, "bolder;"))
      return true;
    if (isKeyword(s, "center;"))
      return true;
    if (isKeyword(s, "em;"))
      return true;
    if (isKeyword(s, "in;"))
      return true;
    if (isKeyword(s, "italic;"))
      return true;
    if (isKeyword(s, "large;"))
      return true;
    if (isKeyword(s, "left;"))
      return true;
    if (isKeyword(s, "medium;"))
      return true;
    if (isKeyword(s, "monospace;"))
      return true;
    if (isKeyword(s, "px;"))
      return true;
    if (isKeyword(s, "sans-serif;"))
      return true;
    if (isKeyword(s, "serif;"))
      return true;
    if (isKeyword(s, "solid;"))
      return true;
    
    return false;
  }
  
  /**
   * Dispatches on the word's first character, read from buffer at segmentStart, and tries only the
   * entries under that letter. Because isKeyword(Segment, String) never compares index 0, this
   * switch is what checks the first letter. A first character with no case, such as an uppercase
   * letter or 'g', 'j', 'k', 'y' or 'z', returns false, so matching is case-sensitive: 'Color:' is
   * not a keyword.
   */
  private final boolean isKeyword(Segment s)
  {
    switch (buffer[segmentStart])
    {
      case 'a':
        // Bare entries such as 'a' match a word with no colon, as a selector name would be;
        // entries ending in ':' match only a word that parseIdentifier extended through a colon,
        // so 'align:' matches while 'align' falls through to the later lists.
        if (isKeyword(s, "a"))
          return true;
        if (isKeyword(s, "abbr:"))
          return true;
        if (isKeyword(s, "above:"))
          return true;
        if (isKeyword(s, "acronym:"))
          return true;
        if (isKeyword(s, "address:"))
          return true;
        if (isKeyword(s, "applet:"))
          return true;
        if (isKeyword(s, "array:"))
          return true;
        if (isKeyword(s, "area:"))
          return true;
        if (isKeyword(s, "abbr:"))
          return true;
        if (isKeyword(s, "accept-charset:"))
          return true;
        if (isKeyword(s, "accept:"))
          return true;
        if (isKeyword(s, "accesskey:"))
          return true;
        if (isKeyword(s, "action:"))
          return true;
        if (isKeyword(s, "align:"))
          return true;
        if (isKeyword(s, "alink:"))
          return true;
        if (isKeyword(s, "alt:"))
          return true;
        if (isKeyword(s, "archive:"))
          return true;
        if (isKeyword(s, "axis:"))
          return true;
        break;
      case 'b':
        if (isKeyword(s, "b"))
          return true;
        if (isKeyword(s, "base"))
          return true;
        if (isKeyword(s, "basefont"))
          return true;
        if (isKeyword(s, "bdo:"))
          return true;
        if (isKeyword(s, "bbsound:"))
          return true;
        if (isKeyword(s, "big:"))
          return true;
        if (isKeyword(s, "blink:"))
          return true;
        if (isKeyword(s, "blockquote:"))
          return true;
        if (isKeyword(s, "body"))
          return true;
        if (isKeyword(s, "br"))
          return true;
        if (isKeyword(s, "button:"))
          return true;
        if (isKeyword(s, "background:"))
          return true;
        if (isKeyword(s, "behavior:"))
          return true;
        if (isKeyword(s, "below:"))
          return true;
        if (isKeyword(s, "bgcolor:"))
          return true;
        if (isKeyword(s, "border:"))
          return true;
        if (isKeyword(s, "border-top:"))
          return true;
        if (isKeyword(s, "border-left:"))
          return true;
        if (isKeyword(s, "border-right:"))
          return true;
        if (isKeyword(s, "border-bottom:"))
          return true;
        if (isKeyword(s, "border-color:"))
          return true;
        if (isKeyword(s, "border-width:"))
          return true;
        break;
      case 'c':
        if (isKeyword(s, "caption:"))
          return true;
        if (isKeyword(s, "center:"))
          return true;
        if (isKeyword(s, "cite:"))
          return true;
        if (isKeyword(s, "code:"))
          return true;
        if (isKeyword(s, "col:"))
          return true;
        if (isKeyword(s, "colgroup:"))
          return true;
        if (isKeyword(s, "command:"))
          return true;
        if (isKeyword(s, "comment:"))
          return true;
        if (isKeyword(s, "cellpadding:"))
          return true;
        if (isKeyword(s, "cellspacing:"))
          return true;
        if (isKeyword(s, "char:"))
          return true;
        if (isKeyword(s, "charoff:"))
          return true;
        if (isKeyword(s, "charset:"))
          return true;
        if (isKeyword(s, "checked:"))
          return true;
        if (isKeyword(s, "cite:"))
          return true;
        if (isKeyword(s, "class:"))
          return true;
        if (isKeyword(s, "classid:"))
          return true;
        if (isKeyword(s, "clear:"))
          return true;
        if (isKeyword(s, "codebase:"))
          return true;
        if (isKeyword(s, "codetype:"))
          return true;
        if (isKeyword(s, "color:"))
          return true;
        if (isKeyword(s, "cols:"))
          return true;
        if (isKeyword(s, "colspan:"))
          return true;
        if (isKeyword(s, "compact:"))
          return true;
        if (isKeyword(s, "content:"))
          return true;
        if (isKeyword(s, "coords:"))
          return true;
        break;
      case 'd':
        if (isKeyword(s, "dd:"))
          return true;
        if (isKeyword(s, "del:"))
          return true;
        if (isKeyword(s, "dfn:"))
          return true;
        if (isKeyword(s, "dir:"))
          return true;
        // 'div' also appears in the bare-name list, but because this test runs first a lone 'div'
        // gets code 6 from here.
        if (isKeyword(s, "div"))
          return true;
        if (isKeyword(s, "dl"))
          return true;
        if (isKeyword(s, "dt"))
          return true;
        if (isKeyword(s, "data:"))
          return true;
        if (isKeyword(s, "datetime:"))
          return true;
        if (isKeyword(s, "declare:"))
          return true;
        if (isKeyword(s, "defer:"))
          return true;
        if (isKeyword(s, "disabled:"))
          return true;
        break;
      case 'e':
        if (isKeyword(s, "em"))
          return true;
        if (isKeyword(s, "embed:"))
          return true;
        if (isKeyword(s, "envar:"))
          return true;
        if (isKeyword(s, "enctype:"))
          return true;
        break;
      case 'f':
        if (isKeyword(s, "family:"))
          return true;
        if (isKeyword(s, "fieldset:"))
          return true;
        if (isKeyword(s, "filename:"))
          return true;
        if (isKeyword(s, "fig:"))
          return true;
        if (isKeyword(s, "font:"))
          return true;
        if (isKeyword(s, "font-size:"))
          return true;
        if (isKeyword(s, "font-family:"))
          return true;
        if (isKeyword(s, "font-weight:"))
          return true;
        if (isKeyword(s, "form:"))
          return true;
        if (isKeyword(s, "frame:"))
          return true;
        if (isKeyword(s, "frameset:"))
          return true;
        if (isKeyword(s, "face:"))
          return true;
        if (isKeyword(s, "for:"))
          return true;
        if (isKeyword(s, "frameborder:"))
          return true;
        if (isKeyword(s, "framespacing:"))
          return true;
        break;
      case 'h':
        if (isKeyword(s, "h1"))
          return true;
        if (isKeyword(s, "h2"))
          return true;
        if (isKeyword(s, "h3"))
          return true;
        if (isKeyword(s, "h4"))
          return true;
        if (isKeyword(s, "h5"))
          return true;
        if (isKeyword(s, "h6"))
          return true;
        if (isKeyword(s, "head"))
          return true;
        if (isKeyword(s, "hr"))
          return true;
        if (isKeyword(s, "html"))
          return true;
        if (isKeyword(s, "headers:"))
          return true;
        if (isKeyword(s, "height:"))
          return true;
        if (isKeyword(s, "hidden:"))
          return true;
        if (isKeyword(s, "href:"))
          return true;
        if (isKeyword(s, "hreflang:"))
          return true;
        if (isKeyword(s, "hspace:"))
          return true;
        if (isKeyword(s, "http-equiv:"))
          return true;
        break;
      case 'i':
        if (isKeyword(s, "i:"))
          return true;
        if (isKeyword(s, "iframe:"))
          return true;
        if (isKeyword(s, "ilayer:"))
          return true;
        if (isKeyword(s, "img"))
          return true;
        if (isKeyword(s, "input:"))
          return true;
        if (isKeyword(s, "ins:"))
          return true;
        if (isKeyword(s, "isindex:"))
          return true;
        if (isKeyword(s, "id"))
          return true;
        if (isKeyword(s, "ismap:"))
          return true;
        break;
      case 'l':
        if (isKeyword(s, "label:"))
          return true;
        if (isKeyword(s, "layer:"))
          return true;
        if (isKeyword(s, "left:"))
          return true;
        if (isKeyword(s, "legend:"))
          return true;
        if (isKeyword(s, "li"))
          return true;
        if (isKeyword(s, "link"))
          return true;
        if (isKeyword(s, "listing:"))
          return true;
        if (isKeyword(s, "lang:"))
          return true;
        if (isKeyword(s, "language:"))
          return true;
        if (isKeyword(s, "loop:"))
          return true;
        if (isKeyword(s, "longdesc:"))
          return true;
        break;
      case 'm':
        if (isKeyword(s, "map:"))
          return true;
        if (isKeyword(s, "marquee:"))
          return true;
        if (isKeyword(s, "menu:"))
          return true;
        if (isKeyword(s, "meta:"))
          return true;
        if (isKeyword(s, "multicol:"))
          return true;
        if (isKeyword(s, "mailto:"))
          return true;
        if (isKeyword(s, "margin:"))
          return true;
        if (isKeyword(s, "marginheight:"))
          return true;
        if (isKeyword(s, "marginwidth:"))
          return true;
        if (isKeyword(s, "maxlength:"))
          return true;
        if (isKeyword(s, "media:"))
          return true;
        if (isKeyword(s, "method:"))
          return true;
        if (isKeyword(s, "multiple:"))
          return true;
        break;
      case 'n':
        if (isKeyword(s, "nextid:"))
          return true;
        if (isKeyword(s, "nobr:"))
          return true;
        if (isKeyword(s, "noframes:"))
          return true;
        if (isKeyword(s, "nolayer:"))
          return true;
        if (isKeyword(s, "note:"))
          return true;
        if (isKeyword(s, "noscript:"))
          return true;
        if (isKeyword(s, "name:"))
          return true;
        if (isKeyword(s, "nohref:"))
          return true;
        if (isKeyword(s, "noresize:"))
          return true;
        if (isKeyword(s, "noshade:"))
          return true;
        break;
      case 'o':
        if (isKeyword(s, "object:"))
          return true;
        if (isKeyword(s, "ol"))
          return true;
        if (isKeyword(s, "option:"))
          return true;
        if (isKeyword(s, "optgroup:"))
          return true;
        if (isKeyword(s, "object"))
          return true;
        if (isKeyword(s, "onblur:"))
          return true;
        if (isKeyword(s, "onchange:"))
          return true;
        if (isKeyword(s, "onfocus:"))
          return true;
        if (isKeyword(s, "onkeydown:"))
          return true;
        if (isKeyword(s, "onkeypress:"))
          return true;
        if (isKeyword(s, "onkeyup:"))
          return true;
        if (isKeyword(s, "onload:"))
          return true;
        if (isKeyword(s, "onreset:"))
          return true;
        if (isKeyword(s, "onselect:"))
          return true;
        if (isKeyword(s, "onsubmit:"))
          return true;
        if (isKeyword(s, "onunload:"))
          return true;
        if (isKeyword(s, "onclick:"))
          return true;
        if (isKeyword(s, "ondblclick:"))
          return true;
        if (isKeyword(s, "onmousedown:"))
          return true;
        if (isKeyword(s, "onmousemove:"))
          return true;
        if (isKeyword(s, "onmouseout:"))
          return true;
        if (isKeyword(s, "onmouseover:"))
          return true;
        if (isKeyword(s, "onmouseup:"))
          return true;
        break;
      case 'p':
        if (isKeyword(s, "p"))
          return true;
        if (isKeyword(s, "padding:"))
          return true;
        if (isKeyword(s, "padding-top:"))
          return true;
        if (isKeyword(s, "padding-left:"))
          return true;
        if (isKeyword(s, "padding-right:"))
          return true;
        if (isKeyword(s, "padding-bottom:"))
          return true;
        if (isKeyword(s, "param:"))
          return true;
        if (isKeyword(s, "pre"))
          return true;
        if (isKeyword(s, "profile:"))
          return true;
        if (isKeyword(s, "prompt:"))
          return true;
        break;
      case 'q':
        if (isKeyword(s, "q:"))
          return true;
        if (isKeyword(s, "quote:"))
          return true;
        break;
      case 'r':
        if (isKeyword(s, "range:"))
          return true;
        if (isKeyword(s, "root:"))
          return true;
        if (isKeyword(s, "readonly:"))
          return true;
        if (isKeyword(s, "rel:"))
          return true;
        if (isKeyword(s, "rev:"))
          return true;
        if (isKeyword(s, "right:"))
          return true;
        if (isKeyword(s, "rows"))
          return true;
        if (isKeyword(s, "rowspan"))
          return true;
        if (isKeyword(s, "rules:"))
          return true;
        break;
      case 's':
        if (isKeyword(s, "s:"))
          return true;
        if (isKeyword(s, "samp:"))
          return true;
        if (isKeyword(s, "script:"))
          return true;
        if (isKeyword(s, "select:"))
          return true;
        if (isKeyword(s, "small:"))
          return true;
        if (isKeyword(s, "sound:"))
          return true;
        if (isKeyword(s, "spacer:"))
          return true;
        if (isKeyword(s, "span"))
          return true;
        if (isKeyword(s, "sqrt:"))
          return true;
        if (isKeyword(s, "strike:"))
          return true;
        if (isKeyword(s, "strong:"))
          return true;
        if (isKeyword(s, "style:"))
          return true;
        if (isKeyword(s, "sub:"))
          return true;
        if (isKeyword(s, "sup:"))
          return true;
        if (isKeyword(s, "scheme:"))
          return true;
        if (isKeyword(s, "scope:"))
          return true;
        if (isKeyword(s, "scrolling:"))
          return true;
        if (isKeyword(s, "selected:"))
          return true;
        if (isKeyword(s, "shape:"))
          return true;
        if (isKeyword(s, "size:"))
          return true;
        if (isKeyword(s, "src:"))
          return true;
        if (isKeyword(s, "standby:"))
          return true;
        if (isKeyword(s, "start:"))
          return true;
        if (isKeyword(s, "summary:"))
          return true;
        break;
      case 't':
        if (isKeyword(s, "table"))
         return true;
        if (isKeyword(s, "tbody"))
          return true;
        if (isKeyword(s, "td"))
          return true;
        if (isKeyword(s, "text:"))
          return true;
        if (isKeyword(s, "text-align:"))
          return true;
        if (isKeyword(s, "textarea:"))
          return true;
        if (isKeyword(s, "tfoot"))
          return true;
        if (isKeyword(s, "th"))
          return true;
        if (isKeyword(s, "thead"))
          return true;
        if (isKeyword(s, "title"))
          return true;
        if (isKeyword(s, "tr"))
          return true;
        if (isKeyword(s, "tt"))
          return true;
        if (isKeyword(s, "tabindex:"))
          return true;
        if (isKeyword(s, "target:"))
          return true;
        if (isKeyword(s, "topmargin:"))
          return true;
        if (isKeyword(s, "type:"))
          return true;
        break;
      case 'u':
        if (isKeyword(s, "u"))
          return true;
        if (isKeyword(s, "ul"))
          return true;
        // 'url' is bare because parseIdentifier stops at '(', which is not an identifier part, so
        // in 'url(x.png)' the word 'url' matches here and the '(' becomes its own code 8 segment
        // on the next call.
        if (isKeyword(s, "url"))
          return true;
        if (isKeyword(s, "usemap:"))
          return true;
        break;
      case 'v':
        if (isKeyword(s, "var:"))
          return true;
        if (isKeyword(s, "valign:"))
          return true;
        if (isKeyword(s, "value:"))
          return true;
        if (isKeyword(s, "valuetype:"))
          return true;
        if (isKeyword(s, "version:"))
          return true;
        if (isKeyword(s, "vlink:"))
          return true;
        if (isKeyword(s, "vspace:"))
          return true;
        break;
      case 'w':
        if (isKeyword(s, "wbr:"))
          return true;
        if (isKeyword(s, "weight:"))
          return true;
        if (isKeyword(s, "width:"))
          return true;
        break;
      case 'x':
        if (isKeyword(s, "xmp:"))
          return true;
        break;
    }

    // Also reached when the first letter has a case but no entry under it matches.
    return false;
  }
  
  /**
   * Uses the same first-letter dispatch as isKeyword(Segment) over names without ':' or ';'. It
   * runs only for words that the keyword and data-value lists both rejected, so a name present in
   * both this list and the keyword list, such as 'table', gets code 6 from the earlier test, while
   * a name like 'abbr', whose keyword entry carries a colon, ends up with code 5 here.
   */
  private final boolean isIdentifier(Segment s)
  {
    switch (buffer[segmentStart])
    {
      case 'a':
        if (isKeyword(s, "a"))
          return true;
        if (isKeyword(s, "abbr"))
          return true;
        if (isKeyword(s, "above"))
          return true;
        if (isKeyword(s, "acronym"))
          return true;
        if (isKeyword(s, "address"))
          return true;
        if (isKeyword(s, "applet"))
          return true;
        if (isKeyword(s, "array"))
          return true;
        if (isKeyword(s, "area"))
          return true;
        if (isKeyword(s, "abbr"))
          return true;
        if (isKeyword(s, "accept-charset"))
          return true;
        if (isKeyword(s, "accept"))
          return true;
        if (isKeyword(s, "accesskey"))
          return true;
        if (isKeyword(s, "action"))
          return true;
        if (isKeyword(s, "align"))
          return true;
        if (isKeyword(s, "alink"))
          return true;
        if (isKeyword(s, "alt"))
          return true;
        if (isKeyword(s, "archive"))
          return true;
        if (isKeyword(s, "axis"))
          return true;
        break;
      case 'b':
        if (isKeyword(s, "b"))
          return true;
        if (isKeyword(s, "base"))
          return true;
        if (isKeyword(s, "basefont"))
          return true;
        if (isKeyword(s, "bdo"))
          return true;
        if (isKeyword(s, "bbsound"))
          return true;
        if (isKeyword(s, "big"))
          return true;
        if (isKeyword(s, "blink"))
          return true;
        if (isKeyword(s, "blockquote"))
          return true;
        if (isKeyword(s, "body"))
          return true;
        if (isKeyword(s, "br"))
          return true;
        if (isKeyword(s, "button"))
          return true;
        if (isKeyword(s, "background"))
          return true;
        if (isKeyword(s, "behavior"))
          return true;
        if (isKeyword(s, "below"))
          return true;
        if (isKeyword(s, "bgcolor"))
          return true;
        if (isKeyword(s, "border"))
          return true;
        if (isKeyword(s, "border-color"))
          return true;
        if (isKeyword(s, "border-width"))
          return true;
        break;
      case 'c':
        if (isKeyword(s, "caption"))
          return true;
        if (isKeyword(s, "center"))
          return true;
        if (isKeyword(s, "cite"))
          return true;
        if (isKeyword(s, "code"))
          return true;
        if (isKeyword(s, "col"))
          return true;
        if (isKeyword(s, "colgroup"))
          return true;
        if (isKeyword(s, "command"))
          return true;
        if (isKeyword(s, "comment"))
          return true;
        if (isKeyword(s, "cellpadding"))
          return true;
        if (isKeyword(s, "cellspacing"))
          return true;
        if (isKeyword(s, "char"))
          return true;
        if (isKeyword(s, "charoff"))
          return true;
        if (isKeyword(s, "charset"))
          return true;
        if (isKeyword(s, "checked"))
          return true;
        if (isKeyword(s, "cite"))
          return true;
        if (isKeyword(s, "class"))
          return true;
        if (isKeyword(s, "classid"))
          return true;
        if (isKeyword(s, "clear"))
          return true;
        if (isKeyword(s, "codebase"))
          return true;
        if (isKeyword(s, "codetype"))
          return true;
        if (isKeyword(s, "color"))
          return true;
        if (isKeyword(s, "cols"))
          return true;
        if (isKeyword(s, "colspan"))
          return true;
        if (isKeyword(s, "compact"))
          return true;
        if (isKeyword(s, "content"))
          return true;
        if (isKeyword(s, "coords"))
          return true;
        break;
      case 'd':
        if (isKeyword(s, "dd"))
          return true;
        if (isKeyword(s, "del"))
          return true;
        if (isKeyword(s, "dfn"))
          return true;
        if (isKeyword(s, "dir"))
          return true;
        if (isKeyword(s, "div"))
          return true;
        if (isKeyword(s, "dl"))
          return true;
        if (isKeyword(s, "dt"))
          return true;
        if (isKeyword(s, "data"))
          return true;
        if (isKeyword(s, "datetime"))
          return true;
        if (isKeyword(s, "declare"))
          return true;
        if (isKeyword(s, "defer"))
          return true;
        if (isKeyword(s, "disabled"))
          return true;
        break;
      case 'e':
        if (isKeyword(s, "em"))
          return true;
        if (isKeyword(s, "embed"))
          return true;
        if (isKeyword(s, "envar"))
          return true;
        if (isKeyword(s, "enctype"))
          return true;
        break;
      case 'f':
        if (isKeyword(s, "family"))
          return true;
        if (isKeyword(s, "fieldset"))
          return true;
        if (isKeyword(s, "filename"))
          return true;
        if (isKeyword(s, "fig"))
          return true;
        if (isKeyword(s, "font"))
          return true;
        if (isKeyword(s, "font-size"))
          return true;
        if (isKeyword(s, "form"))
          return true;
        if (isKeyword(s, "frame"))
          return true;
        if (isKeyword(s, "frameset"))
          return true;
        if (isKeyword(s, "face"))
          return true;
        if (isKeyword(s, "for"))
          return true;
        if (isKeyword(s, "frameborder"))
          return true;
        if (isKeyword(s, "framespacing"))
          return true;
        break;
      case 'h':
        if (isKeyword(s, "h1"))
          return true;
        if (isKeyword(s, "h2"))
          return true;
        if (isKeyword(s, "h3"))
          return true;
        if (isKeyword(s, "h4"))
          return true;
        if (isKeyword(s, "h5"))
          return true;
        if (isKeyword(s, "h6"))
          return true;
        if (isKeyword(s, "head"))
          return true;
        if (isKeyword(s, "hr"))
          return true;
        if (isKeyword(s, "html"))
          return true;
        if (isKeyword(s, "headers"))
          return true;
        if (isKeyword(s, "height"))
          return true;
        if (isKeyword(s, "hidden"))
          return true;
        if (isKeyword(s, "href"))
          return true;
        if (isKeyword(s, "hreflang"))
          return true;
        if (isKeyword(s, "hspace"))
          return true;
        if (isKeyword(s, "http-equiv"))
          return true;
        break;
      case 'i':
        if (isKeyword(s, "i"))
          return true;
        if (isKeyword(s, "iframe"))
          return true;
        if (isKeyword(s, "ilayer"))
          return true;
        if (isKeyword(s, "img"))
          return true;
        if (isKeyword(s, "input"))
          return true;
        if (isKeyword(s, "ins"))
          return true;
        if (isKeyword(s, "isindex"))
          return true;
        if (isKeyword(s, "id"))
          return true;
        if (isKeyword(s, "ismap"))
          return true;
        break;
      case 'l':
        if (isKeyword(s, "label"))
          return true;
        if (isKeyword(s, "layer"))
          return true;
        if (isKeyword(s, "left"))
          return true;
        if (isKeyword(s, "legend"))
          return true;
        if (isKeyword(s, "li"))
          return true;
        if (isKeyword(s, "link"))
          return true;
        if (isKeyword(s, "listing"))
          return true;
        if (isKeyword(s, "lang"))
          return true;
        if (isKeyword(s, "language"))
          return true;
        if (isKeyword(s, "loop"))
          return true;
        if (isKeyword(s, "longdesc"))
          return true;
        break;
      case 'm':
        if (isKeyword(s, "map"))
          return true;
        if (isKeyword(s, "marquee"))
          return true;
        if (isKeyword(s, "menu"))
          return true;
        if (isKeyword(s, "meta"))
          return true;
        if (isKeyword(s, "multicol"))
          return true;
        if (isKeyword(s, "mailto"))
          return true;
        if (isKeyword(s, "margin"))
          return true;
        if (isKeyword(s, "marginheight"))
          return true;
        if (isKeyword(s, "marginwidth"))
          return true;
        if (isKeyword(s, "maxlength"))
          return true;
        if (isKeyword(s, "media"))
          return true;
        if (isKeyword(s, "method"))
          return true;
        if (isKeyword(s, "multiple"))
          return true;
        break;
      case 'n':
        if (isKeyword(s, "nextid"))
          return true;
        if (isKeyword(s, "nobr"))
          return true;
        if (isKeyword(s, "noframes"))
          return true;
        if (isKeyword(s, "nolayer"))
          return true;
        if (isKeyword(s, "note"))
          return true;
        if (isKeyword(s, "noscript"))
          return true;
        if (isKeyword(s, "name"))
          return true;
        if (isKeyword(s, "nohref"))
          return true;
        if (isKeyword(s, "noresize"))
          return true;
        if (isKeyword(s, "noshade"))
          return true;
        break;
      case 'o':
        if (isKeyword(s, "object"))
          return true;
        if (isKeyword(s, "ol"))
          return true;
        if (isKeyword(s, "option"))
          return true;
        if (isKeyword(s, "optgroup"))
          return true;
        if (isKeyword(s, "object"))
          return true;
        if (isKeyword(s, "onblur"))
          return true;
        if (isKeyword(s, "onchange"))
          return true;
        if (isKeyword(s, "onfocus"))
          return true;
        if (isKeyword(s, "onkeydown"))
          return true;
        if (isKeyword(s, "onkeypress"))
          return true;
        if (isKeyword(s, "onkeyup"))
          return true;
        if (isKeyword(s, "onload"))
          return true;
        if (isKeyword(s, "onreset"))
          return true;
        if (isKeyword(s, "onselect"))
          return true;
        if (isKeyword(s, "onsubmit"))
          return true;
        if (isKeyword(s, "onunload"))
          return true;
        if (isKeyword(s, "onclick"))
          return true;
        if (isKeyword(s, "ondblclick"))
          return true;
        if (isKeyword(s, "onmousedown"))
          return true;
        if (isKeyword(s, "onmousemove"))
          return true;
        if (isKeyword(s, "onmouseout"))
          return true;
        if (isKeyword(s, "onmouseover"))
          return true;
        if (isKeyword(s, "onmouseup"))
          return true;
        break;
      case 'p':
        if (isKeyword(s, "p"))
          return true;
        if (isKeyword(s, "padding-left"))
          return true;
        if (isKeyword(s, "param"))
          return true;
        if (isKeyword(s, "pre"))
          return true;
        if (isKeyword(s, "profile"))
          return true;
        if (isKeyword(s, "prompt"))
          return true;
        break;
      case 'q':
        if (isKeyword(s, "q"))
          return true;
        if (isKeyword(s, "quote"))
          return true;
        break;
      case 'r':
        if (isKeyword(s, "range"))
          return true;
        if (isKeyword(s, "root"))
          return true;
        if (isKeyword(s, "readonly"))
          return true;
        if (isKeyword(s, "rel"))
          return true;
        if (isKeyword(s, "rev"))
          return true;
        if (isKeyword(s, "right"))
          return true;
        if (isKeyword(s, "rows"))
          return true;
        if (isKeyword(s, "rowspan"))
          return true;
        if (isKeyword(s, "rules"))
          return true;
        break;
      case 's':
        // The keyword list holds 's:' rather than 's', so a lone 's' passes through that list and
        // is matched by this bare entry.
        if (isKeyword(s, "s"))
          return true;
        if (isKeyword(s, "samp"))
          return true;
        if (isKeyword(s, "script"))
          return true;
        if (isKeyword(s, "select"))
          return true;
        if (isKeyword(s, "small"))
          return true;
        if (isKeyword(s, "sound"))
          return true;
        if (isKeyword(s, "spacer"))
          return true;
        if (isKeyword(s, "span"))
          return true;
        if (isKeyword(s, "sqrt"))
          return true;
        if (isKeyword(s, "strike"))
          return true;
        if (isKeyword(s, "strong"))
          return true;
        if (isKeyword(s, "style"))
          return true;
        if (isKeyword(s, "sub"))
          return true;
        if (isKeyword(s, "sup"))
          return true;
        if (isKeyword(s, "scheme"))
          return true;
        if (isKeyword(s, "scope"))
          return true;
        if (isKeyword(s, "scrolling"))
          return true;
        if (isKeyword(s, "selected"))
          return true;
        if (isKeyword(s, "shape"))
          return true;
        if (isKeyword(s, "size"))
          return true;
        if (isKeyword(s, "src"))
          return true;
        if (isKeyword(s, "standby"))
          return true;
        if (isKeyword(s, "start"))
          return true;
        if (isKeyword(s, "summary"))
          return true;
        break;
      case 't':
        if (isKeyword(s, "table"))
         return true;
        if (isKeyword(s, "tbody"))
          return true;
        if (isKeyword(s, "td"))
          return true;
        if (isKeyword(s, "text"))
          return true;
        if (isKeyword(s, "text-align"))
          return true;
        if (isKeyword(s, "textarea"))
          return true;
        if (isKeyword(s, "tfoot"))
          return true;
        if (isKeyword(s, "th"))
          return true;
        if (isKeyword(s, "thead"))
          return true;
        if (isKeyword(s, "title"))
          return true;
        if (isKeyword(s, "tr"))
          return true;
        if (isKeyword(s, "tt"))
          return true;
        if (isKeyword(s, "tabindex"))
          return true;
        if (isKeyword(s, "target"))
          return true;
        if (isKeyword(s, "topmargin"))
          return true;
        if (isKeyword(s, "type"))
          return true;
        break;
      case 'u':
        if (isKeyword(s, "u"))
          return true;
        if (isKeyword(s, "ul"))
          return true;
        if (isKeyword(s, "url"))
          return true;
        if (isKeyword(s, "usemap"))
          return true;
        break;
      case 'v':
        if (isKeyword(s, "var"))
          return true;
        if (isKeyword(s, "valign"))
          return true;
        if (isKeyword(s, "value"))
          return true;
        if (isKeyword(s, "valuetype"))
          return true;
        if (isKeyword(s, "version"))
          return true;
        if (isKeyword(s, "vlink"))
          return true;
        if (isKeyword(s, "vspace"))
          return true;
        break;
      case 'w':
        if (isKeyword(s, "wbr"))
          return true;
        if (isKeyword(s, "weight"))
          return true;
        if (isKeyword(s, "width"))
          return true;
        break;
      case 'x':
        if (isKeyword(s, "xmp"))
          return true;
        break;
    }

    return false;
  }
  
  /**
   * Exact match of the segment text against keyword: the lengths must agree, then characters from
   * index 1 onward are compared with buffer starting at this.segmentStart rather than s.offset.
   * Index 0 is left to the first-letter switch in isKeyword(Segment) and isIdentifier. Example:
   * 'h1' against 'h2' passes the length check, 2 equals 2, and fails at index 1; for a
   * one-character keyword such as 'p' the loop does not run and equal length alone decides.
   */
  private final boolean isKeyword(Segment s, String keyword)
  {
    final int len = s.length;
    // Most entries differ in length from the word, so this check rejects them before any character
    // is read; it also keeps the loop within the segment's length.
    if (len != keyword.length())
      return false;

    // Both fields are copied into final locals once so the loop body reads no fields on each pass.
    final char[] buffer = this.buffer;
    final int segmentStart = this.segmentStart;
    for (int i = 1; i < len; i++)
      if (keyword.charAt(i) != buffer[segmentStart + i])
        return false;

    return true;
  }

  /**
   * Takes the first character without testing it, since nextSegment has already chosen it (a
   * digit, '#', '.' or '-'), then continues through decimal digits, hex letters a-f and A-F, 'l'
   * or 'L', '#', '.', and a '-' that comes right after an 'e'. Example: '1e-3' is one segment,
   * since when the cursor reaches '-' last is 'e'; in '1-2' the '-' follows '1', so the literal
   * ends after '1' and '-2' follows as its own number on the next call.
   */
  private final Segment parseNumberLiteral()
  {
    advance();
    while (true)
    {
      if (('0' <= current && current <= '9')
        || ('a' <= current && current <= 'f')
        || ('A' <= current && current <= 'F')
        || current == 'l'
        || current == 'L'
        || current == '#'
        || current == '.'
        || current == '-' && last == 'e')
      {
        advance();
      }
      else
      {
        // The first character outside the set ends the literal without being consumed, so it
        // starts the next segment; '12px' gives '12' here, codes 4 and 8, and 'px' as a word next.
        return newSegment(4, 8);
      }
    }
  }

  /**
   * @return Whether the specified character is a symbol
   * and should be parsed as part of a symbol segment.
   */
  private final boolean isSymbol(int ch)
  {
    // Consulted only by the fallback in nextSegment to extend a run after its first character.
    // ',', ';', '#' and '.' have their own cases at the start of a segment, yet are listed here,
    // so inside a run they are absorbed: ':;' comes out as one segment, and so does '>.'.
    // Characters such as '-', '/', '*' and quotes are not listed and end a run.
    switch (ch)
    {
      case '^':
      case '&':
      case '|':
      case '#':
      case '~':
      case '<':
      case '>':
      case '?':
      case ':':
      case ',':
      case ';':
      case '.':
      case '=':
      case '%':
      case '+':
      case '!':
      case '@':
      // '_' can only extend a run here; at the start of a segment it passes the Java
      // identifier-start test and goes to parseIdentifier instead.
      case '_':
      case '\\':
        return true;
      default:
        return false;
    }
  }
}
