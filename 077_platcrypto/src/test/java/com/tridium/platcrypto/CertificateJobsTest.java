package com.tridium.platcrypto;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.file.BIFile;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.file.BFileChooser;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;
import com.tridium.platcrypto.socket.CryptoServerSocketFactory;
import com.tridium.platcrypto.ui.BCertManagerView;
import com.tridium.platcrypto.ui.BCertRequestDialog;
import com.tridium.platcrypto.ui.BCertViewDialog;
import com.tridium.platcrypto.ui.BSslSessionInfoDialog;
import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platcrypto.ui.BCertsTable;
import com.tridium.platcrypto.ui.BLocalCertsTable;
import com.tridium.platcrypto.ui.BPrivateKeyPasswordDialog;
import com.tridium.platcrypto.ui.BSelfSignedDialog;
import com.tridium.platcrypto.ui.BTrustCertsTable;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.TestShots;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The certificate jobs, in the shell's certificate manager (tool:platCrypto:CertManagerTool)
 * opened behind the licence check, on the shell's key store (the runtime's security folder):
 * it lists the entries of a key store made here, generates a self-signed certificate of the
 * subject typed (an empty common name refused), exports it to a PEM file and imports that file
 * into the trust store; a certificate signing request made for its key is written and read back
 * by openssl; a TLS server socket of the part's factory presents it to a client that trusts it,
 * and a client that does not is refused.  Needs a display (xvfb-run).
 */
@RunWith(ModuleTestHome.InModule.class)
public class CertificateJobsTest
{
  @FixMethodOrder(MethodSorters.NAME_ASCENDING)
  public static class Checks
  {
    static BNiagaraWbFrame frame;
    static BCertManagerView view;

    @Test public void job1ManagerListsGeneratesExportsAndImports() throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      // a key store made here: two entries
      ICoreKeyStore ks = CoreCryptoManager.get(Nre.getSecurityInfoProvider()).getKeyStore();
      for (String a : new String[] { "alpha", "beta" })
      {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair k = g.generateKeyPair();
        Date now = new Date();
        ks.setKeyEntry(a, k.getPrivate(), null, new X509Certificate[] {
          CertUtils.makeSelfSigned(k, "CN=" + a + ",O=Test,C=US", now, new Date(now.getTime() + 86400000L), 160, null) });
      }
      ks.save();

      WbMain.boot();
      frame = WbMain.openFrame(null, BOrd.make("tool:platCrypto:CertManagerTool|slot:/"), WbMain.defaultProfileType);
      view = (BCertManagerView)frame.getActiveView();
      assertNotNull(String.valueOf(TestShots.field(frame.tab(), "fault")), view);
      BLocalCertsTable local = find(view, BLocalCertsTable.class);
      assertEquals("[alpha, beta]", aliases(local).toString());

      // new: the dialog refuses an empty common name, then generates the subject typed
      run(command(local, "NewCommand"));
      BSelfSignedDialog dlg = await(BSelfSignedDialog.class);
      List<BTextField> f = fields(dlg);
      f.get(0).setText("station");
      f.get(3).setText("Acme");
      f.get(6).setText("US");
      dlg.setModified(null);
      assertFalse(button(dlg, "OK").isEnabled());
      run(() -> dlg.doOkButtonPressed(null));
      BOptionDialog err = await(BOptionDialog.class);
      assertEquals("Cannot Generate Certificate", err.getTitle());
      String details = ((javax.baja.ui.pane.BTextEditorPane)TestShots.field(err, "detailsDisplay")).getText();
      assertTrue(details, details.contains("- A common name is required") && !details.contains("alias"));
      err.close(BOptionDialog.OK);
      f.get(1).setText("localhost");
      dlg.setModified(null);
      assertTrue(button(dlg, "OK").isEnabled());
      dlg.okButtonPressed(null);
      ok(null);   // "being generated"
      // the monitor thread reloads the table, an entry at a time: wait for all three
      for (int i = 0; i < 300 && !sorted(aliases(local)).toString().equals("[alpha, beta, station]"); ++i) Thread.sleep(100);
      assertEquals("[alpha, beta, station]", sorted(aliases(local)).toString());
      assertEquals("CN=localhost,O=Acme,C=US", ks.getCertificate("station").getSubjectX500Principal().getName());
      TestShots.shot("crypto.screens", "cert-manager");

