// Example of the host's part, standing in for the signer application that hosts this library: it
// listens on 127.0.0.1 and hands each connection to SoapRequestHandler with the stand-in SecSigner.
// Arguments: the port, then optionally a folder for the request and response files.
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import welroren.secsignerext.Log;
import welroren.secsignerext.SoapFaultException;
import welroren.secsignerext.SoapRequestHandler;
import welroren.secsignerext.SoapSchemaUtil;

public class ExampleHost {

  public static void main(String[] args) throws IOException {
    File debugDir = (args.length > 1) ? new File(args[1]) : null;
    if (debugDir != null) {
      debugDir.mkdirs();
    }
    SecSigner signer = new SecSigner();
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
      String endpointUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
      Log.info("Listening on " + endpointUrl);
      for (int n = 1; ; n++) {
        try (Socket socket = server.accept()) {
          OutputStream output = socket.getOutputStream();
          try {
            new SoapRequestHandler(debugDir != null).handle(socket.getInputStream(), output, endpointUrl,
                (debugDir != null) ? new File(debugDir, "request" + n + ".txt") : null,
                (debugDir != null) ? new File(debugDir, "response" + n + ".txt") : null, signer);
          } catch (SoapFaultException e) {
            byte[] envelope = SoapSchemaUtil.buildFaultEnvelope(-1, e.getMessage(), null);
            output.write(("HTTP/1.1 500 Internal Server Error\r\nContent-Type: text/xml;charset=utf-8\r\n"
                + "Content-Length: " + envelope.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            output.write(envelope);
          }
          output.flush();
        } catch (IOException | SoapFaultException e) {
          Log.error(e);
        }
      }
    }
  }
}
