package javax.baja.naming;

/**
 * A Baja OrdQuery models an ord scheme and query 
 * string as done within {@link javax.baja.naming.BOrd BOrd}.
 *
 * @see BOrd
 */
public interface OrdQuery
{
  /**                  
   * Get the scheme of this query.
   */  
  public String getScheme();

  /**
   * Get the body of this query.
   */
  public String getBody();
      
  /**
   * Return true if this query represents a syntactic
   * host.
   */
  public boolean isHost();       
         
  /**
   * Return true if this query represents a syntactic
   * session.
   */
  public boolean isSession();      
               
  /**
   * This method is used to normalize an OrdQuery
   * within the query list at the given index.
   */
  public void normalize(OrdQueryList base, int i);

  /**
   * BOrd string representation.
   */
  public String toString();
}
