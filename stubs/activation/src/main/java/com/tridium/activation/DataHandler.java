// Stands in for a part this project does not ship (the activation library of small platforms).
package com.tridium.activation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DataHandler holds a content object and its MIME type; writeTo writes the content's bytes
 * (a String in UTF-8, a byte[] as is).
 */
public class DataHandler
{
  public DataHandler(Object content, String contentType)
  {
    this.content = content;
    this.contentType = contentType;
  }

  public Object getContent() { return content; }

  public String getContentType() { return contentType; }

  public void writeTo(OutputStream out)
    throws IOException
  {
    if (content instanceof byte[]) out.write((byte[])content);
    else out.write(String.valueOf(content).getBytes("UTF-8"));
  }

  private final Object content;
  private final String contentType;
}
