package javax.baja.ui.spell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpellChecker checks the words of a text against a word list: a plain
 * text file of one word a line, named by the system property
 * "bajaui.spell.words" (the system's /usr/share/dict/words if it is not
 * set).  Words are compared without case; a word with digits in it is
 * taken as known.
 */
public class BSpellChecker
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpellChecker.class);

  /**
   * The spell checker of the word list, read once; null if there is no
   * word list to read.
   */
  public static synchronized BSpellChecker get()
  {
    // The property is read on every call, so changing it loads the new list on the next get().
    File file = new File(System.getProperty("bajaui.spell.words", "/usr/share/dict/words"));
    if (instance != null && file.equals(instance.file)) return instance;
    // A missing list returns null but keeps the last loaded checker cached.
    if (!file.isFile()) return null;
    try
    {
      instance = new BSpellChecker(file);
    }
    catch (java.io.IOException e)
    {
      // A read failure also returns null; the cached instance is replaced only after a full read.
      return null;
    }
    return instance;
  }

  private BSpellChecker(File file)
    throws java.io.IOException
  {
    this.file = file;
    // The list is read as UTF-8 whatever the platform's default charset.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
    {
      for (String line; (line = in.readLine()) != null; )
      {
        String w = line.trim();
        // Blank lines are skipped. A fixed locale keeps the case folding the same on every
        // platform, so lookups match.
        if (w.length() > 0) words.add(w.toLowerCase(Locale.ENGLISH));
      }
    }
  }

  /**
   * True if the word is in the list (or has digits in it).
   */
  public boolean isKnown(String word)
  {
    // Any digit anywhere makes the word known, so "3rd" or "a1b" is never reported.
    for (int i=0; i<word.length(); ++i)
      if (Character.isDigit(word.charAt(i))) return true;
    return words.contains(word.toLowerCase(Locale.ENGLISH));
  }

  /**
   * The words of the text (runs of letters and apostrophes) that are not
   * in the list, in the order they stand.
   */
  public SpellingError[] check(String text)
  {
    ArrayList errors = new ArrayList();
    // A null text is treated as empty and gives no errors.
    if (text == null) text = "";
    int i = 0;
    while (i < text.length())
    {
      // A word is a run of letters, digits and apostrophes; anything else separates words.
      if (!isWordChar(text.charAt(i))) { ++i; continue; }
      int start = i;
      while (i < text.length() && isWordChar(text.charAt(i))) ++i;
      String word = trimQuotes(text.substring(start, i));
      // Apostrophes are trimmed from both ends, and the position moves past the leading ones.
      // "'tis'" at 7 gives "tis" at 8. A run of apostrophes alone is skipped.
      int pos = start + text.substring(start, i).indexOf(word);
      if (word.length() > 0 && !isKnown(word))
        errors.add(new SpellingError(word, pos, suggest(word)));
    }
    return (SpellingError[])errors.toArray(new SpellingError[errors.size()]);
  }

  /**
   * The known words one edit from the word, in lower case.
   */
  String[] suggest(String word)
  {
    String w = word.toLowerCase(Locale.ENGLISH);
    HashSet seen = new HashSet();
    ArrayList acc = new ArrayList();
    // Loops to i == length so letters can also be inserted at the end. Only deletions, adjacent
    // swaps, and insertions or substitutions of a to z are tried. For "teh" that is 3 + 2 + 104 +
    // 78 candidates before duplicates.
    for (int i=0; i<=w.length(); ++i)
    {
      if (i < w.length()) offer(w.substring(0, i) + w.substring(i+1), seen, acc);
      // Swaps the letters at i and i+1.
      if (i+1 < w.length()) offer(w.substring(0, i) + w.charAt(i+1) + w.charAt(i) + w.substring(i+2), seen, acc);
      for (char c='a'; c<='z'; ++c)
      {
        offer(w.substring(0, i) + c + w.substring(i), seen, acc);
        if (i < w.length()) offer(w.substring(0, i) + c + w.substring(i+1), seen, acc);
      }
    }
    return (String[])acc.toArray(new String[acc.size()]);
  }

  private void offer(String s, HashSet seen, ArrayList acc)
  {
    // The seen set tests each candidate once and keeps suggestions unique, in the order they were
    // first produced.
    if (s.length() > 0 && seen.add(s) && words.contains(s)) acc.add(s);
  }

  private static boolean isWordChar(char c) { return Character.isLetterOrDigit(c) || c == '\''; }

  private static String trimQuotes(String s)
  {
    int a = 0, b = s.length();
    while (a < b && s.charAt(a) == '\'') ++a;
    while (b > a && s.charAt(b-1) == '\'') --b;
    return s.substring(a, b);
  }

  private static BSpellChecker instance;
  private final File file;
  private final HashSet words = new HashSet();
}
