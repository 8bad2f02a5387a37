// Stands in for the CMS server's upload handler, which cannot be had here. It serves POST /upload
// on 127.0.0.1, reads the multipart/form-data form that the Uploader applet sends, stores the part
// "file" under FOLDER with its filename and prints one line per upload.
// Start: java stubs/UploadServer.java PORT FOLDER
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class UploadServer {

  public static void main(String[] args) throws Exception {
    Path folder = Files.createDirectories(Paths.get(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/upload", exchange -> {
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
      String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
      Map<String, String> fields = new LinkedHashMap<>();
      String fileName = null, fileType = null, data = null;
      if (type != null && type.contains("boundary="))
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
          int headersEnd = part.indexOf("\r\n\r\n");
          if (headersEnd < 0)
            continue; // the preamble and the closing "--"
          String headers = part.substring(0, headersEnd);
          String value = part.substring(headersEnd + 4, part.length() - 2); // less the CRLF before the boundary
          String name = attribute(headers, "; name=\"([^\"]*)\"");
          if ("file".equals(name)) {
            fileName = attribute(headers, "; filename=\"([^\"]*)\"");
            fileType = attribute(headers, "(?i)Content-Type: ([^\r\n]*)");
            data = value;
          } else
            fields.put(name, value);
        }
      int status = 400;
      if ("new_file_now".equals(fields.get("m_handler")) && fileName != null) {
        Path stored = folder.resolve(Paths.get(fileName).getFileName());
        Files.write(stored, data.getBytes(ISO_8859_1));
        System.out.println(stored + " " + fileType + " " + data.length() + " bytes " + fields);
        status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("Listening on http://127.0.0.1:" + args[0] + "/upload");
  }

  private static String attribute(String headers, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(headers);
    return matcher.find() ? matcher.group(1) : null;
  }
}
