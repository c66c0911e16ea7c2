package com.tridium.nsh;

import java.util.ArrayList;

import javax.baja.nre.util.TextUtil;

//
// Expr - Encapsulate a line of input which is intended
//        to be a command including options and arguments.
//
public class Expr
{

//////////////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Parse an input line into an command expression to execute.
   */
  public static Expr parse(NShell nsh, String nonresolvedInput)
  {
    // resolve environment variables
    if (nsh.debug) nsh.debug("Expr.parse: \"" + nonresolvedInput + "\"");

    // Variables are substituted before splitting, so a value that contains spaces becomes several
    // tokens.
    String input = resolve(nsh, nonresolvedInput);

    // split into simple strings on white space
    String[] tokens = TextUtil.split(input, ' ');

    // the zero index is the command; any tokens which start
    // with a minus sign go into the option list; all other
    // tokens will be placed into the arg list.
    ArrayList args    = new ArrayList();
    ArrayList options = new ArrayList();
    // Index 0 is the command and is never classed as an option.
    for (int i=1; i<tokens.length; ++i)
    {
      String token = tokens[i];
      // A lone "-" is kept as an argument; "-x" becomes option "x".
      if (token.length() >= 2 && token.charAt(0) == '-')
        options.add(token.substring(1));
      else
        args.add(token);
    }

    // prepare return object
    Expr e     = new Expr();
    e.string   = input;
    // Command names match case-insensitively; args and options keep their case.
    e.cmd      = TextUtil.toLowerCase(tokens[0]);
    e.args     = (String[])args.toArray(new String[args.size()]);
    e.options  = (String[])options.toArray(new String[options.size()]);

    // dump contents
    if (nsh.debug)
    {
      nsh.debug("  cmd    = " + e.cmd);
      for (int i=0; i<e.args.length; ++i)
        nsh.debug("  arg[" + i + "] = " + e.args[i]);
      for (int i=0; i<e.options.length; ++i)
        nsh.debug("  opt[" + i + "] = " + e.options[i]);
    }

    return e;
  }

  /**
   * Substitute all the environment variables in the
   * input string.
   */
  public static String resolve(NShell nsh, String str)
  {
    // Any parse failure, such as an unclosed '%', returns the partly resolved string rather than
    // throwing.
    try
    {
      int passes = 1;
      // Repeats until nothing changes, so a value may refer to other variables; a variable that
      // expands to itself plus more text never settles.
      while (true)
      {
        String x = onePassResolve(nsh, str);
        if (x.equals(str)) return str.replace("%%", "%");
        if (nsh.debug) nsh.debug("    resolve("+passes+") -> \""+x+'\"');
        str = x;
        passes++;
      }
    }
    catch (Exception e) { return str; }
  }

  /**
   * Do one pass of substitution on the specified input string.
   */
  private static final String onePassResolve(NShell nsh, String in)
  {
    StringBuffer out = new StringBuffer();
    StringBuffer varName = new StringBuffer();
    for (int i=0, size=in.length(); i<size; ++i)
    {
      char c = in.charAt(i);
      if (c == '%')
      {

        // A trailing '%' reads past the end and throws, which resolve catches.
        char next = in.charAt(++i);
        // "%%" is kept escaped here; resolve emits one literal '%' once all passes are done.
        if (next == '%')
        {
          out.append("%%");
        }
        else
        {
          varName.setLength(0);
          int j = i;
          // Reads the name up to the closing '%'; "%PATH%x" gives name "PATH" and continues at
          // 'x'.
          while ((c=in.charAt(j++)) != '%')
            varName.append(c);

          String val = nsh.getenv(varName.toString());
          // Unknown variables expand to an empty string.
          if (val == null) val = "";
          out.append(val);
          i = j-1;
        }
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  /**
   * Return if this command expression looks like it might be
   * a help command such as "?" or "help".
   */
  public boolean help()
  {
    boolean x = false;
    if (has("?") || has("help")) x = true;
    return x;
  }

  /**
   * Does this command expression have the specified option.
   */
  public boolean has(String opt)
  {
    for (int i=0; i<options.length; ++i)
      if (opt.equals(options[i])) return true;
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// State
//////////////////////////////////////////////////////////////////////////

  public String string;     // input that was parsed
  public String cmd;        // word 0
  public String[] args;     // word 1 .. N
  public String[] options;  // all word starting with minus prefix

}
