/*
 * Feeds raw HTTP requests built here through SoapRequestHandler.handle, reading the request bodies
 * from the examples folder, and parses the responses with XmlParser to check the SOAP Body. Covers
 * the WSDL sent for GET, sign and verify answers, a signer failure answered as a fault, malformed
 * requests that throw SoapFaultException instead of being answered, and the debug files that
 * record each exchange. Each call makes a new handler and a new SecSigner unless a test passes its
 * own.
 */
package welroren.secsignerext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.TreeSet;

import org.junit.Test;

import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SignatureRecord;

/**
 * Feeds HTTP requests through handle() with the stand-in signer; the requests are the README's
 * examples.
 */
public class SoapRequestHandlerTest {
  /**
   * Passed to handle as the endpoint; the WSDL test expects it back as the service port's address
   * location.
   */
  private static final String ENDPOINT = "http://localhost:8080/";

  private static String example(String name) throws Exception {
    return new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8);
  }

  private static byte[] request(String method, String body) {
    byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
    // Content-Length counts UTF-8 bytes, not characters, because HttpRequest.readBody copies
    // exactly that many bytes after the blank line; any method but GET counts as 2 there, the POST
    // path.
    String headers = method + " / HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\n"
        + "Content-Length: " + bodyBytes.length + "\r\n\r\n";
    return (headers + body).getBytes(StandardCharsets.UTF_8);
  }

  private static String exchange(byte[] request, File requestFile, File responseFile) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The whole output, status line and headers included, is decoded as UTF-8 for the tests to
    // inspect.
    new SoapRequestHandler(true).handle(new ByteArrayInputStream(request), output, ENDPOINT, requestFile,
        responseFile, new SecSigner());
    return output.toString("UTF-8");
  }

  private static XmlElement body(String response) throws Exception {
    // The body starts after the first CRLF CRLF, so 4 is added to skip that blank line.
    String content = response.substring(response.indexOf("\r\n\r\n") + 4);
    return XmlParser.parse(content.getBytes(StandardCharsets.UTF_8)).getChild("Body");
  }

  @Test
  public void getAnswersTheWsdl() throws Exception {
    // An empty body gives Content-Length 0, so readBody copies nothing.
    String response = exchange(request("GET", ""), null, null);
    assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
    XmlElement definitions = XmlParser.parse(response.substring(response.indexOf("\r\n\r\n") + 4).getBytes("UTF-8"));
    assertEquals("definitions", definitions.getName());
    // Four message elements are expected in the WSDL.
    assertEquals(4, definitions.getChildren("message").length);
    assertEquals(ENDPOINT, definitions.getChild("service").getChild("port").getChild("address").getAttribute("location"));
    XmlElement schema = definitions.getChild("types").getChild("schema");
    String types = "";
    // Flattens each complexType into "Name(child:type child:type ) " so one contains check can
    // test a whole type; the child asked for with a null name is expected to hold the element
    // list.
    for (XmlElement type : schema.getChildren("complexType")) {
      XmlElement inner = type.getChild(null);
      types += type.getAttribute("name") + "(";
      for (XmlElement element : inner.getChildren("element")) {
        types += element.getAttribute("name") + ":" + element.getAttribute("type") + " ";
      }
      types += ") ";
    }
    // Arrays are named ArrayOfX with items named XElem, as in XmlBinder, and byte[] maps to
    // xsd:base64Binary and int to xsd:int.
    assertTrue(types, types.contains("ArrayOfSignatureRecord(SignatureRecordElem:tns:SignatureRecord )"));
    assertTrue(types, types.contains("ArrayOfCipherCert(CipherCertElem:xsd:base64Binary )"));
    assertTrue(types, types.contains("Data:xsd:base64Binary"));
    assertTrue(types, types.contains("VerifyRes(Status:xsd:int SignatureRecord:tns:ArrayOfSignatureRecord )"));
  }

  @Test
  public void signAnswersTheSignedRecords() throws Exception {
    String response = exchange(request("POST", example("sign.xml")), null, null);
    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
    // The path goes through the result wrapper, SignRes, and then the SignatureRecord array and
    // its first SignatureRecordElem item.
    XmlElement record = body(response).getChild("SignResult").getChild("SignRes").getChild("SignatureRecord")
        .getChild("SignatureRecordElem");
    byte[] cert = Base64.getDecoder().decode(record.getChild("SignerCert").getTextContent());
    // Checks with SHA256withRSA that the returned signature verifies over the signed text under
    // the public key of the returned SignerCert.
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
    signature.update("Hello, World!".getBytes(StandardCharsets.UTF_8));
    assertTrue(signature.verify(Base64.getDecoder().decode(record.getChild("Signature").getTextContent())));
  }

  @Test
  public void signHandsOnTheAttributeCertificates() throws Exception {
    // A one-slot array holds the argument because the anonymous class may only capture effectively
    // final variables.
    final byte[][][] received = new byte[1][][];
    SecSigner signer = new SecSigner() {
      // Only records the attribute certificates it receives and signs nothing, so the response is
      // not inspected.
      @Override
      public void sign(SignatureRecord[] records, byte[][] cipherCert, byte[] signatureKey,
          byte[] signatureCert, byte[][] attributeCert, boolean modal, boolean alwaysOnTop) {
        received[0] = attributeCert;
      }
    };
    // Adds an AttributeCert array with one base64 item just before signReq closes.
    String sign = example("sign.xml").replace("</signReq>",
        "<AttributeCert><AttributeCertElem>AQI=</AttributeCertElem></AttributeCert></signReq>");
    new SoapRequestHandler(false).handle(new ByteArrayInputStream(request("POST", sign)), new ByteArrayOutputStream(),
        ENDPOINT, null, null, signer);
    // One certificate holding the bytes 1 and 2 is expected, so the item arrives base64-decoded as
    // a single array element.
    assertArrayEquals(new byte[][] { { 1, 2 } }, received[0]);
  }

  /** A bean whose property refers back to its own class. */
  public static class Node {
    /**
     * The return values are never read, since the schema is built from the return types: Node
     * again, and a two-level int array.
     */
    public Node getNext() {
      return null;
    }

    public int[][] getCells() {
      return null;
    }
  }

  @Test
  public void schemaCutsRecursionAndKeepsNestedArrays() throws Exception {
    // The schema root carries the xsd prefix, and types collects the name of each complexType that
    // is added.
    XmlElement schema = new XmlElement("xsd", "schema");
    TreeSet<String> types = new TreeSet<String>();
    // The TreeSet sorts the names; Node appears only once despite getNext returning Node, so the
    // recursion stops at a type already known.
    SoapSchemaUtil.addSchemaType(schema, SoapSchemaUtil.toSchemaElement(Node.class, "Node", schema, types), types);
    assertEquals("[ArrayOfCells, ArrayOfCellsElem, Next, Node]", types.toString());
    XmlElement cells = null;
    for (XmlElement type : schema.getChildren("complexType")) {
      if (type.getAttribute("name").equals("ArrayOfCells")) {
        cells = type.getChild("sequence").getChild("element");
      }
    }
    // The outer array's item refers to the inner array type, so the second array level is kept.
    assertEquals("tns:ArrayOfCellsElem", cells.getAttribute("type"));
  }

  @Test
  public void verifyAnswersTheStatus() throws Exception {
    String verify = example("verify.xml");
    XmlElement result = body(exchange(request("POST", verify), null, null)).getChild("VerifyResult").getChild("VerifyRes");
    // Status 0 is expected for the unchanged example, and the record's Data is echoed back
    // unchanged.
    assertEquals("0", result.getChild("Status").getTextContent());
    assertEquals("SGVsbG8sIFdvcmxkIQ==", result.getChild("SignatureRecord").getChild("SignatureRecordElem")
        .getChild("Data").getTextContent());
    // Changing the Data text means the signature no longer matches, so the NOT_VERIFIED status is
    // expected.
    String tampered = verify.replace("SGVsbG8sIFdvcmxkIQ==", "SGVsbG8sIFdvcmxkPw==");
    result = body(exchange(request("POST", tampered), null, null)).getChild("VerifyResult").getChild("VerifyRes");
    assertEquals(Integer.toString(SecSigner.NOT_VERIFIED), result.getChild("Status").getTextContent());
  }

  @Test
  public void signerFailureIsAnsweredWithAFault() throws Exception {
    // Removing the SignatureKey element must give HTTP 500 and a SOAP Fault whose faultcode is the
    // KEY_MISSING number.
    String noKey = example("sign.xml").replaceAll("<SignatureKey>[^<]*</SignatureKey>", "");
    String response = exchange(request("POST", noKey), null, null);
    assertTrue(response, response.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
    XmlElement fault = body(response).getChild("Fault");
    assertEquals(Integer.toString(SecSigner.KEY_MISSING), fault.getChild("faultcode").getTextContent());
  }

  @Test
  public void badRequestsThrowSoapFaultException() throws Exception {
    String sign = example("sign.xml");
    // The three bodies have no SignatureRecord, rename the operation to seal, and break the Body
    // tag; (?s) lets the regex span line breaks.
    String[] bad = {
      sign.replaceAll("(?s)<SignatureRecord>.*</SignatureRecord>", ""),
      sign.replace("<sign>", "<seal>").replace("</sign>", "</seal>"),
      sign.replace("soapenv:Body", "soapenv:Bod"),
    };
    for (String body : bad) {
      try {
        exchange(request("POST", body), null, null);
        // fail throws AssertionError, which the catch below does not take, so a request that gets
        // answered fails the test.
        fail("answered " + body);
      } catch (SoapFaultException e) {
        // expected
      }
    }
  }

  @Test
  public void debugFilesHoldRequestAndResponse() throws Exception {
    File requestFile = File.createTempFile("request", ".txt");
    File responseFile = File.createTempFile("response", ".txt");
    try {
      byte[] request = request("POST", example("verify.xml"));
      String response = exchange(request, requestFile, responseFile);
      // The request file must hold the exact raw bytes, headers included, and the response file
      // the same text that was written to the output.
      assertArrayEquals(request, Files.readAllBytes(requestFile.toPath()));
      assertEquals(response, new String(Files.readAllBytes(responseFile.toPath()), StandardCharsets.UTF_8));
    } finally {
      requestFile.delete();
      responseFile.delete();
    }
  }
}
