/*
 * Splits a byte stream into tokens: text, a comment start for "<!--", a comment end for "-->", and
 * end of input. A small int stack lets the recognizers push back a character that does not
 * continue a delimiter. A token stack lets callers such as the parser push a whole token back to
 * read again. Consecutive tokens of type 5 are merged into one.
 */
package com.tridium.nhtml;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * NhtmlTokenizer splits a stream into text and html comment tokens.
 */
public class NhtmlTokenizer
{
  /**
   * Construct with a base stream.
   */
  public NhtmlTokenizer(InputStream in)
  {
    this.in           = new CharInput(in);
    this.tokenStack   = new Stack();
  }

  /**
   * Parse out the next token.
   */
  public Token nextToken()
    throws IOException
  {
    Token token = null;
    // Pushed-back tokens are returned before any new characters are read.
    if (!tokenStack.empty())
    {
      // Get a token off the stack...
      token = (Token)tokenStack.pop();
    }
    else
    {
      int ch = in.read();

      if (ch == -1)
        return Token.eof;

      switch (ch)
      {
        case '<':
          token = startComment1();
          break;

        case '-':
          token = endComment1();
          break;

        default:
          in.push(ch);
          token = text();
      }
    }

    // Following tokens of type 5 are merged in through recursive reads. The first token of another
    // type is pushed back, so the next call returns it.
    if (token.getTokenType() == 5)
    {
      // Collapse multiple text tokens to one...
      Token t = nextToken();
      while (t.getTokenType() == 5)
      {
        token.mergeText(t);
        t = nextToken();
      }
      if (t.getTokenType() != 5)
        tokenStack.push(t);
    }

    return token;
  }

  /**
   * Push a token onto the token stack.
   * This token is then read before reading
   * characters from the stream.
   */
  public void push(Token token)
  {
    tokenStack.push(token);
  }

  /**
   * Each step consumes one more character of "<!--". On a mismatch the character is put back and
   * the prefix read so far comes back as text; for example, "<!x" gives text "<!" and x is read
   * again.
   */
  private final Token startComment1()
    throws IOException
  {
    int ch = in.read();
    if (ch == '!')
      return startComment2();
    // End of input is not pushed back, so the next read reports it again.
    if (ch != -1)
      in.push(ch);
    return Token.text("<");
  }

  private final Token startComment2()
    throws IOException
  {
    int ch = in.read();
    if (ch == '-')
      return startComment3();
    if (ch != -1)
      in.push(ch);
    return Token.text("<!");
  }

  private final Token startComment3()
    throws IOException
  {
    int ch = in.read();
    if (ch == '-')
      return Token.commentStart;
    if (ch != -1)
      in.push(ch);
    return Token.text("<!-");
  }

  private final Token endComment1()
    throws IOException
  {
    int ch = in.read();
    if (ch == '-')
      return endComment2();
    if (ch != -1)
      in.push(ch);
    return Token.text("-");
  }

  private final Token endComment2()
    throws IOException
  {
    int ch = in.read();
    if (ch == '>')
      return Token.commentEnd;
    if (ch != -1)
      in.push(ch);
    return Token.text("--");
  }

  private final Token text()
    throws IOException
  {
    StringBuffer buf = new StringBuffer(256);
    int ch = in.read();
    // Stops before '<' or '-' and pushes that character back, so a delimiter recognizer sees it
    // next.
    while (ch != '<' && ch != '-' && ch != -1)
    {
      buf.append((char)ch);
      ch = in.read();
    }
    if (ch != -1)
      in.push(ch);

    return Token.text(buf.toString());
  }


  /**
   * CharInput represents an input buffer for a char stream.
   */
  private class CharInput
  {
    public CharInput(InputStream in)
    {
      this.in = in;
      this.stack = new CharStack();
    }

    public int read()
      throws IOException
    {
      // Pushed-back characters come first, in last-in first-out order.
      if (!stack.isEmpty())
        return stack.pop();
      else
        return in.read();
    }

    public void push(int ch)
    {
      stack.push(ch);
    }

    private InputStream in;
    private CharStack stack;
  }

  /**
   * Internal stack of characters...
   */
  private class CharStack
  {
    public CharStack()
    {
      buf  = new int[8];
      size = 0;
    }

    public boolean isEmpty()
    {
      return size==0;
    }

    /**
     * Doubles capacity when full; for example, the ninth push grows the buffer from 8 slots to 16.
     */
    public void push(int ch)
    {
      if (size==buf.length)
      {
        int[] b = new int[buf.length*2];
        System.arraycopy(buf, 0, b, 0, buf.length);
        buf = b;
      }
      buf[size++] = ch;
    }

    public int pop()
    {
      if (size==0) throw new EmptyStackException();
      return buf[--size];
    }

    private int[] buf;
    private int size;
  }

  private CharInput in;
  private Stack     tokenStack;

}
