/*
 * Records a set of slots to delete as parent handle ords plus property names, then removes them
 * while keeping enough state to put them back. doDelete runs a Process that resolves the parents
 * and properties, saves each value with its flags and facets, and gathers every component in the
 * deleted subtrees by handle. It then cuts and records links that cross that boundary, along with
 * certain dynamic slots tied to them, and finally removes the slots. doUndelete re-adds the saved
 * values in one transaction, recreates the recorded slots, and then re-adds the recorded links.
 * write and read serialize this state between magic-number checks so that the op can be rebuilt
 * from a stream.
 */
package com.tridium.sys.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * DeleteOp is a component space operation used for deleting and undeleting slots.
 * This class is used primarily to store all the information necessary to reincarate
 * the values from disk.
 */
public class DeleteOp
{

//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  static final int MAGIC_1 = 0x1de1;
  /**
   * MAGIC_2 marks the end of the header section and MAGIC_3 the start of the value document, so
   * read can detect a misaligned stream.
   */
  static final int MAGIC_2 = 0x2de1;
  static final char MAGIC_3 = 0x2de2;

  // facets telling remove not to remove the links of the deleted values
  static final BFacets noRemoveLinks = BFacets.make("niagaraRemoveLinks", BBoolean.FALSE);

//////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////

  /**
   * Create from mark and context.
   */
  public static DeleteOp make(Mark mark, Context context)
  {
    // Each mark value must be a BComplex whose parent is a BComponent; only handle ords and names
    // are captured here, and the values themselves are filled in later by Process.save.
    return new DeleteOp(mark, context);
  }

  /**
   * Make from a stream written via write().
   */
  public static DeleteOp make(BComponentSpace space, Context context, InputStream in)
    throws Exception
  {
    // The no-arg constructor leaves every array null; space and context are set before read
    // because Process later resolves the stored ords against this space.
    DeleteOp op       = new DeleteOp();
         op.space  = space;
         op.context = context;
         op.read(in);
    return op;
  }

//////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////

  public DeleteOp delete()
  {
    // Hands this op to the space's fw call with code 106 and casts whatever comes back, so that
    // call must return a DeleteOp or null.
    return (DeleteOp)space.fw(106, this, null, null, null);
  }

  public DeleteOp undelete()
  {
    return (DeleteOp)space.fw(107, this, null, null, null);
  }

  public DeleteOp doDelete()
  {
    // The order matters. resolveProps and save read parents, save reads props, and
    // saveAndRemoveExternalLinks needs the byHandle map built by explode. Links are cut before
    // remove, which passes noRemoveLinks.
    Process p = new Process();
        p.resolveParents();
        p.resolveProps();
        p.save();
        p.explode();
        p.saveAndRemoveExternalLinks();
        p.remove();
        return this;
  }

  public DeleteOp doUndelete()
  {
    // Needs values, flags, facets, extLinks and extComposites to be populated, either by an
    // earlier doDelete or by read; composites are restored before links so that links referring to
    // re-added slots can resolve.
    Process p = new Process();
        p.resolveParents();
        p.add();
        p.restoreExternalComposites();
        p.restoreExternalLinks();
        return this;
  }

