package com.tridium.platCcn;

/**
 * Implemented by definitions whose pid can be set.
 */
public interface CcnDefSettablePid
{
  /**
   * Lets the lower layer store a pid on a definition after it has been built.
   */
  public void setPid(byte pid);
}
