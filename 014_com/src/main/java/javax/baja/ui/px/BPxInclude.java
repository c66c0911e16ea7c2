package javax.baja.ui.px;

import com.tridium.ui.PxIncludeManager;

import javax.baja.file.BIFile;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BPxInclude shows the widget tree of another px file (its ord),
 * with the include's variables substituted into the ords of that
 * tree.  The PxIncludeManager loads the file and hands the tree
 * back through fw(307); until then the include is empty.
 */
public class BPxInclude
  extends BWidget
{

  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public static final Property variables = newProperty(0, BFacets.NULL, null);
  public BFacets getVariables() { return (BFacets)get(variables); }
  public void setVariables(BFacets v) { set(variables, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxInclude.class);

  public BPxInclude() {}

  public BPxInclude(BOrd ord)
  {
    setOrd(ord);
  }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /**
   * True once the px file's tree is shown.
   */
  public boolean isLoaded() { return root != null; }

  /**
   * The root widget of the included tree, or null if not loaded.
   */
  public BWidget getRootWidget() { return root; }

  /**
   * Ord of the document holding this include, which a relative
   * ord is resolved against; null if none.
   */
  public BOrd getBaseOrd() { return baseOrd; }

  /**
   * The px file the tree came from, or null.
   */
  public BIFile getFile() { return file; }

  /**
   * A copy, so callers cannot change the properties that were applied. It is never null, because
   * loaded() puts an empty array in place of null.
   */
  public PxProperty[] getPxProperties() { return props.clone(); }

  /**
   * Ords found in the included tree before variables were put in.
   */
  public BOrd[] getOriginalOrds() { return origOrds.clone(); }

  /**
   * (Re)load the tree from the ord.
   */
  public void load()
  {
    // Set before the manager is called, so sync() sees the load as pending even if the tree comes
    // back before load() returns.
    loading = true;
    PxIncludeManager.load(this);
  }

  /**
   * Load the tree now if it is not loaded, and wait (up to ten seconds)
   * until it is, so that a caller may read it at once.
   */
  public void sync()
  {
    // An include with a null ord never loads, so there is nothing to wait for.
    if (isLoaded() || getOrd().isNull()) return;
    if (!loading) load();
    // Polls every 50 ms until loaded() clears the flag or ten seconds pass. It may return with the
    // tree still not loaded, and it returns at once if interrupted.
    long end = System.currentTimeMillis() + 10000;
    synchronized(this)
    {
      while (loading && System.currentTimeMillis() < end)
      {
        try { wait(50); } catch (InterruptedException e) { return; }
      }
    }
  }

  /**
   * Drop the shown tree and load the px file again.
   */
  public void reload()
  {
    // The old tree is removed only while it is still this widget's child. isLoaded() stays false
    // until the new tree arrives.
    if (root != null && root.getParent() == this) remove(root.getPropertyInParent());
    root = null;
    load();
  }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      case 205:   // base ord and context from the px decoder
        baseOrd = (BOrd)a;
        return null;
      case 307:   // loaded: root, properties, original ords, file
        loaded((BWidget)a, (PxProperty[])b, (BOrd[])c, (BIFile)d);
        return null;
    }
    // Any other id is left to BWidget.
    return super.fw(id, a, b, c, d);
  }

  /**
   * Takes the manager's result. A null tree leaves the include empty (0x0). Null property and ord
   * arrays become empty ones, so the getters never return null.
   */
  void loaded(BWidget tree, PxProperty[] p, BOrd[] orig, BIFile f)
  {
    loading = false;
    // A tree that has already been moved elsewhere is not taken from its new parent.
    if (root != null && root.getParent() == this) remove(root.getPropertyInParent());
    root = tree;
    props = (p == null) ? noProps : p;
    origOrds = (orig == null) ? noOrds : orig;
    file = f;
    if (tree != null)
    {
      // apply the include's values of the px properties
      for(int i=0; i<props.length; ++i)
      {
        // A px property matching a slot of this include gets that slot's value. Otherwise it is
        // applied without a value. All of this happens before the tree is added.
        Property slot = getProperty(props[i].getName());
        if (slot != null) props[i].apply(tree, get(slot));
        else props[i].apply(tree);
      }
      add("root", tree);
    }
    // Runs even when the tree is null, so the include shrinks to nothing and clears what it
    // showed.
    relayout();
    repaint();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only a running include reloads. One that is not running loads from started().
    if ((p == ord || p == variables) && isRunning()) load();
  }

  public void started()
    throws Exception
  {
    // Skips the load if a change or a sync() has already started one.
    if (!isLoaded() && !loading && !getOrd().isNull()) load();
  }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    if (root == null) { setPreferredSize(0, 0); return; }
    root.computePreferredSize();
    setPreferredSize(root.getPreferredWidth(), root.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    // The included tree always fills the include, whatever its own preferred size.
    if (root != null) root.setBounds(0, 0, getWidth(), getHeight());
  }

  public void paint(Graphics g)
  {
    paintChildren(g);
  }

  static final PxProperty[] noProps = new PxProperty[0];
  static final BOrd[] noOrds = new BOrd[0];

  BWidget root;
  PxProperty[] props = noProps;
  BOrd[] origOrds = noOrds;
  BOrd baseOrd;
  BIFile file;
  /**
   * Volatile because loaded() clears it without holding the lock that sync() waits on, and the
   * wait loop must still see the change.
   */
  private volatile boolean loading;
}
