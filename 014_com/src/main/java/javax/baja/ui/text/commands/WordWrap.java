/*
 * Rewraps the selected text to 79 columns. It drops the CR of each CRLF, splits the text on spaces
 * and newlines, then fills lines greedily with words separated by single spaces. The static wrap
 * methods do the same for any text and width.
 */
package javax.baja.ui.text.commands;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * WordWrap.
 *
 */
public class WordWrap
  extends EditCommand
{

  public WordWrap(BTextEditor editor)
  {
    super(editor, BKeyBindings.wordWrap);
  }

  public CommandArtifact doInvoke()
  {
    String str = editor.getModel().getSelectedText();
    if ((str == null) || (str.length() == 0)) return null;
    // The wrapped text goes through insert, whose artifact is returned.
    return insert(wrap(str.toCharArray(), 79));
  }

  public static String wrap(String text, int width)
  {
    return new String(wrap(text.toCharArray(), width));
  }

  public static char[] wrap(char[] chars, int width)
  {
    try
    {
      String text = stripRNs(chars);
      String[] words = parse(text);

      CharArrayWriter out = new CharArrayWriter();

      // lineLen counts the characters on the current output line; first marks that the next word
      // starts a line.
      int lineLen = 0;
      boolean first = true;
      for (int i=0; i<words.length; ++i)
      {
        String word = words[i];
        // Newline tokens keep paragraph breaks and start a new line.
        if (word.charAt(0) == '\n')
        {
          // A single newline between two lines of text joins them as if it were a space; two or
          // more newlines in a row are kept, so paragraph breaks stay.
          if (!first && i+1 < words.length && words[i+1].charAt(0) != '\n') continue;
          out.write(word);
          first = true;
          continue;
        }

        if (first)
        {
          out.write(word);
          lineLen = word.length();
        }
        else
        {
          // For example, with width 10, lineLen 6 and a 4-letter word, 6+1+4 is 11, so the word
          // starts a new line. A word longer than width is never split and sits alone on its line.
          if (lineLen+1 + word.length() > width)
          {
            out.write('\n');
            out.write(word);
            lineLen = word.length();
          }
          else
          {
            out.write(' ');
            out.write(word);
            lineLen += 1 + word.length();
          }
        }
        first = false;
      }
      return out.toCharArray();
    }
    catch (IOException e)
    {
      // CharArrayWriter writes in memory, and the checked exception its write(String) declares is
      // rethrown unchecked.
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Drops a CR only when an LF follows it, so a lone CR is kept. Past the end, nextC is 0x00, so a
   * trailing CR is also kept.
   */
  static String stripRNs(char[] chars)
  {
    StringBuffer s = new StringBuffer(chars.length);
    int len = chars.length;
    for (int i=0; i<len; ++i)
    {
      char c = chars[i];
      char nextC = i+1 < len ? chars[i+1] : 0x00;
      if ((c == '\r') && (nextC == '\n')) continue;
      s.append(c);
    }
    return s.toString();
  }

  static String[] parse(String text)
  {
    ArrayList words = new ArrayList();
    // With returnDelims true, each space and each newline comes back as its own one-character
    // token.
    StringTokenizer st = new StringTokenizer(new String(text), " \n", true);
    while (st.hasMoreTokens())
    {
      String word = st.nextToken();
      char c = word.charAt(0);
      // Drops all spaces, so runs of spaces collapse; every newline is kept.
      if (c != ' ')
      {
        words.add(word);
      }
    }
    return (String[])words.toArray(new String[words.size()]);
  }
}
