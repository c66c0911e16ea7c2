package com.tridium.sys.transfer;

import com.tridium.space.BGateway;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.virtual.BVirtualGateway;

/**
 * TransferStrategy models the algorithm for a TransferAction.
 * A strategy instance is only valid for one transfer.
 *
 */
public abstract class TransferStrategy
{ 

//////////////////////////////////////////////////////////////////////////
// Action
//////////////////////////////////////////////////////////////////////////

  /**
   * Action bitmask flag to denote a "copy" action.
   */
  public static final int ACTION_COPY = 1 << 4;

  /**
   * Action bitmask flag to denote a "move" action.
   */
  public static final int ACTION_MOVE = 1 << 5;

//////////////////////////////////////////////////////////////////////////
// Parameter Names
//////////////////////////////////////////////////////////////////////////

  /**
   * Standard parameter names for strategies.
   */
  public static final String PARAM_EXACT          = "exact";
  public static final String PARAM_ORIGIN         = "origin";
  public static final String PARAM_COPY_SOURCE    = "copySource";
  public static final String PARAM_KEEP_ALL_LINKS = "keepAllLinks";
  

//////////////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////////////

  /**
   * Make a TransferStrategy instance for the given action.
   * The action should be one of the "ACTION" bitmask flags.
   * The mark must be a mark of BObjects for which the strategy
   * implementation applies.  The target must be a BObject for
   * which the strategy implementation applies.  The params may
   * be null.
   */
  public static TransferStrategy make(int action, Mark mark, BObject target, BComponent params, Context context)
  {
    if (isDebugOn())
    {
      debug("====== TransferStrategy.make ======");
      debug(" action  = " + action);
      debug(" mark    = " + mark);
      debug(" target  = " + target);
      debug(" params  = " + params);
      debug(" context = " + context);
    }

    // pre-process targets
    target = toActualTarget(target);
    // A single marked component space is replaced by its root component so it transfers like any
    // component, keeping the mark's name.
    if (mark.getValues().length == 1)
    {
      String slot = mark.getNames()[0];
      BObject first = mark.getValues()[0];
      if (first instanceof BComponentSpace)
      {
        BComponent root = ((BComponentSpace)first).getRootComponent();
        mark =  new Mark(root, slot);
      }
    }

    // make strategy from type matrix
    TransferStrategy ts = makeImpl(action, mark, target, context);
    // A null return means no strategy supports this source and target pair.
    if (ts == null) return null;

    // set common state fields
    if (isDebugOn()) debug(" class   = " + ts.getClass().getName());
    // Common state is set after construction because the strategies are built with no-argument
    // constructors.
    ts.action  = action;
    ts.mark    = mark;
    ts.target  = target;
    ts.params  = params;
    ts.context = context;

    return ts;
  }

  public static BObject toActualTarget(BObject target)
  {
    // drill gateway to gateway space
    if (target instanceof BGateway)
      target = ((BGateway)target).getGatewaySpace();

    // component space's really space root folder
    if (target instanceof BComponentSpace)
      return ((BComponentSpace)target).getRootComponent();

	// Fox file space resolves to its root directory
	if( target.getType().getTypeName().equals("FoxFileSpace") )
	{
      BFileSpace spc = (BFileSpace)target;
      BObject root = (BObject)spc.resolveFile(new FilePath("^"));
	  return root;
	}	
	
	// bog and sax files resolve to their root component
	if( target.getType().getTypeName().equals("BogFile") )
	{
		// Bog and sax files resolve to the root component inside the file, so items dropped on a
		// file land in its contents.
		BOrd bord    = BOrd.make("bog:|slot:/");
		BObject rst  = bord.get(target);
		return rst;
	}
	
	if( target.getType().getTypeName().equals("SaxFile") )
	{
		BOrd bord    = BOrd.make("sax:|slot:/");
		BObject rst  = bord.get(target);
		return rst;
	}
   
	/*
	* For a virtual gateway, load the slots of the virtual space's
	* root component so its children are available to be moved.
	*/	
	if(target instanceof BVirtualGateway)
	{
	  BVirtualGateway bg  = (BVirtualGateway)target;
		BComponentSpace bc  = bg.getVirtualSpace();
		
		// If the virtual space or its root is missing, the gateway itself is returned as the
		// target.
		if(bc != null)
		{
		  BComponent br       = bc.getRootComponent();
			
		  if(br != null)
			{
			  br.loadSlots();
			  target = br;
			}
		}
	}
    return target;
  }

