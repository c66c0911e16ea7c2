package com.tridium.nhtml;

import java.io.IOException;

import javax.baja.nre.util.Array;

/**
 * NhtmlParser is a top down parser for nhtml.  The parser
 * doesn't really do a whole lot except derive a stream of
 * Elem objects from the token stream.  Elems may be text
 * elements or macro elements.
 */
public class NhtmlParser
{
  /**
   * Construct with a tokenizer.
   */
  public NhtmlParser(NhtmlTokenizer in)
  {
    this.tokens = in;
  }

  /**
   * Read the next element.
   */
  public Elem next()
    throws IOException
  {
    // The tokenizer already merges adjacent text tokens into one.
    Token t = tokens.nextToken();

    if (t.isEof())
      return null;

    if (t.isText())
      return new TextElem(t.getLex());

    if (t.isCommentStart())
    {
      Elem m = checkMacro();
      if (m instanceof BlockMacro)
      {
        Class[] terms = ((BlockMacro)m).getTerminators();
        Array temp = new Array(Elem.class, 8);
        Elem kid = null;

        // Recurses, so nested blocks are fully parsed before their parent sees them. Reaching EOF
        // first returns null.
        while((kid = next()) != null && !is(kid, terms))
          temp.add(kid);

        if (kid == null) throw new IllegalStateException("Expecting end macro element.");

        ((BlockMacro)m).setChildElems((Elem[])temp.trim());

        return m;
      }
      else
      {
        return m;
      }
    }

    return new TextElem(t.getLex());

  }

  private final boolean is(Object obj, Class[] classes)
  {
    for (int i=0; i<classes.length; ++i)
      if (classes[i].isInstance(obj))
        return true;
    return false;
  }



  /**
   * Check for a macro elem.  If none then return a
   * text elem equal to the html comment start.
   */
  public Elem checkMacro()
    throws IOException
  {
    Elem elem = null;
    Token  t = tokens.nextToken();
    if (t.isText())
    {
      // Only a comment whose first text starts with '#' is a macro; any other comment passes
      // through as text.
      if (t.getLex().charAt(0) == '#')
      {
        tokens.push(t);
        elem = macro();
        t = tokens.nextToken();
        // A macro must close its comment right after the macro text.
        if (!t.isCommentEnd())
          throw new IllegalStateException("Expecting commend end.");
      }
      else
      {
        // Not a macro, back peddle...
        tokens.push(t);
        // The consumed "<!--" is re-emitted as text, so plain comments survive unchanged.
        elem = new TextElem(Token.commentStart.getLex());
      }
    }
    else
    {
      // Not a macro, back peddle...
      tokens.push(t);
      elem = new TextElem(Token.commentStart.getLex());
    }

    return elem;
  }

  /**
   * Parse out a macro of the form
   * <!-- #macroName -->
   */
  public Elem macro()
    throws IOException
  {
    Token  t = tokens.nextToken();
    if (!t.isText())
      throw new IllegalStateException("Expecting macro text.");

    String name = null;
    String param = null;
    String macroText = t.getLex();

    // Text before the first space is the name and the rest is the parameter. "#foreach items"
    // gives name "foreach" and param "items".
    int idx = macroText.indexOf(' ');
    if (idx == -1)
    {
      name = macroText.substring(1);
      param = "";
    }
    else
    {
      name  = macroText.substring(1, idx);
      param = macroText.substring(idx+1);
    }

    if (name.equals("format"))
    {
      return new FormatMacro(param);
    }
    else if (name.equals("tformat"))
    {
      return new TFormatMacro(param);
    }
    else if (name.equals("foreach"))
    {
      return new ForEachMacro(param);
    }
    else if (name.equals("if"))
    {
      return new IfMacro(param);
    }
    else if (name.equals("iftarget"))
    {
      return new IfTargetMacro(param);
    }
    else if (name.equals("elseif"))
    {
      return new ElseIfMacro(param);
    }
    else if (name.equals("else"))
    {
      return new ElseMacro(param);
    }
    else if (name.equals("next"))
    {
      return new NextMacro();
    }
    else if (name.equals("end"))
    {
      return new EndMacro();
    }
    else if (name.equals("global"))
    {
      return new GlobalMacro(param);
    }
    else if (name.equals("target"))
    {
      return new TargetMacro(param);
    }
    else if (name.equals("scope"))
    {
      return new ScopeMacro(param);
    }
    else if (name.equals("include"))
    {
      return new IncludeMacro(param);
    }
    else
    {
      // An unrecognised name keeps the whole text, including '#'.
      return new UnknownMacro(macroText);
    }
  }

  private NhtmlTokenizer tokens;
}
