package javax.baja.velocity;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * BVelocityView is a view whose page is a Velocity template (a file
 * named by an ord, getTemplateFileOrd) merged with a context of the
 * request.  A GET asks the profile whether the view uses it
 * (useProfile): a Velocity profile then makes the context and writes
 * the page around the view; else the view merges its own template.
 */
public abstract class BVelocityView
  extends BServletView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVelocityView.class);

  /**
   * The ord of the template file of the view.
   */
  public abstract BOrd getTemplateFileOrd(WebOp op);

  /**
   * True if the profile frames the view; throw InvalidProfileException
   * naming the profile type the view needs instead.
   */
  protected boolean useProfile(BIWebProfile profile, WebOp op)
    throws InvalidProfileException
  {
    // A null profile, left when none could be made, is no instance and gives false, so the view
    // merges its own template.
    return profile instanceof BIVelocityWebProfile;
  }

  /**
   * Add the view's own values to the context.
   */
  protected void initVelocityContext(VelocityContext cx, WebOp op, BIWebProfile profile)
  {
  }

  /**
   * The context of the request: "op", "ord" and "target" (the object
   * viewed), then the view's own values (initVelocityContext).
   */
  public VelocityContext makeVelocityContext(WebOp op, BIWebProfile profile)
    throws Exception
  {
    // Keys a template reads: $op, $ord and $target. initVelocityContext runs last, so a view may
    // replace any of them.
    VelocityContext cx = new VelocityContext();
    cx.put("op", op);
    cx.put("ord", op.getOrd());
    cx.put("target", op.get());
    initVelocityContext(cx, op, profile);
    return cx;
  }

  public void doGet(WebOp op)
    throws Exception
  {
    BIWebProfile profile = null;
    try
    {
      profile = (BIWebProfile)op.getProfileConfig().make();
    }
    catch (Exception e)
    {
      // a profile type that is not installed: the profile the view names serves
    }
    boolean framed;
    try
    {
      // useProfile may refuse the session's profile by naming the profile type it needs.
      framed = useProfile(profile, op);
    }
    catch (InvalidProfileException e)
    {
      // the view is drawn by the profile type it names
      profile = (BIWebProfile)e.getProfileType().getInstance();
      // Asked again with an instance of the named type; a second InvalidProfileException is not
      // caught and leaves doGet.
      framed = useProfile(profile, op);
    }
    // Both tests are needed: a subclass's useProfile may accept a profile that is no Velocity
    // profile, and such a view falls to its own template.
    if (framed && profile instanceof BIVelocityWebProfile)
    {
      BIVelocityWebProfile p = (BIVelocityWebProfile)profile;
      p.write(this, p.makeVelocityContext(this, op), op);
      return;
    }
    VelocityContext cx = makeVelocityContext(op, profile);
    // Set before getWriter so the writer takes the UTF-8 charset, as the servlet API requires.
    op.setContentType("text/html; charset=UTF-8");
    PrintWriter out = op.getWriter();
    // The template name is the ord's string, which the engine passes back to OrdResourceLoader to
    // resolve.
    getVelocityEngine().getTemplate(getTemplateFileOrd(op).toString()).merge(cx, out);
    // Flushed so the merged page reaches the response before doGet returns.
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Engine
////////////////////////////////////////////////////////////////

  /**
   * The engine that merges the views' templates: template names are
   * ords of files (module://... for the files of a module).
   */
  public VelocityEngine getVelocityEngine()
  {
    return getVelocityEngineInstance();
  }

  /**
   * Synchronized so concurrent first requests build and init one engine; every later call returns
   * that same engine.
   */
  public static synchronized VelocityEngine getVelocityEngineInstance()
  {
    if (engine == null)
    {
      VelocityEngine e = new VelocityEngine();
      // The ord loader is the only loader, so every template name must be an ord.
      e.setProperty("resource.loaders", "ord");
      e.setProperty("resource.loader.ord.instance", new OrdResourceLoader());
      e.setProperty("resource.default_encoding", "UTF-8");
      e.init();
      // Published only after init succeeds; if init throws, engine stays null and the next call
      // tries again.
      engine = e;
    }
    return engine;
  }

  private static VelocityEngine engine;

  /**
   * Reads a template from the file its name, an ord, resolves to.
   */
  static final class OrdResourceLoader
    extends ResourceLoader
  {
    public void init(ExtProperties configuration) {}

    /**
     * source is the template name, an ord string; a null encoding falls back to UTF-8.
     */
    public Reader getResourceReader(String source, String encoding)
    {
      try
      {
        BIFile file = (BIFile)BOrd.make(source).get();
        return new InputStreamReader(file.getInputStream(), encoding == null ? "UTF-8" : encoding);
      }
      catch (Exception e)
      {
        // Any failure becomes ResourceNotFoundException, with its cause in the message. That
        // covers an ord that does not resolve, a target that is not a BIFile, or an unreadable
        // stream.
        throw new ResourceNotFoundException("Cannot read template " + source + ": " + e);
      }
    }

    /**
     * Every template is reported unchanged, so a cached template is never read again because its
     * file changed.
     */
    public boolean isSourceModified(Resource resource) { return false; }

    public long getLastModified(Resource resource) { return 0; }
  }

////////////////////////////////////////////////////////////////
// InvalidProfileException
////////////////////////////////////////////////////////////////

  /**
   * Thrown by useProfile when a view is drawn by another profile type
   * only.
   */
  public static class InvalidProfileException
    extends Exception
  {
    /**
     * The message names the needed type; doGet reads that type back through getProfileType.
     */
    public InvalidProfileException(Type profileType)
    {
      super("View needs profile " + profileType);
      this.profileType = profileType;
    }

    public Type getProfileType() { return profileType; }

    private final Type profileType;
  }
}
