/*
 * Exercises the XmlElement tree that XmlParser.parse builds from UTF-8 bytes. The tests cover
 * namespace-aware lookup and entity decoding, building a tree and escaping it on output, and
 * verbatim round trips of plain serialization. They also check canonical output against the JDK's
 * own canonicalizers, output limited to a node list, and cloning.
 */
package welroren.secsignerext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

import org.junit.Test;

public class XmlElementTest {

	private static XmlElement parse(String xml) throws Exception {
		return XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void queryResolvesNamespacesAndDecodesText() throws Exception {
		XmlElement root = parse("<r xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:x k=\"a&amp;b\">&lt;&#65;&#x42;&amp;</p:x>"
				+ "<q:x xmlns:q=\"urn:q\"/><y><p:z/></y></r>");
		// getChildren matches the local name only and looks only at direct children, so p:x and
		// q:x both count, while p:z under y does not.
		assertEquals(2, root.getChildren("x").length);
		XmlElement x = root.getChild("urn:p", "x");
		assertEquals("p", x.getPrefix());
		// The escaped text decodes in order to "<", "A" (decimal reference), "B" (hex reference)
		// and "&".
		assertEquals("<AB&", x.getTextContent());
		assertEquals("a&b", x.getAttribute("k"));
		assertEquals("q", root.getChild("urn:q", "x").getPrefix());
		assertNull(root.getChild("urn:other", "x"));
		XmlElement z = root.getChild("y").getChild("z");
		assertEquals("urn:p", z.getNamespaceUri("p"));
		// z sees bindings declared on its ancestors, with the default namespace under an empty
		// key; q is absent because it is declared only on a sibling.
		assertEquals("{=urn:d, p=urn:p}", z.getNamespaces().toString());
	}

	@Test
	public void buildAndWriteEscapesPlainTextAndValues() throws Exception {
		XmlElement root = new XmlElement("p", "root");
		root.setNamespaceDeclaration("p", "urn:p");
		root.setAttribute("v", "a<&\"b");
		XmlElement child = new XmlElement(null, "c");
		child.addText(new XmlText("x<y&z", true));
		root.addChild(child);
		root.addChild(new XmlElement(null, "e"));
		// Attribute values escape <, & and the double quote; text escapes < and &; the empty
		// element e, built in code, gets a full end tag.
		String xml = "<p:root xmlns:p=\"urn:p\" v=\"a&lt;&amp;&quot;b\"><c>x&lt;y&amp;z</c><e></e></p:root>";
		assertEquals(xml, root.serializeToString());
		assertEquals(xml, root.toString());
		assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), root.serializeToBytes());
		XmlElement back = parse(xml);
		assertEquals("a<&\"b", back.getAttribute("v"));
		assertEquals("x<y&z", back.getChild("c").getTextContent());
		// A parsed <a/> that is given a child gets an end tag.
		XmlElement empty = parse("<a/>");
		empty.addChild(new XmlElement(null, "b"));
		assertEquals("<a><b></b></a>", empty.serializeToString());
	}

	@Test
	public void plainOutputReadsBackAsTheSameDocument() throws Exception {
		String xml = "<r:a xmlns:r=\"urn:r\" xmlns=\"urn:d\" z=\"1\" b=\"&amp;&#xA;\">\n <b/>"
				+ "<c>x &amp; &#65;<![CDATA[<y>]]></c>\n</r:a>";
		// Plain output keeps the attribute order as parsed, the self-closing b, the character
		// references, the CDATA section and the whitespace exactly as written.
		assertEquals(xml, parse(xml).serializeToString());
	}

	@Test
	public void canonicalOutputMatchesTheJdk() throws Exception {
		String t = "<t xmlns=\"urn:d\" xmlns:s=\"urn:s\" s:b=\"x\" a=\"y\">a &amp; b &lt; &#65;&#x42; &gt; \"q\"\r\n"
				+ "<![CDATA[x<y&z]]></t>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<r:root xmlns:r=\"urn:r\" z=\"2\" a='1 &amp; &lt; \"'>\n"
				+ "  <!-- comment -->\n"
				+ "  <r:e/>\n"
				+ "  " + t + "\n"
				+ "  <r:f xmlns:r=\"urn:r\"><s:g xmlns:s=\"urn:s2\">text</s:g></r:f>\n"
				+ "</r:root>";
		XmlElement root = parse(xml);
		// A null node list means the whole tree; the third argument picks inclusive
		// canonicalization (2) or exclusive canonicalization (3), and each result must equal the
		// JDK's bytes for the same text.
		assertEquals(canonicalize(xml, CanonicalizationMethod.INCLUSIVE),
				root.serializeToString(null, new HashMap<String, String>(), 2));
		assertEquals(canonicalize(xml, CanonicalizationMethod.EXCLUSIVE),
				root.serializeToString(null, new HashMap<String, String>(), 3));
		// Below the root, mode 3 leaves out the binding of r, which t does not use.
		assertEquals(canonicalize(t, CanonicalizationMethod.EXCLUSIVE),
				root.getChild("t").serializeToString(null, new HashMap<String, String>(), 3));
		// The binding of an attribute's prefix is written where the attribute uses it.
		String body = "<s:Body xmlns:u=\"urn:u\" xmlns:s=\"urn:s\" u:Id=\"b1\"><x>1</x></s:Body>";
		XmlElement envelope = parse("<s:Envelope xmlns:s=\"urn:s\" xmlns:u=\"urn:u\">"
				+ "<s:Body u:Id=\"b1\"><x>1</x></s:Body></s:Envelope>");
		assertEquals(canonicalize(body, CanonicalizationMethod.EXCLUSIVE),
				envelope.getChild("Body").serializeToString(null, new HashMap<String, String>(), 3));
	}

	/**
	 * Lets the JDK parse and canonicalize the raw UTF-8 octets; init(null) passes no parameters,
	 * so exclusive mode runs without an inclusive prefix list.
	 */
	private static String canonicalize(String xml, String algorithm) throws Exception {
		TransformService transform = TransformService.getInstance(algorithm, "DOM");
		transform.init(null);
		OctetStreamData out = (OctetStreamData) transform.transform(
				new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null);
		return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void nodesToSignLimitTheOutput() throws Exception {
		XmlElement root = parse("<a xmlns=\"urn:a\">x<b>t</b><c>u</c></a>");
		XmlElement b = root.getChild("b");
		XmlNodeList nodes = new XmlNodeList();
		nodes.add(b);
		// Only b and its text node are listed, so the text x and element c drop out, and b, as the
		// top of the output, carries the default binding it inherits.
		nodes.add(b.getTextNode());
		assertEquals("<b xmlns=\"urn:a\">t</b>", root.serializeToString(nodes, new HashMap<String, String>(), 2));
	}

	@Test
	public void cloneDeclaresTheBindingsInScope() throws Exception {
		XmlElement root = parse("<a xmlns=\"urn:a\" xmlns:p=\"urn:p\"><p:b x=\"1\"><c/>t</p:b></a>");
		XmlElement copy = root.getChild("b").clone();
		// The copy declares both bindings in scope on itself and keeps c self-closing as it was
		// parsed.
		assertEquals("<p:b xmlns=\"urn:a\" xmlns:p=\"urn:p\" x=\"1\"><c/>t</p:b>", copy.serializeToString());
		assertEquals("urn:p", parse(copy.serializeToString()).getNamespaceUri("p"));
		// The original's children keep their parent.
		copy.setNamespaceDeclaration("p", "urn:q");
		assertEquals("urn:p", root.getChild("b").getChild("c").getNamespaceUri("p"));
	}
}
