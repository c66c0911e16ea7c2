package javax.baja.workbench.px;

import java.io.ByteArrayInputStream;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.workbench.view.BWbView;

/**
 * BWbPxView shows a px view (a px file, or the px a dynamic view
 * generates) as a workbench view: its widget tree is the content, and
 * the bindings in it are handed to the view's binder, which resolves
 * them against the loaded value when started.
 */
public class BWbPxView
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPxView.class);

  public BWbPxView() {}

  public BWbPxView(BAbstractPxView pxView)
  {
    this.pxView = pxView;
  }

  /** The px view shown. */
  public BAbstractPxView getPxView() { return pxView; }

  /**
   * A BPxView decodes its px file as resolved against the value; any other px view must be a
   * BDynamicPxView, whose generated XML is decoded instead.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BWidget root;
    if (pxView instanceof BPxView)
    {
      root = new PxDecoder((BIFile)((BPxView)pxView).getPxFile().get(value), cx).decodeDocument();
    }
    else
    {
      String xml = ((BDynamicPxView)pxView).generateXml(value, cx);
      // Generated XML has no file behind it, so a component's nav ord is handed to the decoder,
      // and any other value gets BOrd.NULL.
      BOrd ord = value instanceof BComponent ? ((BComponent)value).getNavOrd() : BOrd.NULL;
      // The string is turned into UTF-8 bytes because the decoder reads a stream.
      root = new PxDecoder(ord, new ByteArrayInputStream(xml.getBytes("UTF-8")), cx).decodeDocument();
    }
    setContent(root);
    bindAll(root);
  }

  /**
   * Walks the component properties depth first: a binding is handed to the binder and its own
   * children are not searched, any other component is descended into.
   */
  private void bindAll(BComponent c)
  {
    for (SlotCursor cursor = c.getProperties(); cursor.nextComponent(); )
    {
      BComponent kid = (BComponent)cursor.get();
      if (kid instanceof BBinding) getBinder().bind((BBinding)kid);
      else bindAll(kid);
    }
  }

  private BAbstractPxView pxView;
}
