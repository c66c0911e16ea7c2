/*
 * Writes its stored text to the output as is and returns the base target unchanged for the next
 * element.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
  * TextElem
  */
public class TextElem 
  extends Elem
{

  public OrdTarget write(Object root, OrdTarget base, PrintWriter out)
  {
    out.write(text);
    return base;
  }
 
  public TextElem(String text)
  {
    this.text = text;
  }
  
  private String text;
  
}
