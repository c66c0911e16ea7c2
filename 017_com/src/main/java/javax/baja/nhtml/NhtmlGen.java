package javax.baja.nhtml;

import com.tridium.nhtml.Elem;
import com.tridium.nhtml.NhtmlParser;
import com.tridium.nhtml.NhtmlTokenizer;
import com.tridium.nhtml.Token;

import java.io.BufferedInputStream;
import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
 * NhtmlGen parses, templatizes, and renders a BNhtmlFile object.
 */
public class NhtmlGen
{

  /**
   * Get the file this generator renders.
   */
  public BNhtmlFile getFile()
  {
    return file;
  }
  
  /**
   * Parse/generate this file and stream it to the PrintWriter out.
   * 
   * @param root The root object for this Web op.
   * @param base The current base target for the Web op.
   * @param out  The PrintWriter where the output is written.
   */
  public void write(Object root, OrdTarget base, PrintWriter out) throws Exception
  {
    // The stream is closed in finally even if parsing or rendering throws; errors from close are
    // ignored.
    BufferedInputStream in = new BufferedInputStream(file.getInputStream());
    try
    {
      NhtmlTokenizer tokenizer = new NhtmlTokenizer(in);
      NhtmlParser parser = new NhtmlParser(tokenizer);
      // Each element may return a new base, which is passed to the next element, so target macros
      // affect everything after them.
      for(Elem elem; (elem=parser.next()) != null;)
      {
        base = elem.write(root, base, out);
      }
      // Flushes the output but leaves it open; the caller owns it.
      out.flush();
    }
    finally
    {
      try { in.close(); } catch (Exception e) {}
    }
  }

  /**
   * Parse and dump the tokens for debugging
   */
  public void tokenize() throws Exception
  {
    // Debug-only dump to stdout; unlike write, this never closes the stream.
    BufferedInputStream in = new BufferedInputStream(file.getInputStream());
    NhtmlTokenizer tokenizer = new NhtmlTokenizer(in);
    Token t;
    while ((t=tokenizer.nextToken()).getTokenType() != Token.EOF)
    {
      System.out.println(t);
    }
    // Prints the final EOF token, which the loop leaves out.
    System.out.println(t);
  }
      
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Create a generator for the given file.
   */
  public NhtmlGen(BNhtmlFile file)
  {
    this.file = file;
  }
  
  private BNhtmlFile file;

}
