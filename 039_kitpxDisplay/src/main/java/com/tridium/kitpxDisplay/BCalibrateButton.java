package com.tridium.kitpxDisplay;

import com.tridium.kitpx.BLocalizableButton;
import com.tridium.platform.BPlatformService;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.CommandEvent;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * BCalibrateButton is a BLocalizableButton which invokes the
 * calibrateTouchscreen action of the display platform service.
 * It is enabled only if that action can be invoked.
 */
public class BCalibrateButton
  extends BLocalizableButton
{

////////////////////////////////////////////////////////////
//  Property
////////////////////////////////////////////////////////////

  /**
   * The label format.
   */
  public static final Property textFormat = newProperty(0, BFormat.make("%lexicon(kitPxDisplay:command.calibrate.label)%"), null);

  /**
   * The button image.
   */
  public static final Property image = newProperty(0, BImage.make(BIcon.std("window.png")), null);

  public BFormat getTextFormat() { return (BFormat)get(textFormat); }

  public void setTextFormat(BFormat v) { set(textFormat, v, null); }
  
  public BImage getImage() { return (BImage)get(image); }

  public void setImage(BImage v ) { set(image, v, null); }

////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalibrateButton.class);

  /**
   * Get the lexicon for this object
   */
  static final Lexicon lex = Lexicon.make(BCalibrateButton.class);
  
////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////

  /**
   * Lifecycle started event.
   */
  public void started()
  {
    try
    {
      // A missing service disables the button instead of leaving it in its default enabled state.
      BPlatformService service = getService(); 
      if (service != null)
      {
        setEnabled(canInvokeAction(service, "calibrateTouchscreen"));
      }
      else
      {
        setEnabled(false);
      }  
    }
    catch(Exception ex)
    {
      // Any failure while resolving the service or checking the action leaves the button disabled
      // rather than clickable.
      ex.printStackTrace();
      setEnabled(false);
    }
  }         

  /**
   * Button pressed event. Asks for confirmation if
   * confirmRequired is set, then invokes the
   * calibrateTouchscreen action of the platform service.
   */
  public void doInvokeAction(CommandEvent event)
  {
    // With confirmRequired off, the dialog is skipped; if the user declines, nothing is invoked.
    if (!getConfirmRequired() || confirm(lex.getText("command.calibrate.title"), lex.getText("command.calibrate.message")))
    {
      BPlatformService service = getService();
      // The service is looked up again on each press, so a shell or station change after start is
      // picked up.
      if (service != null)
      {
        Action action = service.getAction("calibrateTouchscreen"); 
        // A service without this action is ignored silently rather than raising an error.
        if (action != null)
        { 
          service.invoke(action, null);
        }
      }
    }
  }
  
  /**
   * Returns null unless the widget sits in a Workbench shell and the ord resolves to a
   * BPlatformService.
   */
  private final BPlatformService getService()
  {
    BWidgetShell shell = getShell();
    if (!(shell instanceof BWbShell))
    {
      return null;
    }
    
    // The service ord is resolved relative to the shell's active ord, so it targets the station
    // currently being viewed.
    BOrd o = BOrd.make(((BWbShell)shell).getActiveOrd(), "service:platDisplay:DisplayPlatformService");
    // The ord is resolved twice, once for the check and once for the cast.
    if (o.get() instanceof BPlatformService)
    {
      return (BPlatformService)o.get(); 
    }
    return null;
  }
  
}
