// Stands in for the browser's Java plug-in: it creates the Uploader applet, answers its
// getParameter from name=value arguments, shows it in a window and calls init() and start().
// showDocument of javascript:window.close() closes that window, as a browser would.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * The frame is both the applet's stub and its context: getAppletContext returns this, so
 * showDocument calls from the applet reach this window. Parameters come only from the name=value
 * arguments given to the constructor, and the document and code bases are null.
 */
public class AppletHost extends JFrame implements AppletStub, AppletContext {

  static {
    // Lets new URL("javascript:...") parse; such a URL is never opened.
    URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null
      : new URLStreamHandler() {
        // Opening a javascript: URL throws with the URL's text. For every other protocol the
        // factory returns null, so the JDK's own handlers still apply.
        protected URLConnection openConnection(URL u) {
          throw new UnsupportedOperationException(u.toString());
        }
      });
  }

  private final Hashtable<String, String> params = new Hashtable<String, String>();

  public AppletHost(String[] args) {
    super("Uploader");
    for (String arg : args) {
      // The first '=' splits each argument, so "a=b=c" gives a -> "b=c". A repeated name replaces
      // the earlier value.
      int eq = arg.indexOf('=');
      params.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    // Disposing rather than exiting lets tests see the window close (isDisplayable false) while
    // the JVM keeps running. main switches this to EXIT_ON_CLOSE.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    Uploader applet = new Uploader();
    // The stub must be set before init(), so getParameter already answers during init.
    applet.setStub(this);
    getContentPane().add(applet);
    applet.init();
    setSize(600, 450);
    setVisible(true);
    applet.start();
  }

  public static void main(String[] args) {
    new AppletHost(args).setDefaultCloseOperation(EXIT_ON_CLOSE);
  }

  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  /**
   * Reports the applet as active while the window is visible.
   */
  public boolean isActive() { return isVisible(); }
  public URL getDocumentBase() { return null; }
  public URL getCodeBase() { return null; }
  public void appletResize(int width, int height) { }

  public void showDocument(URL url) {
    // Only this exact string closes the window. WINDOW_CLOSING then runs the frame's default close
    // operation, as the close box would.
    if ("javascript:window.close();".equals(url.toString()))
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }
  /**
   * The target frame name is ignored, because there is only one window.
   */
  public void showDocument(URL url, String target) { showDocument(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
