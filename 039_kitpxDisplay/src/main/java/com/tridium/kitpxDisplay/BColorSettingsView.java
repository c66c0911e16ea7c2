/*
 * Shows gamma, brightness and contrast sliders for a platform service and pushes each slider
 * change straight to the service. The constructor builds the layout and links each slider's
 * valueModified topic to one of this view's three actions. Each action's do-method looks the
 * service action up by name and invokes it with the slider value as a float or an int. doLoadValue
 * keeps the loaded service in a field, copies its gamma, brightness and contrast properties into
 * the sliders, and that field is what the actions and the reset command use. doSaveValue writes
 * nothing, because changes are applied as the sliders move.
 */
package com.tridium.kitpxDisplay;

import com.tridium.kitpx.BTouchSlider;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BSliderEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BColorSettingsView
 */
public class BColorSettingsView
  extends BWbComponentView 
{
  
  /**
   * Goes through the framework's action invoke, so the linked gamma slider ends up running
   * doUpdateGamma with its slider event.
   */
  public void updateGamma( BSliderEvent point ) { invoke(updateGamma, point, null); }
  
  /**
   * Does nothing until doLoadValue has stored a service, and does nothing if the service has no
   * updateGamma action.
   */
  public void doUpdateGamma(BSliderEvent point)
  {
    if (service != null)
    { 
      Action a = service.getAction("updateGamma");
      // Gamma is the one value sent as a float, so fractional slider values such as 1.25 reach the
      // service unchanged.
      BFloat f = BFloat.make((float)point.getValue());
      if ( a != null )
      {
        service.invoke(a, f);
      }
    }
  }
  
  /**
   * Action to invoke when the gamma level should change.
   */
  public static final Action updateGamma = newAction(4, new BSliderEvent(), null);

  public void updateBrightness( BSliderEvent point ) { invoke(updateBrightness, point, null); }
  
  public void doUpdateBrightness(BSliderEvent point)
  {
    if (service != null)
    { 
      Action a = service.getAction("updateBrightness");
      // The cast truncates toward zero, so a slider value of 2.7 is sent as 2 and -2.7 as -2.
      BInteger i = BInteger.make((int)point.getValue());
      if ( a != null )
      {
        service.invoke(a, i);
      }
    }
  }

  /**
   * Action to invoke when the brightness level should change.
   */
  public static final Action updateBrightness = newAction(4, new BSliderEvent(), null);

  public void updateContrast( BSliderEvent contrast ) { invoke(updateContrast, contrast, null); }
  
  public void doUpdateContrast(BSliderEvent point)
  {
    if (service != null)
    { 
      Action a = service.getAction("updateContrast");
      // Contrast is truncated to an int in the same way as brightness, so 150.9 becomes 150.
      BInteger i = BInteger.make((int)point.getValue());
      if ( a != null )
      {
        service.invoke(a, i);
      }
    }
  }
 
  /**
   * Action to invoke when the contrast level should change.
   */
  public static final Action updateContrast = newAction(4, new BSliderEvent(), null);

////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColorSettingsView.class);

////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////
  
  protected void doLoadValue(BObject obj, Context cx)
  {
    // Any loaded object that is not a BPlatformService fails this cast with a ClassCastException;
    // the stored reference is what later slider actions and the reset command talk to.
    service = (BPlatformService)obj;
    if (service != null)
    {
      // The service is leased before its gamma, brightness and contrast properties are read below.
      service.lease(4); 
      
      // gamma
      Property gammaProp = service.getProperty("gamma");
      gamma.setValue(service.getFloat(gammaProp));
      
      // brightness
      Property brightnessProp = service.getProperty("brightness");
      brightness.setValue(service.getInt(brightnessProp));
      
      // contrast
      Property contrastProp = service.getProperty("contrast");
      contrast.setValue(service.getInt(contrastProp));
      
      // Relayout so the sliders redraw at the values just copied from the service.
      getContent().relayout();
    }
  }

  /**
   * Returning null writes nothing back; every setting has already reached the service through the
   * update actions.
   */
  protected BObject doSaveValue(BObject a, Context context)
    throws Exception
  {
    return null;   
  }
  
  /**
   * Resets gamma, brightness and contrast to their defaults.
   */
  class SetDefaultCmd extends Command
  {
    public SetDefaultCmd()
    {
      // The button label comes from the kitPxDisplay lexicon under labels.colorsettings.default.
      super(BColorSettingsView.this, Lexicon.make("kitPxDisplay"), "labels.colorsettings.default");
    }
    
    /**
     * For each setting, the default is first sent to the service, skipped if that action is
     * missing, and then the slider is moved to the same default so the view and the service agree.
     */
    public CommandArtifact doInvoke()
    { 
      // default gamma
      Action a = service.getAction("updateGamma");
      BFloat f = BFloat.make((float)DEFAULT_GAMMA);
      if (a != null)
      { 
        service.invoke(a, f);
      }
      gamma.setValue(DEFAULT_GAMMA);
     
      // default brightness
      Action akt = service.getAction("updateBrightness");
      // The double defaults are cast to int for the service, so 0.0 becomes 0 here and 100.0
      // becomes 100 for contrast.
      BInteger i = BInteger.make((int)DEFAULT_BRIGHTNESS);
      if (akt != null)
      { 
        service.invoke(akt, i);
      }
      brightness.setValue(DEFAULT_BRIGHTNESS);
      
      // default contrast
      Action ak = service.getAction("updateContrast");
      BInteger in = BInteger.make((int)DEFAULT_CONTRAST);
      if (ak != null)
      { 
        service.invoke(ak, in);
      }
      contrast.setValue(DEFAULT_CONTRAST);
      
      
      getContent().relayout();
      return null;
    }
  }

////////////////////////////////////////////////////////////
// Field
////////////////////////////////////////////////////////////

  private static double DEFAULT_GAMMA = 1.0;
  /**
   * These defaults equal the initial slider values set in the constructor: 1.0, 0.0 and 100.0.
   */
  private static double DEFAULT_BRIGHTNESS = 0.0;
  private static double DEFAULT_CONTRAST = 100.0;
  
  protected BTouchSlider gamma;
  protected BTouchSlider brightness;
  protected BTouchSlider contrast;
  
  /**
   * Stays null until doLoadValue runs, so slider changes made before then are dropped.
   */
  protected BPlatformService service;

////////////////////////////////////////////////////////////
//  Constructor
////////////////////////////////////////////////////////////
  
  public BColorSettingsView() 
  {
    { // initialize
      service = null;    
    }
    
    // create canvas
    { // navigation
      // stretchy grid
      BGridPane controlCanvas = new BGridPane(2);
      controlCanvas.setHalign(BHalign.left);
      controlCanvas.setValign(BValign.center);
      controlCanvas.setColumnGap(10.0);
      controlCanvas.setStretchColumn(0);
      
      {
        // content form
        BGridPane workingCanvas = new BGridPane(1);
        workingCanvas.setColumnAlign(BHalign.fill);
        workingCanvas.setColumnGap(0.0);
        workingCanvas.setHalign(BHalign.fill);
        workingCanvas.setRowGap(7.0);
        workingCanvas.setStretchColumn(0);
        // Added first, so the settings form takes column 0 and the picture below takes column 1.
        controlCanvas.add(null, workingCanvas);
        
        // color settings picture
        BImage controllerImage = BImage.make("module://kitPxDisplay/images/colorSettings.png");
        BLabel controllerImageLabel = new BLabel(controllerImage);
        controlCanvas.add(null, controllerImageLabel);
        {
          BGridPane settingsCanvas = new BGridPane(2);
          settingsCanvas.setColumnAlign(BHalign.fill);
          settingsCanvas.setHalign(BHalign.fill);
          settingsCanvas.setStretchColumn(1);
          settingsCanvas.setRowGap(10.0);
          workingCanvas.add(null, settingsCanvas);
          
          LabelUtil.addLabelWidgetPair(settingsCanvas, "Gamma", gamma = new BTouchSlider(0.5, 3.5, 0.05, 1.0));
          // This link is what turns each slider change into an updateGamma invocation on the view,
          // and from there into a call to the service.
          linkTo(null, gamma, BTouchSlider.valueModified, updateGamma);
          
          LabelUtil.addLabelWidgetPair(settingsCanvas, "Brightness", brightness = new BTouchSlider(-100.0, 100.0, 3, 0.0));
          linkTo(null, brightness, BTouchSlider.valueModified, updateBrightness);
          
          LabelUtil.addLabelWidgetPair(settingsCanvas, "Contrast", contrast = new BTouchSlider(0.0, 200.0, 3, 100.0));
          linkTo(null, contrast, BTouchSlider.valueModified, updateContrast);
          
          // The reset button sits in the one-column working canvas, below the settings grid.
          BButton resetColorsButton = new BButton(new SetDefaultCmd());
          workingCanvas.add(null, resetColorsButton);

        }
        
        {
          BBrush bg = Theme.scrollPane().getControlBackground();
          // The whole form scrolls inside an inset border, with the scroll viewport painted in the
          // theme's control background.
          BScrollPane sp = new BScrollPane(new BBorderPane(controlCanvas));
          sp.setViewportBackground(bg);
          BEdgePane root = new BEdgePane(null, null,
              new BBorderPane(sp, BBorder.inset, BInsets.DEFAULT), null, null ); 
          setContent(root);
        }
      }
    }
  }
}
