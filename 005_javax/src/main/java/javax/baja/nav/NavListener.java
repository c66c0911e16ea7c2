package javax.baja.nav;

/**
 * NavListener receives the NavEvents fired through BNavRoot
 * when nodes of the nav tree are added, removed, renamed,
 * reordered, replaced or recategorized.
 *
 * @see BNavRoot#addNavListener
 */
public interface NavListener
{
  /**
   * Called once for each event fired through BNavRoot.
   */
  public void navEvent(NavEvent event);
}
