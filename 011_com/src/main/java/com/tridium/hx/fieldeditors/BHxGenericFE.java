/*
 * Hosts an Hx field editor inside a Px widget that wraps a workbench field editor. write, update,
 * process and save each take one of two paths. If the widget has a BWbFieldEditorBinding with a
 * non-null ord, that ord is resolved against the web op's current object, and a child op named
 * "value" is built from the target with the target's facets merged in. The editor is then made for
 * the target's value. Otherwise the editor is made for the widget itself, with its current value
 * as the child op's target. save also writes the edited value back into the binding's target.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditorBinding;

/**
 * Hx widget for a generic workbench field editor.
 *
 */
public class BHxGenericFE extends BHxPxWidget
{
  public Type getType() { return TYPE; }

  public BWidget[] getChildWidgets(HxOp op) 
  { 
    // An empty array reports that this widget has no child widgets.
    return new BWidget[] {};
  }

  public MouseEventCommand getMouseEventHandler()
  {
    return null;
  }

  public void write(int bx, int px, HxOp op)
    throws Exception
  {
    BWbEditor fe = (BWbEditor)op.get();
    BWbFieldEditorBinding binding = getBinding(fe);
    HtmlWriter out = op.getHtmlWriter();
    // The bound path runs only when the binding exists and its ord is non-null; otherwise the
    // widget's own current value is edited.
    if (binding!=null && !binding.getOrd().isNull())
      {
        OrdTarget targ;
        try
          {
            targ = binding.getOrd()
                          .resolve(op.getWebOp().get(), op);
          }
        catch(UnresolvedException e)
          {
            // An unresolved binding renders nothing; the HTML comment appears only when trace
            // logging is on.
            if (log.isTraceOn())
              {
                out.w("\n<!-- generic field editor binding unresolved: ")
                   .w(binding.getOrd())
                   .w(" -->\n");
              }

            return;
          }

        // An unreadable target renders nothing.
        if (!targ.canRead())
          return;

        HxOp valueOp = op.make(
          "value", targ).mergeFacets(targ.getFacets());
        boolean readOnly = false;
        // The field is read-only unless the target is writable and the widget is enabled; a
        // writable target on a disabled widget still gives readOnly = true.
        if (!(targ.canWrite() && fe.getEnabled()))
          {
           readOnly = true;
          }
        
        valueOp.setReadonly(readOnly);
        
        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(targ.get(), valueOp);
          }
        catch(Exception e)
          {
            log.warning("No BHxFieldEditor for "+targ.get().getTypeDisplayName(op)+" ("+targ.get().getType()+")");
            if (log.isTraceOn())
              out.w("\n<!-- no field editor for ")
                 .w(targ.get().getType())
                 .w(" -->\n");
          
            return;
          }

        if (log.isTraceOn())
          {
            out.w("\n\n");

            if (hxFe != null)
              out.w("<!-- editor: ").w(hxFe.getType()).w(" -->\n");

            out.w("<!-- value: ").w(targ.get().getType()).w(" -->\n");
          }

        // The span's id is the child op's path, so the editor's markup can be found under the same
        // scope that update and save use.
        out.w("<span id='").w(valueOp.getPath()).w("'>"); 
        hxFe.write(valueOp);
        out.w("</span>");
      }
     else
     {
        // With no usable binding, the editor is chosen for the widget itself, not for its current
        // value.
        BObject value = fe.getCurrentValue();
        HxOp valueOp = op.make(
          "value", new OrdTarget(op, value));
        
        BHxFieldEditor hxFe = null;
        try
        {
            hxFe = BHxFieldEditor.makeFor(fe, valueOp);
        }
        catch(Exception e)
        {
            log.warning("No BHxFieldEditor for "+fe.getTypeDisplayName(op)+")");
            if (log.isTraceOn())
              out.w("\n<!-- no field editor for ")
                 .w(fe.getType())
                 .w(" -->\n");
          
            return;
        }

        if (log.isTraceOn())
          {
            out.w("\n\n");

            if (hxFe != null)
              out.w("<!-- editor: ").w(hxFe.getType()).w(" -->\n");

            out.w("<!-- value: ").w(fe.getCurrentValue().getType()).w(" -->\n");
          }
        out.w("<span id='").w(valueOp.getPath()).w("'>");
        hxFe.write(valueOp);
        out.w("</span>");
    }
}

  public void update(int bx, int px, boolean force, HxOp op)
    throws Exception
  {
    BWbFieldEditor fe = (BWbFieldEditor)op.get();
    BWbFieldEditorBinding binding = getBinding(fe);
    HtmlWriter out = op.getHtmlWriter();
    
    if (binding!=null && !binding.getOrd().isNull())
      {
        OrdTarget targ;

        try
          {
            targ = binding.getOrd()
                          .resolve(op.getWebOp().get(), op);
          }
        catch(UnresolvedException e)
          {
            if (log.isTraceOn())
              {
                // update emits script rather than HTML, so its trace notes use // comments.
                out.w("\n// generic field editor binding unresolved: ")
                   .w(binding.getOrd())
                   .w(" -->\n");
              }

            return;
          }
        
        HxOp valueOp = op.make("value", targ).mergeFacets(targ.getFacets());
        // Here read-only depends only on whether the target is writable; the widget's enabled flag
        // is not consulted.
        valueOp.setReadonly(!targ.canWrite());

        // An unreadable target produces no update script.
        if (!targ.canRead())
          return;

    
        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(targ.get(), valueOp);
          }
        catch(Exception e)
          {
            if (log.isTraceOn())
              {
                out.w("\n");
                out.w("// no field editor for ").w(targ.get().getType()).w("\n");
              }

            return;
          }
          
        if (log.isTraceOn())
          {
            out.w("\n");
            out.w("// editor:").w(hxFe.getType()).w("\n");
            out.w("// value:").safe(targ.get().toString(op)).w("\n");
          }

      // The hosted editor writes its own refresh script under the child op.
      hxFe.update(valueOp);
    }
  else
    {
        BObject value = fe.getCurrentValue();
        HxOp valueOp = op.make("value", new OrdTarget(op, value));

        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(fe, valueOp);
          }
        catch(Exception e)
          {
            if (log.isTraceOn())
              {
                out.w("\n");
                out.w("// no field editor for ").w(fe.getCurrentValue().getType()).w("\n");
              }

            return;
          }
          
        if (log.isTraceOn())
          {
            out.w("\n");
            out.w("// editor:").w(hxFe.getType()).w("\n");
            out.w("// value:").w(fe.getCurrentValue().toString(op)).w("\n");
          }

      hxFe.update(valueOp);
    }
}

  public boolean process(HxOp op)
    throws Exception
  {
    BWbEditor fe = (BWbEditor)op.get();
    BWbFieldEditorBinding binding = getBinding(fe);

    // process returns true when the hosted editor or the superclass handled the request.
    if (binding!=null && !binding.getOrd().isNull())
      {        
        OrdTarget targ;
        try
          {
            targ = binding.getOrd()
                          .resolve(op.getWebOp().get(), op);
          }
        catch(UnresolvedException e)
          {
            return false;
          }
        
        HxOp valueOp = op.make("value", targ).mergeFacets(targ.getFacets());
        valueOp.setReadonly(!targ.canWrite());

        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(targ.get(), valueOp);
          }
        catch(Exception e)
          {
            // If no editor exists for the bound value, handling falls back to the superclass. The
            // unbound path below returns false instead.
            return super.process(op);
          }

        // Because || short-circuits, super.process runs only when the editor did not handle the
        // request.
        if (hxFe.process(valueOp) || super.process(op))
            return true;
          else
            return false;
      }
  else
    {
        BObject value = fe.getCurrentValue();
        HxOp valueOp = op.make("value", new OrdTarget(op, value));
        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(fe, valueOp);
          }
        catch(Exception e)
          {
            return false;
          }
        if (hxFe.process(valueOp))
          return true;
        else
          return super.process(op);
    }

    
  }
  
  public BObject save(HxOp op)
    throws Exception
  {
    BWbEditor fe = (BWbEditor)op.get();
    BWbFieldEditorBinding binding = getBinding(fe);
    if (binding!=null && !binding.getOrd().isNull())
      {   
        // Resolution is not wrapped here, so an UnresolvedException propagates to the caller of
        // save.
        OrdTarget targ = binding.getOrd()
                                .resolve(op.getWebOp().get(), op);


        HxOp valueOp = op.make("value", targ).mergeFacets(targ.getFacets());
        valueOp.setReadonly(!targ.canWrite());

        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(targ.get(), valueOp);
          }
        catch(Exception e)
          {
            // With no editor, the widget is returned unchanged and nothing is written back.
            return (BObject)op.get();
          }
 
        // fwSave yields the edited value; it is not stored anywhere until the write-back below.
        BObject value = hxFe.fwSave(valueOp);

        // we must now set the value into the binding's target
        OrdTarget bindingTarget = binding.getTarget();
      
        // When the target is itself a component, the edited value replaces that component in its
        // parent's slot.
        if (bindingTarget.get() instanceof BComponent)   
          {
            BComponent comp = (BComponent)bindingTarget.get();
            BComplex parent = comp.getParent();
            parent.set(comp.getPropertyInParent(), (BValue)value, op);
            
            fw(2, BBinding.ord, null, null, null);
          }
     else
          {
            // walk the property path down to the slot's container
            BComplex comp = (BComplex)binding.getTarget().getComponent();
            // The loop walks every property except the last to reach the container. For a path
            // a/b/c, it gets a and then b, and sets c on b.
            Property[] props = binding.getTarget().getPropertyPathInComponent();
            for(int i=0; i<props.length-1; i++)
              {
                comp = (BComplex)comp.get(props[i]);
              }

            comp.set(props[props.length-1], (BValue)value, op);
          }

        // return the editor itself
        return (BObject)op.get();
      }
    else
    {
        BObject value = fe.getCurrentValue();
        HxOp valueOp = op.make("value", new OrdTarget(op, value));
        BHxFieldEditor hxFe = null;
        try
          {
            hxFe = BHxFieldEditor.makeFor(fe, valueOp);
          }
        catch(Exception e)
          {
            return fe;
          }
        // Unlike the bound path, which always returns the widget, this path returns whatever the
        // editor's save produced.
        return hxFe.save(valueOp);
    }
  }

  private final BWbFieldEditorBinding getBinding(BWidget fe)
  {
    // The first BWbFieldEditorBinding found wins; null means the widget has none.
    BBinding[] bindings = fe.getBindings();
    for(int i=0; i<bindings.length; i++)
      if (bindings[i] instanceof BWbFieldEditorBinding)
        return (BWbFieldEditorBinding)bindings[i];

    return null;
  }
  
  public final static BHxGenericFE INSTANCE = new BHxGenericFE();
  public final static Type TYPE =
    Sys.loadType(
      BHxGenericFE.class);

}
