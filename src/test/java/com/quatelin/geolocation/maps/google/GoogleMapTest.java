/*
 * Tests the two Google map renderers. DynamicGoogleMap yields an HTML page with Maps JavaScript;
 * StaticGoogleMap fetches an image. page() reads a whole retrieve() stream as text, and markers()
 * wraps points in one MapMarkerSet that shares a single style. The static test points the shared
 * static BASE_URL at a local StaticMapServer and restores it afterwards.
 */
package com.quatelin.geolocation.maps.google;

import static org.junit.Assert.*;

import com.google.maps.StaticMapServer;
import com.quatelin.geolocation.LocationPoint;
import com.quatelin.geolocation.maps.MapMarkerSet;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The interactive map page and the static map image. */
public class GoogleMapTest {

	private static String page(DynamicGoogleMap map) throws Exception {
		try (Scanner in = new Scanner(map.retrieve(), "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty page would throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	private static MapMarkerSet markers(LocationPoint... points) {
		// Red 0xFF0000 shows up in the page as icon colour "FF0000", z-index 3 as zIndex:3, and
		// "Here" as the info-window content, all asserted in dynamicMapPage.
		MapMarkerSet set = new MapMarkerSet(new StaticGoogleMapStyleSet(null, new StaticGoogleMapStyleSet.Color(0xFF0000), 3, "Here"));
		for (LocationPoint point : points)
			set.add(point);
		return set;
	}

	@Test
	public void dynamicMapPage() throws Exception {
		DynamicGoogleMap map = new DynamicGoogleMap();
		map.setLanguage("fr");
		map.setMapType(StaticGoogleMap.MapType.satellite);
		// The second point's whole-number longitude 4 is expected to print as "4", not "4.0".
		map.getMapMarkers().add(markers(new LocationPoint(1.5, 2.5), new LocationPoint(-3.25, 4)));
		String html = page(map);
		// The language is appended to the Maps script URL, and the satellite type becomes the
		// upper-case MapTypeId constant.
		assertTrue(html.contains("maps/api/js?sensor=false&language=fr\""));
		assertTrue(html.contains("mapTypeId:google.maps.MapTypeId.SATELLITE"));
		assertTrue(html.contains("position: new google.maps.LatLng(1.5,2.5),icon:getIcon(\"FF0000\"),shadow:getShadow(),zIndex:3,"));
		assertTrue(html.contains("new google.maps.LatLng(-3.25,4)"));
		assertTrue(html.contains("infowindow.setContent(\"Here\")"));
		// the markers choose the view
		assertFalse(html.contains("zoom:"));
	}

	@Test
	public void dynamicMapWithoutMarkers() throws Exception {
		DynamicGoogleMap map = new DynamicGoogleMap();
		// With neither a center nor markers, retrieve must throw; any Exception subtype is
		// accepted.
		try {
			map.retrieve();
			fail("a map with neither center nor markers was made");
		} catch (Exception expected) {
		}
		map.setCenter(new LocationPoint(1.5, 2.5));
		String html = page(map);
		assertTrue(html.contains("center:new google.maps.LatLng(1.5,2.5)"));
		// With only a center, the page uses zoom 15 and creates no marker.
		assertTrue(html.contains("zoom:15"));
		assertFalse(html.contains("google.maps.Marker("));
	}

	@Test
	public void staticMapImage() throws Exception {
		StaticMapServer server = new StaticMapServer();
		String base = StaticGoogleMap.BASE_URL;
		// BASE_URL is a static field shared by every StaticGoogleMap, so it is redirected here and
		// restored in finally along with stopping the server.
		StaticGoogleMap.BASE_URL = "http://127.0.0.1:" + server.getPort() + "/maps/api/staticmap";
		try {
			StaticGoogleMap map = new StaticGoogleMap();
			map.setSize(300, 200);
			map.getMapMarkers().add(markers(new LocationPoint(1.5, 2.5)));
			BufferedImage image;
			try (InputStream in = map.retrieve()) {
				image = ImageIO.read(in);
			}
			// The local server can only know 300x200 from the request the map builds, so matching
			// dimensions show that setSize reaches the URL.
			assertEquals(300, image.getWidth());
			assertEquals(200, image.getHeight());
		} finally {
			StaticGoogleMap.BASE_URL = base;
			server.stop();
		}
	}
}
