package com.tridium.history.hx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.agent.BDynamicPxView;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxEncoder;

/**
 * BHxHistoryChartPxView is a dynamic px view built from either
 * an xml string or a widget.
 */
public class BHxHistoryChartPxView extends BDynamicPxView
{

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxHistoryChartPxView.class);

  /**
   * Default constructor.
   */
  public BHxHistoryChartPxView()
  {
    // The no-argument constructor always throws, so an instance must be built from xml or a
    // widget.
    throw new UnsupportedOperationException();
  }

  /**
   * Construction with xml string.
   */
  public BHxHistoryChartPxView(String xml)
  {
    this.xml = xml;
  }

  /**
   * Construction with a view.
   */
  public BHxHistoryChartPxView(BWidget view)
  {
    this.view = view;
  }
  
  /**
   * Generate xml for this view.
   */
  public String generateXml(Object obj, Context cx)
  {
    // A supplied xml string takes precedence, and the widget is encoded only when no xml was
    // given.
    if (xml != null) return xml;
    
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      new PxEncoder(baos).encodeDocument(view);
      return baos.toString("UTF8");
    }
    catch(IOException e)
    {
      e.printStackTrace();
      // If encoding fails, the trace is printed and null is returned in place of xml.
      return null;
    }
  }
  
  /**
   * Get the unique string that represents this view.
   */
  public String getUniqueId(OrdTarget t)
  {
    String id = t.getOrd().toString(); 
    // Everything from ";path=uid" onward is dropped, so the id depends only on the ord before it,
    // e.g. "a;b;path=uid:x" becomes "a;b".
    int i = id.indexOf(";path=uid");
    if (i != -1) id = id.substring(0, i);
    
    // remove any trailing semicolon
    if (id.charAt(id.length() - 1) == ';')
      id = id.substring(0, id.length() - 1);
    
    return id;
  }

  private String xml;
  private BWidget view;
}
