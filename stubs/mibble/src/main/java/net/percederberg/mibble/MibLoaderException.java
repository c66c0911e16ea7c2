// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * Thrown when a MIB file could not be loaded; its log holds the errors found.
 */
public class MibLoaderException extends Exception
{
  public MibLoaderException(MibLoaderLog log)
  {
    super(log.errorCount() + " MIB loader error(s)" + (log.errorCount() > 0 ? ": " + log.firstError() : ""));
    this.log = log;
  }

  public MibLoaderLog getLog() { return log; }

  private final MibLoaderLog log;
}
