/*
 * Receives each server tag key and writes its replacement to output.
 */
package com.tridium.eas.web;

import java.io.IOException;

import javax.baja.io.HtmlWriter;

public interface TemplateCallback
{
  public void insert(HtmlWriter out, String key, Object param) throws IOException;
}
