package javax.baja.web;

/**
 * LoginState is a result object holding a login state
 * code and optional associated data.
 */

public class LoginState
{
  /**
   * Data is null here; use the two-argument form when a state carries a payload.
   */
  public static LoginState make(int state) { return new LoginState(state, null); }
  public static LoginState make(int state, Object data) { return new LoginState(state, data); }

  public int getState() { return state; }
  public Object getData() { return data; }

  /**
   * Instances are immutable; only the static make methods create them.
   */
  private LoginState(int state, Object data) { this.state = state; this.data = data; }

  private int state;
  private Object data;
}
