package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * A transaction is a SyncBuffer which also serves as
 * a Context. Changes recorded into it are applied to
 * its component space when it is committed.
 */
public abstract class Transaction extends SyncBuffer implements Context
{
  /**
   * Start a new transaction in the component space of a {@link BComponent}.
   *
   * @param cx is the Context to base this new transaction on.
   */
  public static Context start(BComponent comp, Context cx)
  {
    BComponentSpace space = comp.getComponentSpace();
    // A component outside any space gets the caller's context back unchanged, so no changes are
    // recorded.
    if (space != null)
       return space.newTransaction(cx);
    return cx;
  }

  /**
   * End a transactions and commit the changes.
   */
  public static void end(BComponent comp, Context cx)
    throws Exception
  {
    // Only a Transaction context commits; any other context makes end a no-op, matching start
    // returning a plain context.
    if (cx instanceof Transaction)
    {
      Transaction txt = (Transaction) cx;
      // Committing with the base context keeps the transaction itself from becoming the context of
      // its own ops.
      txt.commit(txt.baseContext);
    }
  }

  /**
   * Get the base Context this transaction wraps.
   */
  public Context getBase()
  {
    return baseContext;
  }

  /**
   * Get the logged in user.
   */
  public BUser getUser()
  {
    return baseContext.getUser();
  }

  /**
   * Get the facets.
   */
  public BFacets getFacets()
  {
    return baseContext.getFacets();
  }

  /**
   * Get a facet value.
   */
  public BObject getFacet(String key)
  {
    return baseContext.getFacet(key);
  }

  public String getLanguage()
  {
    return baseContext.getLanguage();
  }


  ///////////////////////////////////////////////////////////////
  //
  ///////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  protected Transaction(BComponentSpace space, Context baseContext)
  {
    // Transactions never coalesce, so every recorded set keeps its value and its full property
    // path.
    super(space, false);
    // A transaction cannot wrap another transaction.
    if (baseContext instanceof Transaction)
      throw new IllegalStateException("Nested transactions not supported");
    // A null base context becomes an empty BasicContext, so the delegating getters never see null.
    if (baseContext == null)
      this.baseContext = new BasicContext();
    else
      this.baseContext = baseContext;
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private Context baseContext;

}
