/*
 * Declares three ways to open a URL or in-memory report bytes.
 */
package com.tridium.eas.ui;

public interface NavigationManager
{
  public void open(String url);
  
  public void open(String url, String name);
  
  public void open(byte[] report, String appPath, String appName, String reportName);
}
