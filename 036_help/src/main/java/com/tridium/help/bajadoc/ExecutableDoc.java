package com.tridium.help.bajadoc;

/**
 * ExecutableDoc models what methods and constructors share: parameters
 * and the exceptions they throw.
 */
public abstract class ExecutableDoc
  extends MemberDoc
{
  protected ExecutableDoc(String name, int modifiers, Parameter[] parameters, Throws[] exceptions,
                          String doc, Tag[] tags)
  {
    super(name, modifiers, doc, tags);
    // Null lists become the shared empty arrays, so anchor() and the toString methods can loop
    // without null checks.
    this.parameters = parameters == null ? Parameter.none : parameters;
    this.exceptions = exceptions == null ? Throws.none : exceptions;
  }

  public Parameter[] parameters() { return parameters; }

  public Throws[] exceptions() { return exceptions; }

  /**
   * The anchor names the member with its parameter types, so overloads
   * get anchors of their own, for example "add(java.lang.String, int)".
   */
  public String anchor()
  {
    StringBuffer s = new StringBuffer(name).append('(');
    for (int i=0; i<parameters.length; ++i)
    {
      if (i > 0) s.append(", ");
      // Only the type goes into the anchor, never the name, so overloads differ by their types:
      // "reset(double, java.lang.String)" and "reset()".
      s.append(parameters[i].type());
    }
    return s.append(')').toString();
  }

  /** The parameter list as java writes it, for example "(String name, int index)". */
  public String parametersToString()
  {
    StringBuffer s = new StringBuffer("(");
    for (int i=0; i<parameters.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(parameters[i]);
    }
    return s.append(')').toString();
  }

  /** The throws clause, for example " throws IOException, Exception"; "" when none. */
  public String exceptionsToString()
  {
    // Checked first so a member that throws nothing gets "" and not a bare " throws ".
    if (exceptions.length == 0) return "";
    StringBuffer s = new StringBuffer(" throws ");
    for (int i=0; i<exceptions.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(exceptions[i]);
    }
    return s.toString();
  }

  protected Parameter[] parameters;
  protected Throws[] exceptions;
}
