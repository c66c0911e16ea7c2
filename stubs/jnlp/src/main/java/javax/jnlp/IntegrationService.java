// Stands in for a part this project does not ship: the Web Start services API (javax.jnlp).
package javax.jnlp;

/**
 * IntegrationService integrates a launched application with the desktop (shortcuts, file
 * associations); the shell only looks it up.
 */
public interface IntegrationService
{
}
