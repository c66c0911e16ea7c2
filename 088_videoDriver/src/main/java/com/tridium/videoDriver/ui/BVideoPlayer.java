/*
 * Shows a live or played-back camera image in a widget, letterboxed to a chosen aspect ratio, with
 * an optional translucent time stamp and a status message painted over it. An attached decoder
 * pushes frames into updateVideoFrame, which keeps the newest image and time index and repaints no
 * more often than the throttle allows; paint then draws that image, the overlays, and anything a
 * painting decoder draws itself. Playback requests arrive through the changePlaybackControl
 * action, are folded into one playback-parameter object per player, and a copy is published on the
 * reloadVideo topic. Mouse and drag-and-drop events are passed on to an optional host transfer
 * widget.
 */
package com.tridium.videoDriver.ui;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.camera.control.BPlaybackControlInfo;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamPaneForView;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.IVideoImagePainter;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;
import com.tridium.videoDriver.videoStream.decoder.VideoMultistreamDecoder;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.units.BUnit;

/**
 *
 * BVideoPlayer is a Baja widget capable of displaying a constantly refreshing
 * video feed using the standard BajaUI API.
 *
 */
public class BVideoPlayer
        extends BTransferWidget
        implements BIVideoPlayer
{
    ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

    // Display Properties

    //region Properties

    //region Property "showTimeIndex"

    /**
     * Slot for the {@code showTimeIndex} property.
     * @see #getShowTimeIndex
     * @see #setShowTimeIndex
     */
    public static final Property showTimeIndex = newProperty(0, true, null);

    /**
     * Get the {@code showTimeIndex} property.
     * @see #showTimeIndex
     */
    public boolean getShowTimeIndex() { return getBoolean(showTimeIndex); }

    /**
     * Set the {@code showTimeIndex} property.
     * @see #showTimeIndex
     */
    public void setShowTimeIndex(boolean v) { setBoolean(showTimeIndex, v, null); }

    //endregion Property "showTimeIndex"

    //region Property "throttleRefreshRate"

    /**
     * Slot for the {@code throttleRefreshRate} property.
     * @see #getThrottleRefreshRate
     * @see #setThrottleRefreshRate
     */
    public static final Property throttleRefreshRate = newProperty(0, 50, BFacets.make("min", BInteger.make(25), "max", BInteger.make(1000), "units", BUnit.getUnit("millisecond")));

    /**
     * Get the {@code throttleRefreshRate} property.
     * @see #throttleRefreshRate
     */
    public int getThrottleRefreshRate() { return getInt(throttleRefreshRate); }

    /**
     * Set the {@code throttleRefreshRate} property.
     * @see #throttleRefreshRate
     */
    public void setThrottleRefreshRate(int v) { setInt(throttleRefreshRate, v, null); }

    //endregion Property "throttleRefreshRate"

    // Video Properties

    //region Property "videoStreamFox"

    /**
     * Slot for the {@code videoStreamFox} property.
     * @see #getVideoStreamFox
     * @see #setVideoStreamFox
     */
    public static final Property videoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, null);

    /**
     * Get the {@code videoStreamFox} property.
     * @see #videoStreamFox
     */
    public BFoxVideoStreamEnum getVideoStreamFox() { return (BFoxVideoStreamEnum)get(videoStreamFox); }

    /**
     * Set the {@code videoStreamFox} property.
     * @see #videoStreamFox
     */
    public void setVideoStreamFox(BFoxVideoStreamEnum v) { set(videoStreamFox, v, null); }

    //endregion Property "videoStreamFox"

    //region Property "backgroundColor"

    /**
     * Slot for the {@code backgroundColor} property.
     * @see #getBackgroundColor
     * @see #setBackgroundColor
     */
    public static final Property backgroundColor = newProperty(0, BColor.black, null);

    /**
     * Get the {@code backgroundColor} property.
     * @see #backgroundColor
     */
    public BColor getBackgroundColor() { return (BColor)get(backgroundColor); }

    /**
     * Set the {@code backgroundColor} property.
     * @see #backgroundColor
     */
    public void setBackgroundColor(BColor v) { set(backgroundColor, v, null); }

    //endregion Property "backgroundColor"

    //region Property "aspectRatio"

    /**
     * Slot for the {@code aspectRatio} property.
     * @see #getAspectRatio
     * @see #setAspectRatio
     */
    public static final Property aspectRatio = newProperty(0, BVideoAspectRatioEnum.inherit_from_stream, null);

    /**
     * Get the {@code aspectRatio} property.
     * @see #aspectRatio
     */
    public BVideoAspectRatioEnum getAspectRatio() { return (BVideoAspectRatioEnum)get(aspectRatio); }

    /**
     * Set the {@code aspectRatio} property.
     * @see #aspectRatio
     */
    public void setAspectRatio(BVideoAspectRatioEnum v) { set(aspectRatio, v, null); }

    //endregion Property "aspectRatio"

    //region Property "resolution"

    /**
     * Slot for the {@code resolution} property.
     * @see #getResolution
     * @see #setResolution
     */
    public static final Property resolution = newProperty(0, BVideoResolutionEnum.low, null);

    /**
     * Get the {@code resolution} property.
     * @see #resolution
     */
    public BVideoResolutionEnum getResolution() { return (BVideoResolutionEnum)get(resolution); }

    /**
     * Set the {@code resolution} property.
     * @see #resolution
     */
    public void setResolution(BVideoResolutionEnum v) { set(resolution, v, null); }

    //endregion Property "resolution"

    //region Property "frameRate"

    /**
     * Slot for the {@code frameRate} property.
     * @see #getFrameRate
     * @see #setFrameRate
     */
    public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);

    /**
     * Get the {@code frameRate} property.
     * @see #frameRate
     */
    public BVideoFrameRateEnum getFrameRate() { return (BVideoFrameRateEnum)get(frameRate); }

    /**
     * Set the {@code frameRate} property.
     * @see #frameRate
     */
    public void setFrameRate(BVideoFrameRateEnum v) { set(frameRate, v, null); }

    //endregion Property "frameRate"

    //region Property "compression"

    /**
     * Slot for the {@code compression} property.
     * @see #getCompression
     * @see #setCompression
     */
    public static final Property compression = newProperty(0, BVideoCompressionEnum.medium, null);

    /**
     * Get the {@code compression} property.
     * @see #compression
     */
    public BVideoCompressionEnum getCompression() { return (BVideoCompressionEnum)get(compression); }

    /**
     * Set the {@code compression} property.
     * @see #compression
     */
    public void setCompression(BVideoCompressionEnum v) { set(compression, v, null); }

    //endregion Property "compression"

    //region Property "streamFacets"

    /**
     * Slot for the {@code streamFacets} property.
     * @see #getStreamFacets
     * @see #setStreamFacets
     */
    public static final Property streamFacets = newProperty(0, BFacets.DEFAULT, null);

    /**
     * Get the {@code streamFacets} property.
     * @see #streamFacets
     */
    public BFacets getStreamFacets() { return (BFacets)get(streamFacets); }

    /**
     * Set the {@code streamFacets} property.
     * @see #streamFacets
     */
    public void setStreamFacets(BFacets v) { set(streamFacets, v, null); }

    //endregion Property "streamFacets"

    //endregion Properties

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

    //region Actions

    //region Action "changePlaybackControl"

    /**
     * Slot for the {@code changePlaybackControl} action.
     * @see #changePlaybackControl(BPlaybackControlInfo playbackControlInfoObj)
     */
    public static final Action changePlaybackControl = newAction(0, new BPlaybackControlInfo(), null);

    /**
     * Invoke the {@code changePlaybackControl} action.
     * @see #changePlaybackControl
     */
    public void changePlaybackControl(BPlaybackControlInfo playbackControlInfoObj) { invoke(changePlaybackControl, playbackControlInfoObj, null); }

    //endregion Action "changePlaybackControl"

    //endregion Actions

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

    //region Topics

    //region Topic "reloadVideo"

    /**
     * Slot for the {@code reloadVideo} topic.
     * @see #fireReloadVideo
     */
    public static final Topic reloadVideo = newTopic(0, null);

    /**
     * Fire an event for the {@link #reloadVideo reloadVideo} topic.
     * @see #reloadVideo
     */
    public void fireReloadVideo(BPlaybackParams event) { fire(reloadVideo, event, null); }

    //endregion Topic "reloadVideo"

    //endregion Topics

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    @Override
    public Type getType()
    {
        return TYPE;
    }

