/*
 * Drives the real server window end to end. Each test writes or removes addNumbers.properties,
 * launches the program's main, and then finds widgets by type and layout position or by button
 * label and clicks them. A click that may open a modal dialog or start the service goes through
 * invokeLater, so this thread stays free to poll with waitFor; a click that finishes at once uses
 * invokeAndWait. Requests to the running service reuse the HTTP helpers of AddNumbersServerTest.
 * close stops any running service, disposes every window, restores the console streams and deletes
 * the settings file, so the next test starts clean.
 */
package endpoint.GH;

import static endpoint.GH.AddNumbersServerTest.call;
import static endpoint.GH.AddNumbersServerTest.envelope;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The window as main opens it, under a display (xvfb-run), with addNumbers.properties in the
 * working folder.
 */
public class AddNumbersServerGUITest {

	/**
	 * Read from the working folder, so both open and close delete it to keep one test's settings
	 * from reaching another.
	 */
	private static final File CONFIG = new File("addNumbers.properties");
	/**
	 * Text the WSDL area shows while no service runs; tests compare against it to prove the window
	 * is back in its stopped state.
	 */
	private static final String NO_WSDL = "The WSDL for this service will be available when started";
	/**
	 * Console streams as they were before the test, put back in close after a test redirects
	 * System.out.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	/**
	 * The visible frame found after main returns; it stays null if open was never called, which
	 * close checks before looking for buttons.
	 */
	private JFrame frame;

	@After
	public void close() throws Exception {
		// Stopping through the button frees the port before the windows go, and invokeAndWait lets
		// the stop finish on the event thread first; button would throw on a null frame, hence the
		// guard.
		if (frame != null && button("Stop Service").isEnabled())
			SwingUtilities.invokeAndWait(button("Stop Service")::doClick);
		// Window.getWindows also lists dialogs that a failed test left open, so each of them is
		// disposed, not only the frame.
		for (Window w : Window.getWindows())
			w.dispose();
		System.setOut(out);
		System.setErr(err);
		CONFIG.delete();
	}

	/**
	 * With null no settings file exists, so the window must fall back to its defaults; otherwise
	 * the given properties are stored first so that main loads them.
	 */
	private void open(Properties saved) throws Exception {
		CONFIG.delete();
		if (saved != null)
			try (FileOutputStream file = new FileOutputStream(CONFIG)) {
				saved.store(file, null);
			}
		AddNumbersServerGUI.main(new String[0]);
		// Frame.getFrames returns frames created earlier in this JVM too, including disposed ones
		// from other tests, so only a visible one is taken.
		for (Frame f : Frame.getFrames())
			if (f.isVisible())
				frame = (JFrame) f;
	}

