/*
 * Renders a Px widget tree as nested HTML divs and keeps it current through browser polling.
 * doWrite sizes the root widget to the content geometry and writes a container div. It then
 * recurses through doWriteWidget, which finds each widget's BHxPxWidget agent, lays out the
 * children, writes a div plus the agent's markup and nests the children inside. Each div is
 * followed by a script block from doUpdateWidget. A polled _lastUpdated field is seeded with the
 * current time in milliseconds, or with 0 when there is no geometry. doUpdate reads that field
 * back, passes it to each agent's needsUpdate check and writes the new time. doProcess searches
 * agents and bindings until one handles the request, and doSave gathers each agent's value and
 * gives it to the widget's bindings. All of these start from an op made with the name "root" and
 * step to children through op.make with an OrdTarget, so write, update, process and save all see
 * the same widget paths.
 */
package com.tridium.hx.px;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.hx.px.binding.BHxPxBinding;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.workbench.view.BWbView;

/**
 * BHxHtmlPxView to render Px views.
 */
public class BHxHtmlPxView
    extends BHxPxView
{
    /**
     * Singleton instance of this class.
     */
    public static final BHxHtmlPxView INSTANCE = new BHxHtmlPxView();

    /**
     * Static Type information for this class.
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHxHtmlPxView.class);

    protected void doWrite(BWidget widget,final HxOp op)
        throws Exception
    {
        op.addJavaScript("module://hx/com/tridium/hx/px/hxPx.js");
        final HtmlWriter out = op.getHtmlWriter();

        // With no content geometry a zero-sized container is written, the widget bounds are left
        // untouched and the poll field is seeded with 0.
        IRectGeom outerGeom=getContentGeom(op);
        try
        {
            // Built once here; the same "root" op shape is made again in doUpdate, doProcess and
            // doSave so the paths used as element ids line up.
            final HxOp rootOp = op.make("root", widget, op.getFacets());
            if(outerGeom==null)
            {
                out.w("<div ").attr("id", op.scope("hxPx"))
                    .attr("style","width:0px;height:0px;'")
                    .w(">");
            }
            else
            {
                // The root bounds are set before layout so that the children lay out inside the
                // content area; the container size is truncated to whole pixels, for example a
                // width of 640.7 becomes 640px.
                widget.setBounds(
                    outerGeom.x(),
                    outerGeom.y(),
                    outerGeom.width(),
                    outerGeom.height());

                //Write out the widget
                StringBuffer buf = new StringBuffer();
                buf.append("width:")
                        .append(((int)outerGeom.width())+"px;");
                buf.append("height:")
                        .append(((int)outerGeom.height())+"px;");
                buf.append("display:block;");
                buf.append("overflow:hidden;");
                out.w("<div")
                        .attr(" id", op.scope("hxPx"))
                        .attr(" style", buf.toString())
                        .w(">");
            }

            // A failure while writing the tree is sent through op.sendError, but the closing div
            // and the poll setup below are still written.
            try { this.doWriteWidget(rootOp); }
            catch (Exception e) {op.sendError(e);}
            out.w("</div>");

            //Seed the last update time and poll it
            if (outerGeom!=null)
            {
                // The seed is the current time in milliseconds, which doUpdate later parses as the
                // previous update time.
                op.addOnload("hx.setFormValue(\""+op.scope("_lastUpdated")+"\", "+Clock.time().getMillis()+"); "+
                "hx.addFormElementToPoll(\""+op.scope("_lastUpdated")+"\");");
            }
            else
            {
                op.addOnload("hx.setFormValue(\""+op.scope("_lastUpdated")+"\", "+0+"); "+
                "hx.addFormElementToPoll(\""+op.scope("_lastUpdated")+"\");");
            }

            //Resize the view when the page is resized
            op.addOnresize("px.resize(\""+op.scope("_lastUpdated")+"\");");
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Write a widget hierarchy to initialize the
     * styles and events.
     */
    void doWriteWidget(final HxOp op)
        throws Exception
    {
        // Writes one widget and, recursively, its children, then a script block produced by
        // doUpdateWidget with initial true and updateChildren false, because each child writes its
        // own script block during its own recursion.
        HtmlWriter out=op.getHtmlWriter();

        BWidget widget=(BWidget)op.get();

        // A null widget writes nothing at all, not even a div, and its children are not visited.
        if (widget instanceof BNullWidget)return;

        //Get the agent for the widget
        BHxPxWidget agent = null;
        // If no agent exists a warning is logged and writing continues with no children and no
        // geometry, which leads to a hidden div below.
        try
        {
            agent = BHxPxWidget.makeFor(widget, op);
        }
        catch (NoSuchAgentException x)
        {
            log.warning("No BHxPxWidget for " + widget.getTypeDisplayName(op)+
                " ("+widget.getType()+")");
        }

        //Get the child widgets
        BWidget[] children=null;
        if (agent!=null)
        {
            children=agent.getChildWidgets(op);
        }
        else
        {
            children=new BWidget[0];
        }

        //Get the sizes for this widget and compute the layout
        IRectGeom g=null;
        // The preferred size and layout are computed before getGeom so the geometry reflects this
        // pass; a layout exception is printed and writing goes on.
        widget.computePreferredSize();
        try {widget.doLayout(children);}
        catch (Exception e) {out.w("<!-- \n"); e.printStackTrace(); out.w(" -->\n");}

        //Try to size the region if the agent (view) exists
        if (agent!=null)
        {
            g=agent.getGeom(widget, op);
        }

        if (log.isTraceOn())
        {
            out.w("\n\n");
            out.w("<!-- path: ").w(op.getPath()).w(" -->\n");
            if (agent!=null)out.w("<!-- view: ").w(agent.getType()).w(" -->\n");
            out.w("<!-- widget: ").w(widget.getType()).w(" -->\n");
        }

        // A BLabelPane gets no div of its own, so its agent output and its children land directly
        // inside the parent's div.
        if (!(widget instanceof BLabelPane))
        {
            // Without geometry the div is hidden but still carries the path id, so later script
            // can still find it.
            if(g==null)
            {
                out.w("<div style='display:none;' " ).attr(" id", op.getPath()).w(">");
            }
            else
            {
                //Write out the widget
                StringBuffer buf = new StringBuffer();
                buf.append("width:")
                        .append(((int)g.width())+"px;");
                buf.append("height:")
                        .append(((int)g.height())+"px;");
                // A widget whose parent is a widget shell is positioned relative; all others are
                // placed absolutely at truncated offsets, for example x 10.9 and y 20.2 give
                // left:10px and top:20px.
                if (widget.getParentWidget() instanceof BWidgetShell)
                {
                    buf.append("position: relative;");
                }
                else
                {
                    buf.append("top:")
                            .append(((int)g.y())+"px;");
                    buf.append("left:")
                            .append(((int)g.x())+"px;");
                    buf.append("position: absolute;");
                }
    			if(!widget.getVisible()){
    				buf.append("display: none;");
    			}else{
    				buf.append("display: block;");
    			}
                buf.append("overflow: hidden;");
                //If parent is null, set the buf for centering.
                if (widget.getParent()==null)buf.append("margin: 0px auto;");
                // Elements are identified by op.getPath(), which is unique for each widget because
                // every child gets its own op.
                out.w("<div").attr(" id", op.getPath()).attr(" style", buf.toString()).w(">");
            }
        }
        //Write the agent content
        if (agent!=null)agent.write(g==null?0:(int)g.width(),g==null?0:(int)g.height(),op);

        for (int i=0; i<children.length; i++)
        {
            this.doWriteWidget(op.make(new OrdTarget(op, children[i])));
        }

        if (!(widget instanceof BLabelPane))
        {
            out.w("</div>");

        }
        out.w("\n");

        //Write out the widget styling now
        out.w("<script type='text/javascript'>");
        // Writes the initial styles and events for this widget only, with BAbsTime.NULL as the
        // last update time.
        this.doUpdateWidget(true, false, BAbsTime.NULL, op);
        out.w("</script>");
    }

    /**
     * Returns true if a BWbView needs automatic horizontal and vertical scrolling,
     * i.e. its agent is not a BHxPxWbView.
     *
     * @param op HxOp
     *
     * @return Returns true if they need automatic horizontal and vertical scrolling for BWbView
     */
    private final boolean needsOverflowAuto(final HxOp op)
    {
        // Only a BWbView whose agent lookup does not return a BHxPxWbView gets automatic overflow;
        // every other widget is given overflow hidden in doUpdateWidget.
        if(op.get() instanceof BWbView)
        {
            BWbView view = (BWbView)op.get();
            return ! (BHxPxWbView.INSTANCE.getAgent(view, op) instanceof BHxPxWbView);
        }
        return false;
    }

    protected void doUpdate(BWidget widget,final HxOp op)
        throws Exception
    {
        // The value stays NULL on a non-update request or when the field is absent, and that makes
        // this pass an initial one; a non-numeric value makes Long.parseLong throw.
        BAbsTime lastUpdated=BAbsTime.NULL;

        if(op.isUpdate())
        {
            String val=(String)op.getFormValue("_lastUpdated");
            if (val!=null)lastUpdated=BAbsTime.make(Long.parseLong(val));
        }
        boolean initial = lastUpdated.isNull();

        IRectGeom outerGeom=getContentGeom(op);
        // Without geometry nothing is written and _lastUpdated is not advanced.
        if (outerGeom == null) return;

        //Update the child widget bounds for the root
        widget.setBounds(
            outerGeom.x(),
            outerGeom.y(),
            outerGeom.width(),
            outerGeom.height());

        //Update the style information
        if (initial)
        {
            // On an initial pass the container's size, visibility and overflow are rewritten for
            // the "hxPx" id, matching what doWrite produced.
            PropertiesCollection styles=new PropertiesCollection.Styles();
            styles.add("width", ((int)(outerGeom.width()))+"px");
            styles.add("height", ((int)(outerGeom.height()))+"px");
			if(!widget.getVisible()){
				styles.add("display","none");
			}else{
				styles.add("display","block");
			}
            styles.add("overflow","hidden");
            styles.write("hxPx", op);
        }
        // Updates the whole tree from the root op, with updateChildren true so that descendants
        // are visited too.
        doUpdateWidget(initial, true, lastUpdated,op.make("root", widget, op.getFacets()));

        HtmlWriter out = op.getHtmlWriter();
        // The poll field is advanced only after the tree update, so the next poll compares against
        // the time of this pass.
        out.w("hx.setFormValue('").w(op.scope("_lastUpdated")).w("', "+Clock.time().getMillis()+");");
        out.w("px.fixResize();");
    }

    /**
     * Write a widget hierarchy to initialize the
     * styles and events.
     */
    void doUpdateWidget(boolean initial, boolean updateChildren,BAbsTime lastUpdated, final HxOp op)
        throws Exception
    {
        // Writes script that restyles one widget and, when updateChildren is true, its
        // descendants. A widget with no agent is skipped together with its whole subtree. A widget
        // is restyled when initial is true or when needsUpdate reports a change since lastUpdated
        // against the shell's last-modified time; otherwise its children may still be visited.
        HtmlWriter out=op.getHtmlWriter();

        BWidget widget=(BWidget)op.get();

        try
        {
            //Get the agent for the widget
            BHxPxWidget agent=null;
            try { agent=BHxPxWidget.makeFor(widget,op); }
            catch (NoSuchAgentException x) {return;}


            //Get the child widgets
            BWidget[] children=null;
            if (agent!=null)
            {
                children=agent.getChildWidgets(op);
            }
            else
            {
                children=new BWidget[0];
            }

            //Get the sizes for this widget and compute the layout
            boolean update=true;
            // The shell is cast to BHxWidgetShell; any exception here or below is caught at the
            // end of the method and logged, and that widget's subtree is skipped.
            BAbsTime childrenModified=((BHxWidgetShell)widget.getShell()).getLastModified(widget);

            if (agent!=null) update=agent.needsUpdate(lastUpdated, childrenModified);

            if (update || initial)
            {
                IRectGeom g=null;
                widget.computePreferredSize();
                // Unlike doWriteWidget, a layout error here is ignored and nothing is written for
                // it.
                try {widget.doLayout(children);}
                catch (Exception e) {}

                //Try to size the region if the agent (view) exists
                g=agent.getGeom(widget, op);
                if (log.isTraceOn())
                {
                    out.w("\n");
                    out.w("// path:").w(op.getPath()).w("\n");
                    out.w("// view:").w(agent.getType()).w("\n");
                    out.w("// widget:").w(widget.getType()).w("\n");
                    out.w("// geom:").w(g).w("\n");
                }

                //Write out the widget
                if (!(widget instanceof BLabelPane ))
                {
                    //First update the styling and redim
                    PropertiesCollection events=new PropertiesCollection.Events();
                    // The mouse handler is registered under the name "mouseEventHandler", and
                    // onmousedown invokes it with 501 only when the agent reports the command as
                    // registered.
                    MouseEventCommand e=agent.getMouseEventHandler();
                    if (e!=null)
                    {
                        agent.registerEvent(agent.getMouseEventHandler(),"mouseEventHandler");
                        if (agent.isEventRegistered(agent.mouseEventCommand))
                        {
                            events.add("onmousedown", e.getInvokeCode(501, op));
                        }
                    }
                    else
                    {
                        // Without a handler, a mouse press is stopped here so that it does not
                        // reach enclosing widgets; the context menu is suppressed in both cases.
                        events.add("onmousedown", "hx.stopEventPropagation(event);");
                    }
                    events.add("oncontextmenu", "return false;");

                    events.write(op);

                    PropertiesCollection styles=new PropertiesCollection.Styles();
                    styles.add("width", ((int)g.width())+"px");
                    styles.add("height", ((int)g.height())+"px");
                    // Uses the same positioning rules as doWriteWidget, so a restyle matches the
                    // initial layout.
                    if ( widget.getParentWidget() instanceof BWidgetShell)
                    {
                        styles.add("position", "relative");
                    }
                    else
                    {
                        styles.add("top", ((int)g.y())+"px");
                        styles.add("left", ((int)g.x())+"px");
                        styles.add("position", "absolute");
                    }
        			if(!widget.getVisible()){
                        styles.add("display", "none");
        			}else{
                        styles.add("display", "block");
        			}
                    styles.add("overflow", needsOverflowAuto(op) ? "auto" : "hidden");
                    styles.write(op);
                }
                //Update the agent
                if (log.isTraceOn()) out.w("try {\n");
                // In trace mode the agent and binding updates are wrapped in a script try block
                // that prefixes the widget path to any error and alerts it.
                agent.update((int)g.width(),(int)g.height(), initial,op);
                BBinding bindings[] = widget.getBindings();
                for(int i = 0; i < bindings.length; i++)
                {
                    // Each binding gets its own op; a binding with no agent is skipped, and only a
                    // trace comment records it.
                    final HxOp bindOp =  op.make(new OrdTarget(op, bindings[i]));
                    if (log.isTraceOn())
                    {
                        out.w("// binding:").w(bindings[i].getType()).w("\n");
                        out.w("// binding.path:").w(bindOp.getPath()).w("\n");
                    }
                    try
                    {
                        final BHxPxBinding bindAgent = BHxPxBinding.makeFor(bindings[i], bindOp);
                        if (log.isTraceOn())out.w("// binding.agent:").w(bindAgent.getType()).w("\n");
                        bindAgent.update((int)g.width(),(int)g.height(), initial,bindOp);
                    }
                    catch (NoSuchAgentException n)
                    {
                        if (log.isTraceOn())out.w("// binding.agent: none\n");
                    }
                }
                //Annotate the path on any exception
                if (log.isTraceOn())
                {
                    out.w("\n");
                    out.w("} catch(err) {\n");
                        out.w("err.description='")
                            .w(op.getPath())
                            .w(" '+err.description;\n");
                        out.w("alert(err.description);\n");
                    out.w("}\n");
                }
            }
            else
            {
                if (log.isTraceOn())
                {
                    out.w("\n");
                    out.w("// [not updated]\n");
                    out.w("// path:").w(op.getPath()).w("\n");
                    out.w("// widget:").w(widget.getType()).w("\n");
                    out.w("\n");
                }
            }

            // Children are visited whether or not this widget itself was restyled.
            if (updateChildren)
            {
                for (int i=0; i<children.length; i++)
                {
                    this.doUpdateWidget(initial,updateChildren,lastUpdated, op.make(new OrdTarget(op, children[i])));
                }
            }
        }
        catch (Exception e) {log.error("Error styling widget "+widget.getType(),e);}
    }

    /**
     * Do the HxPxProcess
     */
    public boolean doProcess(BWidget widget,final HxOp op)
        throws Exception
    {
        // Starts the search from a "root" op, like doWrite and doUpdate.
        return this.doProcess(op.make("root", widget, op.getFacets()));
    }

    /**
     * Do the HxPxProcess
     */
    public boolean doProcess(final HxOp op)
        throws Exception
    {
        // A depth-first search that stops at the first handler, checking the widget's agent, then
        // its bindings in order, then each child subtree; it returns false if nothing handles the
        // request or if the widget has no agent.
        BWidget widget=(BWidget)op.get();

        //Get the agent for the widget
        BHxPxWidget agent=null;
        try { agent=BHxPxWidget.makeFor(widget,op); }
        catch (NoSuchAgentException x) {return false;}

        //If process returns true for this agent
        if (agent.process(op)) return true;

        BBinding bindings[] = widget.getBindings();
        for(int i = 0; i < bindings.length; i++)
        {
            final HxOp bindOp =  op.make(new OrdTarget(op, bindings[i]));
            try
            {
                final BHxPxBinding bindAgent = BHxPxBinding.makeFor(bindings[i], bindOp);
                if (bindAgent.process(bindOp)){return true;}
            }
            catch (NoSuchAgentException n){}
        }

        //Get the child widgets
        BWidget[] children=null;
        if (agent!=null)
        {
            children=agent.getChildWidgets(op);
        }
        else
        {
            children=new BWidget[0];
        }

        //Invoke children processes
        for (int i=0; i<children.length; i++)
        {
            if ( this.doProcess(op.make(new OrdTarget(op, children[i]))))
            {
                return true;
            }
        }
        return false;
    }

    public BObject doSave(BWidget widget,final HxOp op) throws Exception
    {
        // Starts from a "root" op, and only the root widget's saved value is returned.
        return this.doSave(op.make("root", widget, op.getFacets()));
    }

    public BObject doSave(final HxOp op) throws Exception
    {
        // Saves the agent's value, hands that same value to every binding that has an agent, then
        // saves the children and discards their results; a widget with no agent returns null and
        // its subtree is not saved.
        BWidget widget=(BWidget)op.get();
        //Get the agent for the widget
        BHxPxWidget agent=null;
        try { agent=BHxPxWidget.makeFor(widget,op); }
        catch (NoSuchAgentException x) {return null;}

        //Save the value of this agent
        BObject value=agent.save(op);

        //Invoke save and update the objects values
        BBinding bindings[] = widget.getBindings();
        for(int i = 0; i < bindings.length; i++)
        {
            final HxOp bindOp =  op.make(new OrdTarget(op, bindings[i]));
            try
            {
                final BHxPxBinding bindAgent = BHxPxBinding.makeFor(bindings[i], bindOp);
                bindAgent.save(value, bindOp);
            }
            catch (NoSuchAgentException n){}
        }

        //Now do the children
        BWidget[] children=agent.getChildWidgets(op);
        for (int i=0; i<children.length; i++)
        {
            doSave(op.make(new OrdTarget(op, children[i])));
        }
        return value;
    }

    /**
     * Protected so that subclasses can extend the view; outside callers use INSTANCE.
     */
    protected BHxHtmlPxView() {}
}