  private final void read(InputStream in)
    throws Exception
  {
    DataInputStream din = new DataInputStream(in);

    // Stream layout starts with int MAGIC_1, then version int 1, then size, then size pairs of
    // parent ord string and property name.
    if (din.readInt() != MAGIC_1) throw new IOException("Invalid magic 1");
    if (din.readInt() != 1) throw new IOException("Invalid version");
    size = din.readInt();
    parentOrds  = new BOrd[size];
    propNames   = new String[size];
    for (int i=0; i<size; i++)
    {
      parentOrds[i] = BOrd.make(din.readUTF());
      propNames[i]  = din.readUTF();
    }

    // read external links
    if (din.readBoolean())
    {
      final int n = din.readInt();
      extLinks = new ExternalLink[n];
      for (int i=0; i<n; i++)
      {
        // Each entry is the target ord and hex flags joined by a newline; for "…\n1000" fl is
        // 4096, and if there is no second part the flags default to 0.
        final String[] pair = TextUtil.split(din.readUTF(), '\n');
        final BOrd ord = BOrd.make(pair[0]);
        final int fl = pair.length >= 2 ? Integer.parseInt(pair[1], 16) : 0;
        final BLink lk = (BLink)ValueDocDecoder.unmarshal(din.readUTF());
        extLinks[i] = new ExternalLink(ord, lk, fl);
      }
    }

    // unused field
    din.readUTF();

    // read external composites
    Class arrayClass = externalCompositeClass;
    // The class is cached in a static field; classForName with false returns the component type,
    // so Array holds ExternalComposite elements and trim yields an ExternalComposite[].
    if (arrayClass == null)
      externalCompositeClass = arrayClass =
        classForName("[Lcom.tridium.sys.transfer.DeleteOp$ExternalComposite;", false);
    Array external = new Array(arrayClass);
    final int n = din.readInt();
    String str;
    for (int i=0; i<n; i++)
    {
      str = din.readUTF();
      // Only strings carrying the "c" prefix that encode writes are decoded; any other entry is
      // skipped.
      if (!str.startsWith("c"))
        continue;
      external.add(new ExternalComposite().decode(str));
    }
    this.extComposites = (ExternalComposite[])external.trim();

    // check values
    if (din.readInt() != MAGIC_2) throw new IOException("Invalid magic 2");

    // read flags and facets
    if (din.readBoolean())
    {
      // When the flag is false, values, flags and facets all stay null.
      this.flags =  new int[size];
      this.facets = new BFacets[size];
      this.values = new BValue[size];
      for (int i=0; i<size; i++)
      {
        this.flags[i]  = din.readInt();
        this.facets[i] = BFacets.make(din.readUTF());
        din.readUTF(); // unused
      }

      // read values
      if (din.readInt() != MAGIC_3) throw new IOException("Invalid magic 3");
      // The decoder reads from the same DataInputStream, so the value document must be the last
      // thing in the stream.
      ValueDocDecoder vd = new ValueDocDecoder(din);
      for (int i=0; i<size; i++)
      {
        vd.next();
        values[i] = vd.decode();
      }
    }
  }

  public void write(OutputStream out)
    throws Exception
  {
    DataOutputStream dout = new DataOutputStream(out);

    // version
    dout.writeInt(MAGIC_1);
    // This version number must match the check in read.
    dout.writeInt(1);

    // parent ords and prop names
    dout.writeInt(size);
    for (int i=0; i<size; i++)
    {
      dout.writeUTF(parentOrds[i].toString());
      dout.writeUTF(propNames [i]);
    }

    if (extLinks != null)
    {
      dout.writeBoolean(true);
      dout.writeInt(extLinks.length);
      for (int i=0; i<extLinks.length; i++)
      {
        // Flags are written in hex, so 4096 becomes "1000", which read parses back with radix 16.
        final String str = extLinks[i].target.toString() + '\n' + Integer.toHexString(extLinks[i].flags);
        dout.writeUTF(str);
        dout.writeUTF(ValueDocEncoder.marshal(extLinks[i].link));
      }
    }
    else
    {
      dout.writeBoolean(false);
    }

    // unused field
    dout.writeUTF("");

    // write external composites
    if (extComposites != null)
    {
      dout.writeInt(extComposites.length);
      for (int i=0; i<extComposites.length; i++)
      {
        dout.writeUTF(extComposites[i].encode());
      }
    }
    else
    {
      // Writing a count of zero makes read produce an empty array rather than null.
      dout.writeInt(0);
    }

    // values
    dout.writeInt(MAGIC_2);
    // values, flags and facets are parallel arrays of length size, all set by save or by read.
    if (values != null)
    {
      dout.writeBoolean(true);
      for (int i=0; i<size; i++)
      {
        dout.writeInt(flags[i]);
        dout.writeUTF(facets[i].encodeToString());
        dout.writeUTF(""); // unused
      }

      // write values
      dout.writeInt(MAGIC_3);
      // Flushes the header before the encoder starts writing on the same stream, so its output
      // lands after MAGIC_3.
      dout.flush();
      ValueDocEncoder vd = new ValueDocEncoder(dout);
      // Transient slots are encoded as well, so restored values keep them.
      vd.setEncodeTransients(true);
      vd.setEncodeComments(false);
      for (int i=0; i<size; i++)
      {
        vd.encode(values[i]);
      }
      vd.flush();
    }
    else
    {
      dout.writeBoolean(false);
      dout.flush();
    }
  }

//////////////////////////////////////////////////////////////////
// Debug
//////////////////////////////////////////////////////////////////