  static TransferStrategy makeImpl(int action, Mark mark, BObject target, Context context)
  {
    if (target instanceof BComponent)
      return toComp(action, mark, (BComponent)target, context);
    else if (target instanceof BIFile)
      return toFile(action, mark, (BIFile)target, context);
    else
      return null;
  }

  static TransferStrategy toComp(int action, Mark mark, BComponent target, Context context)
  {
    BSpace     srcSpace  = toSpace(mark);
    BSpace     dstSpace  = target.getComponentSpace();

    // Identity comparison: only the very same space instance counts as intra-space.
    if (srcSpace == dstSpace)   // intra space
    {
      if (srcSpace instanceof RemoteTransferSpace)
        return new RemoteIntraSpace();

      // space supplied move strategy
      if (action == ACTION_MOVE)
      {
        // For intra-space moves the space supplies the strategy, which may be null, meaning no
        // strategy.
        return (TransferStrategy)srcSpace.fw(113);
      }
    }

    TransferStrategy ts = null;
    // A null source space means the marked objects are not space nodes, so a plain component copy
    // is used.
    if (srcSpace == null)
    {
      ts = new CompToComp();
    }
    else if (srcSpace instanceof BComponentSpace)
    {
      ts = (TransferStrategy)srcSpace.fw(114);
      if (ts == null) ts = new CompToComp();
    }
    else if (srcSpace instanceof BFileSpace)
    {
      ts = (TransferStrategy)srcSpace.fw(115);
      if (ts == null) ts = new FileToComp();
    }
    return ts;
  }

  static TransferStrategy toFile(int action, Mark mark, BIFile target, Context context)
  {
    BSpace src = toSpace(mark);
    if (src instanceof BFileSpace)
      return fileToFile(action, mark, target, context);
    else if (src instanceof BComponentSpace)
      return componentToFile(action, mark, target, context);
    else
      return null;
  }

  static TransferStrategy fileToFile(int action, Mark mark, BIFile target, Context context)
  {
    BFileSpace srcSpace = (BFileSpace)toSpace(mark);
    BFileSpace dstSpace = target.getFileSpace();

    if (srcSpace == dstSpace)
    {
      if (srcSpace instanceof RemoteTransferSpace)
        return new RemoteIntraSpace();

      BObject[] values = mark.getValues();
      boolean hasDir = false;
      // A single directory anywhere in the mark forces the copy-then-delete path instead of an
      // in-place move.
      for(int i=0; i<values.length && !hasDir; ++i)
      {
        if (values[i] instanceof BIFile)
        {
          hasDir = ((BIFile)values[i]).isDirectory();
        }
      }
      if (action == ACTION_MOVE && !hasDir)
        return new IntraFileSpaceMove();
    }

    return new FileToFile();
  }

  static TransferStrategy componentToFile(int action, Mark mark, BIFile target, Context context)
  {
    // Components can only be written into a directory; any other file target yields no strategy.
    if (target instanceof BDirectory)
      return new CompToBog();
    else
      return null;
  }

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the original action value
   */
  public int getAction() { return action; }

  /**
   * Return if strategy is for a copy operation
   */
  public boolean isCopy() { return action == ACTION_COPY; }

  /**
   * Return if strategy is for a move operation
   */
  public boolean isMove() { return action == ACTION_MOVE; }

  /**
   * Get the original mark
   */
  public Mark getMark() { return mark; }

  /**
   * Get the original target
   */
  public BObject getTarget() { return target; }

