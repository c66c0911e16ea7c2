/*
 * Renders one branch of an if/elseif/else chain. When the parser hands over the body,
 * setChildElems splits it at each elseif or else marker into blocks. Each block is paired with the
 * condition that opens it, and an else block has none. On write, blocks are tried in order, and
 * only the first whose condition resolves to true against the target is rendered. Its children are
 * passed the target each previous child returned.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.bql.BqlQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BObject;
import javax.baja.nre.util.Array;

/**
 * IfMacro writes the first block whose boolean expression
 * is true; #elseif and #else start new blocks.
 */
public class IfMacro
  extends BlockMacro
{
  public IfMacro(String param)
  {
    this.param = param;
    this.boolExpr = BqlQuery.make(param);
  }

  public void setChildElems(Elem[] children)
  {
    Array blocks = new Array(Block.class, 3);
    Array temp = new Array(Elem.class, 8);
    // Begins with the if condition. Each marker swaps in the condition of the block that follows
    // it, or null after an else.
    BqlQuery boolExpr = this.boolExpr;

    for (int i=0; i<children.length; ++i)
    {
      if (!isBlockTerminator(children[i]))
      {
        temp.add(children[i]);
      }
      else
      {
        // Example: children A, elseif C2, B, else, D give the blocks (if, [A]), (C2, [B]) and
        // (null, [D]).
        blocks.add(new Block(boolExpr, (Elem[])temp.trim()));
        temp.clear();

        if (children[i] instanceof ElseIfMacro)
          boolExpr = ((ElseIfMacro)children[i]).getBooleanExpression();
        else
          boolExpr = null;
      }
    }
    // The last block is added after the loop, so an if with no elseif or else still yields one
    // block.
    blocks.add(new Block(boolExpr, (Elem[])temp.trim()));
    this.blocks = (Block[])blocks.trim();
  }

  public boolean isBlockTerminator(Elem elem)
  {
    boolean isTerm = false;
    if (elem instanceof ElseMacro || elem instanceof ElseIfMacro)
      isTerm = true;
    return isTerm;
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    for (int i=0; i<blocks.length; ++i)
    {
      if (blocks[i].enabled(target))
      {
        // Targets changed by the children are dropped; the caller always gets back the target it
        // passed in.
        writeChildren(blocks[i].children, base, target, out);
        break;
      }
    }
    return target;
  }

  private final OrdTarget writeChildren(Elem[] children, Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    for (int i=0; i<children.length; ++i)
      target = children[i].write(base, target, out);
    return target;
  }

  private final Object eval(BObject base, OrdTarget target)
    throws Exception
  {
    System.out.println("IfMacro.eval: "+boolExpr);

    Object result = evalOnTarget(target);
    if (result == null)
      result = evalOnTarget(new OrdTarget(target, base));
    return result;
  }

  private final Object evalOnTarget(OrdTarget target)
    throws Exception
  {
    try
    {
      OrdTarget r = boolExpr.resolve(target);
      if (r == null) return null;
      System.out.println("$$$ result = "+r.get());
      return r.get();
    }
    catch (Exception e) { e.printStackTrace(); return null; }
  }

  private static class Block
  {
    public Block(BqlQuery boolExpr, Elem[] children)
    {
      this.boolExpr = boolExpr;
      this.children = children;
    }

    /**
     * A null condition (else) always passes. Otherwise the query result must be a true BIBoolean
     * or Boolean. No result, or any other type, counts as false.
     */
    public boolean enabled(OrdTarget target)
    {
      if (boolExpr == null)
        return true;
      OrdTarget r = boolExpr.resolve(target);
      if (r == null) return false;
      BObject o = r.get();
      if (o instanceof BIBoolean)
        return ((BIBoolean)o).getBoolean();
      if ((Object)o instanceof Boolean)
        return ((Boolean)(Object)o).booleanValue();
      return false;
    }

    BqlQuery boolExpr;
    Elem[] children;
  }

  private String param;
  private BqlQuery boolExpr;
  private Block[] blocks;
}