  public void dump()
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(PrintWriter out)
  {
    out.println("DeleteOp");
    out.println("  size=" + size);
    out.println("  items=");
    for (int i=0; i<size; ++i)
      out.println("    [" + i + "] " + parentOrds[i] + '/' + propNames[i]);
    if (values != null)
    {
      out.println("  values=");
      for (int i=0; i<size; ++i)
      {
        // For each value, prints only its dynamic child components and the links stored on the
        // value itself.
        out.println("    [" + i + "] " + values[i].toDebugString());

        // dump dynamic children
        BComponent[] children = ((BComponent)values[i]).getChildComponents();
        for (int j = 0; j < children.length; j++)
          if (children[j].getPropertyInParent().isDynamic())
            out.println("          " + children[j].getName() + ' ' + children[j].toDebugString());

        // dump links
        BLink[] links = values[i].asComponent().getLinks();
        for (int j = 0; j < links.length; j++)
          out.println("          " + links[j].getName() + ' ' + links[j]);
      }
    }
    if (extLinks != null)
    {
      out.println("  extLinks=");
      for (int i=0; i<extLinks.length; ++i)
        out.println("    [" + i + "] " + extLinks[i]);
    }
    if (extComposites != null)
    {
      out.println("  extComposites=");
      for (int i=0; i<extComposites.length; ++i)
        out.println("    [" + i + "] " + extComposites[i]);
    }
  }

//////////////////////////////////////////////////////////////////
// Utilility
//////////////////////////////////////////////////////////////////

