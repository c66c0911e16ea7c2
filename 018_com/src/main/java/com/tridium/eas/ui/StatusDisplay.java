package com.tridium.eas.ui;

/**
 * StatusDisplay defines the ability to display status
 * string in a stable location.
 *
 */
public interface StatusDisplay
{
  /**
   * Set a status informational message for GUI
   */
  public void setStatus(String message);
  
  /**
   * Clear any status informational message for the GUI.
   */
  public void clearStatus();
}
