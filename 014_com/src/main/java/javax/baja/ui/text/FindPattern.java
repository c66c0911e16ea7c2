/*
 * Holds one immutable search pattern (its string, case and whole-word flags, and a start-from-top
 * flag) and finds or replaces its matches in character data. The String and char-array entry
 * points all end in the private find over a char array, which scans candidate offsets forward or
 * backward and tests each one with isMatch. A static current pattern is shared by all callers:
 * query fills it from a find dialog, and setCurrent and getCurrent swap or read it directly. A
 * private scratch buffer is reused between String searches on the same instance, so those searches
 * overwrite each other's copy.
 */
package javax.baja.ui.text;

import com.tridium.ui.BFindPane;

import javax.baja.gx.BImage;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;

/**
 * FindPattern defines a pattern for searching text.
 *
 */
public class FindPattern
{

  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  public static FindPattern getCurrent()
  {
    return current;
  }

  public static void setCurrent(FindPattern p)
  {
    current = p;
  }

  public static FindPattern query(BWidget owner)
  {
    String title = UiLexicon.bajaui().getText("commands.find.label");
    BFindPane findPane = new BFindPane(owner);
    // 3 = ok/cancel buttons, 2 = cancel result
    int v = BDialog.open(owner, title, findPane, 3, icon);
    // A cancelled dialog returns null and leaves the current pattern unchanged.
    if (v == 2) return null;

    // The accepted pattern replaces the shared current one before the caret moves, so later
    // getCurrent calls see it.
    current = findPane.save();
    // With fromTop set, an editor owner has its caret moved to Position(0, 0) so the next search
    // starts at the top; other widgets are left as they are.
    if (current.fromTop && owner instanceof BTextEditor)
    {
      BTextEditor ed = (BTextEditor)owner;
      ed.moveCaretPosition(new Position(0, 0));
    }
    return current;
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public FindPattern(String string, boolean matchCase, boolean matchWord)
  {
    this(string, matchCase, matchWord, false);
  }

  public FindPattern(String string, boolean matchCase, boolean matchWord,
                     boolean fromTop)
  {
    this.string    = string;
    this.matchCase = matchCase;
    this.matchWord = matchWord;
    this.fromTop   = fromTop;
  }

  ////////////////////////////////////////////////////////////////
  // Find Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Find the next match from the specified position.
   */
  public int findNext(String buf, int start)
  {
    return find(buf, start, +1);
  }

  /**
   * Find the previous match from the specified position.
   */
  public int findPrev(String buf, int start)
  {
    return find(buf, start, -1);
  }

  /**
   * Find the next match from the specified position.
   */
  public int findNext(char[] buf, int start, int length)
  {
    return find(buf, start, length, +1);
  }

  /**
   * Find the previous match from the specified position.
   */
  public int findPrev(char[] buf, int start, int length)
  {
    return find(buf, start, length, -1);
  }

  private int find(String buf, int start, int dir)
  {
    // The scratch buffer is allocated on first use with at least 64 chars and only grows
    // afterwards, so repeated searches over short strings reuse one array.
    if (this.buffer == null)
      this.buffer = new char[Math.max(64, buf.length())];
    if (buf.length() > this.buffer.length)
      this.buffer = new char[buf.length()];

    // Only the text is copied, so chars past it keep whatever an earlier, longer search left
    // there.
    buf.getChars(0, buf.length(), this.buffer, 0);
    // A '\0' right after the text is not a word char, so leftover data cannot make a whole-word
    // match that ends on the last char fail.
    if (buf.length() < this.buffer.length)
      this.buffer[buf.length()] = '\0';
    // The range runs from start to the end of the text.
    return find(buffer, start, buf.length()-start, dir);
  }

  private int find(char[] buf, int start, int length, int dir)
  {
    int min = start;
    // max is the last offset where the whole pattern still fits in the range; with start 0, length
    // 10 and a 3-char pattern it is 7, so the forward scan tests offsets 0 through 7.
    int max = start+length-string.length();

    // A pattern longer than the range gives a negative max, so no match is possible.
    if (max < 0 || max >= buf.length) return -1;

    if (dir == +1)
    {
      for (int i=min; i<=max; ++i)
        if (isMatch(buf, i))
          return i;
      return -1;
    }
    else
    {
      // Searching backward starts at start, moved back so the pattern fits the range, running down to index 0.
      for (int i=Math.min(start, max); i>=0; --i)
        if (isMatch(buf, i))
          return i;
      return -1;
    }
  }

  private boolean isMatch(char[] buf, int o)
  {
    String string    = this.string;
    boolean matchCase = this.matchCase;
    int stringLength = string.length();

    if (matchWord)
    {
      // For whole-word matching, the chars just before and just after the candidate must not be
      // word chars; the ends of the array count as boundaries.
      if (o > 0 && isWord(buf[o-1])) return false;
      if (o+stringLength < buf.length && isWord(buf[o+stringLength])) return false;
    }

    for (int i=0; i<stringLength; ++i)
    {
      if (matchCase)
      {
        if (buf[o+i] != string.charAt(i))
          return false;
      }
      else
      {
        // Case-insensitive matching lowers and compares one char pair at a time, so no lowered
        // copy of the text is built.
        if (Character.toLowerCase(buf[o+i]) != Character.toLowerCase(string.charAt(i)))
          return false;
      }
    }

    return true;
  }

  private boolean isWord(char c)
  {
    // Letters, digits, '_' and '$' count as word characters.
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }

  public String toString()
  {
    return string;
  }

  /**
   * Return buf with any matches replaced with replace.
   */
  public String replace(String buf, String replace)
  {
    char[] c = buf.toCharArray();
    return replace(c, 0, c.length, replace);
  }

  /**
   * Replace any matches in the specified array range with replace.
   */
  public String replace(char[] buf, int start, int end, String replace)
  {
    StringBuffer s   = new StringBuffer(end-start);
    int next = start;
    // An empty pattern would match at every offset without advancing, so the loop is skipped and
    // the range is copied unchanged.
    while(string.length() > 0)
    {
      // Each search covers only the rest of the range, from next to end.
      int iter = findNext(buf, next, end-next);
      if (iter < 0) break;
      if (next < iter)
        s.append(buf, next, iter-next);
      s.append(replace);
      // Scanning resumes after the replaced match, so matches never overlap; replacing "." with
      // "-" in "a.b.c" finds 1, then 3, and builds "a-b-c".
      next = iter + string.length();
    }
    // Text after the last match is appended unchanged.
    if (next < end)
      s.append(buf, next, end-next);
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static BImage icon = BImage.make("module://icons/x32/magnifyingGlass.png");
  /**
   * The shared current pattern starts as an empty pattern with every flag off.
   */
  static FindPattern current = new FindPattern("", false, false, false);


  static final int FORWARD  = 0;
  static final int BACKWARD = 1;

  public final String  string;
  public final boolean matchCase;
  public final boolean matchWord;
  public final boolean fromTop;

  /**
   * Scratch copy of the last String searched by find(String, int, int).
   */
  private char[] buffer;
}
