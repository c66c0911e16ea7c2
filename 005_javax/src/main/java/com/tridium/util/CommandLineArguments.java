package com.tridium.util;

import java.util.Vector;

/**
* Utility for parsing command line arguments into parameters and options
*/
public class CommandLineArguments
{
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
  
  public final String[] parameters;
  public final String[] options;
  public final String[] optionValues;
  
  ///////////////////////////////////////////////////////////////
  // Options
  ///////////////////////////////////////////////////////////////
  
  public boolean hasHelpOption()
  {
    if (hasOption("?")) return true;
    if (hasOption("help")) return true;
    if (hasOption("usage")) return true;
    return false;
  }
  
  /**
   * Does option specific option exist?
   *
   * @param name The name of the option (which should not include the
   *             optional dash, e.g. "foo", not "-foo"). This is
   *             case sensitive.
   */
  public boolean hasOption(String name)
  {
    // Names are matched exactly, so "Help" does not match "help".
    for(int i = 0; i < options.length; ++i)
      if(options[i].equals(name)) return true;

    return false;
  }

  /**
   * Get a specific option associated with the option.
   *
   * @param name The name of the option (which should not include the
   *             optional dash, e.g. "foo", not "-foo"). This is
   *             case sensitive.
   * @return null if the option does not exist or is not
   * associated with a value, otherwise the string value associated with
   * the option.
   */
  public String getOption(String name)
  {
    return getOption(name, null);
  }

  /**
   * Get a specific option associated with the option.
   *
   * @param name The name of the option (which should not include the
   *             optional dash, e.g. "foo", not "-foo"). This is
   *             case sensitive.
   * @param defaultValue Returned if the option does not exist.
   * @return If the option exists and it has a value, then return that value 
   * (possibly the empty string). Otherwise return defaultValue.
   */
  public String getOption(String name, String defaultValue)
  {
    for(int i = 0; i < options.length; ++i)
      if(options[i].equals(name))
        return optionValues[i] != null? optionValues[i] : defaultValue;

    return defaultValue;
  }

  /**
   * Treat a specific option as an integer.
   *
   * @param name The name of the option (which should not include the
   *             optional dash, e.g. "foo", not "-foo"). This is
   *             case sensitive.
   * @param defaultValue Returned if the option does not exist.
   * @return Function parses the value of the given option as a number and
   * returns it. If the option is not found, then it returns defaultValue.
   */
  public int getIntOption(String name, int defaultValue)
  {
    for(int i = 0; i < options.length; ++i)
      if(options[i].equals(name)) return Integer.parseInt(optionValues[i]);

    return defaultValue;
  }

  /**
   * Dump the arguments to standard output.
   */
  public void dump()
  {
    for(int i = 0; i < parameters.length; ++i)
      System.out.println(parameters[i] + " [" + i + ']');

    for(int i = 0; i < options.length; ++i)
    {
      if(optionValues[i] == null)
        System.out.println("-" + options[i]);
      else
        System.out.println("-" + options[i] + ':' + optionValues[i]);
    }
  }

  /**
   * Test main
   */
  public static void main(String args[])
  {
    new CommandLineArguments(args).dump();
  }
  
  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public CommandLineArguments(String[] args)
  {
    Vector parameterBuffer = new Vector();
    Vector optionBuffer = new Vector();
    Vector optionValueBuffer = new Vector();
    
    // Parse arguments into options and parameters
    for(int i = 0; i < args.length; ++i)
    {
      String s = args[i];
      // A lone "-" is taken as a parameter, not an option.
      if((s.length() > 1) && (s.charAt(0) == '-'))
      {
        s = s.substring(1);
        int colon = s.indexOf(':');
        // Only a colon after at least one name character splits name and value; "-a:b" gives
        // option a with value b, while "-:x" keeps ":x" as the option name.
        if(colon > 0)
        {
          optionBuffer.addElement(s.substring(0, colon));
          optionValueBuffer.addElement(s.substring(colon + 1));
        }
        else
        {
          optionBuffer.addElement(s);
          // A null value is stored for options without a colon so optionValues stays index-aligned
          // with options.
          optionValueBuffer.addElement(null);
        }
      }
      else
      {
        parameterBuffer.addElement(s);
      }
    }
    
    // Store results in fixed arrays
    parameters = new String[parameterBuffer.size()];
    parameterBuffer.copyInto(parameters);
    
    options = new String[optionBuffer.size()];
    optionBuffer.copyInto(options);
    
    optionValues = new String[optionValueBuffer.size()];
    optionValueBuffer.copyInto(optionValues);
  }
}
