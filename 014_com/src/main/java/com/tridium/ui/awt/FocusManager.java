/*
 * Tracks which widget inside one shell holds keyboard focus and routes AWT focus and key events to
 * it. AWT focus events toggle inFocus and save or restore the focused widget through
 * focusBeforeLoss. Key events go first to the widget that saw the press, then through Tab
 * traversal, Escape and Enter, menu accelerators and a bare Alt, and finally to the focus widget.
 * Every focus change goes through changed, which fires LOST on the old widget before GAINED on the
 * new one. The temporary focus methods rebind the shell manager and shell, remember
 * focusBeforeTemp, and set takeBack so that the next focus loss with no opposite component asks
 * for window focus again.
 */
package com.tridium.ui.awt;

import com.tridium.ui.BNiagaraWidgetApplication;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.baja.log.Log;
import javax.baja.nre.util.TextUtil;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;

/**
 * FocusManager manages the heavyweight focus logic 
 * for AwtShellManager.  It is package-private.
 */
final class FocusManager
{           
  /**
   * On gain, restores focusBeforeLoss, or else the first traversable widget after the current
   * focus. On loss, saves the current focus and clears the pressed widget.
   */
  final void process(FocusEvent event)
  {
    // notify that the user is interacting
    BNiagaraWidgetApplication.inputActivity();
    
    switch(event.getID())
    {
      // Focus Gained
      case FocusEvent.FOCUS_GAINED:
        
        // if we have a focusBeforeLoss, attempt to restore that as current focus
        inFocus = true;
        // traverse can return null when no visible, enabled, traversable widget exists, and focus
        // then ends up null.
        if (focusBeforeLoss == null)
          focusBeforeLoss = traverse(true);
          
        changed(focusBeforeLoss, true);        
        break;
        
      // Focus Lost
      case FocusEvent.FOCUS_LOST:
                  
        inFocus = false;
        // Saved so the next FOCUS_GAINED, or a requestFocus made while out of focus, decides what
        // gets focus back.
        focusBeforeLoss = focus;
        // Cleared so that a key release arriving after the loss is not sent to the widget that saw
        // the press.
        inPress = null;
                                
        // if takeBack and the opposite component is null, 
        // then take focus back immediately
        if (takeBack && ((AwtUiEnv)AwtUiEnv.get()).getOpposite(event) == null)
        {                      
          // takeBack is one-shot and set by releaseTempFocus. Here changed is not called, so the
          // current widget keeps focus while the window asks for focus again.
          takeBack = false;
          shellManager.requestFocus();
        }
        else          
        {
          // Focus went to another component, so the widget gets a temporary LOST event and focus
          // becomes null.
          changed(null, true);
        }                    
        break;                                                               
    }        
  }              
  
///////////////////////////////////////////////////////////////////////////
// Key Handling
///////////////////////////////////////////////////////////////////////////     
  
