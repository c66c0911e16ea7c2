/*
 * Shows a rounded-corner popup with a title strip, a body and up to four buttons (ok, cancel, yes,
 * no), chosen by the bit flags 1, 2, 4 and 8 of an int. Each shown button's actionPerformed is
 * linked to the buttonPressed action. doButtonPressed then closes the popup with that button's
 * flag, which getResult returns. Layout works in two passes over shared RectGeom fields.
 * computePreferredSize fills in their widths and heights, and doLayout then uses those sizes to
 * place the buttons along the bottom and the content above them. paint draws the children and then
 * strokes its own rounded outline over them.
 */
package com.tridium.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BRoundedDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

public class BRoundedPopup extends BRoundedDialog
{
    /**
     * Each of the four buttons is always present as a child property; init hides the ones whose
     * flag is not set in buttons, and layoutButtons gives them zero bounds.
     */
    public static final Property yesButton = newProperty(0, new BButton("_yes"), null);
    public static final Property noButton = newProperty(0, new BButton("_no"), null);
    public static final Property okButton = newProperty(0, new BButton("_ok"), null);
    public static final Property cancelButton = newProperty(0, new BButton("_cancel"), null);
    /**
     * Target of the four button links made in init; its BWidgetEvent carries the button that
     * fired, which doButtonPressed matches against the four getters.
     */
    public static final Action buttonPressed = newAction(0, new BWidgetEvent(), null);

    public BButton getYesButton() { return (BButton)get(yesButton); }
    public void setYesButton(BButton v) { set(yesButton, v, null); }
    public BButton getNoButton() { return (BButton)get(noButton); }
    public void setNoButton(BButton v) { set(noButton, v, null); }
    public BButton getOkButton() { return (BButton)get(okButton); }
    public void setOkButton(BButton v) { set(okButton, v, null); }
    public BButton getCancelButton() { return (BButton)get(cancelButton); }
    public void setCancelButton(BButton v) { set(cancelButton, v, null); }
    public void buttonPressed(BWidgetEvent v) { invoke(buttonPressed, v, null); }

    //Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRoundedPopup.class);

    /**
     * Not supported; always throws.
     */
    public BRoundedPopup() {
        // initFields runs before the throw so the geometry fields are never left null while the
        // object exists.
        initFields();
        throw new IllegalStateException();
    }

    public BRoundedPopup(BWidget owner, BWidget content, BWidget title, int choices) {
        // Delegates to the widget-title constructor with 10 by 10 corner radii.
        this(owner, content, title, 10.0f, 10.0f, choices);
    }

    public BRoundedPopup(BWidget owner, BWidget body, String title, float xRadius, float yRadius, int buttons)
    {
        super(owner, title, true, body, xRadius, yRadius);
        initFields();
        // The bit mask drives which buttons are labelled, sized, laid out and chosen as the
        // default or the close result.
        this.buttons = buttons;

        // The field title is never assigned in this constructor, so computeTitlePrefSize reports
        // zero and the title strip is laid out as the top of the edge pane instead.
        setContent(new BNullWidget());
        BLabel label = new BLabel(title);
        label.setFont(Theme.label().getLargeBoldFont());
        label.setForeground(Theme.toolPane().getForeground(this, false));

        BBrush line = BBrush.makeSolid(BColor.black);
        // Only the first and third of the four side specs are 1.0 wide with a black brush; the
        // other two are 0.0 wide, so the label gets lines on two opposite sides only.
        BBorder titleBorder = BBorder.make(1.0, 1, line,
                                 0.0, 0, line,
                                 1.0, 1, line,
                                 0.0, 0, line);
        BBorderPane titlePane = new BBorderPane(label, titleBorder);
        titlePane.setPadding(BInsets.make(3, 0, 2, 0));
        titlePane.setFill(Theme.toolPane().getBackground(this, false));

        BEdgePane edgePane = new BEdgePane();
        // The body is wrapped in a border pane before it goes into the centre of the edge pane, so
        // any padding set by those numbers lies inside the content bounds computed by
        // layoutContentAndIcon.
        edgePane.setCenter(new BBorderPane(body, 10.0, 5, 0.0, 5));
        edgePane.setTop(titlePane);

        setContent(edgePane);
        // Mouse events on the title strip are routed to the inherited handleMouseEvent action; the
        // body and the buttons are not linked this way.
        linkTo(titlePane, BWidget.mouseEvent, handleMouseEvent);
        init();
    }

