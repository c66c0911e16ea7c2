/*
 * Serves a Px view to the mobile web app, both as a Velocity page and as a JSON reply to a Px RPC
 * POST. Both paths go through generatePx, which decodes the Px document into its root widget,
 * marshals that widget to BSON and wraps it with the view's name and display name. The document is
 * read either from a stored Px file or from XML produced by a dynamic view. Every method that
 * reads pxView needs an instance built with a view; the no-argument constructor, and so INSTANCE,
 * leaves it null. addPx picks the script tags the page loads, based on the debug and minified
 * flags.
 */
package com.tridium.mobile.px;

import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import java.io.ByteArrayInputStream;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobilePxView;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * BMobilePxAppView generates the HTML and BSON for rendering a given Px View on a
 * mobile device.
 *
 */
public final class BMobilePxAppView extends BVelocityMobileAppView implements BIMobilePxView {

/*
   This comment signals to build scripts to generate code from below -- Please do not remove

   BEGIN TYPE */
  public static final BMobilePxAppView INSTANCE = new BMobilePxAppView(); 
public static final Type TYPE = Sys.loadType(BMobilePxAppView.class); /* END TYPE*/

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final String[] pxJsFiles = {"pxslider.js",
                                            "util.px.js",
                                            "util.px.mobile.js",
                                            "px.gx.js",
                                            "px.converters.js",
                                            "px.mobile.widgets.js",
                                            "px.mobile.bindings.js",
                                            "px.js" };

  /**
   * Single minified bundle served from the module; addPx returns it when minified and not in
   * debug.
   */
  private static final String miniPxHtml =
    "<script type='text/javascript' src='/module/mobile/com/tridium/mobile/px/rc/js/src/min/px.min.js'></script>\n";
  /**
   * Same bundle, loaded through /debugFile from the source tree under the baja home path.
   */
  private static final String debugMiniPxHtml =
    "<script type='text/javascript' src='/debugFile" + MobileUtil.bajaHomePathForOrd + "util/mobile/src/com/tridium/mobile/px/rc/js/src/min/px.min.js'></script>\n";
  /**
   * Holds one script tag per entry of pxJsFiles, in array order, which is the order the browser
   * loads them; the first tag ends in "pxslider.js'></script>\n".
   */
  private static final String pxHtml = createPxJsFilesScript( "<script type='text/javascript' src='/module/mobile/com/tridium/mobile/px/rc/js/src/", "'></script>\n");
  private static final String debugPxHtml = createPxJsFilesScript( "<script type='text/javascript' src='/debugFile" + MobileUtil.bajaHomePathForOrd + "util/mobile/src/com/tridium/mobile/px/rc/js/src/",
                                                                   "'></script>\n");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Default Constructor
   */
  public BMobilePxAppView() {
    // Left null, so title, view info and Px RPC calls on this instance have no view to read.
    this.pxView = null;
  }

  /**
   * Create an instance of this view configured to show the specified Px View.
   * @param bp the Px View to show
   */
  public BMobilePxAppView(BAbstractPxView bp) {
    this.pxView = bp;
  }


  public Type getType() { return TYPE; }
  public Type getMobileAppType() { return BMobilePxApp.TYPE; }

  /**
   * The page is rendered from the px.vm template, whatever the request.
   */
  public BOrd getTemplateFileOrd(WebOp op) {
    return
      MobileUtil.createFileOrd("mobile/com/tridium/mobile/px/rc/px.vm", "util/");
  }

  protected void doInitVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile) {
    // The page title is the Px view's display name in the request's context.
    context.put("title", this.pxView.getDisplayName(op));
    context.put("viewPortZoom", Boolean.TRUE);
  }

  /**
   * The page's view info gets the same object that a Px RPC POST returns.
   */
  protected void doInitNiagaraViewInfo(JSONObject viewInfo, WebOp op) throws Exception {
    viewInfo.put("px", generatePx(op));
  }

  public void doPost(WebOp op) throws Exception {
    // A missing header, or any value other than exactly "px", falls through to the superclass's
    // POST handling.
    String requestType = op.getRequest().getHeader( "niagara-mobile-rpc" );
    if( requestType == null || !requestType.equals( "px" ) )
        super.doPost( op );
    else
    {
        // The body is the generatePx JSON text, so the client gets name, displayName and bson in
        // one object.
        op.getResponse().setHeader("transfer-encoding", "chunked");
        op.setContentType("application/json");
        op.getResponse().getWriter().print( generatePx( op ).toString() );
    }
  }

  public String addPx()
  {
      // Four outcomes: module or debug path, times minified bundle or separate files.
      if( ! MobileUtil.isDebug() )
          return MobileUtil.isMinified() ? miniPxHtml : pxHtml;
      return MobileUtil.isMinified() ? debugMiniPxHtml : debugPxHtml;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static BValue decodeMobilePx( BAbstractPxView pView, WebOp op) throws Exception
  {
      // The op's target object must be a BComponent; it is both the base for resolving the Px file
      // ord and the input to dynamic XML generation.
      BComponent pxComponent = (BComponent)op.get();

      BWidget pxWidget = null;
      if( pView instanceof BPxView )
      {
          // The Px file ord is resolved against the target component, and the file is decoded with
          // the op as context.
          BIFile pxFile = (BIFile)((BPxView)pView).getPxFile().get(pxComponent);
          PxDecoder pxDecoder = new PxDecoder( pxFile, op );

          // decodeDocument returns the root widget
          pxWidget = pxDecoder.decodeDocument();
      }
      else if( pView instanceof BDynamicPxView )
      {
          // The dynamic view builds its XML for this component; the component's nav ord is passed
          // to the decoder with the XML bytes.
          String pxString = ((BDynamicPxView)pView).generateXml( pxComponent, op );
          // The XML is encoded as UTF-8, as its declaration says.
          ByteArrayInputStream ins = new ByteArrayInputStream( pxString.getBytes("UTF-8") );
          PxDecoder pxDecoder = new PxDecoder( pxComponent.getNavOrd(), ins, op );

          // decodeDocument returns the root widget
          pxWidget = pxDecoder.decodeDocument();
      }
      else
          throw new IllegalStateException( "Unknown PxView Type: " + pView.getType() );

      // The root widget is returned as a BValue so that BsonEncoderPlugin can marshal it.
      return pxWidget;
  }

  private JSONString createPxBson(WebOp op) throws Exception {
    // The BSON is built eagerly here, so decoding or marshalling errors surface before the JSON
    // object is finished.
    final String bson = BsonEncoderPlugin.marshal(decodeMobilePx(pxView, op));
    // As a JSONString, the value is written into the JSON output verbatim by toJSONString rather
    // than quoted as a string.
    return new JSONString() {
        public String toJSONString() { return bson; }
    };
  }

  /**
   * Concatenates preString + file name + postString for each pxJsFiles entry; an empty array would
   * give "".
   */
  private static final String createPxJsFilesScript( String preString, String postString )
  {
      StringBuffer sb = new StringBuffer();
      for( int i=0; i < pxJsFiles.length; ++i )
          sb.append( preString ).append( pxJsFiles[i] ).append( postString );
      return sb.toString();
  }

  /**
   * The object has the keys "name", "displayName" and "bson", in that order of insertion.
   */
  private JSONObject generatePx(WebOp op) throws Exception {
    JSONObject pxJValues = new JSONObject();
    pxJValues.put("name", pxView.getName());
    pxJValues.put("displayName", pxView.getDisplayName(op));
    pxJValues.put("bson", createPxBson(op));
    return pxJValues;
  }

  private BAbstractPxView pxView;
}
