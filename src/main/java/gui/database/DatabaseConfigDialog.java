package gui.database;

import ij.ImageJ;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import tools.SpringUtilities;

/**
 * DatabaseConfigDialog creates a dialog for getting the database configuration
 * parameters
 * 
 * Once the dialog is closed, the <code>isOkPressed()</code> method indicates
 * if the OK button has been pressed. <br>
 * The configuration parameters can then be retrieved with the
 * <code>getDatabaseConnectionString()</code>,
 * <code>getDatabaseUser()</code> and <code>getDatabasePassword()</code>
 * methods.
 */

public class DatabaseConfigDialog extends JDialog implements ActionListener {
	private JTextField connectionString;
	private JTextField databaseUser;
	private JTextField databasePassword;
	private String sqlSource;
	/**
	 * Stays false on Cancel, on SQL source and on closing the window; only the OK button or the
	 * Enter key sets it.
	 */
	private boolean okPressed = false; // indicate if ok has been pressed or not

	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until one of the buttons hides
	 * it; the getters are meant to be read after that return.
	 */
	public DatabaseConfigDialog(Frame frameOwner, String connectString,
			String user, String password, String SQLsource) {
		super(frameOwner, "Database connection setup", true);
		sqlSource = SQLsource;
		setResizable(false);
		// Lay out the labels and text fields.
		JPanel centerPanel = new JPanel(new SpringLayout());

		// Create and add the labels and fields.
		connectionString = new JTextField(connectString, 15);
		connectionString.setToolTipText("eg -> jdbc:mysql://server/database");
		centerPanel.add(new JLabel("Connection string"));
		centerPanel.add(connectionString);
		databaseUser = new JTextField(user, 10);
		databaseUser.setToolTipText("a database granted user name");
		centerPanel.add(new JLabel("Database user"));
		centerPanel.add(databaseUser);

		// A plain text field, so the password is shown as typed and returned unchanged by
		// getDatabasePassword().
		databasePassword = new JTextField(password, 10);
		databasePassword.setToolTipText("");
		centerPanel.add(new JLabel("User password"));
		centerPanel.add(databasePassword);
		SpringUtilities.makeCompactGrid(centerPanel, 3, 2, // rows, cols
				6, 6, // initX, initY
				6, 6); // xPad, yPad
		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Lay out the buttons from left to right.
		JPanel buttonPane = new JPanel();
		JButton sourceButton = new JButton("SQL source");
		sourceButton.setActionCommand("source"); // attaching an ID to a button
		sourceButton.addActionListener(this); // listening to the button
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel"); // attaching an ID to a button
		cancelButton.addActionListener(this); // listening to the button
		JButton setButton = new JButton("OK");
		setButton.setActionCommand("ok"); // attaching an ID to a button
		setButton.addActionListener(this); // listening to the button

		// Pressing Enter in any field triggers the OK command, so it counts as confirming the
		// typed values.
		getRootPane().setDefaultButton(setButton); // select ok button by
													// default

		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(sourceButton);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(setButton);

		// We put center and button panels into main panel
		Container contentPane = this.getContentPane();
		contentPane.add(centerPanel, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);

		pack();
	}

	public void actionPerformed(ActionEvent e) {
		// Every button closes the dialog, including SQL source, so the user must reopen the dialog
		// after viewing the source.
		this.setVisible(false);
		if ("cancel".equals(e.getActionCommand())) {
			System.out.println("Database Configuration dialog canceled");
		} else if ("source".equals(e.getActionCommand())) {
			// The source window is an inner-class frame that shows itself from its own
			// constructor; it outlives this dialog because it has its own close handling.
			new ShowDatabaseSQlSource(sqlSource);
		} else {
			okPressed = true;
		}
		// After dispose() the text fields still hold their values, so the getters keep working.
		this.dispose();
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event dispatch thread.
	 */
	private static void createAndShowGUI() {
		DatabaseConfigDialog databaseConfigDialog = new DatabaseConfigDialog(
				null, "jdbc:mysql://localhost/fish3d", "root", "", "La source sql");
		// The blocking setVisible call below returns once the dialog is hidden, which is when the
		// results are printed.
		databaseConfigDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		databaseConfigDialog.pack();
		databaseConfigDialog.setLocationRelativeTo(null);
		databaseConfigDialog.setVisible(true);
		System.out.println("OK button pressed : "
				+ databaseConfigDialog.isOkPressed());
		System.out.println("connect string : "
				+ databaseConfigDialog.getDatabaseConnectionString());
		System.out.println("user : " + databaseConfigDialog.getDatabaseUser());
		System.out.println("password : "
				+ databaseConfigDialog.getDatabasePassword());

	}

	public static void main(String[] args) {
		// The ImageJ instance is created before the dialog, off the event dispatch thread; the
		// dialog itself is built on that thread.
		new ImageJ(); // initialize ImageJ 
		/* Creating a GUI is done by the way of a Runnable object. */
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * This class create a JFrame for displaying SQL source code needed for
	 * making the Fish3D database tables
	 */
	public class ShowDatabaseSQlSource extends JFrame {

		public ShowDatabaseSQlSource(String Sqlsource) {
			super("Fish3D database SQL source code");
			setLayout(new BorderLayout());
			JTextArea textArea = new JTextArea(Sqlsource);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			// Repeats the call two lines above; word wrapping needs both settings.
			textArea.setLineWrap(true);
			JScrollPane areaScrollPane = new JScrollPane(textArea);
			areaScrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			areaScrollPane.setPreferredSize(new Dimension(500, 400));
			// Nests a title and a 5 pixel margin outside the scroll pane's own border.
			areaScrollPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(BorderFactory
							.createTitledBorder("Use this SQl code to create the database tables"),
							BorderFactory.createEmptyBorder(5, 5, 5, 5)),
					areaScrollPane.getBorder()));
			add(areaScrollPane, BorderLayout.CENTER);

			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);

		}
	}

	/**
	 * isOkPressed returns true if OK button has been pressed and false
	 * otherwise
	 * 
	 * @return true if OK button has been pressed
	 */
	public boolean isOkPressed() {
		return okPressed;
	}

	public String getDatabaseConnectionString() {
		return connectionString.getText();
	}

	public String getDatabaseUser() {
		return databaseUser.getText();
	}

	public String getDatabasePassword() {
		return databasePassword.getText();
	}

}
