/*
 * Holds the condition of an elseif branch and writes nothing itself. IfMacro splits its children
 * at this element and reads the stored query through getBooleanExpression.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.bql.BqlQuery;
import javax.baja.naming.OrdTarget;

/**
 * ElseIfMacro is a macro representing the <code>#elseif</code> tag.
 */
public class ElseIfMacro
  extends MacroElem
{
  public ElseIfMacro(String param)
  {
    this.param = param;
    this.boolExpr = BqlQuery.make(param);
  }

  public BqlQuery getBooleanExpression()
  {
    return boolExpr;
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    return target;
  }

  private String param;
  private BqlQuery boolExpr;

}