    public BRoundedPopup(BWidget owner, BWidget body, BWidget title, float xRadius, float yRadius, int buttons)
    {
        // A null title passes a null name to the superclass, and the branch below is skipped.
        super(owner, title == null ? null : title.getName(), true, body, xRadius, yRadius);
        // With a null title no edge pane is built, so the content set up by the superclass stays
        // and the title height used in layout is zero.
        initFields();
        this.buttons = buttons;
        this.title = title;

        if (title != null)
        {
            BEdgePane edgePane = new BEdgePane();
            edgePane.setCenter(new BBorderPane(body, 10.0, 5, 0.0, 5));
            edgePane.setTop(title);

            setContent(edgePane);
        }
        init();
    }

    /**
     * Must run after initFields and after the buttons mask is stored, since every step reads
     * buttons; it is called last by both full constructors.
     */
    private final void init()
    {
        linkTo("linkA", getOkButton(), BButton.actionPerformed, buttonPressed);
        linkTo("linkB", getCancelButton(), BButton.actionPerformed, buttonPressed);
        linkTo("linkC", getYesButton(), BButton.actionPerformed, buttonPressed);
        linkTo("linkD", getNoButton(), BButton.actionPerformed, buttonPressed);

        // button flags: 1 = ok, 2 = cancel, 4 = yes, 8 = no
        UiLexicon lex = UiLexicon.bajaui();
        // A flagged button gets its localized label from the bajaui lexicon, and an unflagged one
        // is hidden; its link from the lines above still exists.
        if ((buttons & 4) != 0)
            getYesButton().setText(lex.getText("dialog.yes"));
        else
            getYesButton().setVisible(false);

        if ((buttons & 8) != 0)
            getNoButton().setText(lex.getText("dialog.no"));
        else
            getNoButton().setVisible(false);

        if ((buttons & 1) != 0)
            getOkButton().setText(lex.getText("dialog.ok"));
        else
            getOkButton().setVisible(false);

        if ((buttons & 2) != 0)
            getCancelButton().setText(lex.getText("dialog.cancel"));
        else
            getCancelButton().setVisible(false);

        // Ok wins over yes as the default button; a mask with neither, such as 2 or 8 alone, sets
        // no default here.
        if ((buttons & 1) != 0)
            setDefaultButton(getOkButton());
        else if ((buttons & 4) != 0)
            setDefaultButton(getYesButton());
    }

    @Override
    public void computePreferredSize()
    {
        // The four compute steps fill the width and height of iconRect, titleRect, contentRect,
        // buttonsRect and buttonDim, which the lines below and layoutButtons read.
        computeIconPrefSize();
        computeTitlePrefSize();
        computeContentPrefSize();
        computeButtonsPrefSize();

        double iconW = iconRect.width;
        double iconH = iconRect.height;
        double titleH = titleRect.height;
        double contentW = contentRect.width;
        double contentH = contentRect.height;
        double buttonsW = buttonsRect.width;
        double buttonsH = buttonsRect.height;

        // Example: a 200 by 100 content gives a contentRect of 212 by 108; with no icon, no title
        // and two 60 by 20 buttons, buttonsRect is 132 by 28, so the preferred size is 212 by 136.
        setPreferredSize(Math.max(iconW + contentW, buttonsW),
                Math.max(iconH, contentH) + buttonsH + titleH);
    }

    @Override
    public void doLayout(BWidget[] kids)
    {
        // Recomputes sizes first so buttonDim and the rect widths match the current children;
        // buttons are laid out before content because layoutButtons sets buttonsRect.y, which
        // layoutContentAndIcon reads.
        computePreferredSize();
        double w = getWidth();
        double h = getHeight();
        layoutButtons(w, h);
        layoutContentAndIcon(w, h);
    }

