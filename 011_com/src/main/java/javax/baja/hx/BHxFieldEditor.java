package javax.baja.hx;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFieldEditor is the hx view that shows and edits one value (a
 * property of a component, a parameter of an action): write() draws
 * the form element(s), save() makes the new value of the posted form.
 * Editors are agents on the types they edit.
 */
public abstract class BHxFieldEditor
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldEditor.class);

  /**
   * The filter that keeps the field editors among a list of agents.
   */
  public static AgentFilter getAgentFilter()
  {
    return AgentFilter.is(TYPE);
  }

  /**
   * The filter that keeps, among a list of agents, those that pass the
   * filter and that the hx profile of the context (an HxOp) offers for
   * its target.
   */
  public static AgentFilter getAgentFilter(AgentFilter filter, Context cx)
  {
    // Without an HxOp context that has a profile, the filter is returned unchanged.
    if (!(cx instanceof HxOp) || ((HxOp)cx).getProfile() == null) return filter;
    HxOp op = (HxOp)cx;
    return AgentFilter.and(filter, new com.tridium.web.WebUtil.ProfileFilter(op.getProfile(), op.get()));
  }

  /**
   * The field editor for the value: the default of the field editor
   * agents on its type; the default editor (text only) if there is none.
   */
  public static BHxFieldEditor makeFor(BObject value, Context cx)
  {
    // An editor named by the context's facet wins over the agents registered on the value's type.
    BHxFieldEditor named = makeNamed(cx);
    if (named != null) return named;
    AgentList list = value.getAgents(cx).filter(getAgentFilter());
    // The size is checked first, so an empty list never has its default asked for.
    AgentInfo info = list.size() == 0 ? null : list.getDefault();
    if (info == null)
      return (BHxFieldEditor)Sys.getType("hx:HxDefaultFE").getInstance();
    return (BHxFieldEditor)info.getInstance();
  }

  /**
   * The editor that the "fieldEditor" facet of the context names: the hx
   * field editor of that type spec, or, for the spec of an editor of
   * another part (a desktop editor "module:NameFE"), its hx twin in that
   * module "module:HxNameFE" or else "hx:HxNameFE" if there is one; null
   * if there is none.
   */
  static BHxFieldEditor makeNamed(Context cx)
  {
    // A null context names no editor.
    BObject spec = cx == null ? null : cx.getFacet(javax.baja.sys.BFacets.FIELD_EDITOR);
    if (spec == null) return null;
    String s = spec.toString();
    int colon = s.indexOf(':');
    // For "mod:NameFE" the tries are "mod:NameFE", "mod:HxNameFE" and "hx:HxNameFE"; with no
    // colon, the last two are "Hx" and "hx:Hx" put before the whole spec.
    String[] tries = { s, s.substring(0, colon + 1) + "Hx" + s.substring(colon + 1), "hx:Hx" + s.substring(colon + 1) };
    for (int i=0; i<tries.length; ++i)
    {
      try
      {
        Type t = Sys.getType(tries[i]);
        // A type that exists but is not an hx field editor, such as a desktop editor, is passed
        // over.
        if (t.is(TYPE)) return (BHxFieldEditor)t.getInstance();
      }
      catch (RuntimeException e)
      {
        // no such type (its module is not installed): try the next
      }
    }
    return null;
  }

  /**
   * Same as makeFor(value, null).
   */
  public static BHxFieldEditor makeFor(BObject value)
  {
    return makeFor(value, null);
  }

  /**
   * Save the posted value of the editor as the framework calls it: the
   * value save() makes of the op's form values.
   */
  public BObject fwSave(HxOp op)
    throws Exception
  {
    // The framework's entry point; editors override save() rather than this method.
    return save(op);
  }

  /**
   * The markup that shows the value of the op without editing it: the
   * value as text.
   */
  public String preview(HxOp op)
    throws Exception
  {
    return HxUtil.encodeText(op.get().toString(op));
  }
}
