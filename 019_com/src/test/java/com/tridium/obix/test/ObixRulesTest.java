package com.tridium.obix.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixUtils;
import com.tridium.sys.ModuleTestHome;

import obix.Bool;
import obix.Real;

/**
 * The rules the oBIX jobs rest on: durations as oBIX writes and reads them, the hrefs the server
 * resolves, and the status values the client makes of what the server answers.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ObixRulesTest
{
  public static class Checks
  {
    @Test public void durationsAndHrefs()
    {
      // 90061500 ms is 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1500 (1.5 s);
      // milliseconds are written as a three-digit fraction.
      assertEquals("P1DT1H1M1.500S", ObixUtils.duration(90061500L));
      assertEquals(90061500L, ObixUtils.duration("P1DT1H1M1.500S"));
      // Empty day, hour and minute fields are left out, leaving just PT and the seconds.
      assertEquals("PT1.005S", ObixUtils.duration(1005L));
      assertEquals(1005L, ObixUtils.duration(ObixUtils.duration(1005L)));
      // A leading minus negates the whole value: 1 h 30 min is 5400000 ms.
      assertEquals(-5400000L, ObixUtils.duration("-PT1H30M"));
      assertEquals(20000L, ObixUtils.duration("PT20S"));
      // A bare P, a Y in the time part and a missing P are each refused, and the message names the
      // input.
      for (String bad : new String[] { "P", "PT1Y", "1H" })
      {
        try { ObixUtils.duration(bad); fail(bad); }
        catch (RuntimeException e) { assertEquals("Invalid duration: " + bad, e.getMessage()); }
      }

      // The prefix and the trailing slash are stripped, and a full URL's scheme and host are
      // dropped first, so "/obix/" becomes "/".
      assertEquals("/a/b", ObixUtils.resource("/obix/config", "/obix/config/a/b/"));
      assertEquals("/", ObixUtils.resource("/obix", "http://host:80/obix/"));
      // A uri outside the prefix is refused with BadUriErr.
      try { ObixUtils.resource("/obix", "/other/a/"); fail(); }
      catch (BadUriErr e) {}
      // Joins with exactly one slash, whether the parts bring two or none.
      assertEquals("a/b", ObixUtils.concat("a/", "/b"));
      assertEquals("a/b", ObixUtils.concat("a", "b"));
      // Matches are replaced left to right without overlap: "aaa" gives "b" plus the remaining
      // "a".
      assertEquals("ba", ObixUtils.replace("aaa", "aa", "b"));
    }

    /**
     * A reference without a contract decodes as the ord of its href; an enum point's value is
     * decoded against the range of its own facets, and a later point's without them.
     */
    @Test public void decodingReferencesAndEnumRanges()
      throws Exception
    {
      BComponent doc = (BComponent)decode("<obj><ref name='plant' href='/obix/config/Plant/'/></obj>");
      assertEquals(BOrd.make("/obix/config/Plant/"), doc.get("plant"));

      String facets = BFacets.make("range", BEnumRange.make(new String[] { "off", "low", "high" })).encodeToString();
      doc = (BComponent)decode("<obj is='/obix/def/baja:Folder'>"
        + "<obj name='a' is='/obix/def/control:EnumPoint'><str name='facets' is='/obix/def/baja:Facets' val='" + facets + "'/>"
        + "<enum name='out' is='/obix/def/baja:StatusEnum' val='high'/></obj>"
        + "<obj name='b' is='/obix/def/control:EnumPoint'><enum name='out' is='/obix/def/baja:StatusEnum' val='2'/></obj></obj>");
      BEnum a = ((BStatusEnum)((BComponent)doc.get("a")).get("out")).getValue();
      BEnum b = ((BStatusEnum)((BComponent)doc.get("b")).get("out")).getValue();
      assertEquals(2, a.getOrdinal());
      assertEquals("high", a.getTag());
      assertEquals(2, b.getOrdinal());
      // b has no facets, so its ordinal 2 carries no "high" tag; a's range is not carried over to
      // it.
      assertFalse(b.getRange().isTag("high"));
    }

    static BValue decode(String xml)
      throws Exception
    {
      return new ObixDecoder(new ByteArrayInputStream(xml.getBytes("UTF-8")), Context.decoding).decode();
    }

    @Test public void statusValuesOfAnswers()
    {
      BObixClient client = new BObixClient();
      Real r = new Real(null, 21.5);
      r.setStatus("unackedAlarm");
      BStatusValue v = client.makeStatusValue(r, BFacets.NULL);
      // A value that is not a BDouble reads as 0 and fails the check.
      assertEquals(21.5, v.getValueValue() instanceof javax.baja.sys.BDouble ? ((javax.baja.sys.BDouble)v.getValueValue()).getDouble() : 0, 0);
      // unackedAlarm maps to both alarm and unacked alarm, but not to fault.
      assertTrue(v.getStatus().isAlarm() && v.getStatus().isUnackedAlarm() && !v.getStatus().isFault());
      Bool b = new Bool(null, true);
      b.setNull(true);
      assertTrue(client.makeStatusValue(b, BFacets.NULL).getStatus().isNull());
      // and back: a null status is a null object
      assertTrue(client.makeObj(client.makeStatusValue(b, BFacets.NULL), BFacets.NULL).isNull());
      client.setLobby("http://127.0.0.1:8080/obix/");
      // An absolute uri on the lobby's host becomes its path; a uri without a host, such as
      // obix:Lobby, is returned unchanged.
      assertEquals("/obix/config/a/", client.getRelativeUri(new obix.Uri("http://127.0.0.1:8080/obix/config/a/")).get());
      assertEquals("obix:Lobby", client.getRelativeUri(new obix.Uri("obix:Lobby")).get());
    }
  }
}
