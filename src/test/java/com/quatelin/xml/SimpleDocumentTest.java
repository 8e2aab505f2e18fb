/*
 * Tests SimpleDocument's dotted-path lookup, its getNext cursor, setFirst, and load replacing the
 * whole content. It also tests filters, a Vendor read from a config file and a GenericFilter with
 * registered values, that replace %NAME% placeholders in the text getFirst returns.
 */
package com.quatelin.xml;

import static org.junit.Assert.*;

import com.quatelin.vendor.Vendor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SimpleDocument with GenericFilter and Vendor. */
public class SimpleDocumentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lookupIterationAndSetFirst() throws Exception {
		SimpleDocument doc = new SimpleDocument("<cfg><app><name>Tool</name></app><item>a</item><item>b</item></cfg>");
		// The path is given in upper and mixed case against lowercase tags, so the lookup ignores
		// case.
		assertEquals("Tool", doc.getFirst("CFG.App.Name"));
		// Each getNext returns the next item node, and after the last one it returns null until
		// resetCursor.
		assertEquals("a", doc.getNext("item"));
		assertEquals("b", doc.getNext("item"));
		assertNull(doc.getNext("item"));
		doc.resetCursor();
		assertEquals("b", doc.getNodes("item").get(1).getCurrentNode());

		doc.setFirst("cfg.app.name", "Other");
		assertEquals("Other", doc.getFirst("cfg.app.name"));
		// Setting a missing path creates it and leaves the sibling name untouched.
		doc.setFirst("cfg.app.version", "2");
		assertEquals("2", doc.getFirst("cfg.app.version"));
		assertEquals("Other", doc.getFirst("cfg.app.name"));
		// load replaces the whole tree, so the earlier paths are gone.
		doc.load("<other>1</other>");
		assertNull(doc.getFirst("cfg.app.name"));

		// getAfter leaves the getNext cursor where it was
		doc.load("<a>1</a><b>2</b><a>3</a>");
		assertEquals("1", doc.getNext("a"));
		assertEquals("2", doc.getAfter("b"));
		assertEquals("3", doc.getNext("a"));
	}

	@Test
	public void filtersAndVendorPlaceholders() throws Exception {
		File cfg = tmp.newFile("vendor.cfg");
		// The support address holds $ and \, which are special in regex replacement text; the last
		// assertion checks they come out literally.
		Files.write(cfg.toPath(), "<vendor><name>Acme</name><app><name>Tool</name></app><email><support>a$1\\b@x</support></email></vendor>".getBytes("UTF-8"));
		Vendor vendor = new Vendor();
		vendor.initialize(cfg.getPath());
		GenericFilter generic = new GenericFilter();
		generic.registerSet("who", "you");

		SimpleDocument doc = new SimpleDocument("<t>%APPNAME% by %VENDORNAME% for %who%. %HOMEPAGE%</t>");
		doc.attachFilter(vendor);
		doc.attachFilter(generic);
		// HOMEPAGE is missing from vendor.cfg
		assertEquals("Tool by Acme for you. ", doc.getFirst("t"));

		// values are inserted as they are, $ and \ included; a filter attached later applies
		generic.registerSet("cost", "$1\\");
		SimpleDocument later = new SimpleDocument("<t>%cost% %SUPPORTEMAIL%</t>");
		assertEquals("%cost% %SUPPORTEMAIL%", later.getFirst("t"));
		// The attached filters are the same objects, so the value registered on generic after it
		// was attached is applied here.
		later.attachFilters(doc.getAttachedFilters());
		assertEquals("$1\\ a$1\\b@x", later.getFirst("t"));
	}
}