/* <editor-fold defaultstate="collapsed" desc="Module Icon"> */
    public BIcon getIcon() { return icon; }
    public static final BIcon icon = BIcon.std("video.png");
/* </editor-fold> */
/* <editor-fold defaultstate="collapsed" desc="Static Type Loader"> */
    public static final Type TYPE = Sys.loadType(BVideoPlayer.class);
/* </editor-fold> */

    ////////////////////////////////////////////////////////////////
// BIVideoPlayer
////////////////////////////////////////////////////////////////

    public void setVideoDecoder(IVideoDecoder videoDecoder)
    {
        // A non-null decoder is the switch for frame handling, keep-alive calls in animate, and
        // decoder painting in paint; with null the player only paints its stored image and
        // message.
        this.videoDecoder = videoDecoder;
    }

    public IVideoDecoder getVideoDecoder()
    {
        return videoDecoder;
    }

    public void updateVideoFrame(VidFrame vidFrame)
    {
        // Frames that arrive before a decoder is set, or after it is cleared, are ignored
        // completely, including their time index.
        if (videoDecoder != null)
        {
            BImage image = vidFrame.image;
            // A painting decoder draws its own picture, so its frames count even without a new
            // image; otherwise a frame counts only when it carries an image object different from
            // the one already stored, and a repeated image changes nothing, not even the time
            // index.
            if ((videoDecoder instanceof IVideoImagePainter) ||
                    (image != null && image != mostRecentImage))
            {
                // The image is stored even when the repaint below is throttled away, so the next
                // repaint that does happen shows the newest frame rather than the one that
                // triggered it.
                if (image != null && image != mostRecentImage)
                    mostRecentImage = image;
                long currentTicks = Clock.ticks();
                // Worked example with the default throttle of 50: last repaint at tick 1000, a
                // frame at 1030 gives 30 < 50 so no repaint, and a frame at 1055 gives 55 >= 50 so
                // it repaints and records 1055. Because lastUpdateTicks starts at zero, the first
                // frame's elapsed value is large and it repaints at once.
                if (currentTicks - lastUpdateTicks >= getThrottleRefreshRate())
                {
                    repaint();
                    lastUpdateTicks = currentTicks;
                }
                // The time index is taken from every accepted frame, throttled or not, so the
                // overlay and the playback parameters always follow the latest frame.
                currentTimeIndex = vidFrame.timeIndex;
                getPlaybackParams().setTimeIndex(currentTimeIndex);
            }
        }
    }

    public BPlaybackParams getPlaybackParams()
    {
        // Every call copies the widget's current resolution, frame rate and compression into the
        // shared parameter object, so callers get a live view that also holds the latest time
        // index and playback settings.
        playBackParams.setResolution(getResolution());
        playBackParams.setFrameRate(getFrameRate());
        playBackParams.setCompression(getCompression());
        // The widget's stream facets are merged into the facets the parameter object already
        // holds, rather than replacing them.
        playBackParams.setVideoFacets(BFacets.make(playBackParams.getVideoFacets(), getStreamFacets()));
        return playBackParams;
    }

    public Topic getReloadVideoTopic()
    {
        return reloadVideo;
    }

    public void doChangePlaybackControl(BPlaybackControlInfo playbackControlInfoObj)
    {
        // The action's playback type, speed and start time overwrite the player's own parameters,
        // so later getPlaybackParams calls report the requested playback state.
        playBackParams.setPlaybackType(playbackControlInfoObj.getPlaybackType() );
        playBackParams.setPlaybackSpeed(playbackControlInfoObj.getPlaybackSpeed() );
        playBackParams.setTimeIndex(playbackControlInfoObj.getTimeIndex() );
        // A copy is fired rather than the live object, so later frame updates that change the
        // player's parameters do not alter the event that listeners received.
        fireReloadVideo((BPlaybackParams) playBackParams.newCopy() );
    }

    ////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

    public void animate()
    {

        // Each animation tick calls keepAlive on the attached decoder while it is set; with no
        // decoder only the base animation runs.
        if (videoDecoder != null)
            videoDecoder.keepAlive();
        super.animate();
    }

    public void paint(Graphics g)
    {
        // The stored image, message and time overlay are painted first, so whatever a painting
        // decoder draws below lands on top of them.
        paintDefault(g);
        if (videoDecoder != null)
        {
            IVideoDecoder paintVideoDecoder = videoDecoder;
            try
            {
                // A decoder may wrap another one; if asking for the inner decoder throws a runtime
                // exception, the outer decoder is used for painting instead.
                paintVideoDecoder = paintVideoDecoder.getVideoDecoder();
            }
            catch (RuntimeException e)
            {
                /* just use decoder */ }
            // Only decoders that can paint themselves draw here; any other decoder relies on the
            // image already painted from updateVideoFrame.
            if (paintVideoDecoder instanceof IVideoImagePainter)
            {
                ((IVideoImagePainter) paintVideoDecoder).paintImage(g, this);
            }
            else if (paintVideoDecoder instanceof VideoMultistreamDecoder)
            {
                // A multistream decoder holds several streams, so the stream to paint is chosen by
                // the ord of the widget's first binding; with no bindings nothing extra is drawn.
                BBinding[] bindings = getBindings();
                if (bindings != null && bindings.length > 0)
                {
                    paintVideoDecoder = ((VideoMultistreamDecoder) paintVideoDecoder).getVideoDecoder(bindings[0].getOrd());
                    try
                    {
                        // The chosen stream's decoder is unwrapped the same way as above, again
                        // falling back to it on a runtime exception.
                        paintVideoDecoder = paintVideoDecoder.getVideoDecoder();
                    }
                    catch (RuntimeException e)
                    {
                        /* just use decoder */ }
                    if (paintVideoDecoder instanceof IVideoImagePainter)
                    {
                        ((IVideoImagePainter) paintVideoDecoder).paintImage(g, this);
                    }
                }
            }
        }
    }

    /**
     * Paints, in order, the background and image, then the message, then the time index; the time
     * index is left out while the disconnected placeholder is showing.
     */
    public void paintDefault(Graphics g)
    {
        paintMostRecentImage(g);
        paintMessage(g);
        if (mostRecentImage != DISCONNECTED_IMAGE && getShowTimeIndex())
            paintMostRecentImageTime(g);
    }

    public void paintMostRecentImageTime(Graphics g)
    {
        // Nothing is drawn before the first frame sets a time index, when that time is null, or
        // when no decoder is attached.
        if (videoDecoder != null && currentTimeIndex != null && !currentTimeIndex.isNull())
        {
            String str = currentTimeIndex.toLocalTime().toString(BVideoEvent.EVENT_TIME_STAMP_TO_STRING_FACETS);
            if (str != null && str.length() > 0)
            {
                try
                {
                    g.push();
                    // A space is added on each side so the text does not touch the edges of the
                    // filled box.
                    str = new StringBuffer(" ").append(str).append(' ').toString();
                    double width = getWidth();
                    // The font starts at 32 and shrinks by 2 until the text fits within the widget
                    // width less 20; for example, text too wide at 32 and 30 but fitting at 28 is
                    // drawn at 28.
                    int fontSize = 32;
                    BFont font = BFont.make( (Theme.label().getTextFont().getName() ), fontSize, 1);
                    double messageWidth = font.width(str) ;
                    while ((messageWidth) > (width - 20) )
                    {
                        fontSize -= 2;
                        font = BFont.make( (Theme.label().getTextFont().getName() ), fontSize, 1);
                        messageWidth = font.width(str) ;
                        // The check comes after the font is rebuilt, so the smallest font used is
                        // 8 even if the text still does not fit at that size.
                        if (fontSize <= 8)
                            break;
                    }
                    // The overlay sits 10 units in from the left and slightly lower as the font
                    // grows; at size 32 the top offset is 10 + 32 / 4 = 18.
                    g.transform(BTransform.makeTranslate(10, 10 + (font.getSize() / 4)) );
                    timeIndexLabel.setHalign(BHalign.left);
                    timeIndexLabel.setValign(BValign.bottom);
                    timeIndexLabel.setText(str);
                    // The label gets no background of its own because the translucent box is
                    // filled separately below, just behind its text.
                    timeIndexLabel.setBackground(BBrush.NULL);
                    timeIndexLabel.setForeground(TIME_INDEX_TEXT_BRUSH);
                    timeIndexLabel.setFont(font);
                    timeIndexLabel.computePreferredSize();
                    timeIndexLabel.setBounds(2, 2, timeIndexLabel.getPreferredWidth(), timeIndexLabel.getPreferredHeight() );
                    timeIndexLabel.doLayout(null);
                    // The outline is stroked 4 units wider and taller than the label, and the fill
                    // starts at 2,2 to match the label bounds, giving an even border on each side.
                    g.setBrush(TIME_INDEX_BACKGROUND_BRUSH);
                    g.setPen(BPen.make(4, 101, 202, null) );
                    g.strokeRect(0, 0, timeIndexLabel.getPreferredWidth() + 4, timeIndexLabel.getPreferredHeight() + 4);
                    g.fillRect(2, 2, timeIndexLabel.getPreferredWidth(), timeIndexLabel.getPreferredHeight() );
                    // The label is painted last so its text sits above the translucent fill.
                    timeIndexLabel.paint(g);
                }
                finally
                {
                    g.pop();
                }
            }
        }
    }

    public boolean receiveInputEvents()
    {
        return true;
    }

    public void paintMessage(Graphics g)
    {
        String message = getMessage();
        paintMessage(g, message);
    }

    public void paintMessage(Graphics g, String message)
    {
        paintMessage(g, message, 10, 40, getWidth(), getHeight(), MESSAGE_BACKGROUND_BRUSH, MESSAGE_TEXT_BRUSH);
    }

    public static void paintMessage(Graphics g, String message, int x, int y, double w, double h, BBrush backgroundColorToUse, BBrush foregroundColorToUse)
    {
        // Empty or null messages draw nothing and leave the graphics state untouched.
        if (message != null && message.length() > 0)
        {
            g.push();
            try
            {
                // The space padding is added before measuring so the chosen font size accounts for
                // it.
                message = new StringBuffer(" ").append(message).append(' ').toString();
                int fontSize = 20;
                BFont font = BFont.make( (Theme.label().getTextFont().getName() ), fontSize);
                String messageToUse = message;
                // Every message that starts with the establishing-stream text is sized by the same
                // string, that text plus the last DOTS entry, so all such messages get one font
                // size whatever their current ending.
                if (message.trim().startsWith(TRIMMED_ESTABLISHING_CONNECTION_MESSAGE))
                    messageToUse = WIDEST_CONNECTING_MESSAGE;
                double actualMessageWidth = font.width(messageToUse) ;

                // Same shrink rule as the time overlay but starting at 20 and fitting the full
                // given width: steps of 2 down to a floor of 8.
                while ((actualMessageWidth) > (w) )
                {
                    fontSize -= 2;
                    font = BFont.make( (Theme.label().getTextFont().getName() ), fontSize);
                    actualMessageWidth = font.width(messageToUse) ;
                    if (fontSize <= 8)
                        break;
                }
                messageLabel.setHalign(BHalign.left);
                messageLabel.setValign(BValign.bottom);
                // The label is shared by every player because it is static, so its text, colours,
                // font and bounds are reset on every call and must not be relied on between calls.
                messageLabel.setText(message);
                messageLabel.setBackground(backgroundColorToUse);
                messageLabel.setForeground(foregroundColorToUse);
                messageLabel.setFont(font);
                messageLabel.computePreferredSize();
                messageLabel.setBounds(2, 2, messageLabel.getPreferredWidth(), messageLabel.getPreferredHeight() );
                messageLabel.doLayout(null);
                // Integer.MIN_VALUE as x centers the message horizontally
                if (x == Integer.MIN_VALUE)
                {
                    // Example: width 640 and a label 200 wide give x = 320 - 100 = 220, so the
                    // label is centred.
                    x = ((int) (w / 2) - (int) ((messageLabel.getPreferredWidth() ) / 2));
                }
                // The y argument is measured up from the bottom edge; the instance overload passes
                // 10 and 40, placing the message 10 in from the left and 40 above the bottom.
                g.transform(BTransform.makeTranslate(x, h - y) );
                // Painting the border pane draws the label with its own background brush; the
                // outline below is stroked afterwards so it frames the painted label.
                messageLabelInsideBorder.paint(g);
                g.setBrush(backgroundColorToUse);
                g.setPen(BPen.make(4, 101, 202, null) );
                g.strokeRect(0, 0, messageLabel.getPreferredWidth() + 4, messageLabel.getPreferredHeight() + 4);
            }
            finally
            {
                g.pop();
            }
        }
    }

    public void paintMostRecentImage(Graphics g)
    {
        try
        {
            g.push();
            // The whole widget is first filled with the background colour, which shows in the
            // letterbox bars around the image.
            g.setBrush(getBackgroundColor().toBrush() );
            g.fillRect(0, 0, getWidth(), getHeight() );

            double imageWidth = getWidth();
            double imageHeight = getHeight();
            double widgetAspectRatio = imageWidth / imageHeight;

            BImage imageToPaint = mostRecentImage;
            // The image is fitted into the largest rectangle with the chosen ratio: a widget
            // relatively wider than the ratio keeps full height and narrows the width, otherwise
            // it keeps full width and reduces the height.
            double aspectRatioToPreserve = translateAspectRatioEnumToRatio(getAspectRatio(), imageToPaint);
            if (widgetAspectRatio < aspectRatioToPreserve)
                imageHeight = imageWidth / aspectRatioToPreserve;
            else
                imageWidth = imageHeight * aspectRatioToPreserve;

            // Example: widget 800x400 (ratio 2.0) and a 4:3 ratio give a 533.3x400 area, shifted
            // 133.3 right and 0 down so the bars are equal on both sides.
            g.translate((getWidth() - imageWidth) / 2, (getHeight() - imageHeight) / 2);
            // Each axis is scaled separately from image pixels to the fitted area, so a 320x240
            // image in that 533.3x400 area is scaled by about 1.667 both ways.
            g.transform(BTransform.makeScale((imageWidth / imageToPaint.getWidth() ), (imageHeight / imageToPaint.getHeight() ) ) );
            g.drawImage(imageToPaint, 0, 0);
        }
        finally
        {
            g.pop();
        }
    }

    private final double translateAspectRatioEnumToRatio(BVideoAspectRatioEnum videoAspectRatioEnum, BImage videoImage)
    {
        // The mapping depends on the enum's ordinal order, so reordering or inserting enum values
        // changes which ratio each value gives.
        switch (videoAspectRatioEnum.getOrdinal() )
        {
            // Takes the image's own proportions, so the picture is never distorted.
            case 0:
                return videoImage.getWidth() / videoImage.getHeight();
            // Uses the widget's own proportions, so the image fills the whole widget and is
            // stretched to it; the default case does the same for any ordinal not listed.
            case 1:
                return getWidth() / getHeight();
            case 2:
                return 1.15;
            case 3:
                // The double cast forces floating-point division; plain 4 / 3 would be the integer
                // 1.
                return 4 / (double) 3;
            case 4:
                return 1.43;
            case 5:
                return 3 / (double) 2;
            case 6:
                return 1.618;
            case 7:
                return 5 / (double) 3;
            case 8:
                return 16 / (double) 9;
            case 9:
                return 1.85;
            case 10:
                return 2.39;
            default:
                return getWidth() / getHeight();
        }
    }

    public void resetImage()
    {
        // Going back to the placeholder also hides the time overlay, since paintDefault skips it
        // while this image is shown.
        mostRecentImage = DISCONNECTED_IMAGE;
        repaint();
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
        // The repaint is requested only while the widget is running; otherwise the new text shows
        // on the next paint.
        if (isRunning())
            repaint();
    }

    public void mouseEntered(BMouseEvent event)
    {
        BWidgetShell shell = getShell();
        // The camera description is shown in the shell status area on entry and cleared on exit,
        // but only when a description has been set.
        if (shell != null && cameraDescription != null)
        {
            shell.showStatus(cameraDescription);
        }
        // Mouse events go to the host widget first and then to this widget's own base handling.
        if (hostTransferWidget != null)
            hostTransferWidget.mouseEntered(event);
        super.mouseEntered(event);
    }

    public void mouseExited(BMouseEvent event)
    {
        BWidgetShell shell = getShell();
        if (shell != null && cameraDescription != null)
        {
            shell.showStatus("");
        }
        if (hostTransferWidget != null)
            hostTransferWidget.mouseExited(event);
        super.mouseExited(event);
    }

    public void mouseHover(BMouseEvent event)
    {
        if (hostTransferWidget != null)
            hostTransferWidget.mouseHover(event);
        super.mouseHover(event);
    }

    public void mouseReleased(BMouseEvent event)
    {
        if (hostTransferWidget != null)
            hostTransferWidget.mouseReleased(event);
        super.mouseReleased(event);
    }

    public String getCameraDescription()
    {
        return cameraDescription;
    }

    public void setCameraDescription(String cameraDescription)
    {
        this.cameraDescription = cameraDescription;
    }

    public void startDrag(BMouseEvent event, TransferContext contextArg, DragRenderer renderer)
    {
        // Dragging is handled entirely by the host widget; with no host these calls do nothing.
        if (hostTransferWidget != null)
            hostTransferWidget.startDrag(event, contextArg, renderer);
    }

    public void startDrag(BMouseEvent event, TransferEnvelope envelope, DragRenderer renderer)
    {
        if (hostTransferWidget != null)
            hostTransferWidget.startDrag(event, envelope, renderer);
    }

    public int dragOver(TransferContext context)
    {
        if (hostTransferWidget != null)
            return hostTransferWidget.dragOver(context);
        // With no host widget the drag is refused by returning 0.
        return 0;
    }

    public void dragEnter(TransferContext context)
    {
        if (hostTransferWidget != null)
            hostTransferWidget.dragEnter(context);
    }

    public void dragExit(TransferContext context)
    {
        if (hostTransferWidget != null)
            hostTransferWidget.dragExit(context);
    }

    public CommandArtifact drop(TransferContext context)
            throws Exception
    {
        if (hostTransferWidget != null)
            return hostTransferWidget.drop(context);
        // With no host widget a drop produces no command and returns null.
        return null;
    }

    public void setHostTransferWidget(BTransferWidget hostTransferWidget)
    {
        this.hostTransferWidget = hostTransferWidget;
    }

    ////////////////////////////////////////////////////////////////
