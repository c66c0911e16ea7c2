package javax.baja.ui;

import com.tridium.ui.UiEnv;

import java.lang.reflect.Method;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.commands.HyperlinkCommand;
import javax.baja.ui.enums.BDegradeBehavior;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BConverter;
import javax.baja.util.BFormat;

/**
 * BValueBinding binds widget properties to the value of its
 * target through converters, and adds status, hyperlink and
 * popup menu handling.
 */
public class BValueBinding
    extends BBinding
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>hyperlink</code> property.
   */
  public static final Property hyperlink = newProperty(0, BOrd.NULL, null);

  public BOrd getHyperlink() { return (BOrd)get(hyperlink); }
  public void setHyperlink(BOrd v) { set(hyperlink, v, null); }

  /**
   * Slot for the <code>summary</code> property.
   */
  public static final Property summary = newProperty(0, BFormat.make("%displayName?typeDisplayName% = %.%"), null);

  public BFormat getSummary() { return (BFormat)get(summary); }
  public void setSummary(BFormat v) { set(summary, v, null); }

  /**
   * Slot for the <code>popupEnabled</code> property.
   */
  public static final Property popupEnabled = newProperty(0, true, null);

  public boolean getPopupEnabled() { return getBoolean(popupEnabled); }
  public void setPopupEnabled(boolean v) { setBoolean(popupEnabled, v, null); }

  /**
   * Slot for the <code>degradeBehavior</code> property: what becomes of the
   * widget while the binding is not bound (left as is, disabled or hidden).
   */
  public static final Property degradeBehavior = newProperty(0, BDegradeBehavior.none, null);

  public BDegradeBehavior getDegradeBehavior() { return (BDegradeBehavior)get(degradeBehavior); }
  public void setDegradeBehavior(BDegradeBehavior v) { set(degradeBehavior, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>updateStatus</code> action.
   */
  public static final Action updateStatus = newAction(4, null);

  public void updateStatus() { invoke(updateStatus, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Returns <code>TYPE</code>.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValueBinding.class);

////////////////////////////////////////////////////////////////
// Binding
////////////////////////////////////////////////////////////////

  public void targetChanged()
  {
    super.targetChanged();
    // The cached summary belongs to the old target, so it is cleared here and rebuilt on the next
    // status update.
    toSummary = null;
  }

  /**
   * Returns null unless the slot of the same name on this binding holds a converter; a null result
   * leaves the widget property as it is.
   */
  public BValue getOnWidget(Property prop)
  {
    BValue raw = get(prop.getName());
    if (!(raw instanceof BConverter)) return null;
    BConverter conv = (BConverter)raw;

    try
    {
      // convert the target value to a new value of the property's type
      BObject obj = get();
      // A fresh copy of the property default is the template the converter fills in, so the result
      // has the property's type and the shared default is never altered.
      BValue target = prop.getDefaultValue().newCopy();

      // if we can get the component, pass its nav ord on to the value
      BOrd synch = null;
      OrdTarget orig = getTarget();
      if (orig != null)
      {
        BComponent comp = getTarget().getComponent();
        if (comp != null) synch = comp.getNavOrd();
      }

      // Only a non-null nav ord of the target component is passed on to the value; when the target
      // is unresolved or has no component, the value goes to the converter unchanged.
      if (synch != null) obj.fw(205, synch, null, null, null);

      // try to make the fancy value
      obj = conv.convert(obj, target, getTarget());

      // turn escaped newlines into real ones
      if (obj instanceof BString)
        obj = BString.make(
          TextUtil.replace(
            obj.toString(), "\\n", "\n"));

      // handle it
      return (BValue)obj;
    }
    catch(Exception e)
    {
      // don't dump same exception repeatedly
      if (lastGetOnWidgetException != null &&
          lastGetOnWidgetException.getClass() == e.getClass())
        return null;
      else
      {
        System.out.println("WARNING: " + conv.getType().getTypeName() + " " +
          "cannot convert " + getWidget().getName() + "." + prop.getName());
        System.out.println("  " + e);
        lastGetOnWidgetException = e;
      }
    }

    // default...do nothing
    return null;
  }

  public void changedOnWidget(Property prop, Context cx)
  {
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public boolean invokedOnWidget(Action action, BValue arg, Context cx)
  {
    return super.invokedOnWidget(action, arg, cx);
  }

  public boolean firedOnWidget(Topic topic, BValue arg, Context cx)
  {
    if (arg instanceof BMouseEvent)
    {
      return handleMouseEvent((BMouseEvent)arg);
    }
    else
    {
      return super.firedOnWidget(topic, arg, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /**
   * Update the shell's status bar.
   */
  public void doUpdateStatus()
  {
    // if not over, make sure updater is shutdown
    if (!isOver)
    {
      if (shellUpdateTicket != null && !shellUpdateTicket.isExpired())
      { shellUpdateTicket.cancel(); }
      return;
    }

    // we are still over, so go ahead and re-update
    BWidgetShell shell = getShell();
    if (shell != null) { shell.showStatus(toShowStatus()); }
  }

////////////////////////////////////////////////////////////////
// Popup
////////////////////////////////////////////////////////////////

  boolean handleMouseEvent(BMouseEvent event)
  {
    // press, release, enter and exit
    switch(event.getId())
    {
      case 501:  return pressed(event);
      case 502:  return released(event);
      case 504:  return entered(event);
      case 505:  return exited(event);
      default:   return false;
    }
  }

  boolean entered(BMouseEvent event)
  {
    BWidgetShell shell = getShell();
    isOver = true;

    // start updater
    if (shellUpdateTicket == null || shellUpdateTicket.isExpired())
    { shellUpdateTicket = Clock.schedulePeriodically(this, BRelTime.makeSeconds(1), updateStatus, null); }

    // update shell status
    if (shell != null)
    {
      shell.showStatus(toShowStatus());

      // set cursor to hand if we have a link and a mouse
      if (getHyperlink().isNull() || !(UiEnv.get().hasMouse()))
      { restoreCursor = null; }
      else
      { restoreCursor = getWidget().setMouseCursor(MouseCursor.hand); }
    }

    return true;
  }

  boolean exited(BMouseEvent event)
  {
    BWidgetShell shell = getShell();
    isOver = false;

    // shutdown updater
    if (shellUpdateTicket != null && !shellUpdateTicket.isExpired())
    { shellUpdateTicket.cancel(); }

    // clear status
    if (shell != null) { shell.showStatus(""); }

    // restore cursor
    if (restoreCursor != null)
    { getWidget().setMouseCursor(restoreCursor); }

    return true;
  }

  boolean pressed(BMouseEvent event)
  {
    if (isPopupTrigger(event))
    {
      BMenu menu = getMenu();
      if (menu != null) return popup(event, menu);
    }

    return false;
  }

  boolean released(BMouseEvent event)
  {
    // trigger hyperlink, but without a mouse a release
    // may also count as a popup trigger
    if (isPopupTrigger(event))
    {
      BMenu menu = getMenu();
      if (menu != null) return popup(event, menu);

      // don't trigger link
      if (UiEnv.get().hasMouse()) return false;
    }

    // follow the hyperlink if there is one
    if (isOver && !getHyperlink().isNull())
    {
      BOrd ord = getHyperlink();
      BWidgetShell shell = getShell();
      if (shell instanceof BIHyperlinkShell)
      {
        BIHyperlinkShell sh = (BIHyperlinkShell)shell;
        sh.hyperlink(new HyperlinkInfo(ord, event));
      }
      return true;
    }

    // don't consume
    return false;
  }

  /**
   * Returns null when popups are disabled, the binding is unbound, the target has no component,
   * the menu utility cannot be loaded or called, or the resulting menu is disabled.
   */
  BMenu getMenu()
  {
    // disabled
    if (!getPopupEnabled()) return null;

    // not bound
    if (!isBound()) return null;

    // no component
    BComponent comp = getTarget().getComponent();
    if (comp == null) return null;

    // make menu of actions
    try
    {
      // load the workbench menu utility by reflection
      Class navMenuUtil = Sys.loadClass(
        "workbench", "javax.baja.workbench.nav.menu.NavMenuUtil");
      Method m = navMenuUtil.getMethod(
        "makeActionsMenu",
        new Class[] {
          widgetClass == null ?
            (widgetClass = classForName("javax.baja.ui.BWidget")) : widgetClass,
          componentClass == null ? (componentClass = classForName("javax.baja.sys.BComponent")) : componentClass});
      BMenu menu = (BMenu)m.invoke(null, new Object[] {getWidget(), comp});

      // return the menu or nothing if disabled
      return menu.isEnabled() ? menu : null;
    }
    catch(Exception e) { e.printStackTrace(); return null; }
  }

  boolean popup(BMouseEvent event, BMenu menu)
  {
    // put a hyperlink command at the top if needed
    if (addLinkCommand())
    {
      menu.add("hyperlink", new HyperlinkCommand(getWidget(),
        UiLexicon.bajaui.getText("hyperlinkTo"), getHyperlink()));
      menu.add("hyperlinkSep", new BSeparator());
      // The separator goes to the top first and the link after it, leaving the link first with the
      // separator beneath.
      menu.reorderToTop(menu.getProperty("hyperlinkSep"));
      menu.reorderToTop(menu.getProperty("hyperlink"));
    }
    menu.open(getWidget(), event.getX(), event.getY());
    return true;
  }

  boolean isPopupTrigger(BMouseEvent event)
  {
    BWidget widget = getWidget();
    boolean popup = event.isPopupTrigger();

    // buttons only use the native popup trigger
    if (widget instanceof BAbstractButton)
      return popup;
    else
      return popup || !UiEnv.get().hasMouse();
  }

  /**
   * The link command is added only for an input with no mouse, a non-null hyperlink and a widget
   * that is not a button; with a mouse the link is followed by clicking.
   */
  boolean addLinkCommand()
  {
    boolean res = true;
    res &= !UiEnv.get().hasMouse();
    res &= !getHyperlink().isNull();
    res &= !(
      getWidget() instanceof BAbstractButton);
    return res;
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  String toShowStatus()
  {
    String summary = toSummary();
    BOrd link = getHyperlink();
    // For example a summary "Temp = 72" with a hyperlink shows as "Link to " followed by the ord,
    // then " | Temp = 72".
    return link.isNull() ? summary :
      ("Link to " + link + " | " + summary);
  }

  String toSummary()
  {
    // Cached until the target changes; a failed format is cached as an empty string, so the stack
    // trace is printed only once per target.
    if (toSummary == null)
    {
      try
      {
        toSummary = isBound() ? getSummary().format(get()) : "";
      }
      catch(Exception e)
      {
        e.printStackTrace();
        toSummary = "";
      }
    }
    return toSummary;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  static Class classForName(String type)
  {
    try
    {
      return Class.forName(type);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class here is a fatal linkage problem, so the checked exception is rethrown as
      // an error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  Clock.Ticket shellUpdateTicket;
  boolean isOver;
  MouseCursor restoreCursor;
  String toSummary = null;
  Exception lastGetOnWidgetException;

  static Class widgetClass;
  static Class componentClass;

}
