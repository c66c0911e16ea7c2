/*
 * Shows a certificate's properties and, if it has any, its extensions in a scrolling area under a
 * header naming the subject, with one OK button that closes the dialog. show creates the dialog,
 * centers it on its owner, makes it non-resizable and opens it. Subclasses use the title-only
 * constructor, assign cert, and build the content themselves. They can also override the build
 * methods and getCertViewSize.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * Dialog used when a user is inspecting certificate information:
 * shows the certificate properties and, if present, its extensions.
 *
 */
public class BCertViewDialog
  extends BCryptoDialog
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertViewDialog.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected static Lexicon lex = Lexicon.make("platCrypto");

  // Provides dialog icon
  protected static BImage logo = 
    BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

  /**
   * Nothing is returned, because this dialog keeps no accept or cancel result.
   */
  public static void show(BWidget owner, NX509Certificate cert)
    throws Exception
  {
    BCertViewDialog dlg = new BCertViewDialog(owner, cert);
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);
    dlg.open();

  }

  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, cert.getSubject(),
                             lex.getText("cert.view.dialog.info",
                                         new Object[]{cert.getSubject()}));
  }

  protected BWidget buildBody() throws Exception
  {
    BGridPane pane = new BGridPane(1);
    pane.setStyleClasses("scrolled");
    pane.setStretchColumn(0);
    pane.setColumnAlign(BHalign.fill);

    // The properties section is always added; the extensions heading and pane are added only when
    // the extension array is not empty.
    pane.add(null, new BBorderPane(createHeaderLabel(lex.getText("cert.dialog.properties") + ':')));
    pane.add(null, new BBorderPane(buildProperties(), 0, 0, 0, 0));

    // If we don't have extensions, exclude the label
    if(cert.getExtensions().length > 0)
    {
      pane.add(null, new BBorderPane(createHeaderLabel(lex.getText("cert.dialog.extensions") + ':')));
      pane.add(null, new BBorderPane(buildExtensions(), 0, 0, 0, 0));
    }

    // The grid scrolls inside a constrained pane sized by getCertViewSize (600 by 400 here), with
    // a minimum width of 500.
    BScrollPane scrollpane = new BScrollPane(pane);
    Size certViewSize = getCertViewSize();
    BConstrainedPane cpane = new BConstrainedPane(scrollpane, certViewSize.width, certViewSize.height);
    cpane.setMinWidth(500.0);
    return cpane;
  }

  /**
   * Subclasses override this to change the viewing area; buildBody reads it on each build.
   */
  protected Size getCertViewSize()
  {
    return new Size(600, 400);
  }

  protected BWidget buildProperties()
  {
    return new BX509CertificatePane(cert);
  }

  protected BWidget buildExtensions() throws Exception
  {
    BX509ExtensionPane extPane = new BX509ExtensionPane();
    extPane.setExtensions(cert.getExtensions(), false);
    return extPane;
  }

  protected BWidget buildButtons()
  {
    BGridPane grid = new BGridPane(1);
    grid.setColumnAlign(BHalign.fill);
    grid.setUniformColumnWidth(true);
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    grid.add(null, okButton);
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);

    // Top padding of 7, the same as the two-button row in the request dialog.
    return new BBorderPane(grid, 6 + 1, 0, 0, 0);
  }

  /**
   * Closes the dialog when its window is closed.
   */
  @Override
  public void windowClosing(BWindowEvent event)
  {
    close();
  }


  @Override
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // Only closes, since the plain view keeps no result.
    close();
  }

  ///////////////////////////////////////////////////////////////////
  // Instance Fields
  ///////////////////////////////////////////////////////////////////
  protected NX509Certificate cert;
  protected BButton okButton;

  /**
   * Creates the dialog without building its content; subclasses
   * set the certificate and build the content themselves.
   *
   * @param owner the dialog owner
   * @param title the dialog title
   */
  protected BCertViewDialog(BWidget owner, String title)
    throws Exception
  {
    super(owner, title);
  }


  /**
   * cert is set before buildDialog because buildHeader, buildProperties and buildExtensions all
   * read it. okButton exists only after the build, so the default button is set last.
   */
  protected BCertViewDialog(BWidget owner, NX509Certificate cert)
    throws Exception
  {
    this(owner, lex.getText("cert.view.dialog.title"));
    this.cert = cert;
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

}
