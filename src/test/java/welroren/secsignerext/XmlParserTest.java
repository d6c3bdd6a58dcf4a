/*
 * Tests XmlParser.parse on byte input: re-decoding with the encoding named in the XML declaration,
 * dropping comments while keeping CDATA as XmlCData nodes, turning line endings into LF, an empty
 * root, and ParseException for broken or null input.
 */
package welroren.secsignerext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.Test;

public class XmlParserTest {

	private static XmlElement parse(String xml) throws ParseException {
		return XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parseDecodesAgainWithTheDeclaredEncoding() throws Exception {
		byte[] latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1);
		// The bytes are Latin-1 while the argument says UTF-8; "café" comes out only if the
		// declared ISO-8859-1 is used.
		XmlElement root = XmlParser.parse(latin1, "UTF-8");
		assertEquals("a", root.getName());
		assertEquals("caf\u00e9", root.getTextContent());
	}

	@Test
	public void parseSkipsCommentsAndKeepsCData() throws Exception {
		XmlElement root = parse("<a>x<!-- 1 -->y<!-- 2 --><![CDATA[<z>&]]><b>t<!-- 3 --></b></a>");
		// The text on both sides of a comment joins into "xy"; the CDATA text is not part of
		// getTextContent.
		assertEquals("xy", root.getTextContent());
		XmlNode cdata = null;
		for (XmlNode node : root.children) {
			if (node instanceof XmlCData) {
				cdata = node;
			}
		}
		assertEquals("<z>&", ((XmlCData) cdata).getText());
		assertEquals("t", root.getChild("b").getTextContent());
	}

	@Test
	public void parseTurnsLineEndingsIntoLf() throws Exception {
		// Both a lone CR and CRLF become one LF, also at the end of the text and before a child
		// element.
		assertEquals("a\nb", parse("<a>a\rb</a>").getTextContent());
		assertEquals("a\nb", parse("<a>a\r\nb</a>").getTextContent());
		assertEquals("a\n", parse("<a>a\r</a>").getTextContent());
		assertEquals("a\nb", parse("<a>a\rb<c/></a>").getTextContent());
	}

	@Test
	public void parseReturnsAnEmptyRoot() throws Exception {
		XmlElement root = parse("<?xml version=\"1.0\"?><a x='1'/>");
		assertEquals("a", root.getName());
		assertEquals("1", root.getAttribute("x"));
		// An element without content gives null, not an empty string.
		assertNull(root.getTextContent());
	}

	@Test
	public void parseRejectsBrokenDocuments() {
		// In order: unclosed root, unterminated comment, unterminated CDATA, truncated tag, no
		// element, version 1.1, and an unquoted attribute value.
		String[] broken = { "<a><b></b>", "<a><!-- x </a>", "<a><![CDATA[x</a>", "<a", "text only",
				"<?xml version=\"1.1\"?><a/>", "<a x=1></a>" };
		for (String xml : broken) {
			try {
				parse(xml);
				fail("accepted " + xml);
			} catch (ParseException e) {
				// expected
			}
		}
		try {
			XmlParser.parse(null);
			fail("accepted null");
		} catch (ParseException e) {
			// Null input is reported as a ParseException whose message names null.
			assertTrue(e.getMessage().contains("null"));
		}
	}
}