// BTransferWidget
////////////////////////////////////////////////////////////////

    public TransferEnvelope getTransferData()
            throws Exception
    {
        // The player never supplies or accepts transfer data itself; the three transfer-data
        // methods always throw.
        throw new UnsupportedOperationException();
    }

    public CommandArtifact insertTransferData(TransferContext ctx)
            throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public CommandArtifact removeTransferData(TransferContext ctx)
            throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public void setMultistreamPaneForView(BVideoMultistreamPaneForView multistreamPaneForView)
    {
        this.multistreamPaneForView = multistreamPaneForView;
    }

    public BVideoMultistreamPaneForView getMultistreamPaneForView()
    {
        return multistreamPaneForView;
    }

    ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    static int vidId = 0;
    /**
     * Set from the static counter at construction, so players get 0, 1, 2 and so on in creation
     * order.
     */
    public int myId;
    /**
     * Static, so one label and its border pane are shared by every player and by the static
     * paintMessage method.
     */
    protected static BLabel messageLabel = new BLabel();
    protected static BBorderPane messageLabelInsideBorder = new BBorderPane(messageLabel, BBorder.none);
    /**
     * Unlike the message label, each player has its own time-index label.
     */
    protected BLabel timeIndexLabel;
    protected BBorderPane timeIndexLabelInsideBorder;

    protected BVideoMultistreamPaneForView multistreamPaneForView;
    protected BTransferWidget hostTransferWidget;
    /**
     * One per player, created in initialize; updated by frames, by getPlaybackParams and by the
     * playback action, and only copies of it are fired.
     */
    protected BPlaybackParams playBackParams;
    /**
     * Tick of the last repaint caused by a frame; compared with the throttle value in
     * updateVideoFrame.
     */
    protected long lastUpdateTicks;
    protected IVideoDecoder videoDecoder;
    protected String message;
    protected String cameraDescription;
    /**
     * Starts as the disconnected placeholder and goes back to it on resetImage; updateVideoFrame
     * only stores non-null images into it.
     */
    protected BImage mostRecentImage;
    /**
     * Null until the first accepted frame; the time overlay is skipped while it is null.
     */
    protected BAbsTime currentTimeIndex;

    ////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
    public static final BBrush TIME_INDEX_TEXT_BRUSH = BBrush.makeSolid(BColor.make(255, 255, 255, 127));
    /**
     * Both time-overlay brushes use alpha 127, so the video stays partly visible behind the time
     * stamp.
     */
    public static final BBrush TIME_INDEX_BACKGROUND_BRUSH = BBrush.makeSolid(BColor.make(0, 0, 0, 127));

    public static final BBrush MESSAGE_TEXT_BRUSH = BBrush.makeSolid(BColor.make(255, 255, 255, 127));
    /**
     * The message background is also translucent and is the brush the instance paintMessage passes
     * in.
     */
    public static final BBrush MESSAGE_BACKGROUND_BRUSH = BBrush.makeSolid(BColor.make(3, 8, 150, 127));
    public static final BImage DISCONNECTED_IMAGE = BImage.make(BIcon.make("module://videoDriver/images/VideoStreamDisconnected.png"));
    /**
     * Built as space, establishing text, last DOTS entry, space, matching the padding paintMessage
     * adds, so it measures the same way as a padded message.
     */
    public static final String WIDEST_CONNECTING_MESSAGE = new StringBuffer(" ").append(VideoPlaybackSession.ESTABLISH_STREAM_MESSAGE).append(VideoPlaybackSession.DOTS[VideoPlaybackSession.DOTS.length - 1]).append(' ').toString();
    /**
     * Trimmed so the startsWith test in paintMessage ignores padding and surrounding whitespace.
     */
    public static final String TRIMMED_ESTABLISHING_CONNECTION_MESSAGE = VideoPlaybackSession.ESTABLISH_STREAM_MESSAGE.trim();

    ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
    public BVideoPlayer()
    {
        initialize();
    }

    private final void initialize()
    {
        // Takes the current counter value and then increments it for the next player.
        myId = vidId++;
        timeIndexLabel = new BLabel();
        timeIndexLabelInsideBorder = new BBorderPane(timeIndexLabel, BBorder.none);
        playBackParams = new BPlaybackParams();
        // Zero makes the first frame's elapsed time large, so it is repainted without waiting for
        // the throttle.
        lastUpdateTicks = 0;
        // Starting on the placeholder ensures paintMostRecentImage always has an image to size and
        // draw, and the time overlay stays hidden until real frames arrive.
        mostRecentImage = DISCONNECTED_IMAGE;
    }

}
