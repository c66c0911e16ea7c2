/*
 * Builds a command that calls a zero-argument method on its owner widget by reflection, the method
 * given directly or by name, and labelled by plain name or lexicon tag.
 */
package javax.baja.ui.commands;

import java.lang.reflect.Method;

import javax.baja.gx.BImage;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * ReflectCommand invokes a zero-argument method on its owner widget.
 */
public class ReflectCommand extends Command
{
  
  public ReflectCommand(BWidget owner, String name, String methodName)
  {
    this(owner, name, null, methodName);
  }
  
  public ReflectCommand(BWidget owner, String name, BImage icon, String methodName)
  {
    // The name is resolved against the owner's runtime class before this constructor's body runs,
    // so a bad name fails construction.
    this(owner, name, icon, toMethod(owner, methodName));
  }
  
  public ReflectCommand(BWidget owner, String name, Method method)
  {
    this(owner, name, null, method);
  }
  
  public ReflectCommand(BWidget owner, String name, BImage icon, Method method)
  {
    super(owner, name);
    this.icon = icon;
    init(method);
  }
  
  public ReflectCommand(BWidget owner, Lexicon lex, String tag, String methodName)
  {
    this(owner, lex, tag, toMethod(owner, methodName));
  }

  public ReflectCommand(BWidget owner, Lexicon lex, String tag, Method method)
  {
    super(owner, lex, tag);
    init(method);
  }

  void init(Method method)
  {
    this.method = method;
    // Methods with parameters are rejected here, so doInvoke can call with no arguments.
    if (method.getParameterTypes().length != 0)
      throw new IllegalArgumentException("Method must take zero params " + method);
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  static Method toMethod(BWidget owner, String name)
  {
    try
    {
      // getMethod finds only public methods, inherited ones included.
      return owner.getClass().getMethod(name);
    }
    catch (Exception e)
    {
      // Any lookup failure becomes this exception, and the original cause is dropped.
      throw new IllegalArgumentException("Cannot resolve method: " + name);
    }
  }

  /**
   * Invoke the method on the owner.  The result is returned
   * if it is a command artifact, otherwise null.
   */
  public CommandArtifact doInvoke()
    throws Exception
  {
    Object ret = method.invoke(getOwner(), null);
    // A void method or a non-artifact result gives null.
    return ret instanceof CommandArtifact ? (CommandArtifact)ret : null;
  }
  
  protected Method method;
}