      // new: a CA certificate under the alias alpha, its replacement confirmed when asked, its
      // private key password cancelled: nothing is made and alpha is kept
      run(command(local, "NewCommand"));
      BSelfSignedDialog ca = await(BSelfSignedDialog.class);
      List<BTextField> g = fields(ca);
      g.get(0).setText("alpha");
      g.get(1).setText("Acme CA");
      g.get(3).setText("Acme");
      g.get(6).setText("US");
      ((javax.baja.ui.BRadioButton)TestShots.field(ca, "caCert")).setSelected(true);
      run(() -> ca.doOkButtonPressed(null));
      BWidgetShell top = null;
      for (int i = 0; i < 150 && !((top = await(BWidgetShell.class)) instanceof BPrivateKeyPasswordDialog); ++i, Thread.sleep(100))
        if (top instanceof BOptionDialog) ((BOptionDialog)top).close(BOptionDialog.YES);
      ((BPrivateKeyPasswordDialog)top).cancelButtonPressed(null);
      for (int i = 0; i < 300 && ca.isShowing(); ++i) Thread.sleep(100);
      assertFalse(ca.isShowing());
      assertNotNull(ks.getCertificate("alpha"));
      assertEquals("CN=alpha,O=Test,C=US", ks.getCertificate("alpha").getSubjectX500Principal().getName());

      // export: the certificate of the selected row to <home>/certManagement/station.pem
      local.getSelection().select(row(local, "station"));
      run(command(local, "ExportCommand"));
      await(com.tridium.platcrypto.ui.BCertExportDialog.class).okButtonPressed(null);
      BFileChooser save = await(BFileChooser.class);
      run(() -> button(save, "Save").getCommand().invoke());
      ok("Export");
      File pem = new File(javax.baja.sys.Sys.getBajaHome(), "certManagement/station.pem");
      String text = new String(Files.readAllBytes(pem.toPath()), "UTF-8");
      assertTrue(text, text.startsWith("-----BEGIN CERTIFICATE-----"));

      // import of that file into the trust store
      BTrustCertsTable trust = find(view, BTrustCertsTable.class);
      assertEquals(0, trust.getModel().getRowCount());
      run(command(trust, "TrustImportCommand"));
      BFileChooser open = await(BFileChooser.class);
      ((com.tridium.ui.file.BNFileChooser)open).getModel().select((BIFile)BOrd.make("file:" + pem.getAbsolutePath()).get());
      run(() -> button(open, "Open").getCommand().invoke());
      await(com.tridium.platcrypto.ui.BCertImportDialog.class).okButtonPressed(null);
      for (int i = 0; i < 300 && trust.getModel().getRowCount() == 0; ++i) Thread.sleep(100);
      assertEquals("[station]", aliases(trust).toString());
      assertEquals(ks.getCertificate("station"), CoreCryptoManager.get(Nre.getSecurityInfoProvider()).getTrustStore().getCertificate("station"));
    }

    /** The view loaded again (a refresh) shows the key store once more. */
    @Test public void job1bViewLoadsAgain() throws Exception
    {
      Assume.assumeTrue(view != null);
      view.loadValue(view.getCurrentValue());
      assertEquals("[alpha, beta, station]", sorted(aliases(find(view, BLocalCertsTable.class))).toString());
    }

    @Test public void job2CsrWrittenAndReadBack() throws Exception
    {
      Assume.assumeTrue(view != null);
      BLocalCertsTable local = find(view, BLocalCertsTable.class);
      local.getSelection().select(row(local, "station"));
      run(command(local, "CsrCommand"));
      await(BCertRequestDialog.class).okButtonPressed(null);
      BFileChooser save = await(BFileChooser.class);
      run(() -> button(save, "Save").getCommand().invoke());
      ok("Certificate Signing Request");
      File csr = new File(javax.baja.sys.Sys.getBajaHome(), "certManagement/station.csr");
      try (PEMParser p = new PEMParser(new BufferedReader(new FileReader(csr))))
      {
        PKCS10CertificationRequest req = (PKCS10CertificationRequest)p.readObject();
        assertEquals("CN=localhost,O=Acme,C=US", new javax.security.auth.x500.X500Principal(req.getSubject().getEncoded()).getName());
      }
      Process p = new ProcessBuilder("openssl", "req", "-text", "-noout", "-verify", "-in", csr.getPath()).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
      assertEquals(out, 0, p.waitFor());
      assertTrue(out, out.replace(" = ", "=").contains("Subject: C=US, O=Acme, CN=localhost"));
    }

