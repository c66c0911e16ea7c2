package com.tridium.mobile.px.ui;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.px.BPxMedia;

/**
 * BMobilePxMedia is the media of Px pages made for the mobile pages.
 */
public final class BMobilePxMedia
  extends BPxMedia
{
  /**
   * The only media of mobile Px pages; the private constructor keeps this the sole instance.
   */
  public static final BMobilePxMedia INSTANCE = new BMobilePxMedia();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobilePxMedia.class);

  /**
   * True if the mobile pages draw widgets of the type: mobile panes,
   * panes, labels and buttons.
   */
  public boolean isWidgetSupported(TypeInfo type)
  {
    // A type passes if it is, or extends, any of these four; every other widget type is not
    // supported on mobile pages.
    return type.is(BIMobilePane.TYPE.getTypeInfo()) || type.is(BPane.TYPE.getTypeInfo())
      || type.is(BLabel.TYPE.getTypeInfo()) || type.is(BButton.TYPE.getTypeInfo());
  }

  private BMobilePxMedia() {}
}
