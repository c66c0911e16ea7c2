/*
 * Wraps a single content widget, an empty label by default, that always fills this widget and
 * decides its preferred size. It also keeps a local read-only flag, a modified topic for change
 * events, and a lookup that climbs the parent chain to the enclosing schedule view.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

public class BAbstractScheduleWidget   extends BWidget
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Property "content"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code content} property.
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#getContent
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#setContent
   */
  public static final Property content = newProperty(0, new BLabel(""), null);

  /**
   * Get the {@code content} property.
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#content
   */
  public BWidget getContent() { return (BWidget)get(content); }

  /**
   * Set the {@code content} property.
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#content
   */
  public void setContent(BWidget v) { set(content, v, null); }

//////////////////////////////////////////////////////////////////
// Topic "modified"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code modified} topic.
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#fireModified
   */
  public static final Topic modified = newTopic(0, null);

  /**
   * Fire an event for the {@code modified} topic.
   * @see com.tridium.schedule.ui.BAbstractScheduleWidget#modified
   */
  public void fireModified(BValue event) { fire(modified, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractScheduleWidget.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////    
  boolean readonly = false;
  public BAbstractScheduleWidget()
  {
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // The content computes its own preferred size first, so the values copied next are current.
    // This widget's preferred size is always exactly the content's.
    BWidget kid = getContent();
    kid.computePreferredSize();
    setPreferredSize(kid.getPreferredWidth(), kid.getPreferredHeight());
  }

  public void doLayout(BWidget[] children)
  {
    // The content is placed at this widget's origin and stretched to its full width and height.
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BAbstractScheduleView getView()
  {
    // Climbs the parents one level at a time until it reaches a schedule view. If the climb passes
    // the top of the tree, node becomes null and the next getParent call throws. The catch turns
    // that into a null result, so a widget outside any view gets null.
    BComplex node = getParent();
    while (!(node instanceof BAbstractScheduleView))
    {
      try
      {
        node = node.getParent();
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return (BAbstractScheduleView)node;
  }

  public boolean isReadonly()
  {
    // The flag is held only by this widget and changes only through setReadonly or direct writes
    // from the same package. It is not read from the enclosing view.
    return readonly;
  }

  public String lex(String key)
  {
    // Looks up text through the same Utils.lex call the schedule view's lex uses, so both resolve
    // keys the same way.
    return Utils.lex(key);
  }

  public void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
  }

}
