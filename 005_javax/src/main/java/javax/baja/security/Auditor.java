package javax.baja.security;

/**
 * Auditor receives the audit events of a station.
 */
public interface Auditor
{
  /**
   * Record the event.
   */
  public void audit(AuditEvent event);
}
