/*
 * Runs the Uploader inside AppletHost against a local HttpServer and checks what it posts and how
 * it ends. Each test builds a host with fixed parameters, picks files through the applet's file
 * chooser, waits for the modal result dialog, reads its label, and clicks its button. After that,
 * the host window must be disposed. The server handler records each raw request body, and
 * assertPost and part parse those bodies as multipart forms. Swing actions are sent to the event
 * thread, and the test thread polls with await.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// Drives the real Uploader in AppletHost against a server on 127.0.0.1 that stands for the CMS.
public class UploaderTest {

  /**
   * Gives each test a fresh directory, so file names such as "a.txt" never clash between tests.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * The server's handler threads add bodies while the test thread reads them, so the list must be
   * safe for concurrent use.
   */
  private final List<String> bodies = new CopyOnWriteArrayList<String>();
  private HttpServer server;

  @Before public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which host() reads back through
    // server.getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/upload", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
      // Content length -1 sends the 200 status with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  @After public void stopServer() { server.stop(0); }

  @Test public void uploadsEachFileWithItsFieldsAndType() throws Exception {
    AppletHost host = host("/upload");
    JDialog dialog = approve(host, file("Photo.JPG", "jpeg bytes"), file("notes.xyz", "some notes"));
    assertEquals("Datei(en) erfolgreich übertragen.", find(dialog, JLabel.class).getText());
    JProgressBar bar = find(host, JProgressBar.class);
    // A bar at its maximum means every selected file was counted as done.
    assertEquals(bar.getMaximum(), bar.getValue());
    assertEquals(2, bodies.size());
    assertPost(bodies.get(0), "Photo.JPG", "image/jpeg", "jpeg bytes");
    assertPost(bodies.get(1), "notes.xyz", "application/octet-stream", "some notes");
    confirmCloses(host, dialog);
  }

  @Test public void reportsAnUploadRefusedOrFailed() throws Exception {
    // No context is registered for /missing, so the server answers it with 404.
    reportsFailure(host("/missing"));
    AppletHost unreached = host("/upload");
    // Stopping the server before any file is chosen makes the later connection fail outright,
    // which is the second way an upload can fail.
    server.stop(0);
    reportsFailure(unreached);
  }

  private void reportsFailure(AppletHost host) throws Exception {
    JDialog dialog = approve(host, file("a.txt", "text"));
    assertEquals("Mindestens eine Datei nicht übertragen.", find(dialog, JLabel.class).getText());
    confirmCloses(host, dialog);
  }

  @Test public void cancelClosesThePage() throws Exception {
    AppletHost host = host("/upload");
    // Runs on the event thread and waits, since cancelling the chooser is meant to close the page
    // without opening a dialog.
    SwingUtilities.invokeAndWait(() -> find(host, JFileChooser.class).cancelSelection());
    await(() -> !host.isDisplayable());
    assertTrue(bodies.isEmpty());
  }

  private AppletHost host(String path) {
    // Each name=value string becomes one applet parameter; assertPost expects these same values
    // back as form fields.
    return new AppletHost(new String[] { "server_url=http://127.0.0.1:" + server.getAddress().getPort() + path,
      "kat_ID=7", "description=Urlaub", "thumbnail=1", "thumbmaxwidth=120", "thumbmaxheight=90" });
  }

  private File file(String name, String content) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(ISO_8859_1));
    return file;
  }

  // The handler uploads on the event thread and then blocks in the modal result dialog.
  private static JDialog approve(AppletHost host, File... files) throws Exception {
    JFileChooser chooser = find(host, JFileChooser.class);
    // invokeLater, not invokeAndWait: the approval blocks in the modal dialog, so waiting on it
    // here would hang the test thread.
    SwingUtilities.invokeLater(() -> {
      chooser.setSelectedFiles(files);
      chooser.approveSelection();
    });
    // Polls until a dialog is showing, because the test thread cannot be told when the event
    // thread opens it.
    await(() -> shownDialog() != null);
    return shownDialog();
  }

  private static void confirmCloses(AppletHost host, JDialog dialog) throws Exception {
    // Clicking the dialog's only button must close the dialog and dispose the host window.
    SwingUtilities.invokeAndWait(() -> find(dialog, JButton.class).doClick());
    await(() -> !host.isDisplayable());
  }

  private static JDialog shownDialog() {
    // Returns the first showing JDialog among all windows of the JVM, so the tests expect only one
    // to be open at a time.
    for (Window window : Window.getWindows())
      if (window instanceof JDialog && window.isShowing())
        return (JDialog) window;
    return null;
  }

  private static <T> T find(Container container, Class<T> type) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      // Depth-first search: a matching child wins over a match deeper in an earlier sibling's
      // subtree.
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  private static void assertPost(String body, String title, String type, String content) {
    // Pairs of field name and expected value. The name "thumbmaxhieght" is kept exactly as
    // written, because part() matches names character for character.
    String[] fields = { "m_handler", "new_file_now", "title", title, "kat_ID", "7", "description", "Urlaub",
      "thumbnail", "1", "thumbmaxwidth", "120", "thumbmaxhieght", "90", "file", content };
    for (int i = 0; i < fields.length; i += 2)
      assertEquals(fields[i], fields[i + 1], part(body, fields[i]));
    // The file part's headers must name the file and give its content type followed by ';'.
    assertTrue(body, body.contains("filename=\"" + title + "\"\r\nContent-Type: " + type + ";"));
  }

  // The value of the multipart part with this name: what follows its headers, up to the next boundary.
  private static String part(String body, String name) {
    int header = body.indexOf("name=\"" + name + "\"");
    assertTrue(name, header >= 0);
    // The value starts after the blank line that ends the part's headers. For the header
    // name="kat_ID" followed by CRLF CRLF and 7, start points at the "7".
    int start = body.indexOf("\r\n\r\n", header) + 4;
    // The value ends at the CRLF before the next "--" boundary line, so "7\r\n--xyz" yields "7".
    return body.substring(start, body.indexOf("\r\n--", start));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition every 50 ms and fails once 10 seconds have passed without it becoming
    // true.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
      if (System.currentTimeMillis() > end)
        fail("timed out");
  }
}
