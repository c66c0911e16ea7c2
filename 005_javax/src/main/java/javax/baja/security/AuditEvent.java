package javax.baja.security;

import javax.baja.sys.BAbsTime;

/**
 * AuditEvent records one change made by a user: what was done,
 * to which target and slot, the old and new values, and by whom.
 */
public class AuditEvent
{

  /**
   * Stamps the event with the current time; the other constructor keeps a time taken elsewhere.
   */
  public AuditEvent(String operation, String target, String slotName, String oldValue, String newValue, String userName)
  {
    this(BAbsTime.now(), operation, target, slotName, oldValue, newValue, userName);
  }

  public AuditEvent(BAbsTime timestamp, String operation, String target, String slotName, String oldValue, String newValue, String userName)
  {
    this.timestamp = timestamp;
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.userName = userName;
  }

  /** Time the event was made. */
  public BAbsTime getTimestamp() { return timestamp; }

  /** Operation such as "Changed", "Added" or "Invoked". */
  public String getOperation() { return operation; }

  /** Path of the target. */
  public String getTarget() { return target; }

  /** Name of the slot concerned or null. */
  public String getSlotName() { return slotName; }

  /** Value before the operation or null. */
  public String getOldValue() { return oldValue; }

  /** Value after the operation or null. */
  public String getNewValue() { return newValue; }

  /** The new value (same as getNewValue). */
  public String getValue() { return newValue; }

  /** Name of the user who did the operation. */
  public String getUserName() { return userName; }

  public String toString()
  {
    // A null slot name, old value or new value is left out with its separator, so an event with
    // only a target prints as time, user, operation and target.
    return timestamp + " " + userName + " " + operation + " " + target +
      (slotName == null ? "" : " " + slotName) +
      (oldValue == null ? "" : " old=" + oldValue) +
      (newValue == null ? "" : " new=" + newValue);
  }

  /**
   * All fields are final and set only by the constructor, so an event never changes once made.
   */
  private final BAbsTime timestamp;
  private final String operation;
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String newValue;
  private final String userName;
}