  final void process(KeyEvent event)
  {                                  
    // notify that the user is interacting
    BNiagaraWidgetApplication.inputActivity();
    
    if (log.isTraceOn()) trace("process", event);
    int id = event.getID();      
    int code = event.getKeyCode();
    
    // if the key event gets consumed by the popup, then we are done
    if (NPopup.cancel(event)) return;
                      
    // determine key press target
    BWidget target = inPress;
    // A press goes to the current focus widget and is remembered in inPress. Typed and released
    // events go to that same widget even if focus moved meanwhile, and the release clears it.
    if (id == KeyEvent.KEY_PRESSED)
    {
      target = focus;
      inPress = target;
    }
    else if (id == KeyEvent.KEY_RELEASED)
    { 
      inPress = null;            
    }
    
    // if this is debug key F12
    if (id == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_F12)
    {
      // Processing continues after the debug hook, so F12 can still reach widgets and
      // accelerators.
      shellManager.debug();
    }
    
    // handle escape key
    if (id == KeyEvent.KEY_PRESSED && code == 27 && shell instanceof BWidgetShell)
    {
      ((BWidgetShell)shell).handleEscape();
      // Escape (code 27) is handled by the shell alone and never reaches any widget.
      return;
    }
    
    // first fire key event to target
    BWidget firedTo = null;
    // A widget that consumes the event stops all later steps: Tab traversal, Enter, accelerators
    // and Alt. While ignoreUntilTabRelease is set, this early delivery is skipped, but the event
    // can still reach focus in the last step because firedTo stays null.
    if (target != null && !ignoreUntilTabRelease)
    {            
      firedTo = target;
      if (fireKeyEvent(target, event)) return;
    }
    
    // next handle TAB key traversal
    if (code == 9)
    {             
      // Shift+Tab moves backward and Tab moves forward; traversal wraps from last to first and
      // back. A typed Tab changes nothing here.
      if (id == KeyEvent.KEY_PRESSED)
      {                         
        if (event.isShiftDown())
          changed(traverse(false), false);
        else
          changed(traverse(true), false);
        // Set after focus has moved so that the new focus widget is not the early target for the
        // rest of this Tab stroke.
        ignoreUntilTabRelease = true;
      }
      else if (id == KeyEvent.KEY_RELEASED)
      {                  
        ignoreUntilTabRelease = false;
      }  
    }
    
    // handle enter key
    if (id == KeyEvent.KEY_PRESSED && code == 10 && shell instanceof BWidgetShell)
    {
      ((BWidgetShell)shell).handleEnter();
      // Enter (code 10) presses are handled by the shell. The final step also skips code 10, so no
      // Enter event of any kind reaches focus from there.
      return;
    }
    
    // next create BKeyEvent and invoke a matching accelerator
    if (id == KeyEvent.KEY_PRESSED && shell instanceof BWidgetShell)
    {
      // Converted with a null widget because it is only matched against menu accelerators.
      BKeyEvent bEvent = convert(null, event);      
      
      BActionMenuItem a = getAccelerator(bEvent);
      if (a != null) a.invokeAction();
      // Only an Alt press sets the flag, and only for a widget shell.
      onlyAltPressed = code == KeyEvent.VK_ALT;
    }    

    // next track alt key releases that only had 
    // the alt key pressed to put focus into the menu
    onlyAltPressed = onlyAltPressed && (code == KeyEvent.VK_ALT);
    // Example: Alt press sets the flag, and a following F press clears it through the line above,
    // so the later Alt release opens nothing. A plain Alt press then Alt release focuses the first
    // menu of the menu bar.
    if (id == KeyEvent.KEY_RELEASED && code == KeyEvent.VK_ALT && shell instanceof BWidgetShell && onlyAltPressed)
    {
      BWidget mb = ((BWidgetShell)shell).getMenuBar();
      if (mb instanceof BMenuBar)
      {
        BWidget[] kids = mb.getChildWidgets();
        if (kids.length > 0) ((BMenuBar)mb).focus((BMenu)kids[0]);
        // Returns whenever the menu bar is a BMenuBar, even when it has no menus, so the release
        // is not fired to focus.
        return;
      }                    
    }
    
    // lastly fire key event to current focus widget (if haven't already)            
    if (focus != null && code != 10 && focus != firedTo)
      fireKeyEvent(focus, event);      
  }        
  
  /**
   * Casts shell to BWidgetShell, so callers must check that first, as process does.
   */
  final BActionMenuItem getAccelerator(BKeyEvent event)
  {    
    BWidget mb = ((BWidgetShell)shell).getMenuBar();
    if (mb == null) return null; 
    return getAccelerator(event, mb);
  }
      
  /**
   * Depth-first search that checks each widget before its children in order. The first enabled
   * item whose non-null accelerator matches wins, so with duplicate accelerators the earlier one
   * in the menu tree is invoked.
   */
  final BActionMenuItem getAccelerator(BKeyEvent event, BWidget w)
  { 
    if (w instanceof BActionMenuItem)
    {      
      BActionMenuItem item = (BActionMenuItem)w;
      BAccelerator a = item.getAccelerator();
      if (!a.isNull() && a.isMatch(event) && item.isEnabled())
        return item;
    }
    
    BWidget[] kids = w.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      BActionMenuItem res = getAccelerator(event, kids[i]);
      if (res != null) return res;
    }
        
    return null;
  }
   