    @Override
    public void paint(Graphics g) {
        // Children are painted first, so the icon and the outline drawn afterwards appear on top
        // of them.
        paintChildren(g);

        if (icon != null)
            g.drawImage(icon, iconRect.x, iconRect.y);

        final double w = getWidth();
        final double h = getHeight();
        // Half the arc size, truncated to an int, is how far each straight edge stops short of a
        // corner; for an arcWidth of 10 that is 5.
        final int arcW = (int) (arcWidth / 2);
        final int arcH = (int) (arcHeight / 2);

        g.setPen(BPen.make(1.0));
        g.setBrush(BColor.black);

        // stroke the left, top, right, bottom lines
        g.strokeLine(0, arcH, 0, h - arcH);
        // The right and bottom edges are stroked at w - 1 and h - 1 so the 1-pixel pen stays
        // inside the widget bounds.
        g.strokeLine(arcW, 0, w - arcW, 0);
        g.strokeLine(w - 1, arcH, w - 1, h - arcH);
        g.strokeLine(arcW, h - 1, w - arcW, h - 1);

        // stroke the arcs
        IPathGeom.Segment[] segments = new IPathGeom.Segment[8];
        // Each MoveTo and ArcTo pair starts at the end of one straight edge and arcs to the start
        // of the next, closing the four corners clockwise from the top left.
        segments[0] = new IPathGeom.MoveTo(true, 0, arcH - 1);
        segments[1] = new IPathGeom.ArcTo(true, arcWidth, arcHeight, 0, false, false, arcW, 0);
        segments[2] = new IPathGeom.MoveTo(true, w - arcW, 0);
        segments[3] = new IPathGeom.ArcTo(true, arcWidth, arcHeight, 0, false, false, w - 1, arcH);
        segments[4] = new IPathGeom.MoveTo(true, w - 1, h - arcH - 1);
        segments[5] = new IPathGeom.ArcTo(true, arcWidth, arcHeight, 0, false, false, w - arcW, h - 1);
        segments[6] = new IPathGeom.MoveTo(true, arcW - 1, h - 1);
        segments[7] = new IPathGeom.ArcTo(true, arcWidth, arcHeight, 0, false, false, 0, h - arcH - 1);
        g.stroke(BPathGeom.make(segments));
    }

    public int getResult() {
        // Holds the flag of the button that closed the popup, or the fallback picked by
        // windowClosing; it stays 0 until one of them runs.
        return result;
    }

    public void close(int result)
    {
        // The result is stored before close() so that code reacting to the close can already read
        // it through getResult.
        this.result = result;
        close();
    }

    @Override
    public void open()
    {
        super.open();
    }

    public void doButtonPressed(BWidgetEvent ev)
    {
        // Each flag passed to close matches the bit that init uses for the same button, so a
        // caller can test getResult against its own mask.
        final BWidget source = ev.getWidget();

        if (source == getOkButton())
            close(1);
        if (source == getCancelButton())
            close(2);
        if (source == getYesButton())
            close(4);
        if (source == getNoButton())
            close(8);
    }

    @Override
    public void windowClosing(BWindowEvent wev)
    {
        // Closing the window picks a result from the buttons shown, in the order cancel, ok, no,
        // yes; e.g. a yes/no popup (mask 12) reports 8, and a mask of 0 reports 2.
        if ((buttons & 2) != 0)
            result = 2;
        else if ((buttons & 1) != 0)
            result = 1;
        else if ((buttons & 8) != 0)
            result = 8;
        else if ((buttons & 4) != 0)
            result = 4;
        else
            result = 2;
        close();
    }

    /**
     * Called by every constructor before anything reads the rects, because layout and paint write
     * into these objects instead of replacing them.
     */
    private final void initFields()
    {
        iconRect = new RectGeom();
        contentRect = new RectGeom();
        buttonsRect = new RectGeom();
        titleRect = new RectGeom();
        buttonDim = new Size();
    }

    private final void computeIconPrefSize()
    {
        if (icon == null)
        {
            iconRect.width = iconRect.height = 0.0;
            return;
        }

        // Adds 8 to each dimension as a margin around the image; layoutContentAndIcon later puts
        // the icon 4 in from the left edge.
        iconRect.width  = icon.getWidth()  + 8.0;
        iconRect.height = icon.getHeight() + 8.0;
    }

    private final void computeTitlePrefSize() {
        if (title == null) {
            titleRect.width = titleRect.height = 0.0;
            return;
        }
        titleRect.height = title.getPreferredHeight();
        // The title width follows the popup's current width rather than a preferred width, so it
        // is 0 before the first layout.
        titleRect.width = getWidth();
    }

    private final void computeContentPrefSize()
    {
        BWidget child = getContent();
        child.computePreferredSize();

        // Pads the child's preferred size by 12 horizontally and 8 vertically.
        contentRect.width  = child.getPreferredWidth()  + 12.0;
        contentRect.height = child.getPreferredHeight() + 8.0;

        if (child instanceof BTextEditorPane)
        {
            // text editor panes keep their preferred size
        }
        else if (child instanceof BScrollPane || child instanceof BTabbedPane)
        {
            // Scroll and tabbed panes get a fixed 400 by 300 whatever their preferred size; text
            // editor panes keep the padded preferred size.
            contentRect.width = 400.0;
            contentRect.height = 300.0;
        }
    }

