/*
 * Exercises the whitelist lookup in Firewall and the link filtering in FirewallXMLFilter, using a
 * small whitelist XML written to a temporary file.
 */
package com.quatelin.net;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Firewall.isWhitelisted against a whitelist document, FirewallXMLFilter for its links. */
public class FirewallTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void whitelistLookup() throws Exception {
		File wl = tmp.newFile("firewalls.xml");
		// name_delimeter ";" splits "Hotel Guest; Lobby" into two names for the same entry; the
		// second entry has status 0 and no link or resource of its own.
		Files.write(wl.toPath(), ("<firewalls><name_delimeter>;</name_delimeter>"
				+ "<default_link>http://help/%ISO%/none</default_link><default_resource>apn0</default_resource>"
				+ "<firewall><name>Hotel Guest; Lobby</name><status>2</status><link>http://help/%ISO%/hotel</link>"
				+ "<resource>apn1</resource></firewall>"
				+ "<firewall><name>Office</name><status>0</status></firewall></firewalls>").getBytes("UTF-8"));

		// "LOBBY" matches " Lobby" despite the different case and the leading space; the result
		// keeps the queried name and takes status, resource and link from the matching entry.
		Firewall lobby = Firewall.isWhitelisted(wl.getPath(), "LOBBY");
		assertEquals(Firewall.NOT_WHITELISTED_ISSUES, lobby.getStatus());
		assertEquals("LOBBY", lobby.getName());
		assertEquals("apn1", lobby.getResource());
		assertEquals("http://help/%ISO%/hotel", lobby.getLink());
		// The filter replaces %ISO% with the code it is given: "en" turns .../%ISO%/hotel into
		// .../en/hotel.
		assertEquals("http://help/en/hotel", new FirewallXMLFilter().filter(lobby.getLink(), "en"));
		// The one-argument form reuses the whitelist loaded by the call above; "office" matches
		// "Office", whose status 0 is reported as WHITELISTED.
		assertEquals(Firewall.WHITELISTED, Firewall.isWhitelisted("office").getStatus());

		// A name in no entry gets NOT_FOUND, and the document's default_link and default_resource.
		Firewall unknown = Firewall.isWhitelisted("Cafe");
		assertEquals(Firewall.NOT_FOUND, unknown.getStatus());
		assertEquals("http://help/%ISO%/none", unknown.getLink());
		assertEquals("apn0", unknown.getResource());
	}
}
