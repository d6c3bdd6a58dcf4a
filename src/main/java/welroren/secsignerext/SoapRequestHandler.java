/*
 * Serves a SOAP web service with the operations sign and verify, one HTTP exchange per handle
 * call, and writes a complete HTTP/1.1 response with Connection: close. handle either returns a
 * WSDL generated from the two OperationDef fields or passes the buffered body to
 * processSoapRequest. That method parses the envelope, binds each parameter from a child element
 * and calls SecSigner, then buildHttpResponse turns the result or failure into a 200 or 500
 * response. The names in the OperationDef fields describe the interface to clients, while
 * processSoapRequest reads the same names by hand, so both must change together.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.TreeSet;

import welroren.secsigner.soap.SecSignerSoapResult;
import welroren.secsigner.soap.SignResult;
import welroren.secsigner.soap.VerifyResult;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

public class SoapRequestHandler {
  /**
   * Describes sign for the WSDL and for building its response. Each NamedType gives a parameter
   * element name and the Java type it binds to, and processSoapRequest reads the same names with
   * getChild and binds them to the same types.
   */
  private OperationDef signOperation =
    new OperationDef(
        "sign",
        new NamedType[] {
          new NamedType(SignatureRecord[].class, "SignatureRecord"),
          new NamedType(byte[][].class, "CipherCert"),
          new NamedType(byte[].class, "SignatureKey"),
          new NamedType(byte[].class, "SignatureCert"),
          new NamedType(byte[][].class, "AttributeCert"),
          new NamedType(Boolean.class, "Modal"),
          new NamedType(Boolean.class, "AlwaysOnTop")},
        SignResult.class);

  /**
   * Describes verify the same way. The windows flag that processSoapRequest passes to
   * SecSigner.verify has no entry here, so a client cannot set it.
   */
  private OperationDef verifyOperation =
    new OperationDef(
      "verify",
      new NamedType[] {
        new NamedType(SignatureRecord[].class, "SignatureRecord"),
        new NamedType(byte[][].class, "ExternSignersCertsDer"),
        new NamedType(Boolean.class, "AllowSig"),
        new NamedType(Boolean.class, "OfferFileOpenDlg"),
        new NamedType(Boolean.class, "OcspMandatory")},
        VerifyResult.class);

  /**
   * Switches on per-parameter debug logging while the WSDL is built.
   */
  private boolean verbose = false;

  public SoapRequestHandler(boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Reads one request from input and writes one response to output. When requestFile is not null
   * it gets the headers and then the body. responseFile is handed on as the target for a copy of
   * the SOAP response. Parse and dispatch problems leave as SoapFaultException for the caller,
   * since nothing is written for them here.
   */
  public void handle(
      InputStream input,
      OutputStream output,
      String endpointUrl,
      File requestFile,
      File responseFile,
      SecSigner signer)
      throws IOException, SoapFaultException {
    HttpRequest request = new HttpRequest(input);
    if (null != requestFile) {
      FileUtil2.writeFile(requestFile, request.getHeaders());
    }
    Log.info("HTTP request URL " + request.getUrl());

    // A method value of 1 is answered with the WSDL and no body is read; every other value is
    // treated as a SOAP call.
    if (request.getMethod() == 1) {
      // get the web service definition
      writeWsdl(output, endpointUrl);

    } else {
      // The whole body is buffered in memory, because the XML parser is given a byte array.
      ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
      request.readBody(input, contentStream);
      byte[] requestBytes = contentStream.toByteArray();
      if (null != requestFile) {
        FileUtil2.writeDebugFile(requestFile, requestBytes);
      }
      // The charset from the request may be null, and the parser is then called without one.
      this.processSoapRequest(requestBytes, request.getCharset(), output, responseFile, signer);
    }
  }

  /**
   * Builds the full HTTP response bytes. A non-null message alone selects a fault: the envelope
   * then comes from SoapSchemaUtil.buildFaultEnvelope with errorCode, the result is ignored and
   * the status line is 500. Otherwise buildSoapEnvelope wraps the result and the status is 200 OK,
   * with errorCode unused.
   */
  private final byte[] buildHttpResponse(
    OperationDef op, SecSignerSoapResult result, int errorCode, String message)
    throws UnsupportedEncodingException, SoapFaultException
  {
    boolean error = (null != message);

    byte[] envelopeBytes = (error)
      ? SoapSchemaUtil.buildFaultEnvelope(errorCode, message, null)
      : this.buildSoapEnvelope(op, result);

    int contentLength;
    byte[] contentBytes;

    // A null envelope yields headers only, with Content-Length 0.
    if (envelopeBytes == null) {
      contentLength = 0;
      contentBytes = null;
    } else {
      // The 38-byte XML declaration is placed before the envelope, so a 400-byte envelope gives a
      // Content-Length of 438.
      byte[] prefixBytes = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes("UTF-8");
      contentBytes = new byte[prefixBytes.length + envelopeBytes.length];
      System.arraycopy(prefixBytes, 0, contentBytes, 0, prefixBytes.length);
      System.arraycopy(envelopeBytes, 0, contentBytes, prefixBytes.length, envelopeBytes.length);
      contentLength = contentBytes.length;
    }

    StringBuffer buf = new StringBuffer();
    buf.append("HTTP/1.1 " + ((error) ? "500 Internal Server Error" : "200 OK") + "\r\n");
    buf.append("Server: SecSigner/" + BuildInfo.getVersion() + "\r\n");
    buf.append("Content-Type: text/xml;charset=utf-8\r\n");
    // Content-Length is the UTF-8 byte count of declaration plus envelope, not a character count,
    // and the response array below is sized from the same value.
    buf.append("Content-Length: " + contentLength + "\r\n");
    buf.append("Connection: close\r\n\r\n");

    byte[] headerBytes = buf.toString().getBytes("UTF-8");
    byte[] responseBytes = new byte[headerBytes.length + contentLength];
    System.arraycopy(headerBytes, 0, responseBytes, 0, headerBytes.length);
    if (null != contentBytes) {
      System.arraycopy(contentBytes, 0, responseBytes, headerBytes.length, contentLength);
    }

    return responseBytes;
  }

  /**
   * Wraps the marshalled result in Envelope and Body, inside elements named by the operation's
   * type name plus Result and plus Res, which are the names writeWsdl declares for the response. A
   * null result is refused with SoapFaultException. A serialization failure is logged and also
   * turned into SoapFaultException.
   */
  private final byte[] buildSoapEnvelope(
    OperationDef op, SecSignerSoapResult resultObject)
    throws SoapFaultException {

    if (resultObject == null) {
      throw new SoapFaultException("No SignatureRecords to return to client.");
    }

    XmlElement envelope = new XmlElement("soapenv", "Envelope");
    envelope.setNamespaceDeclaration("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    envelope.setNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    envelope.setNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
    // The service namespace is declared as the default, so the elements created below without a
    // prefix fall into it.
    envelope.setNamespaceDeclaration("", "http://welroren.de/ws/SecPKI/");

    XmlElement body = new XmlElement("soapenv", "Body");
    envelope.addChild(body);

    XmlElement res = XmlBinder.marshal(resultObject.getClass(), resultObject, op.getTypeName() + "Res");

    XmlElement result = new XmlElement(null, op.getTypeName() + "Result");
    result.addChild(res);
    body.addChild(result);

    try {
      return envelope.serializeToString().getBytes("UTF-8");
    } catch (Exception e) {
      Log.error(e);
      throw new SoapFaultException("Could not encode response SOAP envelope: " + e);
    }

  }

  /**
   * Writes a WSDL document with a types section, one request and one response message per
   * operation, a portType, a document/literal SOAP binding over HTTP, and a service whose port
   * address is endpointUrl. A single processedTypes set is passed to every schema call across both
   * operations.
   */
  private final void writeWsdl(OutputStream output, String endpointUrl)
      throws UnsupportedEncodingException, IOException, SoapFaultException {
    OperationDef[] operations = { signOperation, verifyOperation };

    Log.debug("Returning a web service definition of SecSigner to the client.");

    XmlElement definitions = new XmlElement("wsdl", "definitions");
    definitions.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
    definitions.setAttribute("xmlns:tns", "http://welroren.de/ws/SecPKI/");
    definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
    definitions.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
    definitions.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

    XmlElement service = new XmlElement("wsdl", "service");
    service.setAttribute("name", "SecSigner");

    XmlElement port = new XmlElement("wsdl", "port");
    port.setAttribute("name", "SecSignerSoap");
    port.setAttribute("binding", "tns:SecSignerSoapBinding");
    service.addChild(port);

    XmlElement address = new XmlElement("soapenv", "address");
    address.setAttribute("location", endpointUrl);
    port.addChild(address);

    XmlElement types = new XmlElement("wsdl", "types");
    definitions.addChild(types);

    XmlElement schema = new XmlElement("xsd", "schema");

    TreeSet<String> processedTypes = new TreeSet<String>();

    // For each operation the schema gets four things. First an element named after the operation
    // that holds an optional typeName+Req element, then the Req complex type built from the
    // parameters. Next an element typeName+Result that holds an optional typeName+Res element, and
    // last the Res type derived from the result class.
    for (OperationDef op : operations) {
      XmlElement element = new XmlElement("xsd", "element");
      element.setAttribute("name", op.getName());
      SoapSchemaUtil.addSchemaType(schema, element, processedTypes);

      XmlElement complexType = new XmlElement("xsd", "complexType");
      element.addChild(complexType);

      XmlElement all = new XmlElement("xsd", "all");
      complexType.addChild(all);

      XmlElement e = new XmlElement("xsd", "element");
      e.setAttribute("name", op.getName() + "Req");
      e.setAttribute("type", "tns:" + op.getTypeName() + "Req");
      e.setAttribute("minOccurs", "0");
      e.setAttribute("maxOccurs", "1");

      all.addChild(e);

      SoapSchemaUtil.addSchemaType(schema,
          buildOperationType(op, op.getTypeName() + "Req", schema, processedTypes), processedTypes);

      element = new XmlElement("xsd", "element");
      element.setAttribute("name", op.getTypeName() + "Result");
      SoapSchemaUtil.addSchemaType(schema, element, processedTypes);

      complexType = new XmlElement("xsd", "complexType");
      element.addChild(complexType);

      all = new XmlElement("xsd", "all");
      complexType.addChild(all);

      e = new XmlElement("xsd", "element");
      e.setAttribute("name", op.getTypeName() + "Res");
      e.setAttribute("type", "tns:" + op.getTypeName() + "Res");
      e.setAttribute("minOccurs", "0");
      e.setAttribute("maxOccurs", "1");

      all.addChild(e);

      SoapSchemaUtil.addSchemaType(
          schema, SoapSchemaUtil.toSchemaElement(op.getResultClass(), op.getTypeName() + "Res", schema, processedTypes),
          processedTypes);

    }

    schema.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
    schema.setAttribute("elementFormDefault", "qualified");
    types.addChild(schema);

    XmlElement binding = new XmlElement("wsdl", "binding");
    binding.setAttribute("name", "SecSignerSoapBinding");
    binding.setAttribute("type", "tns:SecSignerSoapPortType");

    XmlElement soapBinding = new XmlElement("soapenv", "binding");
    soapBinding.setAttribute("style", "document");
    soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
    binding.addChild(soapBinding);

    XmlElement operation;
    // soapAction is set to the operation name, while processSoapRequest dispatches on the name of
    // the body's child element.
    for (OperationDef op : operations) {
      operation = new XmlElement("wsdl", "operation");
      operation.setAttribute("name", op.getName());
      binding.addChild(operation);

      XmlElement soapOperation = new XmlElement("soapenv", "operation");
      soapOperation.setAttribute("soapAction", op.getName());
      operation.addChild(soapOperation);

      XmlElement input = new XmlElement("wsdl", "input");
      operation.addChild(input);

      XmlElement body = new XmlElement("soapenv", "body");
      body.setAttribute("use", "literal");
      input.addChild(body);

      XmlElement outputElement = new XmlElement("wsdl", "output");
      operation.addChild(outputElement);

      body = new XmlElement("soapenv", "body");
      body.setAttribute("use", "literal");
      outputElement.addChild(body);

    }

    XmlElement portType = new XmlElement("wsdl", "portType");
    portType.setAttribute("name", "SecSignerSoapPortType");

    XmlElement element;
    // Each operation's input and output refer to messages named typeName+Req and typeName+Res.
    // This loop also adds those messages to definitions, each with one part pointing at the
    // operation element or the Result element.
    for (OperationDef op : operations) {
      operation = new XmlElement("wsdl", "operation");
      operation.setAttribute("name", op.getName());
      portType.addChild(operation);

      element = new XmlElement("wsdl", "input");
      element.setAttribute("message", "tns:" + op.getTypeName() + "Req");
      operation.addChild(element);

      element = new XmlElement("wsdl", "output");
      element.setAttribute("message", "tns:" + op.getTypeName() + "Res");
      operation.addChild(element);

      element = new XmlElement("wsdl", "message");
      element.setAttribute("name", op.getTypeName() + "Req");
      definitions.addChild(element);

      XmlElement part = new XmlElement("wsdl", "part");
      part.setAttribute("element", "tns:" + op.getName());
      part.setAttribute("name", "parameters");
      element.addChild(part);

      element = new XmlElement("wsdl", "message");
      element.setAttribute("name", op.getTypeName() + "Res");
      definitions.addChild(element);

      part = new XmlElement("wsdl", "part");
      part.setAttribute("element", "tns:" + op.getTypeName() + "Result");
      part.setAttribute("name", "parameters");
      element.addChild(part);

    }

    // These are appended after the messages, so the document order is types, messages, portType,
    // binding, service.
    definitions.addChild(portType);
    definitions.addChild(binding);
    definitions.addChild(service);

    StringBuffer docToSend = new StringBuffer();
    docToSend.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    try {
      docToSend.append(definitions.serializeToString());
    } catch (ParseException e) {
      Log.error(e);
      throw new IOException("Could not encode WSDL: " + e);
    }

    byte[] contentBytes = docToSend.toString().getBytes("UTF-8");

    // The Server header is a fixed string here, whereas SOAP responses carry
    // BuildInfo.getVersion().
    StringBuffer buf = new StringBuffer();
    buf.append("HTTP/1.1 200 OK\r\n");
    buf.append("Server: SecPKI/1.1\r\n");
    buf.append("Content-Type: text/xml;charset=utf-8\r\n");
    buf.append("Content-Length: " + contentBytes.length + "\r\n");
    buf.append("Connection: close\r\n\r\n");

    byte[] headerBytes = buf.toString().getBytes("UTF-8");
    // Headers and content are joined into one array and written in a single call.
    byte[] responseBytes = new byte[headerBytes.length + contentBytes.length];
    System.arraycopy(headerBytes, 0, responseBytes, 0, headerBytes.length);
    System.arraycopy(contentBytes, 0, responseBytes, headerBytes.length, contentBytes.length);
    output.write(responseBytes);
  }

  /**
   * Builds the named complex type for an operation's request. It is an xsd:all with one entry per
   * parameter, in the order op.getParameters() returns them, and any types it needs are added to
   * the schema passed as parent.
   */
  private final XmlElement buildOperationType(
    OperationDef op, String typeName, XmlElement parent, TreeSet<String> processedTypes)
    throws SoapFaultException {

    XmlElement complexType = new XmlElement("xsd", "complexType");
    complexType.setAttribute("name", typeName);

    XmlElement all = new XmlElement("xsd", "all");
    complexType.addChild(all);

    XmlElement element, part;
    for (NamedType param : op.getParameters()) {
      String name = param.getName();
      if (verbose) {
        Log.debug("WSDL describing SecSigner method's " + op.getName() + " parameter " + name);
      }

      // anything other than a plain element is added as a schema type and referenced by name
      element = SoapSchemaUtil.toSchemaElement(param.getType(), name, parent, processedTypes);
      // The reference is built from the parameter name, e.g. tns:CipherCert for the CipherCert
      // parameter, and is optional with at most one occurrence.
      if (!element.getName().equals("element")) {

        SoapSchemaUtil.addSchemaType(parent, element, processedTypes);
        part = new XmlElement("xsd", "element");
        part.setAttribute("name", name);
        part.setAttribute("minOccurs", "0");
        part.setAttribute("maxOccurs", "1");
        part.setAttribute("type", "tns:" + name);
        all.addChild(part);
      } else {
        all.addChild(element);
      }

    }

    return complexType;
  }

  /**
   * Parses the SOAP body, dispatches on the name of its child element, binds the parameters and
   * writes the response. Structural problems are thrown as SoapFaultException and nothing is
   * written: no Envelope, no Body, no operation or request element, an unknown operation or an
   * unbindable parameter. Failures inside SecSigner or while building the success response become
   * a 500 fault response. debugDir receives the final HTTP response bytes before they are sent.
   */
  private final void processSoapRequest(byte[] requestBytes, String charsetName, OutputStream output,
      File debugDir, SecSigner secSigner) throws SoapFaultException, IOException {
    XmlElement body;
    try {
      XmlElement envelope = (null == charsetName) ? XmlParser.parse(requestBytes) : XmlParser.parse(requestBytes,
          charsetName);

      // This check ignores case, while the operation names below are matched exactly.
      if (!envelope.getName().equalsIgnoreCase("Envelope")) {
        throw new SoapFaultException("No 'Envelope' element in XML Body.");
      }

      envelope.getChild("Header");

      body = envelope.getChild("Body");
      if (body == null) {
        throw new SoapFaultException("No 'Body' element in 'Envelope'.");
      }
    } catch (ParseException e) {
      Log.error(e);
      throw new SoapFaultException("Could not parse the SOAP request: " + e.toString());
    }

    XmlElement request;
    try {
      // getChild with a null name is used to take the body's child element, whose name becomes the
      // operation, e.g. sign or verify.
      request = body.getChild(null);
    } catch (ParseException e) {
      Log.error(e);
      throw new SoapFaultException("Could not get XML child node of SOAP request: " + e);
    }

    if (null == request) {
      throw new SoapFaultException("No child node found in SOAP body");
    }
    String operation = request.getName();
    Log.debug("Incoming SOAP request '" + operation + "'.");

    try {
      // One level deeper is the request object whose children carry the parameters, matching the
      // Req element the WSDL nests inside the operation element.
      request = request.getChild(null);
    } catch (ParseException e) {
      Log.error(e);
      throw new SoapFaultException("Could not get XML child node of SOAP request " + operation + ": " + e);
    }

    if (null == request) {
      throw new SoapFaultException("No request object found in SOAP request " + operation);
    }

    boolean isSign = operation.equals("sign");
    boolean isVerify = operation.equals("verify");

    XmlElement elem;
    byte[] responseBytes;

    if (isSign) {
      // SignatureRecord must bind to a non-null array or the call fails. The parameters below keep
      // null or false when their element is absent, and a present element that cannot be bound is
      // a fault.
      SignatureRecord[] sigRecord = extractSignatureRecords(request, operation);

      byte[][] cipherCert = null;
      try {
        elem = request.getChild("CipherCert");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get CipherCert XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          cipherCert = (byte[][]) XmlBinder.bind(byte[][].class, elem);
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the CipherCert parameter in " + operation + ": " + e);
        }
      }

      byte[] signatureKey = null;
      try {
        elem = request.getChild("SignatureKey");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get SignatureKey XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          signatureKey = (byte[]) XmlBinder.bind(byte[].class, elem);
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the signatureKey parameter in " + operation + ": " + e);
        }
      }

      byte[] signatureCert = null;
      try {
        elem = request.getChild("SignatureCert");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get SignatureCert XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          signatureCert = (byte[]) XmlBinder.bind(byte[].class, elem);
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the signatureCert parameter in " + operation + ": " + e);
        }
      }

      byte[][] attributeCert = null;
      try {
        elem = request.getChild("AttributeCert");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get AttributeCert XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          attributeCert = (byte[][]) XmlBinder.bind(byte[][].class, elem);
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the attributeCert parameter in " + operation + ": " + e);
        }
      }

      boolean modal = false;
      try {
        elem = request.getChild("Modal");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get Modal XML child node of SOAP sign request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          // If binding yields a null Boolean, booleanValue throws NullPointerException, and the
          // catch turns it into a fault like any other binding error.
          modal = ((Boolean) XmlBinder.bind(Boolean.class, elem)).booleanValue();
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the modal parameter in " + operation + ": " + e);
        }
      }

      boolean alwaysOnTop = false;
      try {
        elem = request.getChild("AlwaysOnTop");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get AlwaysOnTop XML child node of SOAP sign request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          alwaysOnTop = ((Boolean) XmlBinder.bind(Boolean.class, elem)).booleanValue();
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the alwaysOnTop parameter in " + operation + ": " + e);
        }
      }

      // The SignResult wraps the same sigRecord array that was handed to sign.
      try {
        secSigner.sign(sigRecord, cipherCert, signatureKey, signatureCert, attributeCert, modal, alwaysOnTop);
        SignResult result = new SignResult(sigRecord);
        responseBytes = this.buildHttpResponse(signOperation, result, 0, null);
      } catch (Exception ex) {
        String em = "SecSigner.sign() failed: " + ex.getMessage();
        Log.error(ex);
        Log.warn(em);
        int s = - 1;
        if (ex instanceof SecSignerException) {
          s = ((SecSignerException) ex).getStatus();
        }
        responseBytes = this.buildHttpResponse(signOperation, null, s, em);
      }

    } else if (isVerify) {
      SignatureRecord[] sigRecord = extractSignatureRecords(request, operation);

      byte[][] externSignersCertsDer = null;
      try {
        elem = request.getChild("ExternSignersCertsDer");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get ExternSignersCertsDer XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          externSignersCertsDer = (byte[][]) XmlBinder.bind(byte[][].class, elem);
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the externSignersCertsDer parameter in " + operation + ": " + e);
        }
      }

      boolean allowSig = false;
      try {
        elem = request.getChild("AllowSig");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get AllowSig XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          allowSig = ((Boolean) XmlBinder.bind(Boolean.class, elem)).booleanValue();
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the allowSig parameter in " + operation + ": " + e);
        }
      }

      boolean offerFileOpenDlg = false;
      try {
        elem = request.getChild("OfferFileOpenDlg");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get OfferFileOpenDlg XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          offerFileOpenDlg = ((Boolean) XmlBinder.bind(Boolean.class, elem)).booleanValue();
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the offerFileOpenDlg parameter in " + operation + ": " + e);
        }
      }

      boolean ocspMandatory = false;
      try {
        elem = request.getChild("OcspMandatory");
      } catch (ParseException e) {
        Log.error(e);
        throw new SoapFaultException("Could not get OcspMandatory XML child node of SOAP request " + operation + ": " + e);
      }
      if (null != elem) {
        try {
          ocspMandatory = ((Boolean) XmlBinder.bind(Boolean.class, elem)).booleanValue();
        } catch (Exception e) {
          Log.error(e);
          throw new SoapFaultException("Could not instantiate the ocspMandatory parameter in " + operation + ": " + e);
        }
      }

      // Always false here, since no SOAP parameter sets it.
      boolean windows = false;

      try {
        SecSignerVerifyResult result = secSigner.verify(sigRecord, externSignersCertsDer, allowSig,
            offerFileOpenDlg, ocspMandatory, windows);
        // The response carries the status from SecSigner together with the same record array that
        // was passed to verify.
        VerifyResult vr = new VerifyResult(result.getStatus(), sigRecord);
        responseBytes = this.buildHttpResponse(verifyOperation, vr, 0, null);
      } catch (Exception ex) {
        String em = "SecSigner.verify() failed: " + ex.getMessage();
        Log.error(ex);
        Log.warn(em);
        int s = - 1;
        if (ex instanceof SecSignerException) {
          s = ((SecSignerException) ex).getStatus();
        }
        // Same rule as for sign: the SecSignerException status or else -1, sent with HTTP 500.
        responseBytes = this.buildHttpResponse(verifyOperation, null, s, em);
      }

    } else {
      // Unknown names reach the caller as an exception, and no response bytes are written.
      throw new SoapFaultException("Unknown SOAP request: " + operation);
    }

    // A failure to write the debug copy is only logged, so the client still gets its response.
    if (null != debugDir) {
      try {
        FileUtil2.writeFile(debugDir, responseBytes);
      } catch (Exception e) {
        Log.warn("Could not write SOAP response to debug directory: " + e.getMessage());
      }
    }

    output.write(responseBytes);
    output.flush();
  }

  /**
   * Binds the SignatureRecord child of a sign or verify request to an array, shared by both
   * operations. Lookup failures, bind failures and a null result are all thrown as
   * SoapFaultException; requestType only appears in their messages.
   */
  private final SignatureRecord[] extractSignatureRecords(XmlElement request, String requestType)
    throws SoapFaultException
  {

    XmlElement childNode;

    try {
      childNode = request.getChild("SignatureRecord");
    } catch (ParseException e) {
      Log.error(e);
      throw new SoapFaultException("Could not get SignatureRecord XML child node of SOAP request " + requestType + ": " + e);
    }

    SignatureRecord[] retval = null;
    try {
      retval = (SignatureRecord[]) XmlBinder.bind(SignatureRecord[].class, childNode);
    } catch (Exception e) {
      Log.error(e);
      throw new SoapFaultException("Could not instantiate the SignatureRecord parameter of SOAP request " + requestType + ": " + e);
    }

    if (null == retval) {
      throw new SoapFaultException("Null instance created of the SignatureRecord parameter of SOAP request " + requestType);
    }

    return retval;
  }

}
