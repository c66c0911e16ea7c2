package com.tridium.help;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;

/**
 * Full-text search over per-module help indexes under HelpSystem.HELP; a result must contain every
 * query term or phrase.
 */
public class Searcher
{

  /**
   * Every character listed here is turned into a space before splitting, so it can never appear
   * inside a search word; the double quote is absent on purpose because it marks phrases.
   */
  private static final String DELIM   = "\t\n\r\f.,-?;:[](){}!'<>/#$|+=\\/*&\u00A9\u00AE`~@%^";

  // words.dat: version header, then per word:
  //   n   UTF word
  //   4   offset into worddocs.dat
  public static final String WORDS = "words.dat";

  // worddocs.dat: version header, then per word:
  //   2   document count
  //   then per document:
  //   4   offset into documents.dat
  //   4   offset into postings.dat
  //   2   len
  public static final String WORDDOCS   = "worddocs.dat";

  // postings.dat: version header, then blocks of len shorts (word numbers)
  public static final String POSTINGS   = "postings.dat";

  // documents.dat: version header, then UTF document names
  public static final String DOCUMENTS = "documents.dat";
  public static final String VERSION    = "3.0";

    /////////////////////////////////////////////////////////////////
    // Static
    /////////////////////////////////////////////////////////////////

  public static Set stopWords = new HashSet();

  static
  {
    stopWords.add("the");
    stopWords.add("of");
    stopWords.add("a");
    stopWords.add("is");
    stopWords.add("to");
    stopWords.add("this");
    stopWords.add("and");
    stopWords.add("in");
    stopWords.add("for");
    stopWords.add("if");
    stopWords.add("be");
    stopWords.add("see");
    stopWords.add("an");
    stopWords.add("that");
    stopWords.add("or");
    stopWords.add("not");
    stopWords.add("by");
    stopWords.add("with");
    stopWords.add("are");
    stopWords.add("as");
    stopWords.add("name");
    stopWords.add("from");
    stopWords.add("will");
    stopWords.add("it");
    stopWords.add("which");
    stopWords.add("on");
    stopWords.add("since");
  }

    /////////////////////////////////////////////////////////////////
    // Singleton
    /////////////////////////////////////////////////////////////////

  private static Searcher instance = null;
  /**
   * Lazily built and not synchronized; the module list is read once, so indexes added later are
   * not seen until a new instance exists.
   */
  public static Searcher getInstance()
    throws IOException
  {
    if (instance == null) instance = new Searcher();
    return instance;
  }

    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////

  private Searcher() throws IOException
  {
        // get list of all modules which have a help index
    ArrayList temp = new ArrayList();
    // Only subdirectories that hold a words.dat file become modules; other entries are skipped.
    String[] files = HelpSystem.HELP.list();
    for (int i=0; i<files.length; ++i)
    {
      File f = new File(HelpSystem.HELP, files[i]);
      if (!f.exists() || !f.isDirectory()) continue;
      Module mod = loadModule(f.getName());
      if (mod != null) temp.add(mod);
    }
    this.modules = (Module[])temp.toArray(new Module[temp.size()]);
  }

    /////////////////////////////////////////////////////////////////
    // Init
    /////////////////////////////////////////////////////////////////

  private Module loadModule(String name) throws IOException
  {
        // check that the module has a help index
    String indexPath = name+"/"+WORDS;
    File f = new File(HelpSystem.HELP, indexPath);
    // Returns null rather than failing, so a module without an index simply drops out of the
    // search.
    if (!f.exists()) return null;

        // load into map
    Map map = new HashMap();
    RandomAccessFile file = openFile(indexPath);
    long size = file.length();
    // Reads word/offset pairs until end of file; a truncated last record makes readUTF or readInt
    // throw.
    while (file.getFilePointer() < size)
    {
      String word    = file.readUTF();
      Integer offset = new Integer(file.readInt());
      map.put(word, offset);
    }
    file.close();

    return new Module(name, map);
  }

  private RandomAccessFile openFile(String path) throws IOException
  {
    File f = new File(HelpSystem.HELP, path);
    // Every index file starts with a UTF version header, which is read and discarded here; its
    // value is not checked against VERSION.
    RandomAccessFile file = new RandomAccessFile(f, "r");
    // skip the version header
    file.readUTF();
    return file;
  }

    /////////////////////////////////////////////////////////////////
    // Search
    /////////////////////////////////////////////////////////////////

