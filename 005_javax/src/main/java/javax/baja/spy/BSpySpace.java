package javax.baja.spy;

import javax.baja.file.FilePath;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSpySpace is the space of the diagnostic spy pages, reached
 * with "spy:".  A spy path such as "spy:/nav/localhost" names
 * a spy by walking the directories from Spy.ROOT.
 */
public final class BSpySpace
  extends BSpace
{
  private BSpySpace()
  {
    super("spy", LexiconText.make("baja", "nav.spy"));
  }

  /**
   * Find the spy named by the path: each name is looked up in
   * the directory named before it, starting at Spy.ROOT.
   * Throws UnresolvedException if a name is not found.
   */
  public BSpy resolveSpy(FilePath path)
    throws UnresolvedException
  {
    // A path that backs up could climb above Spy.ROOT, so any backup is refused before the walk
    // starts.
    if (path.getBackupDepth() > 0) throw new UnresolvedException("Backups not allowed: " + path);
    Spy spy = Spy.ROOT;
    for (int i=0; i<path.depth(); ++i)
    {
      // Only a directory can be walked into; a further name under a leaf spy cannot be resolved.
      if (!(spy instanceof ISpyDir)) throw new UnresolvedException(path.toString());
      spy = ((ISpyDir)spy).find(path.nameAt(i));
      // find returns null for an unknown name, which is reported with the whole path.
      if (spy == null) throw new UnresolvedException(path.toString());
    }
    return BSpy.make(path, spy);
  }

  public BIcon getIcon() { return icon; }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSpySpace.class);

  /**
   * The spy space; it is hung under the local host.
   */
  public static final BSpySpace INSTANCE = new BSpySpace();

  static
  {
    // Done in the static initializer, so the spy space is hung under the local host once, when
    // this class loads.
    BLocalHost.INSTANCE.addNavChild(INSTANCE);
  }

  private static final BIcon icon = BIcon.std("spy.png");
}