///////////////////////////////////////////////////////////////////////////
// Focus Management
///////////////////////////////////////////////////////////////////////////

  final boolean hasFocus(BWidget w) 
  { 
    boolean status = false;
    
    // Identity comparison: only the exact focused widget counts, not its ancestors.
    if (w == focus)
      status = true;
    
    return status;
  }  
  
  final BWidget getCurrentFocus()
  {
    return focus;
  }
                    
  /**
   * While the window lacks focus, the request is only queued in focusBeforeLoss and is applied on
   * the next FOCUS_GAINED.
   */
  final void requestFocus(BWidget w) 
  {                     
    // ignore if no change
    if (w == focus) return;
    
    // if in focus we need to change it now
    if (inFocus)
      changed(w, false);
      
    // if not in focus then queue up as focusBeforeLoss
    else                    
      focusBeforeLoss = w;    
  }
                              
  final void takeTempFocus(AwtShellManager shellManager) 
  {    
    // Set only on the first call, so repeated temporary grabs keep the widget focused before the
    // first one.
    if (focusBeforeTemp == null)
      focusBeforeTemp = focus;
     
    if (log.isTraceOn())
      log.trace(this + " takeTempFocus beforeTemp=" + toString(focusBeforeTemp));
              
    // Rebinding makes traversal and later key handling work on the new shell.
    this.shellManager = shellManager;
    this.shell = shellManager.getShell();                  
    
    changed(traverse(true), true);
  }
  
  final void releaseTempFocus(AwtShellManager shellManager) 
  {  
    if (log.isTraceOn())
      log.trace(this + " releaseTempFocus beforeTemp=" + toString(focusBeforeTemp));        
                
    this.shellManager = shellManager;
    this.shell = shellManager.getShell();
    
    // Restores the saved widget now, or queues it when the window is out of focus.
    requestFocus(focusBeforeTemp);      
    focusBeforeTemp = null;
    // Saved so that the focus-gain event caused by the request below restores this widget.
    focusBeforeLoss = focus;
    takeBack = true;
    this.shellManager.requestFocus();
  }
                                  