    @Test public void job3TlsServerAcceptsATrustingClientAndRefusesAnother() throws Exception
    {
      Assume.assumeTrue(view != null);
      try
      {
        SSLServerSocket server = (SSLServerSocket)new CryptoServerSocketFactory(Nre.getSecurityInfoProvider(), "tlsv1_2", false, "station")
          .createServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() ->
        {
          for (int i = 0; i < 2; ++i)
            try (SSLSocket s = (SSLSocket)server.accept())
            {
              s.getOutputStream().write(s.getInputStream().read() + 1);
            }
            catch (Exception e) { }
        });
        t.start();
        // the part's client, whose trust store holds the imported certificate
        try (SSLSocket c = (SSLSocket)new CryptoClientSocketFactory(Nre.getSecurityInfoProvider(), "tlsv1_2").createSocket("localhost", server.getLocalPort()))
        {
          c.getOutputStream().write(41);
          assertEquals(42, c.getInputStream().read());
          assertEquals("CN=localhost,O=Acme,C=US", ((X509Certificate)c.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());

          // the session info command of a session whose info is this TLS connection's: the dialog
          // the registry gives for that info, and its link to the peer's certificate
          com.tridium.util.BSessionInfo info = BSslSessionInfo.make("localhost", javax.baja.sys.BAbsTime.now(), c, "admin");
          com.tridium.fox.sys.BFoxSession session = new com.tridium.fox.sys.BFoxSession()
          {
            public com.tridium.util.BSessionInfo getSessionInfo() { return info; }
          };
          run(() -> new com.tridium.workbench.commands.SessionInfoCommand(frame, session).invoke());
          BSslSessionInfoDialog dlg = await(BSslSessionInfoDialog.class);
          assertTrue(labels(dlg), labels(dlg).contains("admin") && labels(dlg).contains("The identity of the host was verified by CN=localhost,O=Acme,C=US."));
          TestShots.shot("crypto.screens", "ssl-session-info");
          run(() -> button(dlg, "Certificate Information").getCommand().invoke());
          BCertViewDialog cert = await(BCertViewDialog.class);
          assertTrue(labels(cert), labels(cert).contains("localhost"));
          cert.close();
          dlg.close();
        }
        // a client of the JDK's own trust store does not trust it: refused
        try (SSLSocket c = (SSLSocket)SSLSocketFactory.getDefault().createSocket("localhost", server.getLocalPort()))
        {
          c.startHandshake();
          fail("a client that does not trust the certificate was let in");
        }
        catch (javax.net.ssl.SSLHandshakeException expected) { }
        t.join(10000);
        server.close();
      }
      finally
      {
        frame.close();
      }
    }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

    interface Job { void run() throws Exception; }

    static void run(Job j) { new Thread(() -> { try { j.run(); } catch (Exception e) { e.printStackTrace(); } }).start(); }

    static Job command(BCertsTable table, String name)
    {
      for (Command c : table.getCommands()) if (c.getClass().getSimpleName().equals(name)) return () -> c.invoke();
      throw new AssertionError(name);
    }

    /** The last shell of the class that shows, waited for. */
    static <T extends BWidgetShell> T await(Class<T> c) throws Exception
    {
      for (int i = 0; i < 150; ++i, Thread.sleep(100))
      {
        BWidgetShell[] s = BWidget.getApplication().getShells();
        for (int j = s.length - 1; j >= 0; --j) if (c.isInstance(s[j]) && (!(s[j] instanceof javax.baja.ui.BWindow) || ((javax.baja.ui.BWindow)s[j]).isShowing())) return c.cast(s[j]);
      }
      throw new AssertionError("no " + c.getSimpleName() + " opened");
    }

    /** Closes the message dialog that opens, of the title given. */
    static void ok(String title) throws Exception
    {
      BOptionDialog d = await(BOptionDialog.class);
      String details = ((javax.baja.ui.pane.BTextEditorPane)TestShots.field(d, "detailsDisplay")).getText();
      d.close(BOptionDialog.OK);
      if (title != null) assertEquals(labels(d) + details, title, d.getTitle());
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    static BButton button(BWidget w, String text)
    {
      if (w instanceof BButton && text.equals(((BButton)w).getText())) return (BButton)w;
      for (BWidget k : w.getChildWidgets()) { BButton b = button(k, text); if (b != null) return b; }
      return null;
    }

    static List<BTextField> fields(BWidget w) { List<BTextField> r = new ArrayList<>(); fields(w, r); return r; }
    static void fields(BWidget w, List<BTextField> r)
    {
      if (w instanceof BTextField) r.add((BTextField)w);
      for (BWidget k : w.getChildWidgets()) fields(k, r);
    }

    static String labels(BWidget w)
    {
      StringBuilder r = new StringBuilder();
      if (w instanceof BLabel) r.append(((BLabel)w).getText()).append('\n');
      if (w instanceof javax.baja.ui.text.BTextEditor) r.append(((javax.baja.ui.text.BTextEditor)w).getText()).append('\n');
      for (BWidget k : w.getChildWidgets()) r.append(labels(k));
      return r.toString();
    }

    static List<String> aliases(BCertsTable t)
    {
      List<String> r = new ArrayList<>();
      for (int i = 0; i < t.getModel().getRowCount(); ++i) r.add(String.valueOf(t.getModel().getValueAt(i, 0)));
      return r;
    }

    static List<String> sorted(List<String> l) { java.util.Collections.sort(l); return l; }

    static int row(BCertsTable t, String alias) { return aliases(t).indexOf(alias); }
  }
}