	/**
	 * Depth-first walk in component order, hidden tabs included, so the nth match of a type is
	 * fixed by the layout and field, wsdl and the index lookups in the tests can address widgets
	 * by position.
	 */
	private static <T extends Component> List<T> all(Class<T> type, Container in) {
		List<T> found = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			// A match that is itself a container is still searched, so widgets nested inside one
			// of the same type are found as well.
			if (c instanceof Container)
				found.addAll(all(type, (Container) c));
		}
		return found;
	}

	/** Host, port, key store, its password, trust store, its password. */
	private JTextField field(int index) {
		return all(JTextField.class, frame).get(index);
	}

	private JButton button(String text) {
		for (JButton b : all(JButton.class, frame))
			if (text.equals(b.getText()))
				return b;
		// Failing with the label as its message names the missing button in the test report.
		throw new AssertionError(text);
	}

	/**
	 * The first text area in layout order; the second one holds the log lines that
	 * startServesAndStopRestoresTheSettings polls.
	 */
	private JTextArea wsdl() {
		return all(JTextArea.class, frame).get(0);
	}

	private void start() throws Exception {
		// invokeLater rather than invokeAndWait: if the click showed a modal error dialog, waiting
		// on it would block this thread until the dialog closed.
		SwingUtilities.invokeLater(button("Start Service")::doClick);
		// Stop Service becomes enabled once the server runs, which is the sign this waits for.
		waitFor(() -> button("Stop Service").isEnabled());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so that a
		// timeout fails the test instead of passing silently.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	/**
	 * Only showing windows that are not frames, that is dialogs, are searched; get(0) cannot fail
	 * because waitFor has already asserted the list is not empty.
	 */
	private static <T extends Component> T dialogHolding(final Class<T> type) throws Exception {
		final List<T> found = new ArrayList<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !(w instanceof Frame))
					found.addAll(all(type, w));
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Every key as Start writes them. */
	private static Properties saved(int port) {
		// Starts from the service test's HTTP settings and adds the SSL tab's keys, so a file
		// written by Start can be compared whole with assertEquals.
		Properties prop = AddNumbersServerTest.settings("HTTP", port);
		prop.setProperty("host", "127.0.0.1");
		prop.setProperty("ssltype", "TLSv1.2");
		prop.setProperty("truststore", "trust.jks");
		prop.setProperty("trustpassword", "trusted");
		prop.setProperty("mutual", "true");
		return prop;
	}

	private String add(int port) throws Exception {
		// Asks for 2 plus 3 over plain HTTP on the loopback address; callers look for
		// <return>5</return> in the "status body" reply.
		return call("POST", "http://127.0.0.1:" + port + "/addNumbers", envelope("<arg0>2</arg0><arg1>3</arg1>"), null);
	}

	@Test
	public void opensWithDefaultsWithoutASettingsFile() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Captures the console to check the message printed when the settings file is absent;
		// close restores System.out.
		System.setOut(new PrintStream(console, true));
		open(null);
		assertEquals("Add Numbers Server", frame.getTitle());
		JTabbedPane tabs = all(JTabbedPane.class, frame).get(0);
		assertEquals("Settings", tabs.getTitleAt(0));
		assertEquals("SSL", tabs.getTitleAt(1));
		// Index 1 is the port field.
		assertEquals("8088", field(1).getText());
		assertTrue(console.toString().contains("addNumbers.properties file not found, defaults will be used."));
	}

	@Test
	public void startServesAndStopRestoresTheSettings() throws Exception {
		int port = AddNumbersServerTest.freePort();
		Properties saved = saved(port);
		open(saved);
		// Each of the six text fields must show the saved value of the key at the same index.
		for (int i = 0; i < 6; i++)
			assertEquals(saved.getProperty(new String[] { "host", "port", "keystore", "password", "truststore", "trustpassword" }[i]), field(i).getText());
		assertEquals("HTTP", all(JComboBox.class, frame).get(0).getSelectedItem());
		assertEquals("TLSv1.2", all(JComboBox.class, frame).get(1).getSelectedItem());
		assertTrue(all(JCheckBox.class, frame).get(0).isSelected());

		// Editing the key store before Start checks that Start saves what the form holds, not what
		// the file held.
		field(2).setText("other.jks");
		start();
		assertTrue(add(port).contains("<return>5</return>"));
		assertEquals("http://127.0.0.1:" + port + "/addNumbers?wsdl", wsdl().getText());
		assertEquals(Color.BLUE, wsdl().getForeground());
		assertFalse(field(0).isEnabled());
		assertTrue(button("Stop Service").isEnabled());
		// The log entry may appear after the reply has arrived, so it is polled rather than read
		// once.
		waitFor(() -> all(JTextArea.class, frame).get(1).getText().contains("Added 2 and 3 to give 5"));
		Properties written = new Properties();
		try (FileInputStream file = new FileInputStream(CONFIG)) {
			written.load(file);
		}
		// The expected file is the loaded one with only the edited key changed.
		saved.setProperty("keystore", "other.jks");
		assertEquals(saved, written);

		// invokeAndWait so the stop and its updates to the form are done before the asserts read
		// them.
		SwingUtilities.invokeAndWait(button("Stop Service")::doClick);
		assertEquals(NO_WSDL, wsdl().getText());
		assertTrue(field(0).isEnabled());
		assertTrue(button("Start Service").isEnabled());
	}

	@Test
	public void startsFromAFileWithOnlyHostAndPort() throws Exception {
		int port = AddNumbersServerTest.freePort();
		Properties saved = new Properties();
		saved.setProperty("host", "127.0.0.1");
		saved.setProperty("port", String.valueOf(port));
		open(saved);
		start();
		assertTrue(add(port).contains("<return>5</return>"));
	}

	@Test
	public void anInvalidPortShowsAnErrorAndStaysStopped() throws Exception {
		open(null);
		field(1).setText("abc");
		// invokeLater because the error dialog is modal and would hold a waiting caller until it
		// is dismissed.
		SwingUtilities.invokeLater(button("Start Service")::doClick);
		JOptionPane dialog = dialogHolding(JOptionPane.class);
		assertEquals("Invalid port number: abc", dialog.getMessage());
		// Setting the option pane's value closes its dialog as pressing OK would.
		dialog.setValue(JOptionPane.OK_OPTION);
		waitFor(() -> !dialog.isShowing());
		assertTrue(button("Start Service").isEnabled());
		assertFalse(button("Stop Service").isEnabled());
		assertEquals(NO_WSDL, wsdl().getText());
	}

	@Test
	public void browsePutsTheChosenPathInTheField() throws Exception {
		open(null);
		SwingUtilities.invokeAndWait(() -> all(JComboBox.class, frame).get(0).setSelectedItem("HTTPS"));
		// The file chooser is modal too, so the click must not be waited on.
		SwingUtilities.invokeLater(button("...")::doClick);
		JFileChooser chooser = dialogHolding(JFileChooser.class);
		File chosen = new File("pom.xml");
		// approveSelection closes the chooser as the approve button would; both calls run on the
		// event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		// The field takes the chosen file's absolute path once the chooser returns, so it is
		// polled.
		waitFor(() -> chosen.getAbsolutePath().equals(field(2).getText()));
	}
}
