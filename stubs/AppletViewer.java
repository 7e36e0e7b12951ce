/**
 * Stand-in for the applet host (a browser's Java plug-in or appletviewer), which no served
 * package provides on Java 17. It does the host's part only: each name=value argument becomes an
 * applet parameter, the applet gets the size 770x500 and is shown in a Frame, init() and start()
 * are called, and closing the window calls stop() and destroy() and lets the program end.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer extends Frame implements AppletStub {
	private static final long serialVersionUID = 1L;
	Map<String, String> params = new HashMap<String, String>();
	MandelbrotJulia applet = new MandelbrotJulia();

	AppletViewer(String[] args) {
		super("MandelbrotJulia");
		for (String a : args) {
			int eq = a.indexOf('=');
			params.put(a.substring(0, eq), a.substring(eq + 1));
		}
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(770, 500));
		add(applet);
		pack(); // lays the applet out at 770x500 before init()
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				dispose();
			}
		});
		applet.init();
		applet.start();
		setVisible(true);
		applet.requestFocus();
	}

	public static void main(String[] args) {
		new AppletViewer(args);
	}

	public boolean isActive() { return isDisplayable(); }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) {}
}