  public SearchResult[] search(String query) throws IOException
  {
    Map matches = new HashMap();

    // tokenize
    String[][] tokens = tokenize(query);

    // search for each
    for (int i=0; i<tokens.length; ++i)
    {
      // A single-word token is counted by occurrences per document; a multi-word token is a phrase
      // whose count is the number of phrase hits.
      WordResult[] wmatch = tokens[i].length == 1 ?
        searchWord(tokens[i][0]) : searchPhrase(tokens[i]);
      for (int j=0; j<wmatch.length; ++j)
      {
        int[] count = (int[])matches.get(wmatch[j].ord);
        if (count == null)
        {
          // One slot per query token; a zero left in any slot means that token was not found in
          // the document.
          count = new int[tokens.length];
          matches.put( wmatch[j].ord, count);
        }
        // If several modules return the same ord, the later count overwrites rather than adds.
        count[i] = wmatch[j].len;
      }
    }

    // only keep ones with all words
    ArrayList result = new ArrayList();
    for (Iterator it = matches.keySet().iterator(); it.hasNext(); )
    {
      BOrd ord = (BOrd)it.next();
      int[] count = (int[])matches.get(ord);
      boolean allFound = true;
      for (int i=0; i<count.length; ++i)
        if (count[i] == 0) { allFound = false; break; }
      if (allFound)
        result.add(new SearchResult(ord, count));
    }

    // sort
    SearchResult[] s = (SearchResult[])result.toArray(new SearchResult[result.size()]);
    // Order comes from SearchResult's natural ordering.
    Arrays.sort(s);

    // return results
    return s;
  }

  /**
   * Returns one array per search term; a quoted phrase becomes several words in one array. For
   * example, foo "bar baz" gives {{foo},{bar,baz}}.
   */
  private String[][] tokenize(String query)
  {
    // lower case
    StringBuffer buf = new StringBuffer(TextUtil.toLowerCase(query));

    // clear all delim chars with spaces
    for (int i=0; i<buf.length(); ++i)
      if (DELIM.indexOf(buf.charAt(i)) != -1) buf.setCharAt(i, ' ');

    // collapse multiple spaces into a single space
    for (int i=1; i<buf.length(); )
    {
      // Deletes a space only when the one before it is also a space, so runs shrink to one without
      // skipping characters.
      if (buf.charAt(i-1) == ' ')
      {
        if (buf.charAt(i) == ' ')
          buf.deleteCharAt(i);
        else
          ++i;
      }
      else
        ++i;
    }

    // remove spaces within double quotes and put underscores
    boolean inQuote = false;
    // Spaces inside quotes become underscores so the later split on spaces keeps the phrase
    // together; an unclosed quote joins everything to the end.
    for (int i=0; i<buf.length(); ++i)
    {
      if (inQuote)
      {
        if (buf.charAt(i) == '"') inQuote = false;
        else if (buf.charAt(i) == ' ') buf.setCharAt(i, '_');
      }
      else
      {
        if (buf.charAt(i) == '"') inQuote = true;
      }
    }

    // remove remaining quotes
    for (int quote = buf.indexOf("\""); quote != -1; quote = buf.indexOf("\""))
      buf.deleteCharAt(quote);

    // split into components using spaces
    String[] a = TextUtil.split(buf.toString().trim(), ' ');

    // split components into words using underscores, removing stop words
    String[][] parts = new String[a.length][];
    for (int i=0; i<a.length; ++i)
    {
      // split on underscore
      parts[i] = TextUtil.split(a[i], '_');

      // remove stop words
      List temp = new ArrayList();
      // Stop words are dropped from phrases too, so a phrase "name of x" is searched as just x and
      // word positions no longer need to be adjacent across the removed words.
      for (int j=0; j<parts[i].length; ++j)
      {
        if (!stopWords.contains(parts[i][j])) temp.add(parts[i][j]);
      }
      parts[i] = (String[])temp.toArray(new String[temp.size()]);
    }

    // remove empty components
    int count = 0;
    for (int i=0; i<parts.length; ++i)
      if (parts[i].length > 0) count++;
    String[][] result = new String[count][];
    // Drops terms that were only stop words, so a query made only of stop words gives an empty
    // token list.
    for (int i=0, j=0; i<parts.length; ++i)
      if (parts[i].length > 0) result[j++] = parts[i];
    return result;
  }

  private WordResult[] searchWord(String word) throws IOException
  {
    ArrayList result = new ArrayList();
    word = TextUtil.toLowerCase(word);
    for (int i=0; i<modules.length; ++i)
    {
      WordResult[] match = searchModuleForWord(modules[i], word, false);
      for (int j=0; j<match.length; ++j)
        result.add(match[j]);
    }
    return (WordResult[])result.toArray(new WordResult[result.size()]);
  }

