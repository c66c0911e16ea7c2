package com.tridium.alarm.ui;

/**
 * TrayIconListener is told of the clicks on a BTrayIcon.
 */
public interface TrayIconListener
{
  /** The icon was clicked once. */
  public void onTrayIconClicked(BTrayIcon icon);

  /** The icon was double clicked. */
  public void onTrayIconDoubleClicked(BTrayIcon icon);
}
