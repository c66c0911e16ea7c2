/*
 * Serves a JavaScript field editor as text/javascript. The requested script file's contents,
 * together with the "typeSpecs" and "feTypeSpec" view parameters, are merged into a Velocity
 * template. doGet first builds the context, then checks If-Modified-Since against the file and
 * sets cache headers. It then either answers 304 or renders the template into the response writer.
 * The script file is read only when the template renders it, so a 304 response never reads it.
 */
package com.tridium.mobile.fieldeditors;

import com.tridium.mobile.util.MobileUtil;
import com.tridium.web.HttpHeaderUtil;

import java.io.PrintWriter;

import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Renders the Javascript code we bundle directly in Niagara modules that are used for creating
 * our field editors in the Mobile framework.
 *
 */
public class BMobileFieldEditorView extends BVelocityView{

  /////////////////////////////////////////////////////////////////////////
  // Type Information
  /////////////////////////////////////////////////////////////////////////

  public static final BMobileFieldEditorView INSTANCE = new BMobileFieldEditorView();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileFieldEditorView.class);

/**
   * Extend the basic Velocity context with the script contents and the
   * "typeSpecs" and "feTypeSpec" view parameters.
   */
  public VelocityContext makeVelocityContext(WebOp op, BIWebProfile profile) 
    throws Exception
  {
    // Either parameter may be missing and come back null. The context extension then rejects it
    // with IllegalArgumentException before anything is written.
    String typeSpecs = op.getViewParameter("typeSpecs", null);
    String feTypeSpec = op.getViewParameter("feTypeSpec", null);

    VelocityContext cx = super.makeVelocityContext(op, profile);
    // The op's ord must resolve to a JavaScript file, or the cast fails.
    return MobileFieldEditorUtil.extendVelocityContext(cx, (BJavascriptFile)op.getOrd().get(), feTypeSpec, typeSpecs);
  }

  @Override
  public void doGet(WebOp op)
    throws Exception
  {
    HttpServletRequest request = op.getRequest();
    HttpServletResponse response = op.getResponse();
    BJavascriptFile s = (BJavascriptFile)op.getOrd().get();
    VelocityContext cx = makeVelocityContext(op, (BIWebProfile)op.getProfileConfig().make());
    // The modification check is made before the response is touched. Its result decides between
    // the two branches below.
    boolean isModified = HttpHeaderUtil.isModifiedSince(request, s);
    
    response.setContentType("text/javascript");
    // Cache headers are set before either branch, so a 304 response carries them as well.
    if (HttpHeaderUtil.shouldAddExpires(s))
      HttpHeaderUtil.cacheAndRevalidateAfter(response, HttpHeaderUtil.MAX_AGE_THREE_DAYS);
    else
      HttpHeaderUtil.setCacheHeader(response, HttpHeaderUtil.MAX_AGE_ONE_DAY);

    if (!isModified)
    {
      // Because no body is written here, the template and the script file are never read on this
      // branch.
      response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
    }
    else
    {
      response.setStatus(HttpServletResponse.SC_OK);
    
      PrintWriter out = op.getWriter();
      // The template is found by the string form of getTemplateFileOrd, which is the same fixed
      // ord for every op.
      Template template = getVelocityEngine().getTemplate(getTemplateFileOrd(op).toString());
      template.merge(cx, out);
      out.flush();
    }
  }

  /**
   * Returns false for every profile and op. doGet still makes a profile from the op's profile
   * config and passes it into makeVelocityContext.
   */
  protected boolean useProfile(BIWebProfile profile, WebOp op)
    throws InvalidProfileException
  {
    return false;
  }

  public BOrd getTemplateFileOrd(WebOp op)
  {
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/fieldeditors/rc/mobilefieldeditor.vm", "util/");
  }

  ///////////////////////////////////////////////////////////////////////////
  // LoadClass - Auto Generated
  ///////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean asPrimitive)
  {
    try
    {
      Class cls = Class.forName(className);
      // With asPrimitive false the caller passes an array class name, and the element type is what
      // gets returned.
      if (asPrimitive == false) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}  
  ///////////////////////////////////////////////////////////////////////////
// End BMobileFieldEditorView
///////////////////////////////////////////////////////////////////////////
