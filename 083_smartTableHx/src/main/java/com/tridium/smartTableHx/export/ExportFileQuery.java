/*
 * Holds an "exportFile" ord query body and splits it into path names that are read by depth and
 * index; normalizing shifts the query list to the host at this position.
 */
package com.tridium.smartTableHx.export;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.nre.util.TextUtil;

/**
 * ExportFileQuery is the ord query for the scheme "exportFile".
 * <p>
 * Example:  
 * 
 * new ExportFileQuery("/sampleExport.pdf")
 *
 * represents the ord "exportFile:/sampleExport.pdf" 
 *
 * 
 */
public class ExportFileQuery implements OrdQuery
{
  private String body;
  private String[] names;
  
  public ExportFileQuery(String body)
  {
    this.body = body;
    // The body must start with a slash; "/a/b.pdf" splits into names "a" and "b.pdf", so depth()
    // returns 2.
    if (!body.startsWith("/"))
      throw new BajaRuntimeException("malformed exoirt file query " + body);
    names = TextUtil.split(body.substring(1), '/');
  }
  
  public String getScheme() { return "exportFile"; }
  public boolean isHost() { return false; }
  public boolean isSession() { return false; }
  public void normalize(OrdQueryList ol, int pos) { ol.shiftToHost(pos); }

  /**
   * nameAt accepts indexes from 0 to depth() minus 1.
   */
  public int depth() { return names.length; }

  public String nameAt(int i) { return names[i]; }
 
  public String getBody() { return body; }

  public String toString() { return "exportFile:" + getBody(); }
}