  /**
   * Load a class by name; unless keepArrayClass is set, the
   * component type of the loaded array class is returned.
   */
  static Class classForName(String className, boolean keepArrayClass)
  {
    try
    {
      // With a name such as "[Lcom.tridium.sys.transfer.DeleteOp$ExternalLink;" and keepArrayClass
      // false, the result is the ExternalLink class.
      Class cls = Class.forName(className);
      if (keepArrayClass) return cls;
      return cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      // Rethrown as an error so that callers need not declare a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  protected DeleteOp() {}

  protected DeleteOp(Mark mark, Context cx)
  {
    // The space is derived from the mark, so every marked value is expected to live in one
    // component space.
    this.space  = (BComponentSpace)TransferStrategy.toSpace(mark);
    this.context = cx;
    this.size   = mark.size();
    this.parentOrds = new BOrd[size];
    this.propNames  = new String[size];
    for (int i=0; i<size; ++i)
    {
      final BComplex value    = (BComplex)mark.getValue(i);
      final BComponent parent = (BComponent)value.getParent();
      final String propName   = value.getPropertyInParent().getName();
      // A handle ord is stored instead of the parent object so that the op can be serialized and
      // resolved again later with resolveParents.
      this.parentOrds[i] = parent.getHandleOrd();
      this.propNames[i]  = propName;
    }
  }

//////////////////////////////////////////////////////////////////
// Process
//////////////////////////////////////////////////////////////////

  public class Process
  {

    public void resolveParents()
    {
      // Must run first in both flows, because every later step indexes parents.
      this.parents = new BComponent[size];
      for (int i=0; i<size; ++i)
        this.parents[i] = (BComponent)parentOrds[i].get(space);
    }

    public void resolveProps()
    {
      this.props = new Property[size];
      for (int i=0; i<size; ++i)
      {
        // A property that is no longer present aborts the delete before anything has been saved or
        // removed.
        this.props[i] = parents[i].getProperty(propNames[i]);
        if (this.props[i] == null)
          throw new IllegalStateException("Missing prop to delete: " + parentOrds[i] + "::" + propNames[i]);
      }
    }

    public void save()
    {
      values = new BValue[size];
      flags  = new int[size];
      facets = new BFacets[size];
      for (int i=0; i<size; ++i)
      {
        final BComponent t = parents[i];
        final Property   p = props[i];
        values[i] = t.get(p);
        // The property's default flags and facets are kept so that add can recreate the slot the
        // same way.
        flags[i]  = p.getDefaultFlags();
        facets[i] = p.getFacets();
      }
    }

    public void explode()
    {
      // Maps handle to component for every component in the deleted subtrees, nested ones
      // included, through the recursive overload; a handle missing from this map marks a component
      // outside the deletion.
      this.byHandle = new HashMap();
      for (int i=0; i<size; ++i)
        if (values[i] instanceof BComponent)
          explode((BComponent)values[i]);
    }
    private final void explode(BComponent t)
    {
      byHandle.put(t.getHandle(), t);
      SlotCursor c = t.getProperties();
      while (c.nextComponent())
        explode((BComponent)c.get());
    }

    public void saveAndRemoveExternalLinks()
    {
      Class arrayClass = externalLinkClass;
      if (arrayClass == null)
        externalLinkClass = arrayClass =
          classForName("[Lcom.tridium.sys.transfer.DeleteOp$ExternalLink;", false);
      final Array links = new Array(arrayClass);

      arrayClass = externalCompositeClass;
      if (arrayClass == null)
        externalCompositeClass = arrayClass =
          classForName("[Lcom.tridium.sys.transfer.DeleteOp$ExternalComposite;", false);
      final Array comps = new Array(arrayClass);

      // Every component in the deleted subtrees is examined for links that cross out of it.
      for (Iterator it = byHandle.values().iterator(); it.hasNext();)
        saveAndRemoveExternalLinks((BComponent)it.next(), null, links, comps);

      extLinks     = (ExternalLink[])links.trim();
      extComposites = (ExternalComposite[])comps.trim();
    }

    private final void saveAndRemoveExternalLinks(BComponent t, Slot rootSlot, Array links, Array composites)
    {
      // knobs
      Knob[] knobs = rootSlot == null ? t.getKnobs() : t.getKnobs(rootSlot);
      // With a rootSlot, only the knobs and links on that slot are considered, and every one of
      // them is treated as external.
      for (int i=0; i<knobs.length; ++i)
      {
        Knob k = knobs[i];
        BComponent child = k.getTargetComponent();
        Slot childSlot = k.getTargetSlot();
        BLink link = k.getLink();
        if (link == null)
        {
          System.out.println("WARNING: Cannot save knob for undo: " + k);
          continue;
        }
        Property lp = link.getPropertyInParent();
        // A knob counts as external when its target component is outside byHandle; links between
        // two deleted components are left to travel with the saved values.
        boolean external = rootSlot != null || this.byHandle.get(child.getHandle()) == null;
        if (external)
        {
          int linkType = 0;
          // linkType becomes 1 only when the target slot is dynamic and both the link property and
          // that slot have the 0x1000 bit set; that slot is then recorded and removed too.
          if (childSlot.isDynamic() && (lp.getDefaultFlags() & 0x1000) != 0 && (childSlot.getDefaultFlags() & 0x1000) != 0)
          {
            linkType = 1;
          }
          // store the link's flags
          links.add(new ExternalLink(child.getHandleOrd(), (BLink)link.newCopy(), lp.getDefaultFlags()));
          // The link is copied and recorded before it is removed from the target, so undelete can
          // re-add the copy.
          child.remove(lp, context);
          if (linkType != 0)
          {
            removeCompositeSlot(child, (Property)childSlot, links, composites);
          }
        }
      }

      // links
      BLink[] lks = rootSlot == null ? t.getLinks() : t.getLinks(rootSlot);
      for (int i=0; i<lks.length; ++i)
      {
        BLink link = lks[i];
        BComponent source = null;
        // A failed source lookup is handled the same way as a null source, and that link is
        // skipped with a warning.
        try { source = link.getSourceComponent(); } catch(Exception ignore) {}
        if (source == null)
        {
          System.out.println("WARNING: Cannot save link for undo: " + link);
          continue;
        }
        BComponent child = link.getTargetComponent();
        Slot sourceSlot = link.getSourceSlot();
        Property lp = link.getPropertyInParent();
        int linkType = 0;
        if (sourceSlot.isDynamic() && ((sourceSlot.getDefaultFlags() & 0x1000) != 0 && (lp.getDefaultFlags() & 0x1000) != 0))
        {
          linkType = 1;
        }
        // Other links stored on t are not cut here; they stay in the saved value and come back
        // with it.
        if (linkType != 0 || rootSlot != null)
        {
          // store the link's flags
          links.add(new ExternalLink(child.getHandleOrd(), (BLink)link.newCopy(), lp.getDefaultFlags()));
          child.remove(lp, context);
        }
        if (linkType != 0)
        {
          // Removes the dynamic source slot together with any links recorded on it.
          removeCompositeSlot(source, (Property)sourceSlot, links, composites);
        }
      }
    }

    /**
     * Records the slot before recursing with it as rootSlot, so the links attached to the slot are
     * saved and cut before the slot itself is removed.
     */
    public void removeCompositeSlot(BComponent comp, Property composite, Array links, Array composites)
    {
      ExternalComposite ec = new ExternalComposite();
      ec.composite = comp.getHandleOrd();
      ec.name  = composite.getName();
      ec.flags = composite.getDefaultFlags();
      ec.facets = composite.getFacets();
      ec.type = composite.getType();
      composites.add(ec);
      saveAndRemoveExternalLinks(comp, composite, links, composites);
      comp.remove(composite, context);
    }

    public void remove()
    {
      // Wraps the caller's context with noRemoveLinks, since the links that had to go were already
      // cut and recorded.
      Context cx = new BasicContext(context, DeleteOp.noRemoveLinks);
      for (int i=0; i<size; ++i)
        parents[i].remove(props[i], cx);
    }

    public void add()
    {
      try
      {
        // All slots are re-added in one transaction that is committed together; any exception is
        // rethrown as a BajaRuntimeException.
        final Transaction tx = space.newTransaction(context);
        for (int i=0; i<size; ++i)
          parents[i].add(propNames[i], values[i], flags[i], facets[i], tx);
        tx.commit(context);
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    public void restoreExternalComposites()
    {
      for (int i = 0; i < extComposites.length; ++i)
      {
        try
        {
          final ExternalComposite ec = extComposites[i];
          // Each slot is restored with a fresh instance of its saved type; a failure is printed
          // and skipped, so the remaining entries are still attempted.
          final BComponent t = (BComponent)ec.composite.get(space);
          BValue val =(BValue)ec.type.getInstance();
          t.add(ec.name, val, ec.flags, ec.facets);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    public void restoreExternalLinks()
    {
      for (int i = 0; i < extLinks.length; ++i)
      {
        final BOrd target = extLinks[i].target;
        final BLink link  = extLinks[i].link;
        final int flags  = extLinks[i].flags;
        try
        {
          final BComponent t = (BComponent)target.get(space);
          // Passes a null name to the add call; the recorded flags are re-applied to the link.
          t.add(null, link, flags);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    /**
     * These arrays are indexed the same way as parentOrds and are valid only within this Process.
     */
    protected BComponent[] parents;
    protected Property[]  props;
    protected HashMap byHandle;

  }

//////////////////////////////////////////////////////////////////
// ExternalLink
//////////////////////////////////////////////////////////////////

  static class ExternalLink
  {
    public String toString() { return target + " " + link; }
    /**
     * flags holds the link property's default flags captured at deletion.
     */
    ExternalLink(BOrd target, BLink link, int flags) { this.target = target; this.link  = link; this.flags = flags; }
    BOrd target;
    BLink link;
    int flags;
  }

//////////////////////////////////////////////////////////////////
// ExternalComposite
//////////////////////////////////////////////////////////////////

  static class ExternalComposite
  {
    public String toString() { return composite + " " + name + ' ' + Integer.toHexString(flags) + ' ' + facets + ' ' + type; }

    String encode()
      throws IOException
    {
      // Fields are joined by newlines after a "c" marker; decode reads indexes 1 through 5, so a
      // name containing a newline would shift the remaining fields.
      return "c\n" + composite.encodeToString() + '\n' + name + '\n' + Integer.toHexString(flags) + '\n' + facets.encodeToString() + '\n' + type.toString();
    }

    ExternalComposite decode(String str)
      throws IOException
    {
      String[] s = TextUtil.split(str, '\n');
      composite = BOrd.make(s[1]);
      name = s[2];
      flags = Integer.parseInt(s[3], 16);
      facets = BFacets.make(s[4]);
      type = Sys.getType(s[5]);
      return this;
    }

    BOrd composite;
    String name;
    int flags;
    BFacets facets;
    Type type;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  static Class externalCompositeClass;
  /**
   * These are static caches shared by every instance and filled on first use.
   */
  static Class externalLinkClass;

  protected BComponentSpace space;
  protected Context context;

  /**
   * size is the number of marked slots, and every per-slot array has this length.
   */
  protected int size;
  protected BOrd[] parentOrds;
  protected String[] propNames;
  protected BValue[] values;
  protected int[] flags;
  protected BFacets[] facets;

  /**
   * Stays null until saveAndRemoveExternalLinks runs, or after read when the external-link flag is
   * false.
   */
  protected ExternalLink[] extLinks;
  protected ExternalComposite[] extComposites;
}
