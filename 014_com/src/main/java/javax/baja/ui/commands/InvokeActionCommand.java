package javax.baja.ui.commands;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * InvokeActionCommand is used to invoke an Action on a target
 * component.  If the action takes an argument and no argument
 * is supplied at construction time, then this command will
 * prompt the user for an action argument using a modal dialog.
 *
 */
public class InvokeActionCommand extends Command
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constuctor
   * @param owner The owner (aka parent) of this command
   * @param target The target <code>BComponent</code> that the <code>Action</code>
   * is being invoked on.
   * @param action The <code>Action</code> being invoked on the target.
   */
  public InvokeActionCommand(BWidget owner, BComponent target, Action action)
  {
    // A null argument means the user is prompted when the action takes a parameter.
    this(owner, target, action, null);
  }

  /**
   * Constuctor
   * @param owner The owner (aka parent) of this command
   * @param target The target <code>BComponent</code> that the <code>Action</code>
   * is being invoked on.
   * @param action The <code>Action</code> being invoked on the target.
   * @param actionArg The <code>BValue</code> argument to action. If null,
   * then a modal dialog will prompt the user to enter an argument.
   */
  public InvokeActionCommand(BWidget owner, BComponent target, Action action, BValue actionArg)
  {
    // The command name is the action's display name on the target.
    super(owner, target.getDisplayName(action, null));
    this.target    = target;
    this.action    = action;
    this.actionArg = actionArg;
  }

  /**
   * Target component
   */
  private BComponent target;

  /**
   * Target action
   */
  private Action action;

  /**
   * Action argument
   */
  private BValue actionArg;

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Run the command.  
   */
  public CommandArtifact doInvoke() throws Exception
  {
    // if target component is mounted, then make sure to sync
    // the component space to gaurantee we see latest from space
    // components
    if(target.isMounted())
      target.getComponentSpace().sync();

    // resolve action again using current target in case it has changed status
    action = target.getAction(action.getName());

    // if we have a confirm flags, ask user for confirmation
    if (Flags.isConfirmRequired(target, action))
    {
      // build dialog info
      String title   = target.getDisplayName(action, null);
      // The prompt also uses the action's display name, passed as the lexicon argument.
      String body    = UiLexicon.bajaui().getText("invoke.confirm", new Object[] { target.getDisplayName(action, null) });

      // do dialog; 4 is the "yes" response
      int resp = BDialog.confirm(getShell(), title, body);
      // Any response other than 4 cancels silently without invoking the action.
      if (resp != 4) return null;
    }


    // if null action argument, prompt for argument value
    BValue arg = actionArg;
    if (arg == null)
    {
      // A null default means the action takes no argument, so it is invoked with null and no
      // dialog is shown.
      arg = target.getActionParameterDefault(action);
      if (arg != null)
      {
        // Loops only so the dialog can be shown again after a CannotSaveException; any other
        // outcome leaves the loop.
        while(true)
        {
          BFacets f     = target.getSlotFacets(action);
          String title  = target.getDisplayName(action, null);
          try
          {
            // Loaded by reflection so this module has no compile-time dependency on the workbench
            // module.
            Class widget  = Sys.loadClass("workbench", "javax.baja.workbench.fieldeditor.BWbFieldEditor");
            Method dialog = widget.getMethod("dialog", new Class[] {BWidget.class, String.class, BObject.class, Context.class});
            arg = (BValue)dialog.invoke(null, new Object[] { getShell(), title, arg, f });
            // Null from the dialog means the user cancelled, so the action is not invoked.
            if (arg == null) return null;
            break;
          }
          catch (Throwable e)
          {
            // Unwrap so the check below sees the exception the dialog threw, not the reflection
            // wrapper.
            if (e instanceof InvocationTargetException)
            {
              InvocationTargetException e2 = (InvocationTargetException)e;
              e = e2.getTargetException();
            }
            String msg = UiLexicon.bajaui().getText("invoke.input.error");
            // Matched by class name because the class is not linked at compile time; this error
            // re-shows the dialog.
            if (e.getClass().getName().equals("javax.baja.workbench.CannotSaveException"))
            {
              BDialog.error(getShell(), title, msg + "  " + e.getMessage(), e);
            }
            else
            {
              // For any other error the loop ends and the action is not invoked.
              BDialog.error(getShell(), title, msg, e);
              return null;
            }
          }
        }
      }
    }

    // invoke on the target
    target.invoke(action, arg, null);

    // Action invocation is not undoable, so no artifact is returned.
    return null;
  }

}
