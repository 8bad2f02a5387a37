/*
 * An applet that lets the user pick several files and posts each one as a multipart HTTP request
 * to a server URL taken from the page's applet parameters, then reports the outcome in a modal
 * dialog. init builds the UI, fills the extension-to-MIME table from a classpath resource and
 * stores the parameters; the chooser's approve event then runs the upload loop, which reads those
 * fields and the table and advances the progress bar. Cancelling the chooser, or hiding the result
 * dialog, asks the browser to close the hosting window.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;

public class Uploader extends JApplet {

  public void init() {
    try {
	    UIManager.setLookAndFeel(
    		UIManager.getSystemLookAndFeelClassName());
	    // A missing HttpClient class only prints a stack trace here; init carries on regardless.
	    Class.forName("org.apache.commons.httpclient.HttpClient");
    } catch (Exception e) {
    	e.printStackTrace();
    }
    
		initComponents();
    
		// This must run before any upload, because getMimeType reads only the table filled here.
		readMimeTypes("/result.txt");
    
		// getParameter returns null for any parameter the page omits, and these values are sent
		// unchanged with every file.
		katID = getParameter("kat_ID");
		descr = getParameter("description");
		thumb = getParameter("thumbnail");
		tmbmw = getParameter("thumbmaxwidth");
		tmbmh = getParameter("thumbmaxheight");
		s_url = getParameter("server_url");
  }
  
  // Each line of the resource has the form "extension|mime type".
  private void readMimeTypes(String fileName) {
		// If the resource is absent the stream is null, the reader construction throws, the
		// exception is printed, and every file then falls back to application/octet-stream.
		try (
	    InputStream is = Uploader.class.getResourceAsStream(fileName);
    	BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
      String str;
      while ((str = in.readLine()) != null) {
      	// The regex escape matches a literal '|'; lines with no bar or with extra bars are
      	// skipped, and a repeated extension keeps the later line's type.
      	String[] st = str.split("\\x7C");
      	if (st.length == 2)
  	    	mimeTypes.put(st[0], st[1]);
      }
    } catch (Exception e) { e.printStackTrace(); }
  }
  
  private String getMimeType(File file) {
  	// The escape is a literal '.', so "Photo.Final.JPG" yields "JPG", looked up as "jpg"; table
  	// keys must therefore be lowercase, and a name without a dot is looked up whole.
  	String[] st = file.getName().split("\\x2E");
  	String ext = st[st.length -1];
  	String mimeType = (String) mimeTypes.get(ext.toLowerCase());
  	if (mimeType == null)
      mimeType = "application/octet-stream";
    return mimeType;
  }

  private void initComponents() {
    jDialog1 = new JDialog();
	  jLabel1 = new JLabel();
		jButton1 = new JButton();
		jFileChooser1 = new JFileChooser();
		jProgressBar1 = new JProgressBar();
		jLabel2 = new JLabel();

		jDialog1.setLocationRelativeTo(this);
		jDialog1.setModal(true);
		jDialog1.setResizable(false);
		// Hiding the dialog, which the OK button does, triggers the window close below.
		jDialog1.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent evt) {
				jDialog1ComponentHidden(evt);
			}
		});
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("Datei(en) erfolgreich übertragen.");
		jDialog1.getContentPane().add(jLabel1, BorderLayout.CENTER);
		jButton1.setText("OK");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
		jDialog1.getContentPane().add(jButton1, BorderLayout.SOUTH);

		jFileChooser1.setMultiSelectionEnabled(true);
		jFileChooser1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jFileChooser1ActionPerformed(evt);
			}
		});
		getContentPane().add(jFileChooser1, BorderLayout.CENTER);
		getContentPane().add(jProgressBar1, BorderLayout.SOUTH);
		jLabel2.setFont(new Font("MS Sans Serif", Font.BOLD | Font.ITALIC, 14));
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel2.setText("netCMS FileUploader by Sample Works");
		jLabel2.setBorder(new EtchedBorder());
		getContentPane().add(jLabel2, BorderLayout.NORTH);
  }
  
  // Closing the result dialog closes the browser window hosting the applet.
  final void jDialog1ComponentHidden(ComponentEvent evt) {
		try {
    	getAppletContext().showDocument(
      	new URL("javascript:window.close();"));
    } catch (Exception e) { e.printStackTrace(); }
  }  
  
  private void jButton1ActionPerformed(ActionEvent evt) {
		if (evt.getSource() == jButton1)
  		jDialog1.hide();
  }

  private void jFileChooser1ActionPerformed(ActionEvent evt) {
		if (evt.getSource() == jFileChooser1) {
	  	if (evt.getActionCommand() == JFileChooser.APPROVE_SELECTION) {	  	  
	  		File[] selectedFiles = jFileChooser1.getSelectedFiles();	  	  
	    	long totalSize = 0;						
    		for (int i = 0; i < selectedFiles.length; i++)
      		totalSize += selectedFiles[i].length();
    		// Sizes are shifted down until the total fits the bar's int range.
    		int shift = 0;
    		// Example: a 5,000,000,000-byte total needs shift 2, giving a maximum of
    		// 1,250,000,000; each file's length is shifted by the same amount.
    		while ((totalSize >> shift) > Integer.MAX_VALUE)
    			shift++;
    		jProgressBar1.setMaximum((int) (totalSize >> shift));
				// One client serves every file; releasing each method's connection in finally lets
				// the next request reuse it.
				HttpClient client = new HttpClient();
	    	for (int i = 0; i < selectedFiles.length; i++) {
        	File file = selectedFiles[i];
        	MultipartPostMethod method = null;
        	try {
            method = new MultipartPostMethod(s_url);
						method.addParameter("m_handler", "new_file_now");
            method.addParameter("title", file.getName());
            method.addParameter("kat_ID", katID);
            method.addParameter("description", descr);
            method.addParameter("thumbnail", thumb);
            method.addParameter("thumbmaxwidth", tmbmw);
						method.addParameter("thumbmaxhieght", tmbmh);
            method.addPart(new FilePart("file", file, getMimeType(file), null));
            int statusCode = client.executeMethod(method);
          	// A non-200 reply is logged and the dialog text switches to the failure message, which
          	// no later success resets; the loop continues with the next file.
          	if (statusCode != HttpStatus.SC_OK) {
              System.out.println("Fehler " + statusCode + " bei Datei " +
              	file.getName());
              jLabel1.setText("Mindestens eine Datei nicht übertragen.");
            }
        	} catch (Exception e) {
          	e.printStackTrace();
            jLabel1.setText("Mindestens eine Datei nicht übertragen.");
          } finally {
          	if (method != null)
          		method.releaseConnection();
          }
			  	// The bar advances for failed files too, so it tracks files processed, not bytes
			  	// delivered.
			  	jProgressBar1.setValue(jProgressBar1.getValue() +
			  		(int) (file.length() >> shift));
			  	// The loop runs on the event thread, so this forced paint is what makes progress
			  	// visible before the handler returns.
			  	jProgressBar1.update(jProgressBar1.getGraphics());
			  }
	  	  // Per-file shifting truncates, so the summed values can fall short of the maximum; this
	  	  // fills the bar.
	  	  jProgressBar1.setValue(jProgressBar1.getMaximum());
	  	  jDialog1.setSize(200, 75);
  	  	// The dialog is modal, so this call blocks until OK hides it.
  	  	jDialog1.show();
  	  } else
   		if (evt.getActionCommand() == JFileChooser.CANCEL_SELECTION) {
        try {
    		  getAppletContext().showDocument(
      		  new URL("javascript:window.close();"));
        } catch (Exception e) { e.printStackTrace(); }
      }
		}
  }
  
  /**
   * Maps a lowercase file extension to a MIME type string.
   */
  private Hashtable mimeTypes = new Hashtable();
  
  private String katID;
  private String descr;
  private String thumb;
  private String tmbmw;
  private String tmbmh;
  private String s_url;
  
  private JButton jButton1;
  private JDialog jDialog1;
  private JFileChooser jFileChooser1;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JProgressBar jProgressBar1;
}
