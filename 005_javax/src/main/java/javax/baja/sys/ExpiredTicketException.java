package javax.baja.sys;

///////////////////////////////////////////////////////////////
//   ExpiredTicketException
//
///////////////////////////////////////////////////////////////

/**
  * ExpiredTicketException is a specialized BajaRuntimeException that
  * indicates a navigation operation with an expired ORD.
  *
  */
public class ExpiredTicketException extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
    * Constructor with a detail string.
    */
  public ExpiredTicketException(String msg)
  {
    // Keeps the detail message for an ORD navigation that failed because its ticket expired.
    super(msg);
  }

  /**
    * Constructor with no detail message.
    */
  public ExpiredTicketException()
  {
    // Leaves the detail message null.
    super();
  }


}
