/*
 * Builds a word index for one module jar and writes it as four binary files in a given directory.
 * makeIndex walks the jar's .html, .bajadoc, .java and .txt entries and records each entry name in
 * documents.dat, using that record's byte offset as the document id. Text from each entry is
 * lowercased, split on DELIM and passed to loadWord; HTML text arrives there through
 * HtmlParser.handleText. The shared docId and wnum fields carry the current document and word
 * position between these loaders, so makeIndex must run before persist, which writes words.dat,
 * worddocs.dat and postings.dat, each record pointing at an offset in the next file.
 */
package com.tridium.help;

import com.tridium.html.util.HtmlTokenizer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SearchBuilder
{
  public void build(File mdir, File jarFile) throws Exception
  {
    makeIndex(mdir, jarFile);
    // persist sets the words map to null when done, so one instance supports a single build.
    persist(mdir);
  }



  /**
   * words.dat holds, per word, its UTF text and the offset of its record in worddocs.dat; that
   * record is a short doc count, then per doc its id, an offset into postings.dat and a short
   * position count; postings.dat holds the positions as shorts.
   */
  private void persist(File mdir) throws Exception
  {
    RandomAccessFile wordsFile = createRandomAccessFile(mdir, "words.dat");
    RandomAccessFile worddocs = createRandomAccessFile(mdir, "worddocs.dat");
    RandomAccessFile postings = createRandomAccessFile(mdir, "postings.dat");

    Set keySet = words.keySet();
    Iterator it = keySet.iterator();
    while(it.hasNext())
    {
      String word = (String)it.next();
      Map docMap = (Map)words.get(word);

      wordsFile.writeUTF(word);
      // The offset is taken before the count is written, so it points at this word's count. With
      // only the "3.0" header present (2 length bytes plus 3), the first word gets offset 5.
      wordsFile.writeInt((int)worddocs.length());
      worddocs.writeShort(docMap.size());

      Set docSet = docMap.keySet();
      Iterator docIt = docSet.iterator();
      while(docIt.hasNext())
      {
        Integer docId = (Integer)docIt.next();
        List posList = (List)docMap.get(docId);

        worddocs.writeInt(docId.intValue());
        worddocs.writeInt((int)postings.length());

        worddocs.writeShort(posList.size());
        for(int i = 0; i < posList.size(); i++)
        {
          postings.writeShort(((Integer)posList.get(i)).intValue());
        }
      }
    }

    wordsFile.close();
    worddocs.close();
    postings.close();

    // Releases the index map once it has been written.
    words = null;
    System.gc();
  }



  /**
   * Any old file is deleted, and the new one starts with a version string, so every offset later
   * recorded in these files lies past this header.
   */
  private RandomAccessFile createRandomAccessFile(File mdir, String fileName)
    throws Exception
  {
    File file = new File(mdir, fileName);
    if (file.exists()) file.delete();

    RandomAccessFile rf = new RandomAccessFile(file, "rw");

    // write the file version
    rf.writeUTF("3.0");

    return rf;
  }



  /**
   * Records that word occurs at position wnum in document docId, then increments wnum. Stop words
   * return before wnum moves, so positions count only indexed words: if a document's first token
   * is a stop word, its second token gets position 0.
   */
  private void loadWord(String word)
  {
    // skip stop words
    if (Searcher.stopWords.contains(word)) return;

    // load the word map
    Map docMap = (Map)words.get(word);
    // Both branches add the position; the first branch also creates the word's document map.
    if(docMap == null)
    {
      docMap = new HashMap();
      words.put(word, docMap);

      List posList = new ArrayList();
      docMap.put(docId, posList);
      posList.add(new Integer(wnum++));
    }
    else
    {
      List posList = (List)docMap.get(docId);
      if(posList == null)
      {
        posList = new ArrayList();
        docMap.put(docId, posList);
      }
      posList.add(new Integer(wnum++));
    }
  }



  /**
   * Indexes the element's text and its name, class and qualifiedName attribute values, then
   * recurses depth first into its children. Values go through the HTML parser, whose tag and
   * comment handlers are empty, so only text runs reach loadWord.
   */
  private void loadBajadocElement(XElem elem) throws Exception
  {
    String value = elem.string();
    if (value != null) htmlParser.parse(value);
    for (int i = 0; i < elem.attrSize(); i++)
    {
      String key = elem.attrName(i);
      if (key.equals("name") || key.equals("class") || key.equals("qualifiedName"))
      {
        value = elem.attrValue(i);
        htmlParser.parse(value);
      }
    }
    XElem[] children = elem.elems();
    for (int i = 0; i < children.length; i++)
    {
      loadBajadocElement(children[i]);
    }
  }



  /**
   * The root element itself is not indexed, only its child elements and their subtrees.
   */
  private void loadBajadoc(InputStream in) throws Exception
  {
    XParser parser = XParser.make(in);
    XElem root = parser.parse(false);
    XElem[] elems = root.elems();
    for (int i = 0; i < elems.length; i++)
    {
      loadBajadocElement(elems[i]);
    }
  }



  private void loadText(InputStream in) throws Exception
  {
    // The reader uses the platform default charset and is not closed, because closing it would
    // also close the jar stream.
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = null;

    while ((line = br.readLine()) != null)
    {
      line = TextUtil.toLowerCase(HtmlTokenizer.replaceLiterals(line));
      StringTokenizer st = new StringTokenizer(line, DELIM);
      while(st.hasMoreTokens())
      {
        loadWord(st.nextToken());
      }
    }
  }




  /**
   * Entries of other types get no document id. wnum is reset for each document so that positions
   * start at 0.
   */
  private void makeIndex(File mdir, File mod) throws Exception
  {
    RandomAccessFile documents = createRandomAccessFile(mdir, "documents.dat");

    JarInputStream jar = new JarInputStream(new FileInputStream(mod));
    JarEntry entry = jar.getNextJarEntry();

    while(entry != null)
    {
      String docName = entry.getName();
      if (docName.endsWith(".html") || docName.endsWith(".bajadoc")
          || docName.endsWith(".java") || docName.endsWith(".txt"))
      {
        docId = storeDocument(documents, docName);
        wnum = 0;
        // The wrapper reads only up to the end of the current entry. It is not closed, since that
        // would close the jar.
        BufferedInputStream in = new BufferedInputStream(jar);
        if (docName.endsWith(".html"))
        {
          htmlParser.parse(in, false);
        }
        else if (docName.endsWith(".bajadoc"))
        {
          loadBajadoc(in);
        }
        else if (docName.endsWith(".java") || docName.endsWith(".txt"))
        {
          loadText(in);
        }
      }
      entry = jar.getNextJarEntry();
    }
    jar.close();

    documents.close();
  }



  /**
   * The id is the byte offset where the name is written, so a reader can seek straight to the
   * name. The first id is 5, right after the "3.0" header.
   */
  private Integer storeDocument(RandomAccessFile raf, String name) throws Exception
  {
    Integer docId = new Integer((int)raf.length());
    raf.writeUTF(name);
    return docId;
  }

  /**
   * Tokenize HTML.
   */
  private static class HtmlParser
    extends HtmlTokenizer
  {
    private HtmlParser(SearchBuilder builder)
    {
      this.builder = builder;
    }

    public void handleComment(String comment)
    {
    }

    public void handleStartTag(int tag, String src, Map attrs)
    {
    }

    public void handleEndTag(int tag, String src)
    {
    }

    /**
     * Uses the same decoding, lowercasing and splitting as loadText, so HTML and plain text yield
     * the same words.
     */
    public void handleText(String text)
    {
      text = TextUtil.toLowerCase(HtmlTokenizer.replaceLiterals(text));
      StringTokenizer st = new StringTokenizer(text, DELIM);
      while(st.hasMoreTokens())
      {
        builder.loadWord(st.nextToken());
      }
    }

    private final SearchBuilder builder;
  }

  /**
   * Every character here is a separator on its own, so "java.lang" yields "java" and "lang".
   */
  private static final String DELIM = " \"\t\n\r\f.,-?;:[](){}!'<>/#$|+=\\/*&\u00A9\u00AE`~@%^";

  /**
   * Maps each word to a map from document id to the list of its positions in that document.
   */
  private Map words = new HashMap();
  private Integer docId;
  private int wnum;
  private HtmlParser htmlParser = new HtmlParser(this);
}
