package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The request line and headers of an HTTP request. They are read byte by byte up to the blank
 * line, so the body stays in the stream.
 */
public class HttpRequest {
  private int method;
  private String url;
  private byte[] headers;
  private String charset;
  private int contentLength;

  public HttpRequest(InputStream input) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int newlines = 0;
    while (newlines < 2) {
      int b = input.read();
      if (b < 0) {
        throw new EOFException("HTTP request ends before its headers do");
      }
      buf.write(b);
      if (b == '\n') {
        newlines++;
      } else if (b != '\r') {
        newlines = 0;
      }
    }
    headers = buf.toByteArray();
    String[] lines = new String(headers, StandardCharsets.ISO_8859_1).split("\r?\n");
    String[] requestLine = lines[0].split(" ");
    method = requestLine[0].equals("GET") ? 1 : 2;
    url = requestLine.length > 1 ? requestLine[1] : "";
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      if (colon < 0) {
        continue;
      }
      String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
      String value = lines[i].substring(colon + 1).trim();
      if (name.equals("content-length")) {
        contentLength = Integer.parseInt(value);
      } else if (name.equals("content-type")) {
        for (String param : value.split(";")) {
          param = param.trim();
          if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
            charset = param.substring(8).replace("\"", "");
          }
        }
      }
    }
  }

  /**
   * @return 1 for GET, 2 for any other method
   */
  public int getMethod() {
    return method;
  }

  public String getUrl() {
    return url;
  }

  /**
   * @return the request line and the headers as read, blank line included
   */
  public byte[] getHeaders() {
    return headers;
  }

  /**
   * @return the charset parameter of Content-Type, or null
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Copy the body, Content-Length bytes, from input to output.
   */
  public void readBody(InputStream input, OutputStream output) throws IOException {
    byte[] buf = new byte[8192];
    int left = contentLength;
    while (left > 0) {
      int n = input.read(buf, 0, Math.min(buf.length, left));
      if (n < 0) {
        throw new EOFException("HTTP request body ends after " + (contentLength - left) + " of " + contentLength + " bytes");
      }
      output.write(buf, 0, n);
      left -= n;
    }
  }
}
