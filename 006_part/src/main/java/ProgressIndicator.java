/*
 * Paints a loading screen: a logo centered just above the vertical midline, a second image just
 * below it, a status line, a message line and a progress bar. Every value comes from the
 * ProgressManager, which is queried on each paint, so calling repaint is how updates appear. main
 * shows a demo frame whose timer moves the progress.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JFrame;

public final class ProgressIndicator extends JComponent {

    /**
     * Supplies everything that is painted. Either image may be null, a null message is drawn as
     * empty, and a total of zero or less hides the bar.
     */
    public interface ProgressManager {
        Image getLogo();
        Image getPoweredBy();
        boolean isLoadFailed();
        String getMessage();
        int getLoadingTotal();
        int getLoadingProgress();
    }

    private ProgressManager mgr;

    public ProgressIndicator(ProgressManager mgr) {
        this.mgr = mgr;
    }

    /**
     * Sends update straight to paint, which fills the whole area white itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {

        FontMetrics fm = g.getFontMetrics();
        int fontHeight = fm.getHeight();

        int width = getWidth();
        int height = getHeight();
        int center = height / 2;

        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        int imageTop = 0;
        int imageLeft = 0;

        Image logoImage = mgr.getLogo();
        if (logoImage != null) {
            int imageWidth = logoImage.getWidth(this);
            int imageHeight = logoImage.getHeight(this);
            imageLeft = (width - imageWidth) / 2;
            // For example, height 600 and a 100-pixel-high logo give a top of 300 - 100 - 2 = 198,
            // ending 2 pixels above the midline.
            imageTop = center - imageHeight - 2;
        }

        int poweredByLeft = 0;
        int poweredByTop = center + 2;
        int poweredByHeight = 0;

        Image poweredByImage = mgr.getPoweredBy();
        if (poweredByImage != null) {
            int poweredByWidth = poweredByImage.getWidth(this);
            poweredByHeight = poweredByImage.getHeight(this);
            poweredByLeft = (width - poweredByWidth) / 2;
        }

        String loadingMessage = "Loading (this can take several minutes depending on connection speed)";
        if (mgr.isLoadFailed()) {
            loadingMessage = "Unable to load applet.";
        }
        // drawString places text on its baseline, so each line moves down by a 4-pixel gap plus
        // one font height below the block above it.
        int progressMsgTop = poweredByTop + poweredByHeight + 4 + fontHeight;
        // Clamping at 0 keeps text that is wider than the component starting at the left edge
        // instead of a negative x.
        int progressMsgLeft = Math.max(0, (width - fm.stringWidth(loadingMessage)) / 2);

        String shellMessage = mgr.getMessage();
        if (shellMessage == null) {
            shellMessage = "";
        }
        int messageLeft = Math.max(0, (width - fm.stringWidth(shellMessage)) / 2);
        int messageTop = progressMsgTop + 4 + fontHeight;

        // The bar is a quarter of the width, centered; for example, width 800 gives a left of 300
        // and a width of 200.
        int barLeft = (width - width / 4) / 2;
        int barTop = messageTop + 4 + fontHeight;
        int barWidth = width / 4;
        int barHeight = fontHeight * 3 / 4;

        // images

        if (logoImage != null) {
            g.drawImage(logoImage, imageLeft, imageTop, this);
        }

        if (poweredByImage != null) {
            g.drawImage(poweredByImage, poweredByLeft, poweredByTop, this);
        }

        // text

        g.setColor(Color.black);
        g.drawString(loadingMessage, progressMsgLeft, progressMsgTop);
        g.drawString(shellMessage, messageLeft, messageTop);

        // progress bar

        int loadingTotal = mgr.getLoadingTotal();
        int loadingProgress = mgr.getLoadingProgress();

        if (loadingTotal > 0) {

            // The ratio is tripled and capped at 1, so the bar is full at one third of the total;
            // for example, 20 of 100 gives 0.6, which is 120 pixels of a 200-pixel bar.
            float progressRatio = (float) loadingProgress / (float) loadingTotal * 3.0f;
            if (progressRatio > 1) {
                progressRatio = 1.0f;
            }

            // A light fill marks the whole track, a dark fill covers the completed part, and a
            // black outline is drawn last so it sits on top.
            Color flatTan = new Color(66, 162, 227);
            g.setColor(flatTan);
            g.fillRect(barLeft, barTop, barWidth, barHeight);

            g.setColor(new Color(34, 57, 133));
            g.fillRect(barLeft, barTop, (int) (barWidth * progressRatio), barHeight);

            g.setColor(Color.black);
            g.drawRect(barLeft, barTop, barWidth, barHeight);

        }

    }

    /**
     * A java.util.Timer thread adds 10 to the counter every 100 ms, wraps back to 0 once it passes
     * 100, and asks the frame to repaint; the manager reads the counter on each paint.
     */
    public static void main(String[] args) {
        final JFrame frame = new JFrame();
        final AtomicInteger i = new AtomicInteger(0);
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                i.set(i.get() + 10);
                if (i.get() > 100) {
                    i.set(0);
                }
                frame.repaint();
            }
        }, 0, 100);
        frame.setLayout(new BorderLayout());
        frame.setContentPane(new ProgressIndicator(new ProgressManager() {

            @Override
            public Image getLogo() {
                return null;
            }

            @Override
            public Image getPoweredBy() {
                return null;
            }

            @Override
            public boolean isLoadFailed() {
                return false;
            }

            @Override
            public String getMessage() {
                return "Test Progress";
            }

            @Override
            public int getLoadingTotal() {
                return 100;
            }

            @Override
            public int getLoadingProgress() {
                return i.get();
            }

        }));
        frame.setBounds(0, 0, 800, 600);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

}
