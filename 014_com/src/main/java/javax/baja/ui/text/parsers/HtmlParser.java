/*
 * Splits HTML text into segments one call at a time. nextSegment looks at the character under the
 * cursor and its neighbours, consumes a run through the inherited advance, and returns a Segment
 * carrying a numeric code. The flag inTag carries state between calls: '<' sets it, and '>' or
 * '/>' clears it. Only while it is set are identifiers checked against the lowercase keyword
 * table, quotes given their own segment, and digits read as number literals. The keyword check
 * reads the buffer from segmentStart, so it must run on the segment parseIdentifier has just
 * built.
 */
package javax.baja.ui.text.parsers;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

public class HtmlParser
  extends TextParser
{ 

  /**
   * The tests run in a fixed order: whitespace, identifiers, comment delimiters, tag brackets,
   * quotes, numbers, then the symbol fallback. Each branch returns, so a character that fails one
   * test falls through to the next. The bracket, quote, number and fallback paths each consume at
   * least one character before building their segment.
   */
  protected Segment nextSegment() 
  {       
    // Any non-null result from the inherited whitespace parser is returned as its own segment;
    // null means the cursor was not on whitespace and the tests below apply.
    Segment ws = parseWhitespace();
    if (ws != null) return ws;     
    
    int c = current;
    // Letters, '$' and '_' start an identifier here, but digits do not, so numbers never reach
    // this branch.
    if (Character.isJavaIdentifierStart((char)c)) 
    {
      Segment token = parseIdentifier();
      // Outside a tag every identifier keeps its plain code 5 segment, even a word in body text.
      // Inside a tag, a keyword match is rebuilt with code 6 over the same offset and length,
      // keeping the 8 that parseIdentifier also passes.
      if (inTag && isKeyword(token)) 
      {
        return new Segment(6, 
          8, 
          token.offset, 
          token.length);
      }
      else 
      {
        return token;
      }
    } 
    
    // The '!' pre-check avoids calling isCurrent for every '<'. If the four-character opener does
    // not match, control reaches the '<' branch below, which opens a tag for input such as
    // <!DOCTYPE. A matched comment opener leaves inTag unchanged.
    if (c == '<' && next ==  '!')
    {
      if (isCurrent("<!--")) return newSegment(11);
    }
        
    // A "--" that is not followed by '>' falls through every later test and ends in the code 0
    // fallback.
    if (c == '-' && next == '-')
    {
      if (isCurrent("-->")) return newSegment(12);
    }
      
    if (c == '<')
    {
      // A closing tag's slash is swallowed with the bracket. For "</td>" the first segment covers
      // "</", then "td" is an identifier inside the tag, then ">" clears inTag.
      if (next == '/') advance();
      inTag = true;
      advance();
      return newSegment(8);
    }
    
    if (c == '>')
    {
      inTag = false;
      advance();
      return newSegment(8);
    }
    
    if (c == '/')
    {
      // Only the two-character "/>" closes a tag here. A lone '/' falls through to the later tests
      // and ends as a fallback segment.
      if (next == '>') 
      {
        inTag = false;
        advance();
        advance();
        return newSegment(8);
      }
    }
    
    if (inTag && (c == '\"' || c == '\''))
    {
      // A quote counts unless the character before it is a backslash. If two backslashes precede
      // it, the first escapes the second, so the quote still counts. An escaped quote ends in the
      // fallback. Each counted quote is a one-character code 9 segment, and the text between
      // quotes is split by the same rules as the rest of the tag.
      if (last != '\\' || lastLast == '\\')
      {
        advance();
        return newSegment(9);
      }
    }
    
    // A '-' counts as a number start only when a digit follows it, so a "-5" attribute value
    // becomes one number segment.
    if (inTag && (('0' <= c && c <= '9') || (c == '-' && '0' <= next && next <= '9')))
    {    
      return parseNumberLiteral();
    }
    
    // The first advance always consumes the starting character, even when it is not a symbol such
    // as '*', so the cursor moves on every fallback. Following symbol characters join the same
    // code 0 segment. For "&#38", '&' is consumed, '#' is a symbol and joins, and '3' stops the
    // run, giving the segment "&#".
    advance();
    while (isSymbol(current))
      if (!advance()) break;  
    return newSegment(0);
  }

  /**
   * Called only from nextSegment after the current character passed the identifier-start test, so
   * the segment is never empty.
   */
  private final Segment parseIdentifier()
  {    
    // A hyphen is not an identifier part and ends the run. For example, "data-x" is split into
    // "data", a fallback "-" and "x".
    while (Character.isJavaIdentifierPart((char)current))
      advance();
    
    return newSegment(5, 8);  
  }  

  /**
   * Dispatches on the first character of the segment just parsed, then tries each candidate word
   * of that letter. Matching is case-sensitive: an uppercase start such as 'T' in "TABLE" has no
   * case and returns false.
   */
  private final boolean isKeyword(Segment t)
  {
    switch (buffer[segmentStart]) 
    {
      case 't':
      { 
        // The helper rejects on length before comparing characters, so most candidates in a group
        // cost one integer comparison.
        if (isKeyword(t, "table")) return true; 
        if (isKeyword(t, "tbody")) return true; 
        if (isKeyword(t, "td")) return true; 
        if (isKeyword(t, "text")) return true; 
        if (isKeyword(t, "textarea")) return true; 
        if (isKeyword(t, "tfoot")) return true; 
        if (isKeyword(t, "th")) return true;
        if (isKeyword(t, "thead")) return true; 
        if (isKeyword(t, "title")) return true; 
        if (isKeyword(t, "tr")) return true; 
        if (isKeyword(t, "tt")) return true;  
        if (isKeyword(t, "tabindex")) return true;
        if (isKeyword(t, "target")) return true;
        if (isKeyword(t, "topmargin")) return true;
        if (isKeyword(t, "type")) return true;
        return false;    
      }
      case 'h':
      {
        if (isKeyword(t, "h1")) return true; 
        if (isKeyword(t, "h2")) return true; 
        if (isKeyword(t, "h3")) return true; 
        if (isKeyword(t, "h4")) return true; 
        if (isKeyword(t, "h5")) return true; 
        if (isKeyword(t, "h6")) return true; 
        if (isKeyword(t, "head")) return true; 
        if (isKeyword(t, "hr")) return true; 
        if (isKeyword(t, "html")) return true; 
        if (isKeyword(t, "headers")) return true; 
        if (isKeyword(t, "height")) return true; 
        if (isKeyword(t, "hidden")) return true; 
        if (isKeyword(t, "href")) return true; 
        if (isKeyword(t, "hreflang")) return true; 
        if (isKeyword(t, "hspace")) return true; 
        if (isKeyword(t, "http-equiv")) return true; 
        return false;
      }
      case 'a' :
      { 
        if (isKeyword(t, "a")) return true; 
        if (isKeyword(t, "abbr")) return true; 
        if (isKeyword(t, "above")) return true; 
        if (isKeyword(t, "acronym")) return true; 
        if (isKeyword(t, "address")) return true; 
        if (isKeyword(t, "applet")) return true; 
        if (isKeyword(t, "array")) return true; 
        if (isKeyword(t, "area")) return true; 
        if (isKeyword(t, "abbr")) return true; 
        if (isKeyword(t, "accept-charset")) return true; 
        if (isKeyword(t, "accept")) return true; 
        if (isKeyword(t, "accesskey")) return true; 
        if (isKeyword(t, "action")) return true; 
        if (isKeyword(t, "align")) return true; 
        if (isKeyword(t, "alink")) return true; 
        if (isKeyword(t, "alt")) return true; 
        if (isKeyword(t, "archive")) return true; 
        if (isKeyword(t, "axis")) return true; 
        return false;
      }
      case 'b' :
      {
        if (isKeyword(t, "b")) return true; 
        if (isKeyword(t, "base")) return true; 
        if (isKeyword(t, "basefont")) return true; 
        if (isKeyword(t, "bdo")) return true; 
        if (isKeyword(t, "bbsound")) return true; 
        if (isKeyword(t, "big")) return true; 
        if (isKeyword(t, "blink")) return true; 
        if (isKeyword(t, "blockquote")) return true; 
        if (isKeyword(t, "body")) return true; 
        if (isKeyword(t, "br")) return true; 
        if (isKeyword(t, "button")) return true; 
        if (isKeyword(t, "background")) return true; 
        if (isKeyword(t, "behavior")) return true; 
        if (isKeyword(t, "below")) return true; 
        if (isKeyword(t, "bgcolor")) return true; 
        if (isKeyword(t, "border")) return true; 
        return false;
      }
      case 'c' : 
      {
        if (isKeyword(t, "caption")) return true; 
        if (isKeyword(t, "center")) return true; 
        if (isKeyword(t, "cite")) return true; 
        if (isKeyword(t, "code")) return true; 
        if (isKeyword(t, "col")) return true; 
        if (isKeyword(t, "colgroup")) return true; 
        if (isKeyword(t, "command")) return true; 
        if (isKeyword(t, "comment")) return true; 
        if (isKeyword(t, "cellpadding")) return true;
        if (isKeyword(t, "cellspacing")) return true;
        if (isKeyword(t, "char")) return true;
        if (isKeyword(t, "charoff")) return true;
        if (isKeyword(t, "charset")) return true;
        if (isKeyword(t, "checked")) return true;
        if (isKeyword(t, "cite")) return true;
        if (isKeyword(t, "class")) return true;
        if (isKeyword(t, "classid")) return true;
        if (isKeyword(t, "clear")) return true;
        if (isKeyword(t, "codebase")) return true;
        if (isKeyword(t, "codetype")) return true;
        if (isKeyword(t, "color")) return true;
        if (isKeyword(t, "cols")) return true;
        if (isKeyword(t, "colspan")) return true;
        if (isKeyword(t, "compact")) return true;
        if (isKeyword(t, "content")) return true;
        if (isKeyword(t, "coords")) return true; 
        return false;
      }    
      case 'd' : 
      {
        if (isKeyword(t, "dd")) return true; 
        if (isKeyword(t, "del")) return true; 
        if (isKeyword(t, "dfn")) return true; 
        if (isKeyword(t, "dir")) return true; 
        if (isKeyword(t, "div")) return true; 
        if (isKeyword(t, "dl")) return true; 
        if (isKeyword(t, "dt")) return true; 
        if (isKeyword(t, "data")) return true; 
        if (isKeyword(t, "datetime")) return true; 
        if (isKeyword(t, "declare")) return true; 
        if (isKeyword(t, "defer")) return true; 
        if (isKeyword(t, "disabled")) return true; 
        return false;
      }         
      case 'e' : 
      {
        if (isKeyword(t, "em")) return true;       
        if (isKeyword(t, "embed")) return true;    
        if (isKeyword(t, "envar")) return true;       
        if (isKeyword(t, "enctype")) return true;   
        return false;
      }           
      
      case 'f' : 
      {
        if (isKeyword(t, "fieldset")) return true; 
        if (isKeyword(t, "filename")) return true;  
        if (isKeyword(t, "fig")) return true;  
        if (isKeyword(t, "font")) return true;  
        if (isKeyword(t, "form")) return true;  
        if (isKeyword(t, "frame")) return true;  
        if (isKeyword(t, "frameset")) return true;  
        if (isKeyword(t, "face")) return true; 
        if (isKeyword(t, "for")) return true; 
        if (isKeyword(t, "frameborder")) return true;  
        if (isKeyword(t, "framespacing")) return true; 
        return false;
      }  

      case 'i' : 
      {
        if (isKeyword(t, "i")) return true;  
        if (isKeyword(t, "iframe")) return true; 
        if (isKeyword(t, "ilayer")) return true; 
        if (isKeyword(t, "img")) return true;  
        if (isKeyword(t, "input")) return true;  
        if (isKeyword(t, "ins")) return true;  
        if (isKeyword(t, "isindex")) return true;   
        if (isKeyword(t, "id")) return true;   
        if (isKeyword(t, "ismap")) return true;   
        return false;
      }  
      
      case 'l' : 
      {
        if (isKeyword(t, "label")) return true;  
        if (isKeyword(t, "layer")) return true;  
        if (isKeyword(t, "legend")) return true;  
        if (isKeyword(t, "li")) return true;  
        if (isKeyword(t, "link")) return true;  
        if (isKeyword(t, "listing")) return true;   
        if (isKeyword(t, "lang")) return true;   
        if (isKeyword(t, "language")) return true;   
        if (isKeyword(t, "loop")) return true;   
        if (isKeyword(t, "longdesc")) return true;   
        return false;
      }  
      
      case 'm' : 
      {
        if (isKeyword(t, "map")) return true;  
        if (isKeyword(t, "marquee")) return true;  
        if (isKeyword(t, "menu")) return true; 
        if (isKeyword(t, "meta")) return true; 
        if (isKeyword(t, "multicol")) return true;  
        if (isKeyword(t, "mailto")) return true;  
        if (isKeyword(t, "marginheight")) return true;   
        if (isKeyword(t, "marginwidth")) return true;   
        if (isKeyword(t, "maxlength")) return true;   
        if (isKeyword(t, "media")) return true;
        if (isKeyword(t, "method")) return true;
        if (isKeyword(t, "multiple")) return true;
        return false; 
      }

      case 'n' :
      {
        if (isKeyword(t, "nextid")) return true;   
        if (isKeyword(t, "nobr")) return true;  
        if (isKeyword(t, "noframes")) return true;   
        if (isKeyword(t, "nolayer")) return true;  
        if (isKeyword(t, "note")) return true;  
        if (isKeyword(t, "noscript")) return true;   
        if (isKeyword(t, "name")) return true;
        if (isKeyword(t, "nohref")) return true;
        if (isKeyword(t, "noresize")) return true;
        if (isKeyword(t, "noshade")) return true;
        return false;
      }  
             
      case 'o' :
      {
        if (isKeyword(t, "object")) return true;   
        if (isKeyword(t, "ol")) return true;  
        if (isKeyword(t, "option")) return true;  
        if (isKeyword(t, "optgroup")) return true;  
        if (isKeyword(t, "object")) return true;  
        if (isKeyword(t, "onblur")) return true;  
        if (isKeyword(t, "onchange")) return true;  
        if (isKeyword(t, "onfocus")) return true;  
        if (isKeyword(t, "onkeydown")) return true;  
        if (isKeyword(t, "onkeypress")) return true;
        if (isKeyword(t, "onkeyup")) return true;
        if (isKeyword(t, "onload")) return true;
        if (isKeyword(t, "onreset")) return true;
        if (isKeyword(t, "onselect")) return true;
        if (isKeyword(t, "onsubmit")) return true;
        if (isKeyword(t, "onunload")) return true;
        if (isKeyword(t, "onclick")) return true;
        if (isKeyword(t, "ondblclick")) return true;
        if (isKeyword(t, "onmousedown")) return true;
        if (isKeyword(t, "onmousemove")) return true;
        if (isKeyword(t, "onmouseout")) return true;
        if (isKeyword(t, "onmouseover")) return true;
        if (isKeyword(t, "onmouseup")) return true;
        return false;
      } 
            
      case 'p' :
      {
        if (isKeyword(t, "p")) return true;          
        if (isKeyword(t, "param")) return true;       
        if (isKeyword(t, "pre")) return true;        
        if (isKeyword(t, "profile")) return true;     
        if (isKeyword(t, "prompt")) return true;     
        return false;
      }    
        
      case 'q' :
      {
        if (isKeyword(t, "q")) return true;    
        if (isKeyword(t, "quote")) return true; 
        return false;
      }   
      
      case 'r' :
      {
        if (isKeyword(t, "range")) return true;    
        if (isKeyword(t, "root")) return true;    
        if (isKeyword(t, "readonly")) return true;    
        if (isKeyword(t, "rel")) return true;    
        if (isKeyword(t, "rev")) return true;  
        if (isKeyword(t, "rows")) return true;  
        if (isKeyword(t, "rowspan")) return true;  
        if (isKeyword(t, "rules")) return true;  
        return false;
      }      
      
      case 's' :
      {     
        if (isKeyword(t, "s")) return true;    
        if (isKeyword(t, "samp")) return true;     
        if (isKeyword(t, "script")) return true;    
        if (isKeyword(t, "select")) return true;     
        if (isKeyword(t, "small")) return true;     
        if (isKeyword(t, "sound")) return true;     
        if (isKeyword(t, "spacer")) return true;     
        if (isKeyword(t, "span")) return true;      
        if (isKeyword(t, "sqrt")) return true;      
        if (isKeyword(t, "strike")) return true;     
        if (isKeyword(t, "strong")) return true;     
        if (isKeyword(t, "style")) return true;     
        if (isKeyword(t, "sub")) return true;       
        if (isKeyword(t, "sup")) return true;      
        if (isKeyword(t, "scheme")) return true;   
        if (isKeyword(t, "scope")) return true; 
        if (isKeyword(t, "scrolling")) return true;
        if (isKeyword(t, "selected")) return true;
        if (isKeyword(t, "shape")) return true;
        if (isKeyword(t, "size")) return true;
        if (isKeyword(t, "span")) return true;
        if (isKeyword(t, "src")) return true;
        if (isKeyword(t, "standby")) return true;
        if (isKeyword(t, "start")) return true;
        if (isKeyword(t, "summary")) return true;
        return false;
      }          
      
      case 'v' :
      {
        if (isKeyword(t, "var")) return true;   
        if (isKeyword(t, "valign")) return true;      
        if (isKeyword(t, "value")) return true;       
        if (isKeyword(t, "valuetype")) return true;   
        if (isKeyword(t, "version")) return true;
        if (isKeyword(t, "vlink")) return true;
        if (isKeyword(t, "vspace")) return true;
        return false;
      }                            

      case 'w' :
      {
        if (isKeyword(t, "wbr")) return true;
        if (isKeyword(t, "width")) return true;
        return false;
      }    
      case 'x' :
      {
        if (isKeyword(t, "xmp")) return true;
        return false;
      }              
      
      case 'u' :
      {
        if (isKeyword(t, "u")) return true;          
        if (isKeyword(t, "ul")) return true;         
        if (isKeyword(t, "url")) return true;         
        if (isKeyword(t, "usemap")) return true;      
        return false;
      }   
          
      default : return false; 
    }                    
  }       
  
  /**
   * The first character is already matched by the caller's switch,
   * so comparison starts at index 1.
   */
  private final boolean isKeyword(Segment t, String keyword)
  {
    int length = t.length;
    // Example for the token "td": "table" and "tbody" fail on length 5 against 2. "td" passes the
    // length test, and the loop compares only index 1, 'd' against 'd', then returns true.
    if (length != keyword.length()) return false;
    
    char[] buffer = this.buffer;
    // The characters are read from segmentStart rather than from the Segment, so the token tested
    // must be the one most recently started, as it is when nextSegment calls straight after
    // parseIdentifier.
    int off = segmentStart;    
    for(int i=1; i<length; i++) 
      if (keyword.charAt(i) != buffer[off+i]) return false;
    return true;
  }
  
  private final Segment parseNumberLiteral()
  {
    // This first advance consumes the digit or '-' that nextSegment already checked, leaving it in
    // last for the hex-prefix test.
    advance();
    // For "0x1F": after the first advance, last is '0' and current is 'x', so the 'x' is consumed.
    // The loop then takes '1' and 'F'.
    if (last == '0' && (current =='x' || current == 'X')) advance();
    while (true)
    {
      int c = current;
      // The a–f range covers hex digits and also the exponent 'e'. A '-' is accepted only right
      // after 'e', and 'l'/'L' and '.' cover suffixes and fractions. "1.5e-3" is consumed whole.
      // "3px" stops at 'p', so it yields the number "3" followed by the identifier "px".
      if (('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F') ||
          (c == 'l' || c == 'L' || c == '.' || (c == '-' && last == 'e')))
        advance();
      else
        break;
    }
    // The number segment uses code 4 with the same 8 that identifier segments pass.
    return newSegment(4, 8);
  }
  
  private final boolean isSymbol(int c)
  {
    // These characters extend a fallback run started by any character. '_' only matters mid-run,
    // because a '_' at the start of a segment is taken as an identifier first.
    switch (c)
    {
      case '!':
      case '#':
      case '%':
      case '&':
      case '.':
      case '?':
      case '^':
      case ':':
      case ';':
      case '@':
      case '|':
      case '+':
      case '~':
      case '_':
      case '\\':
      case '=': 
      case ',':       
        return true;
      default:
        return false;
    }    
  }
  
  /**
   * Package-private and false at construction, so parsing starts outside any tag. It persists
   * across nextSegment calls, so everything from a '<' until the next '>' or '/>' is treated as
   * tag content, even across lines.
   */
  boolean inTag;
  
}
