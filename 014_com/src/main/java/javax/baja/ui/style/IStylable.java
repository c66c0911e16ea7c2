package javax.baja.ui.style;

/**
 * Something that a style sheet can select: an id, a space separated
 * list of style classes and the selector of its kind.
 */
public interface IStylable
{
  String getStyleId();

  String getStyleClasses();

  void setStyleClasses(String styleClasses);

  /**
   * The selector for the kind of object, such as "pane" or "table".
   */
  String getStyleSelector();
}
