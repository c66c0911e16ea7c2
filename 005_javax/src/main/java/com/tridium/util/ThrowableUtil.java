package com.tridium.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

import javax.baja.io.BajaIOException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Localizable;
import javax.baja.xml.XException;

public class ThrowableUtil 
{          
////////////////////////////////////////////////////////////////
// RuntimeException
////////////////////////////////////////////////////////////////
  /**
   * If the throwable is a RuntimeException then return it.
   * Otherwise wrap it in a new BajaRuntimeException.
   */
  public static RuntimeException toRuntime(Throwable t)
  {
    // A RuntimeException is returned unchanged so callers can rethrow it without another wrapping
    // layer.
    if (t instanceof RuntimeException) return (RuntimeException)t;
    return new BajaRuntimeException(t);
  }

////////////////////////////////////////////////////////////////
// Inner Cause
////////////////////////////////////////////////////////////////

  /**
   * Return the wrapped cause of a known wrapping throwable,
   * or null if there is none.
   */
  public static Throwable getCause(Throwable t)
  {
    // BajaException is checked before BajaRuntimeException and the others; for a throwable of none
    // of the listed types the cause chain stops here even if getCause() would return one.
    if (t instanceof BajaException           ) return ((BajaException)t).getCause();
    if (t instanceof BajaRuntimeException    ) return ((BajaRuntimeException)t).getCause();
    if (t instanceof BajaIOException         ) return ((BajaIOException)t).getCause();
    if (t instanceof XException              ) return ((XException)t).getCause();
    // These JDK types carry their cause through their own accessors, which are read here.
    if (t instanceof InvocationTargetException)
      return ((InvocationTargetException)t).getTargetException();
    if (t instanceof ExceptionInInitializerError)
      return ((ExceptionInInitializerError)t).getException();
    return null;
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  /**
   * Return the current stack as a String.
   */
  public static String getStack()
  {
    // The new Exception captures the caller's stack; its first frames include this method and
    // dumpToString.
    return dumpToString(new Exception());
  }

  /**
   * Dump the stack trace into a string.  Default
   * max stack depth is 20.
   */
  public static String dumpToString(Throwable t)
  {
    StringWriter out = new StringWriter();
    dump(out, t, 0, DEFAULT_STACK_DEPTH);
    return out.toString();
  }

  /**
   * Dump the stack trace into a string.
   */
  public static String dumpToString(Throwable t, int maxDepth)
  {
    StringWriter out = new StringWriter();
    dump(out, t, 0, maxDepth);
    return out.toString();
  }

  /**
   * Dump the throwable to a character stream writer.
   * Default max stack depth is 20.
   */
  public static void dump(Writer out, Throwable t) 
  { 
    dump(out, t, 0, DEFAULT_STACK_DEPTH); 
  }

  /**
   * Dump the throwable to a character stream writer.
   */
  public static void dump(Writer out, Throwable t, int maxDepth) 
  { 
    dump(out, t, 0, maxDepth); 
  }

  /**
   * Dump the throwable to System.out.
   */
  public static void dump(Throwable t) 
  { 
    dump(System.out, t);
  }

  /**
   * Dump the throwable to an output stream
   */
  public static void dump(OutputStream out, Throwable t)
  {  
    try
    {   
      Writer writer = new OutputStreamWriter(out);   
   
      dump(writer, t, 0, DEFAULT_STACK_DEPTH);  
   
      // Flushing pushes the buffered text to the stream without closing it, so System.out stays
      // usable.
      writer.flush();
    }
    catch (java.io.IOException e)
    {   
      e.printStackTrace();
    }
  }

  /**
   * Implementation to dump the throwable to a character stream writer.
   */
  private static final void dump(Writer out, Throwable t, int level, int depth)
  {   
    try
    {
      // A null throwable, or a cause chain that ends, writes nothing and stops the recursion.
      if (t == null) return;

      // render the full stack trace
      StringWriter sw = new StringWriter();   
      PrintWriter pw = new PrintWriter(sw); 
      // The whole trace is rendered first, then cut to depth lines, so a depth of 0 writes nothing
      // for this throwable or any cause.
      t.printStackTrace(pw); 
      pw.flush();
      BufferedReader in = new BufferedReader(new StringReader(sw.toString()));

      // limit the stack summary size
      for (int i=0; i<depth; i++)
      {
        // read line
        String line = in.readLine();
        if (line == null) break;

        // indent 
        out.write(TextUtil.getSpaces(level*2));

        // write line
        for (int j=0, len=line.length(); j<len; j++)
        {
          char c = line.charAt(j);
          // Tabs become three spaces so nested traces stay lined up under the space indent.
          if (c == '\t')
            out.write("   ");
          else 
            out.write(c);
        }

        // new line
        out.write('\n');
      }
    
      // dump inner stack trace
      Throwable inner = getCause(t);           
      // The cause chain is followed recursively with no check for cycles; a throwable that is its
      // own cause through these accessors would recurse without end.
      if (inner != null)
        dump(out, inner, level+1, depth);
    }
    catch (java.io.IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Walk down cause hierarchy to find first Localizable.
   * If one cannot be found, then return null.
   */
  public static Localizable toLocalizable(Throwable t)
  {
    // if no exception, then no text
    if (t == null) return null;

    // if exception is localizable, then thats what we want
    if (t instanceof Localizable) return (Localizable)t;

    // recurse on inner cause
    return toLocalizable(getCause(t));
  }

  static final int DEFAULT_STACK_DEPTH = 20;
}