  private WordResult[] searchPhrase(String[] words) throws IOException
  {
    ArrayList result = new ArrayList();
    // Maps each document to one postings array per phrase word, indexed by word position in the
    // phrase.
    Map matches = new HashMap();

    // find all matches for each word
    for (int i=0; i<words.length; ++i)
    {
      String word = TextUtil.toLowerCase(words[i]);
      for (int mod=0; mod<modules.length; ++mod)
      {
        WordResult[] r = searchModuleForWord(modules[mod], word, true);
        for (int x=0; x<r.length; ++x)
        {
          int[][] wmatch = (int[][])matches.get(r[x].ord);
          if (wmatch == null)
          {
            wmatch = new int[words.length][];
            matches.put( r[x].ord, wmatch);
          }
          // If two modules map to the same ord, the last module's postings win.
          wmatch[i] = r[x].wnum;
        }
      }
    }

    // determine phrase matches
    for (Iterator it = matches.keySet().iterator(); it.hasNext(); )
    {
      BOrd ord = (BOrd)it.next();
      int count = 0;
      int[][] wmatch = (int[][])matches.get(ord);

      // if any word missing, skip
      boolean allFound = true;
      for (int i=0; i<wmatch.length; ++i)
        if (wmatch[i] == null) { allFound = false; break; }
      if (!allFound) continue;

      // outer loop is all the matches of the first word
      for (int x=0; x<wmatch[0].length; ++x)
      {
        // match start
        int start1 = wmatch[0][x];

        // check all other words to see if all match
        int matches2 = 0;
        // A hit needs word i exactly i positions after the first word. Example: first word at 10,
        // so the second word must be at 11 and the third at 12.
        for (int i=1; i<words.length; ++i)
        {
          for (int y=0; y<wmatch[i].length; ++y)
          {
            if (wmatch[i][y] == start1+i)
            {
              matches2++;
            }
          }
        }
        // Counts matching occurrences across all later words, so duplicate positions in a postings
        // list could make a total line up by accident.
        if (matches2 == words.length-1)
        {
          count++;
        }
      }

      // add result
      if (count > 0)
      {
        result.add(new WordResult(ord, count, null));
      }
    }

    return (WordResult[])result.toArray(new WordResult[result.size()]);
  }

  /**
   * Returns one result per document holding the word; postings are read only when withPost is set,
   * otherwise wnum stays null.
   */
  private WordResult[] searchModuleForWord(Module m, String word, boolean withPost) throws IOException
  {
    ArrayList result = new ArrayList();

    // look up word in the in memory map
    Integer offset = (Integer)m.wordMap.get(word);
    // Words not in the in-memory map cost no file I/O.
    if (offset == null) return new WordResult[0];

    // get the files
    RandomAccessFile worddocs = openFile(m.name+"/"+WORDDOCS);
    // Files are reopened on every lookup and are not closed if a read throws.
    RandomAccessFile posts = withPost ? openFile(m.name+"/"+POSTINGS) : null;
    RandomAccessFile docs = openFile(m.name+"/"+DOCUMENTS);

    // seek to the word.doc record
    worddocs.seek(offset.intValue());

    // find all the documents and postings for this word
    short count = worddocs.readShort();
    for (int i=0; i<count; ++i)
    {
      // read doc record:
      //   4  doc offset
      //   4  postings offset
      //   2  len
      int docRef     = worddocs.readInt();
      int postingRef = worddocs.readInt();
      int len        = worddocs.readShort();

      // look up the file name from documents index
      docs.seek(docRef);
      String fileName = docs.readUTF();

      // lookup postings
      int[] wnum = null;
      if (withPost)
      {
        posts.seek(postingRef);
        wnum = new int[len];
        for (int j=0; j<wnum.length; ++j)
          wnum[j] = (int)posts.readShort();
      }

      // add result
      result.add(new WordResult(
        BOrd.make( "module://" + m.name + "/" + fileName),
        len, wnum));
    }

    // close index files
    worddocs.close();
    if (withPost) posts.close();
    docs.close();

    return (WordResult[])result.toArray(new WordResult[result.size()]);
  }

    /////////////////////////////////////////////////////////////////
    // Dump
    /////////////////////////////////////////////////////////////////

  private class WordResult
  {
    /**
     * Built per document; len is the hit count, and wnum is null except for phrase lookups.
     */
    private WordResult(BOrd ord, int len, int[] wnum)
    {
      this.ord  = ord;
      this.len  = len;
      this.wnum = wnum;
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(TextUtil.padLeft(Integer.toString(len), 6));
      buf.append("  ").append(ord.toString());
      if (wnum != null)
      {
        buf.append("\n        [");
        for (int i=0; i<wnum.length; ++i)
        {
          if (i > 0) buf.append(",");
          buf.append(wnum[i]);
        }
        buf.append("]");
      }
      return buf.toString();
    }

    private BOrd ord;              // module://
    private int len;               // hit word count
    /**
     * Ascending position order is not checked; searchPhrase only tests for membership.
     */
    private int[] wnum;            // word numbers
  }


  /**
   * One help module's name and its word index, loaded in full at startup.
   */
  private static class Module
  {
    private Module(String name, Map wordMap)
    {
      this.name = name;
      this.wordMap  = wordMap;
    }

    private String name;           // module name
    private Map wordMap;           // word to offset into worddocs
  }

  private Module[] modules;
}