  /**
   * Get the original context
   */
  public Context getContext() { return context; }

  /**
   * Perform the transfer.
   */
  public abstract TransferResult transfer() throws Exception;

  /**
   * Get the parameters for the strategy; it may be null.
   */
  public BComponent getParameters() { return params; }

  /**
   * Get the parameter value with specified name or return
   * the default value if no paramter for that name was specified.
   */
  public BObject getParameter(String name, BObject defVal)
  {
    // Missing params or a missing entry both yield the default.
    if (params == null) return defVal;
    BValue val = params.get(name);
    if (val != null) return val;
    return defVal;
  }

  /**
   * Get the boolean parameter or return the default value
   * if no value is specified.
   */
  public boolean getParameter(String name, boolean defVal)
  {
    if (params == null) return defVal;
    // Throws ClassCastException if the stored value is not of the requested type; the same holds
    // for the int and String forms.
    BBoolean val = (BBoolean)params.get(name);
    if (val != null) return val.getBoolean();
    return defVal;
  }

  /**
   * Get the int parameter or return the default value
   * if no value is specified.
   */
  public int getParameter(String name, int defVal)
  {
    if (params == null) return defVal;
    BInteger val = (BInteger)params.get(name);
    if (val != null) return val.getInt();
    return defVal;
  }

  /**
   * Get the String parameter or return the default value
   * if no value is specified.
   */
  public String getParameter(String name, String defVal)
  {
    if (params == null) return defVal;
    BString val = (BString)params.get(name);
    if (val != null) return val.getString();
    return defVal;
  }

  /**
   * Get the listener for progress updates.  It may be null.
   */
  public TransferListener getListener() { return listener; }

  /**
   * Set listener for progress updates (optional).
   */
  public void setListener(TransferListener listener) { this.listener = listener; }

  /**
   * Update invoked on listener if it is not null.  Catch and
   * print any exceptions thrown by the listener.
   */
  public void updateStatus(String text)
  {
    try
    {
      // Listener failures are printed and swallowed so progress reporting can never abort a
      // transfer.
      if (listener!=null) listener.updateStatus(text);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  public static String toString(BObject obj)
  {
    try
    {
      if (obj instanceof BComponent)
      {
        BComponent c = (BComponent)obj;
        if (c.isMounted()) return c.toPathString();
      }
      // Unmounted components and other objects fall back to their type name; any exception yields
      // "error".
      return obj.getType().toString();
    }
    catch(Exception e)
    {
      return "error";
    }
  }

  public static BSpace toSpace(Mark m)
  {
    // Only the first marked value is inspected, so the mark is assumed to come from one space; an
    // empty mark throws.
    return toSpace(m.getValues()[0]);
  }

  public static BSpace toSpace(BObject val)
  {
    if (val instanceof BISpaceNode)
      return ((BISpaceNode)val).getSpace();
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Debug
//////////////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog( "sys.transfer" );

  /**
   * Debug for this library.
   */
  public static boolean isDebugOn() { return log.isTraceOn(); }

  /**
   * Debug for this library.
   */
  public static void debug(String msg)
  {
     // Writes to standard output rather than the log; only the isDebugOn check is tied to the
     // log's trace level.
     System.out.print("> ");
     System.out.println(msg);
  }

  public void dump()
  {
    debug("Transfer: " + getClass().getName());
    debug("  o action:   " + ((isMove()) ? "move" : "copy"));
    debug("  o target:   " + target);
    debug("  o mark:     " + mark);
    debug("  o context:  " + context);
    dumpExtra();
    if (params != null)
    {
      debug("  o params:");
      Property[] slots = params.getPropertiesArray();
      for(int i=0; i<slots.length; ++i)
        debug("      " + slots[i].getName() + " = " + params.get(slots[i]));
    }
    else
    {
      debug("  o params: null");
    }
  }

  protected void dumpExtra() {}

  int    action;
  BObject   target;
  Mark   mark;
  Context   context;
  BComponent   params;
  TransferListener listener;
}
