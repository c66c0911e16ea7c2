package com.tridium.platform.command;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.Arrays;

import javax.baja.sys.BSingleton;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for the managed commands.
 */
public abstract class BAbstractPlatformCommand
  extends BSingleton
  implements BIPlatformCommand
{
  /**
   * Default constructor.
   */
  public BAbstractPlatformCommand()
  {
  }

  /**
   * Return the Type for this Object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPlatformCommand.class);

////////////////////////////////////////////////////////////////
// Licensing
////////////////////////////////////////////////////////////////

  /**
   * Returns the vendor for the license this command falls
   * under.  Return null if this command does not require any
   * license in order to run.
   */
  public String getLicenseVendor()
  {
    // Null means no license is needed; subclasses override both vendor and feature together.
    return null;
  }

  /**
   * Returns the feature for the license this command falls
   * under.  Return null if this command does not require any
   * license in order to run.
   */
  public String getLicenseFeature()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * Utility method for prompting the user for a y or n response.
   * Returns true on y or Y, false otherwise.
   */
  protected boolean promptBoolean(String msg)
  {
    // Safe to read charAt(0) because the default filter only accepts non-empty input; end of
    // input raises an exception instead of returning null.
    String s = promptString(msg);
    return ((s.charAt(0) == 'y') || (s.charAt(0) == 'Y'));
  }

  /**
   * Call promptPasswordString(String, BAbstractPlatformCommand.Filter)
   * with a default (not null or empty) filter.
   */
  protected String promptPasswordString(String msg)
  {
    return promptPasswordString(msg, new Filter());
  }

  /**
   * Utility method for prompting the user for a password string.
   * The method blocks to read in the input string so be mindful of
   * long blocking periods.  Uses small timeslices to try to mask
   * the password on screen.  Timeslicing is imperfect and may leave
   * some password characters onscreen.
   */
  protected String promptPasswordString(String msg,
                                        Filter input)
  {
    String result = null;
    try
    {
      // result starts null, so the prompt always shows at least once and repeats until the filter
      // accepts.
      while(!input.accept(result))
      {
        System.out.print(msg);
        result = new String(getPassword(System.in));
      }
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions pass through unchanged; checked ones such as IOException are wrapped.
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    return result;
  }

  /**
   * Call promptString(String, BAbstractPlatformCommand.Filter) with
   * a default (not null or empty) filter.
   */
  protected String promptString(String msg)
  {
    return promptString(msg, new Filter());
  }

  /**
   * Utility method for prompting the user for a string.
   * The method blocks to read in the input string so be mindful of
   * long blocking periods.
   */
  protected String promptString(String msg,
                                Filter input)
  {
    String result = null;
    try
    {
      // A new reader per call may buffer bytes from System.in that a later read then misses.
      BufferedReader str = new BufferedReader(new InputStreamReader(System.in));
      while(!input.accept(result))
      {
        System.out.print(msg);
        // readLine returns null at end of input, which ends the prompt with an exception.
        result = str.readLine();
        if(result == null)
          throw new EOFException("End of input");
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    return result;
  }

  /**
   * A utiliy method for printing string strings to the console (stdout)
   *
   *@param str the string to print to stdout
   */
  protected static void println(String str)
  {
    System.out.println( str );
  }

////////////////////////////////////////////////////////////////
// MaskingThread
////////////////////////////////////////////////////////////////

  /**
   * The class attempts to mask a password by timeslicing and
   * replacing the displayed characters with a mask character
   * using "\b". Bleh.
   *
   */
  private static class MaskingThread
    extends Thread
  {
    private volatile boolean stop;
    private char echochar;

    /**
     * Constructor
     */
    public MaskingThread()
    {
      super("AbstractPlatformCommand:MaskingThread");
      initEchoChar();
      stop = true;
    }

    /**
     * The thread run loop.  Generate continuous display-masking
     * characters onto the screen.
     */
    public void run()
    {
      int priority = Thread.currentThread().getPriority();
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      try
      {
        // The flag is set in the constructor, so a stopMasking call before run starts is kept.
        while(stop)
        {
          // Backspace then a space overwrites the last echoed character about once a millisecond.
          System.out.print("\b" + echochar);
          try
          {
            // attempt to at least slow down the masking
            // prints to minimize screen 'flicker'
            Thread.sleep(1);
          }
          catch(InterruptedException ie)
          {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
      finally
      {
        // restore orig priority
        Thread.currentThread().setPriority(priority);
      }
    }

    /**
     * Stops the masking thread from running.
     */
    public void stopMasking()
    {
      this.stop = false;
    }

    /**
     * The echo char is initialized to a space so as to mask
     * the password.
     */
    private final void initEchoChar()
    {
      this.echochar = ' ';
    }

  }

  /**
   * This method prompts the user to enter a password.  The
   * characters output to the screen will be masked (though such
   * masking is imperfect).
   * <p/>
   * Use this method in conjunction with printing a prompt to the
   * screen using System.out.print:
   * <pre>
   * System.out.print("Enter your password: ");
   * char[] passwd = getPassword(System.in);
   * </pre>
   *
   *@param input   the input stream to read from
   *@return        the password as entered by the user
   */
  public static final char[] getPassword(InputStream input) throws IOException
  {
    MaskingThread et = new MaskingThread();
    // The MaskingThread is wrapped as a Runnable; it still runs on the new thread.
    Thread mask = new Thread(et);
    mask.start();

    final int INIT_PW_SIZE = 128;

    char[] lineBuffer;
    char[] buffer = lineBuffer = new char[INIT_PW_SIZE];

    int room = buffer.length;
    int offset = 0;
    int ch;

    while(true)
    {
      // Both end of input and newline end the password; neither is stored.
      switch(ch = input.read())
      {
        case -1:
          if(offset == 0)
          {
            et.stopMasking();
            throw new EOFException("End of input");
          }
        case '\n':
          break;
        case '\r':
          // CRLF or CR at end of input ends the password; any other following byte is pushed back
          // to be read next.
          int c2 = input.read();
          if((c2 == '\n') || (c2 == -1))
          {
            break;
          }
          else
          {
            // detect whether the input stream is a PB stream or not.
            if(!(input instanceof PushbackInputStream))
              input = new PushbackInputStream(input);
            ((PushbackInputStream)input).unread(c2);
          }
          // a lone '\r' is kept as part of the password
        default:
          // room counts free slots; when exhausted the buffer grows by 128, e.g. offset 128 gives
          // a 256 slot buffer with 127 free after this write.
          if(--room < 0)
          {
            buffer = new char[offset + INIT_PW_SIZE];
            room = buffer.length - offset - 1;
            System.arraycopy(lineBuffer, 0, buffer, 0, offset);
            // The old buffer is blanked so copied password characters do not linger.
            Arrays.fill(lineBuffer, ' ');
            lineBuffer = buffer;
          }
          // Each byte becomes one char, so multibyte input is not decoded.
          buffer[offset++] = (char)ch;
          continue;
      }
      break;
    }

    // stop masking
    et.stopMasking();

    char[] ret;
    if(offset == 0)
    {
      ret = new char[0];
    }
    else
    {
      ret = new char[offset];
      System.arraycopy(buffer, 0, ret, 0, offset);
    }
    // The working buffer is wiped; only the returned copy keeps the password.
    Arrays.fill(buffer, ' ');

    return ret;
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * Accepts input that is not null and not empty; subclasses may
   * override to add further checks.
   */
  public static class Filter
  {
    public boolean accept(String s)
    {
      // Null is treated as empty, so both are rejected.
      return (s = (s != null) ? s : "").length() > 0;
    }
  }
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Returns true if this command should be included in listing
   * by default.
   */
  public boolean includeInCommandListing()
  {
    return true;
  }
}
