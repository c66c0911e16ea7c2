package javax.baja.ui.transfer;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * Provides the action, envelope and position of a transfer.
 */
public class TransferContext
  extends BasicContext
  implements TransferConst
{
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * Get the transfer action being performed.
   */
  public int getAction()
  {
    return action;
  }

  /**
   * Return true if the action is a copy.
   */
  public boolean isCopy()
  {
    boolean result = false;
    // 16 is the copy action value, matching the check used by isCopy.
    if (action == 16)
    {
      result = true;
    }
    return result;
  }

  /**
   * Return true if the action is a move.
   */
  public boolean isMove()
  {
    boolean result = false;
    // 32 is the move action value; any other value makes both isCopy and isMove false.
    if (action == 32)
    {
      result = true;
    }
    return result;
  }

  /**
   * Get the transfer envelope.
   */
  public TransferEnvelope getEnvelope()
  {
    return envelope;
  }

  /**
   * Get the x position.
   */
  public double getX()
  {
    return x;
  }

  /**
   * Get the y position.
   */
  public double getY()
  {
    return y;
  }

  /**
   * Set the transfer action.
   */
  public void setAction(int action)
  {
    this.action = action;
  }

  /**
   * Set the paste position.
   */ 
  public void setPosition(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Return if this transfer context is triggered by a pulse 
   */
  public boolean isPulse()
  {
    return pulse;
  }

  /**
   * Set the pulse flag
   */
  public void setPulse(boolean pulse)
  {
    this.pulse = pulse;
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public TransferContext(Context parent, int action, TransferEnvelope envelope)
  {
    super(parent, null);
    this.action = action;
    this.envelope = envelope;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  int action;
  TransferEnvelope envelope;
  double x;
  double y;
  boolean pulse;

}
