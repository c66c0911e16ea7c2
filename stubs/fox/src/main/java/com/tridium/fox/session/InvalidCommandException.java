// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

/**
 * A channel was sent a command that it does not know.
 */
public class InvalidCommandException
  extends Exception
{
  public InvalidCommandException(String command)
  {
    super("Invalid command: " + command);
  }
}
