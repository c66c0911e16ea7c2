/*
 * Resolves module ords: an empty body yields the module space, and otherwise the authority names
 * the module to load. The path beneath that authority selects the module itself, its types
 * container, one child of that container, or a file inside the module. When the niagara.module.dev
 * system property is true and the path ends in a web resource extension, resolve first looks the
 * module name up in moduledev.properties under the Baja home lib directory. If an alternate root
 * is listed there, the file is served from that root's src folder instead. The parse method builds
 * the FilePath that resolve later casts back, so the two must stay paired.
 */
package javax.baja.naming;

import com.tridium.sys.module.BModuleTypesContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allows retrieval of module container and relative module files.
 */
public class BModuleScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BModuleScheme()
  {
    // Registers the scheme under the id module; the base constructor lowercases the id.
    super("module");
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String body)
  {
    // resolve casts its query to FilePath, so every query handed to it must come from this parse.
    return new FilePath("module", body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery q)
    throws SyntaxException, UnresolvedException
  {
    FilePath fp = (FilePath)q;
    // An empty body, as in a bare module: ord, targets the space of all modules instead of one
    // module.
    if (fp.getBody().equals(""))
      return new OrdTarget(base, BModuleSpace.INSTANCE);

    // we should never allow authority relative module ords
    if (!fp.isAuthorityAbsolute())
      throw new UnresolvedException("Modules must be authority absolute");

    BModule module = Sys.loadModule(fp.getAuthority());

    // Depth zero means only the authority was given, so the module object itself is the target.
    if (fp.depth() == 0)
      return new OrdTarget(base, module);

    if (fp.depth() == 1)
    {
      // A single name other than types falls through to the dev check and then to a module file
      // lookup.
      if (fp.getName().equals("types"))
        return new OrdTarget(base, BModuleTypesContainer.get(module));
    }
    else if (fp.depth() == 2)
    {
      String[] names = fp.getNames();
      if (names[0].equals("types"))
      {
        BModuleTypesContainer container = BModuleTypesContainer.get(module);
        // The second name selects one child of the module's types container by name.
        BObject obj = (BObject)container.getNavChild(names[1]);
        return new OrdTarget(base, obj);
      }
    }

    // Both the system property and the extension check must pass; otherwise resolution goes
    // straight to the module's own files.
    if ( System.getProperty(moduleDevPropName,"false").equals("true") &&
         isModuleDevSupported(fp) )
    {
      // For debugging web resources (js, css, vm, htm, html)...
      // this allows a module ord to specify a different root
      // location for module files.
      final Log log = Log.getLog(moduleDevPropName);
      InputStream inp = null;
      try
      {
        // The properties file is reopened on every matching resolve, so edits to it apply to later
        // lookups.
        final File moduleDevFile = new File(Sys.getBajaHome(), "lib/" + moduleDevFileName);
        if (moduleDevFile.exists())
        {
          inp = new FileInputStream(moduleDevFile);

          Properties props = new Properties();
          props.load(inp);

          // Keys are module names; a module without an entry falls back to normal module file
          // resolution below.
          String altRoot = props.getProperty(fp.getAuthority());
          if (altRoot != null)
          {
            // a static /src is used as the module dev relative root
            StringBuffer sb = new StringBuffer();
            sb.append("/").append(altRoot).append("/");
            sb.append("src");
            // Drops the two leading characters and the authority from the body: with body
            // //mod/rc/a.js and authority mod, the substring starts at index 5, leaving /rc/a.js,
            // so x becomes /root/src/rc/a.js.
            sb.append( fp.getBody().substring(fp.getAuthority().length() + 2, fp.getBody().length()) );
            final String x = sb.toString();
            log.message("Accessing Module Dev File: " + x);
            // The rewritten path is resolved as a new ord of its own rather than through the
            // module.
            final BIFile iFile = (BIFile)BOrd.make(new FilePath(x)).get();
            return new OrdTarget(base, (BObject)iFile);
          }
        }
      } catch (IOException ioe) {
        String msg = "Error accessing module dev resource: " + q;
        log.error(msg, ioe);
        // A read failure on the properties file stops resolution instead of falling back to the
        // module's files.
        throw new UnresolvedException(msg, ioe);
      } finally {
        // Closes the properties stream on every exit from the block and ignores errors raised by
        // the close.
        try{ if(inp!=null) inp.close(); } catch (Exception e) {}
      }
    }

    // Default path for anything not handled above: the module resolves the path to one of its own
    // files.
    BIFile a = module.resolveFile(fp);
    return new OrdTarget(base, (BObject)a);
  }

  private final boolean isModuleDevSupported(FilePath fp)
  {
    boolean isSupported = false;
    // Matches against the whole lowercased ord text, so extensions such as .JS or .Html qualify
    // too.
    final String s = fp.toString().toLowerCase();
    final boolean isSupportedFileType = ( s.endsWith(".js") ||
                                          s.endsWith(".css") ||
                                          s.endsWith(".vm") ||
                                          s.endsWith(".htm") ||
                                          s.endsWith(".html") );
    if (isSupportedFileType)
    {
     isSupported = true;
    }
    return isSupported;
  }

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  public static final BModuleScheme INSTANCE = new BModuleScheme();

  public static final Type TYPE = Sys.loadType(BModuleScheme.class);
  public static final String moduleDevPropName = "niagara.module.dev";
  public static final String moduleDevFileName = "moduledev.properties";

  /**
   * Prints the warning once, when the class loads; resolve still checks the property on every
   * call.
   */
  static
  {
    if (System.getProperty(moduleDevPropName, "false").equals("true"))
      System.out.println("*** Module Dev Mode Enabled: this should NOT be enabled for a release/production environment! ***");
  }
}