///////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////
  
  private final BKeyEvent convert(BWidget w, KeyEvent event)
  {
    // Copies id, time, modifiers, key code and key char one to one.
    return new BKeyEvent(event.getID(), w, event.getWhen(), 
                         event.getModifiers(), event.getKeyCode(), 
                         event.getKeyChar());
  }
  
  private final boolean fireKeyEvent(BWidget w, KeyEvent event)
  {    
    if (log.isTraceOn())
      log.trace(" fire on " + w + " for event"  + event);
    
    BKeyEvent bEvent = convert(w, event);
    // Kept until the next focus change, which clears it in changed.
    lastKeyEvent = bEvent;          
    w.fireKeyEvent(bEvent);                                                   
    // Consumption is copied back onto the AWT event so AWT also treats it as handled.
    if (bEvent.isConsumed()) event.consume();
    return bEvent.isConsumed();
  }
                                
  private final void changed(BWidget w, boolean temp)
  {            
    // Re-requesting the current widget fires no LOST/GAINED pair.
    if (focus == w) return;
    if (log.isTraceOn())
      log.trace(this+" changed " + toString(focus) + " -> " + toString(w));
    
    lastKeyEvent = null;
    // LOST and GAINED both fire before the field is updated, so during those handlers
    // getCurrentFocus still returns the old widget.
    if (focus != null) fireFocusEvent(LOST, focus, temp);
    if (w != null) fireFocusEvent(GAINED, w, temp);
    focus = w;                                                  
  }
  
  private final void fireFocusEvent(int id, BWidget w, boolean temp)
  {
    // A throwing focus handler is printed and swallowed, so the focus field is still updated.
    try
    {                
      w.fireFocusEvent(new BFocusEvent(id, w, temp));
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }    
  }  
  
  /**
   * Example: traversable widgets A, B, C in tree order with focus on C give prev=B and next=null,
   * so forward wraps to A. If the start (the shell when nothing has focus) is not traversable,
   * forward returns first and backward returns last.
   */
  private final BWidget traverse(boolean forward)
  {
    BWidget start = focus != null ? focus : shell;              
    Traversal t = new Traversal();
    traversal(shell, start, t);
    
    if (forward)
    {
      if (t.next == null) return t.first;
      else return t.next;                    
    }
    else
    {
      if (t.prev == null) return t.last;
      else return t.prev;
    }
  }
  
  /**
   * Walks the tree in pre-order and fills t in one pass. The start widget is only recognised if it
   * is itself focus-traversable.
   */
  private static final Traversal traversal(BWidget root, BWidget start, Traversal t)
  {        
    // if a widget isn't visible or enabled then it, and all 
    // of its children, can be skipped entirely
    if (!root.isVisible() || !root.getEnabled())
      return t;  
            
    // assign first    
    if (root.isFocusTraversable())
    {    
      if (t.first == null) t.first = root;
    
      // fill in next from prev
      if (t.saveNext)
      {
        // The first traversable widget visited after start becomes next.
        t.next = root;
        t.saveNext = false;
      }

      // assign prev from last and set saveNext            
      if (root == start)
      {
        // The traversable widget visited just before start becomes prev.
        t.prev = t.last;
        t.saveNext = true;
      }
                  
      // update last        
      t.last = root;             
    }     
    
    // traverse children        
    BWidget[] kids = root.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
      traversal(kids[i], start, t);
                
    return t;            
  }
  
  /**
   * Accumulator for one traversal pass. saveNext is true between meeting start and meeting the
   * next traversable widget.
   */
  static class Traversal
  {   
    BWidget first;
    BWidget prev;
    BWidget next;
    BWidget last;
    
    boolean saveNext;
    
    /**
     * Prints to standard output for debugging.
     */
    void dump()
    {
      System.out.println("  first: " + first);
      System.out.println("  prev:  " + prev);
      System.out.println("  next:  " + next);
      System.out.println("  last:  " + last);      
    }
  }    
    
  public final String toString()
  { 
    String name = "FocusManager";
    try
    {
      // Uses the window class name, cut after the first '$' when one follows the first character.
      // Any exception keeps the default name.
      name = TextUtil.getClassName(shellManager.getWindow().getClass());
      int dollar = name.indexOf('$');
      if (dollar > 0) name = name.substring(dollar+1);
    }
    catch(Exception e) {}
    
    // The hash is printed in base 36 to keep trace lines short.
    return name + " " + "[" + Integer.toString(hashCode(), 36) + "]";
  }
  
  public static final String toString(BWidget w)
  {
    // Type name plus base-36 hash, the same form as used for windows.
    if (w == null) return "null";                             
    return 
      w.getType().getTypeName() + ':' + 
      Integer.toString(w.hashCode(), 36);
  }
  
  final String str(Component c)
  {   
    if (c == null) return "null";
    while(!(c instanceof Window)) c = c.getParent();
    return TextUtil.getClassName(c.getClass()) + ':' + 
           Integer.toString(c.hashCode(), 36);
  }  
  
  final String str(FocusEvent e)
  {
    // Trace text with temp or perm, plus the source and opposite windows.
    return ((e.isTemporary()) ? "temp" : "perm") +
           " src=" + str(e.getComponent()) +
           " opp=" + str(((AwtUiEnv)AwtUiEnv.get()).getOpposite(e));
  }
                       
  final void trace(String msg, KeyEvent e)
  {
    trace(msg, e.getID(), e.getKeyCode(), e.getKeyChar(), e.getModifiers());
  }
  
  final void trace(String msg, int kind, int code, char c, int mods)
  {
    StringBuffer s = new StringBuffer(toString());
    s.append(' ').append(msg).append(' ');
    switch(kind)
    {
      case KeyEvent.KEY_TYPED: s.append("KeyTyped"); break;
      case KeyEvent.KEY_PRESSED: s.append("KeyPressed"); break;
      case KeyEvent.KEY_RELEASED: s.append("KeyReleased"); break;
      default: s.append("KeyEvent");
    }
    s.append("[code=").append(code);        
    s.append(" char=");    
    // Control characters print as escapes or '?' so the log line stays on one line.
    if (c == '\n') s.append("'\\n'");
    else if (c == '\r') s.append("'\\r'");
    else if (c == '\t') s.append("'\\t'");
    else if (c < ' ') s.append("'?'");
    else s.append("'").append(c).append("'");    
    // One word is appended per modifier, in Alt, Ctrl, Meta, Shift order.
    if ((mods & KeyEvent.ALT_MASK) != 0) s.append(" Alt");
    if ((mods & KeyEvent.CTRL_MASK) != 0) s.append(" Ctrl");
    if ((mods & KeyEvent.META_MASK) != 0) s.append(" Meta");
    if ((mods & KeyEvent.SHIFT_MASK) != 0) s.append(" Shift");
    s.append("]");
    log.trace(s.toString());
  }
                                
  FocusManager(AwtShellManager shellManager) 
  { 
    this.shellManager = shellManager;
    this.shell = shellManager.getShell();                                  
  }
    
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

  static final int TYPED = 400;
  static final int PRESSED = 401;
  static final int RELEASED = 402;
  /**
   * GAINED and LOST equal the AWT FocusEvent ids and are passed as BFocusEvent ids in changed.
   */
  static final int GAINED = 1004;
  static final int LOST = 1005;               
  static final Log log = Log.getLog("ui.focus");          

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
             
  private AwtShellManager shellManager;
  private BWidget shell;
  /**
   * True between FOCUS_GAINED and FOCUS_LOST, and decides whether requestFocus acts now or queues.
   */
  private boolean inFocus;             
  private BWidget focus;              // widget with focus
  private BWidget focusBeforeLoss;    // last focus before last focus loss
  /**
   * Set by a Tab press and cleared by a Tab release.
   */
  private boolean ignoreUntilTabRelease;  
  private boolean onlyAltPressed;    // alt pressed without any other key
  private BWidget focusBeforeTemp;    // last focus before temporary focus
  private BWidget inPress;            // widget which got the key press (and its release)
  BKeyEvent lastKeyEvent;             // last key event fired
  boolean takeBack;                   // set by releaseTempFocus
}
