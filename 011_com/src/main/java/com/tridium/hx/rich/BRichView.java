package com.tridium.hx.rich;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A rich view is an hx view that supports additional behavior.
 *
 */
public abstract class BRichView extends BHxView {
    
    /**
     * Class of this view, returned by getType.
     */
    public static final Type TYPE = Sys.loadType(BRichView.class);
    
    /**
     * Prefix of request content types that mark a rich view request; the lower-cased remainder up
     * to any ';' names the method.
     */
    public final static String CONTENT_TYPE =
            "application/x-niagara-hx-RichView-";
    
    public final static String HEADER_ID = "x-niagara-hx-richview-id";
    
    public Type getType()
    {
        return TYPE;
    }
    
    public void write(HxOp op)
    
        throws Exception
    {
        // Added before doWrite so that script emitted by a subclass can call rich.get and
        // rich.hide.
        op.addJavaScript("module://hx/com/tridium/hx/rich/rich.js");
        doWrite(op);
    }
    
    public boolean process(HxOp op)
    
        throws Exception
    {
        String contentType = op.getRequest().getContentType();
        if (contentType == null || !contentType.startsWith(CONTENT_TYPE)) {
            return super.process(op);
        }
        // A missing header becomes "", which still passes the prefix check when getPath is empty.
        String sourceid = op.getRequest().getHeader(HEADER_ID);
        if (sourceid == null) sourceid = "";
        // Only requests whose source id begins with this view's path are handled here; all others
        // fall back to the normal hx processing.
        if (!sourceid.startsWith(op.getPath())) {
            return super.process(op);
        }
        // For example, "application/x-niagara-hx-RichView-GET; charset=UTF-8" yields "get".
        String method = TextUtil.split(contentType.substring(CONTENT_TYPE.length()).toLowerCase(), ';')[0];
        if (method.equals("get")) {
            doProcessGet(op);
            // Whatever doProcessGet placed in the op content is sent back, and true marks the
            // request as handled.
            op.getResponse().getWriter().print(op.getContent());
            return true;
        }
        else {
            throw new IllegalStateException("Unknown method: " + method);
        }
    }
    
    protected void doWrite(HxOp op)
    
        throws Exception
    {
    }
    
    protected void doProcessGet(HxOp op)
    
        throws Exception
    {
    }
    
    /**
     * Build a line of JavaScript that updates some HTML on the page.
     *
     * @param id the HTML element to write to.
     */
    public String makeGet(String id)
    {
        return makeGet(id, null);
    }
    
    /**
     * Build a line of JavaScript that updates some HTML on
     * the page, passing the given GET parameters along.
     *
     * @param id the HTML element to write to.
     * @param params the GET parameters.
     */
    public String makeGet(String id, String params)
    {
        // With null params the concatenation produces the JavaScript literal null, for example
        // rich.get("x", null); otherwise rich.get("x", "a=1");.
        if (params != null) params = '\"' + params + '\"';
        return "rich.get(\"" + id + "\", " + params + ");";
    }
    
    /**
     * Build a line of JavaScript that hides an HTML element on the page.
     *
     * @param id the HTML element that gets hidden.
     */
    public String makeHide(String id)
    {
        return "rich.hide(\"" + id + "\");";
    }
    
}
