package com.tridium.pacman.wb;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.text.BTextEditor;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;
import com.tridium.portal.wb.BLicensePad;
import com.tridium.portal.wb.BModalFrame;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.ui.BOptionDialog;

/**
 * The licence procedure asks the licence server, whose stand-in here (on a loopback port that
 * the settings "pacman.host" and "pacman.port" point the client at) refuses every request: the
 * procedure ends on its licence error step with the details to send by hand, and a request typed
 * into the licence pad is submitted, refused, and the refusal shown. No licence is made.
 */
@RunWith(ModuleTestHome.InModule.class)
public class LicenceProcedureTest
{
  public static class Checks
  {
    @Test public void theLicenceServerRefusesAndTheProcedureAndPadShowIt()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      final StringBuffer seen = new StringBuffer();
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
      server.createContext("/", ex ->
      {
        seen.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append(' ')
          .append(new String(ex.getRequestBody().readAllBytes(), "UTF-8")).append('\n');
        byte[] b = "The licence server stand-in makes no licence".getBytes("UTF-8");
        ex.sendResponseHeaders(403, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
      });
      server.start();
      System.setProperty("pacman.host", "127.0.0.1");
      System.setProperty("pacman.port", String.valueOf(server.getAddress().getPort()));
      try
      {
        new Thread(LicenseProcedure::licenseMe).start();
        BModalFrame frame = null;
        for (int i = 0; i < 100 && (frame == null || !"Licence Error".equals(frame.getTitle()) || find(frame, BTextEditor.class) == null); ++i, Thread.sleep(100))
          frame = shell(BModalFrame.class);
        assertEquals("Licence Error", frame.getTitle());
        String details = find(frame, BTextEditor.class).getText();
        assertTrue(details, details.contains("hostId:  " + com.tridium.sys.NreLib.getHostId()));
        assertTrue(seen.toString(), seen.toString().startsWith("POST /api30/getLicense "));
        TestShots.shot(new java.io.File(System.getProperty("pacman.screenshot")));

        final BModalFrame owner = frame;
        new Thread(() -> { try { LicenseProcedure.requestLicense(owner, "Qnx-TEST-0042"); } catch (Exception e) { e.printStackTrace(); } }).start();
        BOptionDialog dlg = await(BLicensePad.class);
        java.util.List<BTextField> fields = new java.util.ArrayList<>();
        fields(dlg, fields);
        assertEquals("Qnx-TEST-0042", fields.get(0).getText());
        fields.get(1).setText("Ann Lee");
        fields.get(2).setText("Acme");
        fields.get(3).setText("ann@acme.example");
        fields.get(4).setText("PO-42");
        dlg.close(BDialog.OK);
        BOptionDialog err = await(null);
        assertEquals("Submit Licence Request", err.getTitle());
        StringBuilder text = new StringBuilder();
        labels(err, text);
        assertTrue(text.toString(), text.toString().contains("The licence server could not be reached or refused the request"));
        assertTrue(seen.toString(), seen.toString().contains("POST /api30/submitLicense ") && seen.toString().contains("hostId=\"Qnx-TEST-0042\""));
        assertTrue(seen.toString(), seen.toString().contains("ann@acme.example"));
        TestShots.shot(new java.io.File(System.getProperty("pacman.refusedshot")));
        err.close(BDialog.OK);
        frame.closeModal();
        String[] licences = new java.io.File(javax.baja.sys.Sys.getBajaHome(), "licenses").list((d, n) -> n.endsWith(".license"));
        assertTrue(java.util.Arrays.toString(licences), licences == null || licences.length == 0);
      }
      finally
      {
        server.stop(0);
      }
    }

    static <T extends BWidgetShell> T shell(Class<T> c)
    {
      BWidgetShell[] s = BWidget.getApplication().getShells();
      for (int i = s.length - 1; i >= 0; --i) if (c.isInstance(s[i])) return c.cast(s[i]);
      return null;
    }

    /** The option dialog that holds a widget of the class (null: the last one open), waiting for it. */
    static BOptionDialog await(Class<? extends BWidget> content) throws Exception
    {
      for (int i = 0; i < 100; ++i, Thread.sleep(100))
      {
        BOptionDialog d = shell(BOptionDialog.class);
        if (d != null && d.isShowing() && (content == null ? find(d, BLicensePad.class) == null : find(d, content) != null)) return d;
      }
      throw new AssertionError("no dialog of " + content);
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    static void fields(BWidget w, java.util.List<BTextField> acc)
    {
      if (w instanceof BTextField) acc.add((BTextField)w);
      for (BWidget k : w.getChildWidgets()) fields(k, acc);
    }

    static void labels(BWidget w, StringBuilder r)
    {
      if (w instanceof BLabel) r.append(((BLabel)w).getText()).append('\n');
      for (BWidget k : w.getChildWidgets()) labels(k, r);
    }
  }
}
