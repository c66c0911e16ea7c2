package com.tridium.eas.cost.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog that wraps a component in a scroll pane with one Close button, shown centred over a
 * parent component.
 */
public class ScrollPaneDialog extends JDialog implements ActionListener {

  JButton closeButton = null;
  private Component parent = null;

  /**
   * Build this dialog of this shape.
   * 
   * @param scrollPane    Dialog body.
   * @param parent        Dialog parent.
   * @param f             Dialog owner frame.
   * @param title         Dialog title.
   * @param modal         Is this to be modal?
   * @param lex           Default dialog button lexicon.
   */
  public ScrollPaneDialog(JComponent scrollPane, 
                          Component parent, 
                          Frame f, 
                          String title, 
                          boolean modal, 
                          Lexicon lex) {

    super(f, title, modal);

    // Kept for centring in show and returned by getParent; show requires it to be non-null and
    // visible on screen.
    this.parent = parent;

    JComponent content = (JComponent)this.getContentPane();
    content.setLayout(new BorderLayout());

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

    closeButton = new JButton(lex.getText("close"));
    closeButton.addActionListener(this);
    closeButton.setActionCommand("close");
    panel.add(closeButton);
    content.add(panel, BorderLayout.SOUTH);

    content.add(new JScrollPane(scrollPane), BorderLayout.CENTER);

    this.addWindowListener(
      new WindowAdapter() {
        public void windowOpened(WindowEvent e) {
          // Focus goes to Close once the window opens so Enter or Space dismisses the dialog.
          closeButton.requestFocus();
        }
      });

    // Packed here so the size is valid before show, which packs again in case the content changed.
    pack();
  }


  /**
   * Show the dialog centered over its parent, kept within the screen.
   */
  public void show() {

    /* pack the dialog */
    pack();

    /* get the screen location of the center of the parent */
    Point pos=parent.getLocationOnScreen();
    // Example: parent at (100,50) sized 400x300 gives a centre of (300,200).
    Point centeredPos=new Point(pos.x+parent.getSize().width/2, pos.y+parent.getSize().height/2);

    /* get the preferred width and height for this dialog based on its contents */
    int w=getPreferredSize().width;
    int h=getPreferredSize().height;

    /* center the dialog */
    int x=centeredPos.x-w/2;
    // Example: a 200x100 dialog around centre (300,200) is placed at (200,150).
    int y=centeredPos.y-h/2;

    Toolkit tk = Toolkit.getDefaultToolkit();

    /* keep the dialog on screen */
    if (x < 0)
      x = 0;
    else if (x+w > tk.getScreenSize().width)
      x = tk.getScreenSize().width-w;

    // Bottom and right edges are clamped like the top and left; a dialog larger than the screen
    // ends at a negative position.
    if (y < 0)
      y = 0;
    else if (y+h > tk.getScreenSize().height)
      y = tk.getScreenSize().height-h;

    setLocation(x, y);

    super.show();
  }


  public void actionPerformed(ActionEvent e) {

    /* get the sender */
    Object obj=e.getSource();

    // Either the button itself or the "close" command closes the dialog; it is hidden, not
    // disposed, so it can be shown again.
    if (obj==closeButton || e.getActionCommand().equals("close")) {
       hide();
    }
  }


  /**
   * Returns the parent component given at construction rather than the owner frame, so callers
   * walking up from the dialog reach that component.
   */
  public Container getParent() {
    // Returns the parent component given at construction instead of the owner frame.
    return (Container) parent;
  }
}