    /**
     * All shown buttons are sized alike, to the widest and tallest preferred size among them.
     */
    private final void computeButtonsPrefSize()
    {
        double w2 = 0.0;
        double h2 = 0.0;
        int count = 0;

        if ((buttons & 4) != 0)
        {
            BButton button = getYesButton();
            button.computePreferredSize();
            w2 = Math.max(w2, button.getPreferredWidth());
            h2 = Math.max(h2, button.getPreferredHeight());
            count++;
        }

        if ((buttons & 8) != 0)
        {
            BButton button = getNoButton();
            button.computePreferredSize();
            w2 = Math.max(w2, button.getPreferredWidth());
            h2 = Math.max(h2, button.getPreferredHeight());
            count++;
        }

        if ((buttons & 1) != 0)
        {
            BButton button = getOkButton();
            button.computePreferredSize();
            w2 = Math.max(w2, button.getPreferredWidth());
            h2 = Math.max(h2, button.getPreferredHeight());
            count++;
        }

        if ((buttons & 2) != 0)
        {
            BButton button = getCancelButton();
            button.computePreferredSize();
            w2 = Math.max(w2, button.getPreferredWidth());
            h2 = Math.max(h2, button.getPreferredHeight());
            count++;
        }

        buttonDim.width = w2;
        buttonDim.height = h2;
        // Buttons are spaced 4 apart with 4 on each side, e.g. three 60-wide buttons give 60*3 +
        // 2*4 + 8 = 196; with no buttons the count is 0 and the width comes to 4.
        buttonsRect.width = w2 * count + (count - 1) * 4 + 8.0;
        buttonsRect.height = h2 + 8.0;
    }

    private final void layoutButtons(double w, double h)
    {
        // Centres the button row in the width w and adds the 4 margin, e.g. w 212 and a row of 132
        // place the first button at x 44.
        double xv = ((w - buttonsRect.width) / 2) + 4;
        // The row sits 4 above the bottom edge; this y is also stored in buttonsRect for the
        // content layout.
        double yv = (buttonsRect.y = h - buttonDim.height - 4);
        double wv = buttonDim.width;
        double hv = buttonDim.height;

        buttonsRect.x = xv;

        // Buttons are placed left to right as yes, no, ok, cancel, each 4 after the previous one.
        if ((buttons & 4) != 0)
        {
            getYesButton().setBounds(xv, yv, wv, hv);
            xv += wv + 4;
        }
        else
        {
            // Unflagged buttons are collapsed to zero bounds so they take no space in the row.
            getYesButton().setBounds(0, 0, 0, 0);
        }

        if ((buttons & 8) != 0)
        {
            getNoButton().setBounds(xv, yv, wv, hv);
            xv += wv + 4;
        }
        else
        {
            getNoButton().setBounds(0, 0, 0, 0);
        }

        if ((buttons & 1) != 0)
        {
            getOkButton().setBounds(xv, yv, wv, hv);
            xv += wv + 4;
        }
        else
        {
            getOkButton().setBounds(0, 0, 0, 0);
        }

        if ((buttons & 2) != 0)
        {
            getCancelButton().setBounds(xv, yv, wv, hv);
            xv += wv + 4;
        }
        else
        {
            getCancelButton().setBounds(0, 0, 0, 0);
        }
    }

    private final void layoutContentAndIcon(double w, double h)
    {
        // The usable height is the space above the button row less an 8 gap, so the content never
        // overlaps the buttons.
        h = buttonsRect.y - 8.0;

        if (icon == null)
        {
            iconRect.x = iconRect.y = 0;
        }
        else
        {
            iconRect.x = 4;
            // Centres the icon vertically in that space, shifted down by 4.
            iconRect.y = ((h - iconRect.height) / 2) + 4;
        }

        double x, y, wv, hv;
        double titleheight = titleRect.height;

        BWidget child = getContent();
        if (child instanceof BEdgePane)
        {
            BEdgePane pane = (BEdgePane)child;
            BWidget top = pane.getTop();

            // A wizard header as the top of an edge-pane content drops the title inset, so the
            // content starts at the top and left of the popup.
            if (top instanceof BWizardHeader)
                titleheight = 0;
        }

        // The title height also serves as the left and right inset of the content, next to the
        // icon column.
        x = iconRect.x + iconRect.width + titleheight;
        y = titleheight;
        wv = w - x - titleheight;
        hv = h - y;

        contentRect.x = x;
        contentRect.y = y;
        contentRect.width = wv;
        contentRect.height = hv;

        getContent().setBounds(x, y, wv, hv);
    }

    /**
     * Bit mask of shown buttons: 1 ok, 2 cancel, 4 yes, 8 no.
     */
    private int buttons;
    private BImage icon;
    private BWidget title;
    private Size buttonDim;
    private int result;
    private RectGeom iconRect;
    private RectGeom contentRect;
    private RectGeom buttonsRect;
    private RectGeom titleRect;

}
