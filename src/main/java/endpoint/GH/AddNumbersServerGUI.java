/*
 * Swing front end that loads saved settings from addNumbers.properties, shows them on a Settings
 * tab and an SSL tab, and starts or stops an AddNumbersServer from them. Start writes the current
 * fields back to the file and passes the same Properties to the server constructor. Whether the
 * server field is null is the one piece of state that updateEnabled turns into the enabled state
 * of buttons and fields. The class is its own Reporting: errors become dialogs, info and warn go
 * to the Jetty logger, and wsdl updates the WSDL text area, while System.out and System.err are
 * redirected into the Messages area.
 */
package endpoint.GH;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AddNumbersServerGUI implements Reporting {
	/**
	 * A relative path, so the file is read and written in the process's working directory.
	 */
	private static final String configFile="addNumbers.properties";
	private static final Logger LOG = Log.getLogger(AddNumbersServerGUI.class);
	private static final String NO_WSDL="The WSDL for this service will be available when started";

	/**
	 * Null exactly while no server is running; updateEnabled and the button handlers depend on
	 * this.
	 */
	AddNumbersServer server = null;
	
	private JFrame frame;
	private final JTabbedPane tabs = new JTabbedPane();
	
	private JPanel configPanel;
	private JPanel sslPanel;
	private JTextField tfHost;
	private JTextField tfPort;
	private JComboBox cbScheme;
	private JCheckBox jcbMutual;

	private JTextField tfKeystore;
	private JTextField tfKeystorePwd;
	private JTextField tfTrustStore;
	private JTextField tfTrustStorePwd;
	private JComboBox tfSSLtype;
	
	private JButton btnStart;
	private JButton btnStop;

	private JTextArea tfWSDL;
	private JTextArea jtaInfo;

	/**
	 * Called after start and stop and whenever the scheme or mutual setting changes. For example,
	 * stopped with HTTPS selected and mutual unticked: Start, host, port, scheme, protocol, key
	 * store and its password are enabled, while Stop and both trust store fields are disabled.
	 */
	public void updateEnabled() {
		btnStart.setEnabled(null==server);
		// Stop always takes the opposite state to Start.
		btnStop.setEnabled(!btnStart.isEnabled());

		tfHost.setEnabled(null==server);
		tfPort.setEnabled(null==server);
		cbScheme.setEnabled(null==server);
		jcbMutual.setEnabled(null==server && isSecure());
		tfSSLtype.setEnabled(null==server && isSecure());
		tfKeystore.setEnabled(null==server && isSecure());
		tfKeystorePwd.setEnabled(null==server && isSecure());
		// Trust store fields need HTTPS and mutual authentication both selected.
		tfTrustStore.setEnabled(null==server && isSecure() && jcbMutual.isSelected());
		tfTrustStorePwd.setEnabled(null==server && isSecure() && jcbMutual.isSelected());
	}

	private void setupGui() throws IOException {
		String host = "";
		String port = "";
		String scheme="";
		boolean mutual=false;
		String sslProtocol="";

		String keyStore="";
		String keyStorePwd="";

		String trustStore="";
		String trustStorePwd="";

		/*
		 * Retrieve saved settings
		 */
		Properties prop=new Properties();
		try {
			// Any failure here leaves the defaults above; a key missing from the file yields null,
			// except ssltype and ssl, which read as empty so the lists keep their first entries.
			try (FileInputStream in=new FileInputStream(configFile)) {
				prop.load(in);
			}
			host = prop.getProperty("host");
			port = prop.getProperty("port");

			keyStore=prop.getProperty("keystore");
			keyStorePwd=prop.getProperty("password");

			trustStore=prop.getProperty("truststore");
			trustStorePwd=prop.getProperty("trustpassword");
			sslProtocol=prop.getProperty("ssltype", "");
			scheme = prop.getProperty("ssl", "");
			// parseBoolean gives false for a missing key or any value other than "true" in some
			// case.
			mutual = Boolean.parseBoolean(prop.getProperty("mutual"));
		} catch (Exception e) {
			/*
			 * No previous configuration, use defaults
			 */
			System.out.println(MessageFormat.format("{0} file not found, defaults will be used.", configFile));
		} finally {
			// The finally block runs after success or failure, so the port falls back to 8088 when
			// the file is unreadable or lacks it.
			if (null==port || port.length()==0)
				port="8088";
		}

		/*
		 * Build up the base windows interface
		 */

		frame = new JFrame("Add Numbers Server");
		frame.setLayout(new BorderLayout(10,10));
		frame.add(tabs, BorderLayout.CENTER);

		jtaInfo=new JTextArea(5,30);
		jtaInfo.setEditable(false);
		// Matching the frame's background makes the read-only area look like part of the panel.
		jtaInfo.setBackground(frame.getBackground());
		Font font=new Font("Verdana", Font.PLAIN, 10);
		jtaInfo.setFont(font);

		// Shared row counter: each right-hand add uses row++, moving the next label and field pair
		// one grid row down.
		int row=0;

		tfWSDL=new JTextArea(1,30);
		tfWSDL.setEditable(false);
		tfWSDL.setBackground(frame.getBackground());
		tfWSDL.setText(NO_WSDL);
		// Uses the default label font so the WSDL text reads like the labels around it.
		tfWSDL.setFont(new JLabel().getFont());
		
		/*
		 * The first tab is for configuration and messages 
		 */
		
		configPanel = new JPanel();
		configPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		configPanel.setLayout(new GridBagLayout());

		/*
		 * Provide an entry for the host address
		 */
		configPanel.add(new JLabel("Host Address"), getLeftConstraint(row));
		tfHost = new JTextField(host);
		tfHost.setToolTipText("Default host address can be modified in addNumbers.properties.");
		configPanel.add(tfHost, getRightConstraint(row++));

		/*
		 * Provide an entry for the port number
		 */
		configPanel.add(new JLabel("Port Number"), getLeftConstraint(row));
		tfPort = new JTextField(port, 10);
		tfPort.setToolTipText("Default port number can be modified in addNumbers.properties.");
		configPanel.add(tfPort, getRightConstraint(row++));

		/*
		 * Provide an entry for the scheme
		 */		
		configPanel.add(new JLabel("Protocol"), getLeftConstraint(row));
		cbScheme = new JComboBox(new String[] { "HTTP","HTTPS" });
		// Matching is by equals, so a saved value such as "https" selects nothing and the first
		// entry stays selected.
		cbScheme.setSelectedItem(scheme);
		cbScheme.setToolTipText("Choose the communications protocol, non HTTP details are configured on the other tabs.");
		cbScheme.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabled();
			}
		});
		configPanel.add(cbScheme, getRightConstraint(row++));

		/*
		 * Start/stop service
		 */
		configPanel.add(new JLabel("Service Control"), getLeftConstraint(row));

		btnStart = new JButton("Start Service");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// updatePropertiesFile saves the fields first; an invalid port throws before
					// anything is written or started, and the error is shown as a dialog.
					server=new AddNumbersServer(AddNumbersServerGUI.this, updatePropertiesFile());
				} catch (Exception ex) {
					error(ex.getMessage());
					// Resetting to null lets updateEnabled re-enable Start after a failed start.
					server=null;
				}
				updateEnabled();
			}
		});
		btnStop = new JButton("Stop Service");
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stop is enabled only while server is non-null, so the reference is set here.
				server.stopService();
				server=null;
				updateEnabled();
			}
		});
		btnStop.setEnabled(false);

		JPanel buttons = new JPanel(new GridBagLayout());
		buttons.add(btnStart, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), GridBagConstraints.NORTH,0));
		buttons.add(btnStop, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), GridBagConstraints.NORTH,0));
		configPanel.add(buttons, getRightConstraint(row++));

		/*
		 * Show WSDL (when available)
		 */
		configPanel.add(new JLabel("WSDL"), getLeftConstraint(row));
		configPanel.add(tfWSDL, getRightConstraint(row++));

		JPanel settingsAndInfo = new JPanel(new BorderLayout());
		settingsAndInfo.add(configPanel,BorderLayout.NORTH);

		JPanel info=new JPanel(new BorderLayout());
		info.setBorder(BorderFactory.createTitledBorder("Messages"));
		JScrollPane sa=new JScrollPane(jtaInfo);
		sa.setBorder(null);
		info.add(sa);
		settingsAndInfo.add(info,BorderLayout.CENTER);
		
		tabs.add("Settings",settingsAndInfo);
		
		/*
		 * The second tab is for SSL configuration details 
		 */
		
		row=0;
		
		sslPanel = new JPanel();
		sslPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		sslPanel.setLayout(new GridBagLayout());

		/*
		 * Provide an entry for the protocol
		 */
		
		sslPanel.add(new JLabel("SSL Protocol"), getLeftConstraint(row));
		// Entries come from AvailableProtocols, with the JVM's default protocol first when one was
		// found.
		tfSSLtype = new JComboBox(AvailableProtocols.getProtocolsAsArray());
		tfSSLtype.setToolTipText("SSL protocol to use, should be one of SSLv3, TLSv1, TLSv1.1, TLSv1.2");
		sslPanel.add(tfSSLtype, getRightConstraint(row++));
		// Selected after the field is added; a saved protocol missing from the list leaves the
		// first entry selected.
		tfSSLtype.setSelectedItem(sslProtocol);

		/*
		 * Provide an entry for the 'key store'
		 */
		
		sslPanel.add(new JLabel("Key Store"), getLeftConstraint(row));
		tfKeystore = new JTextField(keyStore, 10);
		tfKeystore.setToolTipText("JKS file containing the private key and certificate for the server");
		sslPanel.add(createBrowsePanel(tfKeystore), getRightConstraint(row++));

		sslPanel.add(new JLabel("Key Store Password"), getLeftConstraint(row));
		tfKeystorePwd = new JTextField(keyStorePwd);
		tfKeystorePwd.setToolTipText("Password to access keystore and private key");
		sslPanel.add(tfKeystorePwd, getRightConstraint(row++));

		sslPanel.add(new JLabel("Mutual authentication"), getLeftConstraint(row));
		jcbMutual = new JCheckBox();
		jcbMutual.setSelected(mutual);
		jcbMutual.setToolTipText("Require that the client present a certificate that we trust");
		// Ticking or unticking mutual authentication enables or disables the trust store fields
		// through updateEnabled.
		jcbMutual.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabled();
			}
		});
		sslPanel.add(jcbMutual, getRightConstraint(row++));

		/*
		 * Provide an entry for the 'trust store'
		 */

		sslPanel.add(new JLabel("Trust Store"), getLeftConstraint(row));
		tfTrustStore = new JTextField(trustStore, 10);
		tfTrustStore.setToolTipText("JKS file containing the certificates to authenticate a peer connection");
		sslPanel.add(createBrowsePanel(tfTrustStore), getRightConstraint(row++));

		sslPanel.add(new JLabel("Trust Store Password"), getLeftConstraint(row));
		tfTrustStorePwd = new JTextField(trustStorePwd);
		tfTrustStorePwd.setToolTipText("Password to access truststore");
		sslPanel.add(tfTrustStorePwd, getRightConstraint(row++));
		
		/*
		 * Add the panels to the tab set and finalise
		 */
		JPanel sslNorth=new JPanel(new BorderLayout());
		sslNorth.add(sslPanel,BorderLayout.NORTH);
		tabs.add("SSL", new JScrollPane(sslNorth));
		
		// Closing the window ends the whole JVM, a running server included.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		// Run only once every field exists, because updateEnabled reads and sets all of them.
		updateEnabled();

		// Redirected after the settings are loaded, so the earlier "file not found" message goes
		// to the original console, not the Messages area.
		redirectOutput();
		
		frame.setVisible(true);
	}

	private GridBagConstraints getLeftConstraint(int row) {
		// Label column: column 0, no stretch, anchored left.
		return new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), GridBagConstraints.NORTH, 0);
	}

	private GridBagConstraints getRightConstraint(int row) {
		// Field column: starts at column 1, spans the rest of the row and takes all spare width
		// through weightx 1.
		return new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), GridBagConstraints.NORTH, 0);
	}		
	
	/**
	 * Wraps a path field with a "..." browse button; the property listener keeps the button's
	 * enabled state in step with the field, since updateEnabled toggles only the field.
	 */
	private JPanel createBrowsePanel(final JTextField textField) {
		JPanel panel = new JPanel(new GridBagLayout());

		// Add the field
		panel.add(textField,
				new GridBagConstraints(0, 0, GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 0),
						0, 0));

		// Add the browse button
		final JButton browse = new JButton("...");
		browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				// Only an approved choice replaces the text; cancelling leaves the field
				// unchanged.
				if (fc.showOpenDialog(textField) == JFileChooser.APPROVE_OPTION) {
					textField.setText(fc.getSelectedFile().getAbsolutePath());
				}
			}
		});

		panel.add(browse, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		textField.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				browse.setEnabled(textField.isEnabled());
			}
		});
		return panel;
	}

	protected String getHost() {
		return tfHost.getText();
	}

	protected int getPort() throws Exception {
		String strPort = tfPort.getText();
		try {
		// Surrounding spaces are trimmed, so " 8088 " gives 8088, while "80a" becomes the
		// exception "Invalid port number: 80a".
		return Integer.parseInt(strPort.trim());
		} catch (NumberFormatException e) {
			throw new Exception(String.format("Invalid port number: %s",strPort));
		}
	}

	protected String getProtocol() {
		return (String)tfSSLtype.getSelectedItem();
	}
	
	protected String getKeyStore() {
		return tfKeystore.getText();
	}

	protected String getKeyStorePwd() {
		return tfKeystorePwd.getText();
	}

	protected String getTrustStore() {
		return tfTrustStore.getText();
	}

	protected String getTrustStorePwd() {
		return tfTrustStorePwd.getText();
	}

	protected boolean isSecure() {
		// Drives the enabled state of every SSL field.
		return "HTTPS".equals(cbScheme.getSelectedItem());
	}
	
	protected String getScheme() {
		return (String) cbScheme.getSelectedItem();
	}
	
	protected boolean isMutual() {
		return jcbMutual.isSelected();
	}

	/**
	 * Writes the same keys setupGui reads and returns the Properties for the server. getPort runs
	 * before the file is opened, so a bad port leaves the saved file untouched. Only
	 * FileNotFoundException becomes a warning; any other IOException propagates to the Start
	 * handler as an error dialog.
	 */
	private Properties updatePropertiesFile() throws Exception {
		Properties prop=new Properties();
		prop.setProperty("host", getHost());
		prop.setProperty("port", String.valueOf(getPort()));

		prop.setProperty("keystore", getKeyStore());
		prop.setProperty("password", getKeyStorePwd());

		prop.setProperty("truststore", getTrustStore());
		prop.setProperty("trustpassword", getTrustStorePwd());
		prop.setProperty("ssltype", getProtocol());

		prop.setProperty("ssl", getScheme());
		prop.setProperty("mutual", String.valueOf(isMutual()));
		try (FileOutputStream out=new FileOutputStream(configFile)) {
			prop.store(out, "Add numbers server example");
		} catch (FileNotFoundException e) {
			warn("Cannot save settings to disk. Settings will be lost when application is closed. To preserve settings between sessions, run the startup script with elevated permissions.");
		}

		return prop;
	}

	public static void main(String[] args) throws Exception {
		try {
			// Select the system look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// Don't worry, but run with default look and feel
		}

		new AddNumbersServerGUI().setupGui();
	}

	/*
	 * Implement the reporting interface
	 */
	
	@Override
	public void error(String message) {
		// The dialog is modal and parented to the main window, so it blocks until dismissed.
		JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Log a warning message
	 */
	public void warn(String message) {
		LOG.warn(message);
	}
	
	/**
	 * Log an information message
	 */
	public void info(String message) {
		LOG.info(message);
	}
	
	public void wsdl(String wsdl) {
		// Null or empty restores the placeholder in black; stopService passes null.
		if (wsdl!=null && wsdl.length()>0) {
			tfWSDL.setText(wsdl);
			tfWSDL.setForeground(Color.BLUE);
		} else {
			tfWSDL.setForeground(Color.BLACK);
			tfWSDL.setText(NO_WSDL);
		}
	}
	
	private void redirectOutput() throws IOException {
		/*
		 * Send output that is logged to System.out or System.err to the jtaInfo text document
		 */
		
		System.setOut(new PrintStream(getOutputStreamForArea(), false, "UTF-8"));
		// Two separate streams, both appending to the same Messages document.
		System.setErr(new PrintStream(getOutputStreamForArea(), false, "UTF-8"));
	}
	
	private OutputStream getOutputStreamForArea() {
		// Each write appends its decoded text at the end of jtaInfo's document; locking on the
		// document keeps writes from different threads from interleaving inside one insert.
		return new OutputStream() {

			private void writeToDoc(String string) {
				Document	doc=jtaInfo.getDocument();
				synchronized (doc) {
					try {
						doc.insertString(doc.getLength(), string, null);
					} catch (BadLocationException e) {
						// Ignore any problems writing status messages
					}
				}
			}
			
			public void write(byte[] b, int off, int len) throws IOException {
				// Decoded as UTF-8 to match the encoding the PrintStreams were created with.
				writeToDoc(new String(b, off, len, "UTF-8"));
			}

			public void write(int b) throws IOException {
				writeToDoc(new String(new byte[] { (byte) b }));
			}
		};
	}
}
