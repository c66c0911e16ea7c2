package com.tridium.videoDriver.ui.multistream;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * BVideoMultistreamCameraChooserList is a TransferWidget
 * representing a camera chooser.
 * - The list takes its preferred size from its content
 * and lays the content out at the list's width.
 * - BVideoMultistreamCameraChooserList is sent a
 * mouseDragStarted event (thrown to it from a DragAndDrop
 * item). It then starts the drag.
 * - The list has no transfer data of its own. The
 * TransferEnvelope for a dragged item is created in
 * mouseDragStarted. Therefore, getTransferData,
 * insertTransferData and removeTransferData throw
 * UnsupportedOperationExceptions.
 */
public class BVideoMultistreamCameraChooserList extends BTransferWidget
{
  /*-
  class BVideoMultistreamCameraChooserList
  {
    properties
    {
      content : BWidget
      @nullWidget = new BNullWidget();
    }
    actions
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "content"

  /**
   * Slot for the <code>content</code> property.
   * @see #getContent
   * @see #setContent
   */
  public static final Property content = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>content</code> property.
   * @see #content
   */
  public BWidget getContent() { return (BWidget)get(content); }

  /**
   * Set the <code>content</code> property.
   * @see #content
   */
  public void setContent(BWidget v) { set(content, v, null); }

  //endregion Property "content"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BVideoMultistreamCameraChooserList.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Text tag beginning drag and drop string identifier.  This
   * tag is used to identify where a drop item came from.  In
   * this case it will be BVideoMultistreamCameraChooserList.
   * The tail of the drag and drop identifier string will be
   * the string form of the item's BOrd.
   */
  public static final String DRAG_FROM_CHOOSER_LIST = "dragFromChooserList:";

  /**
   * Lay out the content at this component's width and
   * the content's preferred height.
   */
  public void doLayout( BWidget[] widgets )
  {
    BWidget content = getContent();
    // The content's preferred size must be computed before its preferred height is read, or the
    // height may be stale.
    content.computePreferredSize();
    double pw = getWidth();
    double ph = content.getPreferredHeight();
    // Width comes from this list, not from the content, so items stretch or shrink to the list's
    // width while keeping their own height.
    content.setBounds( 0, 0, pw, ph );
  }

  /**
   * Calculate this component's preferredWidth and preferredHeight
   */
  public void computePreferredSize()
  {
    BWidget content = getContent();
    content.computePreferredSize();
    // The list adds nothing around its content, so its preferred size equals the content's
    // exactly.
    setPreferredSize( content.getPreferredWidth(), content.getPreferredHeight() );
  }

  public TransferEnvelope getTransferData()
    throws Exception
  {
    // The list holds no data of its own; envelopes are built only in mouseDragStarted, so this
    // path is never valid.
    throw new UnsupportedOperationException();
  }

  public CommandArtifact insertTransferData( TransferContext cx )
    throws Exception
  {
    throw new UnsupportedOperationException();
  }

  public CommandArtifact removeTransferData( TransferContext cx )
    throws Exception
  {
    throw new UnsupportedOperationException();
  }

  /**
   * BVideoMultistreamDragAndDropCameras that are in this
   * BVideoMultistreamCameraChooserList call this method
   * and pass themselves into it when the user has pressed,
   * then dragged a BVideoMultistreamDragAndDropCamera.
   * The TransferEnvelope is generated inside the method,
   * then the drag is started.
   *
   * @see BVideoMultistreamDragAndDropCamera
   */
  public void mouseDragStarted( BMouseEvent event,
                                BVideoMultistreamDragAndDropCamera videoCamera )
  {
    // Generate the TransferEnvelope from the
    // videoCamera object.  The data section of
    // the TransferEnvelope holds only the BOrd
    // of the videoCamera.
    BOrd cameraOrd = videoCamera.getCameraOrd();
    // The payload is the DRAG_FROM_CHOOSER_LIST prefix followed by the ord string, e.g.
    // "dragFromChooserList:" plus the ord text; a drop target can check the prefix to know the
    // source and strip it to recover the ord. Changing the prefix breaks any receiver that matches
    // on it.
    TransferEnvelope teIn = TransferEnvelope.make(
                                BVideoMultistreamCameraChooserList.DRAG_FROM_CHOOSER_LIST + cameraOrd.toString() );
    // The drag image shows the camera's own icon and label, so the user sees which item is being
    // dragged.
    startDrag( event, teIn, new SimpleDragRenderer( videoCamera.getImage(), videoCamera.getText() ) );
  }
}
