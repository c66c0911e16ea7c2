/*
 * Reads a tab-separated zip code table, a pipe-separated advisory zone table and an XML station
 * feed from a fixed working directory. It pairs each station with the nearest zone and the nearest
 * zip code within 150 km, then writes the stations sorted by state and id, both as a compact XML
 * list and as KML placemarks. All three inputs become Position objects so that one great-circle
 * distance routine can compare any two of them. The correlation step fills each Station's zone and
 * zipCode fields, which only the XML writer reads. Output paths come from the first and second
 * arguments when given, otherwise from the working directory.
 */
package com.tridium.weather.nws;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;

/**
 * Builds the nwsStationList.xml and nwsStationList.kml files by matching
 * each NWS weather station with its nearest advisory zone and zip code.
 */
public class NwsStationListLoader
{

    public static void main(String[] args) throws Exception
    {
        String zipCodeFile = "2016_Gaz_zcta_national.txt";
        String weatherAdvisoryFile = "bp16jn16.dbx";
        String weatherStationFile = "index.xml";
        String prefix = "c:\\weatherUpdate\\";
        
        // All four inputs are checked up front, so a missing file is reported before any output
        // file is created or overwritten.
        if (!new File(prefix).exists())
        {
            System.out.println("Please ensure working directory exists");
            return;
        }
        if (!new File(prefix + zipCodeFile).exists())
        {
            System.out.println("Please ensure zip code file exists");
            return;
        }
        if (!new File(prefix + weatherAdvisoryFile).exists())
        {
            System.out.println("Please ensure advisory zone file exists");
            return;
        }
        if (!new File(prefix + weatherStationFile).exists())
        {
            System.out.println("Please ensure weather station file exists");
            return;
        }
        
        System.out.print("Loading zip code data...");

        LinkedList zipCodeList = new LinkedList();
        BufferedReader in = new BufferedReader(new FileReader(prefix + zipCodeFile));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] tokens = TextUtil.split(line, '\t');
            // Skips any line whose first field starts with G, such as a header row. Every other
            // line needs at least seven tab-separated fields with numbers in fields 5 and 6
            // (latitude, longitude), or parsing throws and ends the run.
            if (tokens[0].startsWith("G")) continue;
            zipCodeList.add(new ZipCode(tokens[0],
                                        Double.parseDouble(tokens[5]),
                                        Double.parseDouble(tokens[6])));
        }

        System.out.println("done");
        System.out.print("Loading weather advisory zones...");

        LinkedList alertZoneList = new LinkedList();
        in = new BufferedReader(new FileReader(prefix + weatherAdvisoryFile));
        while ((line = in.readLine()) != null)
        {
            // Unlike the zip code loop, a malformed advisory line is reported and skipped rather
            // than stopping the run.
            try
            {
                String[] tokens = TextUtil.split(line, '|');
                // Rows need at least ten fields and a field 4 longer than two characters. The zone
                // id joins fields 0 and 1 with 'Z', so fields "KS" and "025" give "KSZ025". Field
                // 3 is the description and fields 9 and 10 are latitude and longitude.
                if (tokens.length >= 10 && tokens[4].length() > 2)
                {
                    alertZoneList.add(new AlertZone(tokens[3],
                                                    tokens[0] + 'Z' + tokens[1],
                                                    Double.parseDouble(tokens[9]),
                                                    Double.parseDouble(tokens[10])));
                }
            }
            catch (Exception e)
            {
                System.out.print("Unable to process: " + line + "...");
            }
        }

        System.out.println("done");
        System.out.print("Loading NWS station data...");
        
        LinkedList stationList = new LinkedList();
        XElem weatherStationFeed = XParser.make(new File(prefix + weatherStationFile)).parse();
        XElem[] weatherStationList = weatherStationFeed.elems("station");
        for (int i = 0; i < weatherStationList.length; i++)
        {
            XElem stationElem = weatherStationList[i];
            XText idText = stationElem.elem("station_id").text();
            // Stations without an id text are skipped.
            if (idText == null) continue;
            String stationId = idText.string();
            double lat = Double.parseDouble(stationElem.elem("latitude").text().string());
            double lon = Double.parseDouble(stationElem.elem("longitude").text().string());
            // A position of exactly 0,0 is treated as missing coordinates and the station is
            // dropped.
            if (lat == 0.0 && lon == 0.0) continue;
            String state = stationElem.elem("state").text().string();
            // The name is escaped here because both writers later emit it verbatim into XML
            // attributes and KML text.
            String descr = escapeXml(stationElem.elem("station_name").text().string());
            stationList.add(new Station(stationId, state, descr, lat, lon));
        }

        System.out.println("done");
        System.out.print("Correlating data...");
        // Brute-force nearest-neighbour search: every station is compared with every zone and
        // every zip code, so run time grows with stations times (zones plus zip codes).
        for (Iterator i = stationList.iterator(); i.hasNext();)
        {
            Station station = (Station)i.next();
            AlertZone bestZone = null;
            double bestZoneDistance = Double.MAX_VALUE;
            for (Iterator j = alertZoneList.iterator(); j.hasNext();)
            {
                AlertZone zone = (AlertZone)j.next();
                double d = distance(zone, station);
                // Only candidates under 150 km count; if none qualifies, the station keeps a null
                // zone and gets no z attribute. With strict less-than, the first of two equally
                // distant zones in list order wins.
                if (d < bestZoneDistance && d < 150)
                {
                    bestZoneDistance = d;
                    bestZone = zone;
                }
            }
            if (bestZone != null) station.zone = bestZone;

            ZipCode bestZipCode = null;
            double bestZipCodeDistance = Double.MAX_VALUE;
            for (Iterator j = zipCodeList.iterator(); j.hasNext();)
            {
                ZipCode zipCode = (ZipCode)j.next();
                double d = distance(zipCode, station);
                if (d < bestZipCodeDistance && d < 150)
                {
                    bestZipCodeDistance = d;
                    bestZipCode = zipCode;
                }
            }
            if (bestZipCode != null) station.zipCode = bestZipCode;
        }

        System.out.println("done");
        System.out.print("Sorting data...");
        Object[] stations = stationList.toArray();
        // Orders by state, then by station id within a state, e.g. (CA, KSFO) before (TX, KAUS),
        // and (TX, KAUS) before (TX, KDFW).
        SortUtil.sort(stations, stations, new Comparator() {
            public final int compare(Object o1, Object o2)
            {
                Station s1 = (Station)o1;
                Station s2 = (Station)o2;
                // signum folds any compareTo result into -1, 0 or 1 so the switch cases cover it.
                switch (Integer.signum(s1.state.compareTo(s2.state)))
                {
                    case -1: return -1;
                    case  1: return 1;
                    case  0: return s1.id.compareTo(s2.id);
                }
                return 0;
            }
        });

        System.out.println("done");
        System.out.print("Writing nwsStationList.xml file...");

        FileOutputStream stationListOut;
        // The first argument, when present, overrides the XML output path.
        if (args.length > 0) stationListOut = new FileOutputStream(args[0]);
        else  stationListOut = new FileOutputStream(prefix + "nwsStationList.xml");
        PrintStream out = new PrintStream(stationListOut);
        
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.println("<nwsStationList>");
        for (int i = 0; i < stations.length; i++)
        {
            Station station = (Station)stations[i];
            // One-letter attribute names keep the file small: s state, i id, n name, x latitude, y
            // longitude, z zone, c zip code.
            out.print("\t<s ");
            out.print("s=\"" + station.state + "\" ");
            out.print("i=\"" + station.id + "\" ");
            if (station.descr != null && station.descr.length() > 0)
            {
                out.print("n=\"" + station.descr + "\" ");
            }
            // Coordinates, zone and zip code are written only for stations with a non-empty name,
            // the same condition that gates the n attribute.
            if (station.descr != null && station.descr.length() > 0)
            {
                out.print("x=\"" + station.lat + "\" ");
                out.print("y=\"" + station.lon + "\" ");
                if (station.zone != null) out.print("z=\"" + station.zone.zone + "\" ");
                if (station.zipCode != null) out.print("c=\"" + station.zipCode.code + "\" ");
            }
            out.print("/>\n");
        }
        out.println("</nwsStationList>");

        stationListOut.close();

        System.out.println("done");
        System.out.println("Reticulating splines...done");
        System.out.print("Writing nwsStationList.kml file...");
        FileOutputStream mapOut;
        // The second argument, when present, overrides the KML output path.
        if (args.length > 1) mapOut = new FileOutputStream(args[1]);
        else mapOut = new FileOutputStream(prefix + "nwsStationList.kml");
        out = new PrintStream(mapOut);

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.println("<kml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        out.println("\t<Document>");
        for (int i = 0; i < stations.length; i++)
        {
            Station station = (Station)stations[i];
            // Stations without a name get no placemark.
            if (station.descr == null || station.descr.length() == 0) continue;
            out.println("\t\t<Placemark>");
            out.println("\t\t\t<name>" + station.descr + " [" + station.id + "]</name>");
            out.println("\t\t\t<Point>");
            // KML coordinates are ordered longitude, latitude, altitude, with altitude fixed at 0.
            out.println("\t\t\t\t<coordinates>" + station.lon + ',' + station.lat + ",0</coordinates>");
            out.println("\t\t\t</Point>");
            out.println("\t\t</Placemark>");
        }
        out.println("\t</Document>");
        out.println("</kml>");
        mapOut.close();
        System.out.println("done");
    }

    /**
     * Builds the result by appending one character at a time. The five XML special characters
     * become named entities, and any character above '~' becomes a numeric reference, so "Café"
     * becomes "Caf&#233;". Characters at or below '~', control characters included, pass through
     * unchanged.
     */
    private final static String escapeXml(String s)
    {
        String str = "";
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<' :
                    str += "&lt;";
                    break;
                case '>' :
                    str += "&gt;";
                    break;
                case '\'' :
                    str += "&apos;";
                    break;
                case '\"' :
                    str += "&quot;";
                    break;
                case '&' :
                    str += "&amp;";
                    break;
                default :
                    if (c > '~') str += "&#" + (int)c +';';
                    else str += c;
                    break;
            }
        }
        return str;
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines. Both points are
     * converted to radians, and the central angle from acos is scaled by a mean Earth radius of
     * 6371 km. Two points one degree of latitude apart on one meridian give 0.017453 rad times
     * 6371, about 111 km.
     */
    private final static double distance(Position p1, Position p2)
    {
        double degRad = Math.PI / 180.0;
        double earthRadius = 6371.0; // KM
        double lon1 = p1.getLon() * degRad, lat1 = p1.getLat() * degRad;
        double lon2 = p2.getLon() * degRad, lat2 = p2.getLat() * degRad;
        return Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)) * earthRadius;
    }

    /**
     * Common view of anything with decimal-degree coordinates, so distance can compare stations
     * with zones and zip codes alike.
     */
    private interface Position
    {
        public double getLon();
        public double getLat();
    }
    
    /**
     * One zip code area with its reference point; toString yields only the code.
     */
    private static class ZipCode implements Position
    {
        String code;
        double lat;
        double lon;
        
        public double getLon()  { return lon; }
        public double getLat()  { return lat; }
        public String toString () { return code; }
        
        private ZipCode(String code, double lat, double lon)
        {
            this.code = code;
            this.lat  = lat;
            this.lon  = lon;
        }
    }
    
    /**
     * One advisory zone with its reference point; the constructor takes the description first and
     * the zone id second.
     */
    private static class AlertZone implements Position
    {
        String zone;
        String descr;
        double lat;
        double lon;
        
        public double getLon()  { return lon; }
        public double getLat()  { return lat; }
        
        private AlertZone(String descr, String zone, double lat, double lon)
        {
            this.descr = descr;
            this.zone  = zone;
            this.lat   = lat;
            this.lon   = lon;
        }
    }

    /**
     * Holds one station's feed data plus the zone and zip code assigned during correlation; both
     * stay null when nothing lies within 150 km.
     */
    private static class Station implements Position
    {
        String id;
        AlertZone zone;
        ZipCode zipCode;
        String state;
        String descr;
        double lat;
        double lon;

        public double getLon()  { return lon; }
        public double getLat()  { return lat; }

        /**
         * Reads the zone's fields directly, so it needs a zone assigned.
         */
        public String toString() { return id + '\t' + zone.descr + " (" + zone.zone + ") " + distance(zone, this) + ' ' + lat + ',' + lon; }

        public Station(String id, String state, String descr, double lat, double lon)
        {
            this.id    = id;
            this.state = state;
            this.lat   = lat;
            this.lon   = lon;
            this.descr = descr;
        }

    }

}
