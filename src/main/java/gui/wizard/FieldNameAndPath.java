/*
 * Builds the first wizard page, where the user names a field and picks a parent directory for it;
 * the configuration file path is derived as parent + FILESEP + name + FILESEP +
 * CONFIGURATION_FILE_NAME. Typing the name or choosing a directory recomputes that path and the
 * summary text, while the config-file chooser can replace it with any chosen file.
 * validateContents copies all three values into the shared map once each one is non-empty, and
 * allowNext then reads them back from the map to test that the field directory can be created.
 */
package gui.wizard;

import fish.FishConfig;
import fish.SmartFish3DApplication;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

import tools.MiscFactory;
import tools.SpringUtilities;

public class FieldNameAndPath extends WizardPage implements ActionListener {

	private JTextField fieldName;

	private JTextField fieldParentPath;

	private JTextField configurationFilePath;

	/**
	 * Shared wizard settings, written with "fieldParentPath", "fieldName" and
	 * "configurationFilePath" for later pages.
	 */
	private Map map;

	private JTextArea informationArea;

	private JButton cmdDirectory;
	private JButton cmdFileChooser;
	
	/**
	 * May be null; the constructor then leaves the parent path empty.
	 */
	private SmartFish3DApplication application;

	public FieldNameAndPath(Map map, SmartFish3DApplication application) {

		this.map = map;
		this.application=application;

		setLayout(new BorderLayout());

		JPanel springPanel = new JPanel(new SpringLayout());
		JLabel labFieldName = new JLabel("Field name", JLabel.LEFT);
		informationArea = new JTextArea();
		informationArea.setLineWrap(true);
		informationArea.setBorder(BorderFactory.createCompoundBorder(new TitledBorder("In summary"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		informationArea.setRows(7);
		informationArea.setOpaque(false);
		informationArea.setWrapStyleWord(true);
		fieldName = new JTextField(20);

		labFieldName.setLabelFor(fieldName);
		fieldName.setName("fieldName");
		fieldName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				JTextField textField = (JTextField) e.getSource();
				String text = textField.getText();
				// The config path is rebuilt from the parent path and the current name on every
				// key release. Example: parent P and name f1 give P, FILESEP, f1, FILESEP and the
				// configuration file name.
				configurationFilePath.setText(fieldParentPath.getText()+ FishConfig.FILESEP + text + FishConfig.FILESEP
						+ FishConfig.CONFIGURATION_FILE_NAME);
				updateInformations(fieldName.getText(), fieldParentPath.getText());
			}
		});
		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.add(fieldName);
		springPanel.add(labFieldName);
		springPanel.add(namePanel);

		JLabel labFieldPath = new JLabel("Field storage path", JLabel.LEFT);
		fieldParentPath = new JTextField(30);
		// The default parent is taken as the grandparent of the last recent path, i.e. the
		// directory that holds the previous field's folder. It is set only when the last path is
		// non-empty and that grandparent exists, and never without an application.
		if(application != null && !application.getUserPreferences().getLastRecentPath().equals("")&&
				new File(application.getUserPreferences().getLastRecentPath()).getParentFile().getParent()!=null)
			fieldParentPath.setText(new File(application.getUserPreferences().getLastRecentPath()).getParentFile().getParent());
		// Read-only, so the parent path changes only through the default or the directory chooser.
		fieldParentPath.setEditable(false);
		labFieldPath.setLabelFor(fieldParentPath);
		fieldParentPath.setName("fieldParentPath");
		fieldParentPath.setAlignmentX(LEFT_ALIGNMENT);

		cmdDirectory = new JButton(MiscFactory.createImageIcon("images/open.png"));
		cmdDirectory.addActionListener(this);


		JLabel labConfigurationFilePath = new JLabel("Configuration file path", JLabel.LEFT);
		configurationFilePath = new JTextField(30);
		configurationFilePath.setEditable(false);
		labConfigurationFilePath.setLabelFor(configurationFilePath);
		configurationFilePath.setName("configurationFilePath");
		configurationFilePath.setAlignmentX(LEFT_ALIGNMENT);

		cmdFileChooser = new JButton(MiscFactory.createImageIcon("images/open.png"));
		cmdFileChooser.addActionListener(this);

		JPanel fieldParentPathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fieldParentPathPanel.add(fieldParentPath);
		fieldParentPathPanel.add(cmdDirectory);

		JPanel configurationFilePathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		configurationFilePathPanel.add(configurationFilePath);
		configurationFilePathPanel.add(cmdFileChooser);

		springPanel.add(labFieldPath);
		springPanel.add(fieldParentPathPanel);
		springPanel.add(labConfigurationFilePath);
		springPanel.add(configurationFilePathPanel);
		// Three rows of label and field panel, matching the six components added above in row
		// order.
		SpringUtilities.makeCompactGrid(springPanel, 3, 2, // rows, cols
				6, 6, // initX, initY
				6, 6); // xPad, yPad
		springPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		add(springPanel, BorderLayout.CENTER);
		add(informationArea, BorderLayout.SOUTH);
	}

	/**
	 * With an empty name the summary is left as it was.
	 */
	protected void updateInformations(String fieldName, String fieldParentPath) {
		if(!fieldName.equals(""))
			informationArea.setText("The "+fieldName+" field will be materialized as the "+fieldParentPath+FishConfig.FILESEP+fieldName+" directory");
	}

	/**
	 * Returns null when the page is valid, or a message to show otherwise; the map is written only
	 * in the valid case.
	 */
	protected String validateContents(Component component, Object o) {

		if ((fieldParentPath.getText().equals("")) || (fieldName.getText().equals(""))
				|| (configurationFilePath.getText().equals(""))) {

			return "Please input name and paths";

		} else {

			// Write key values in the given map for the benefit of the code
			// that instantiates the project
			map.put("fieldParentPath", fieldParentPath.getText());
			map.put("fieldName", fieldName.getText());
			map.put("configurationFilePath", configurationFilePath.getText());

			return null;

		}
	}
	
	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource().equals(cmdDirectory)) {

			JFileChooser directoryChooser = new JFileChooser();
			directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			directoryChooser.setDialogTitle("Where do you want to store your field ?");
			// The chooser opens at the current parent path, which may be empty.
			directoryChooser.setSelectedFile(new File(fieldParentPath.getText()));
			int returnVal = directoryChooser.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = directoryChooser.getSelectedFile();
				fieldParentPath.setText(file.getAbsolutePath());

				// Choosing a new parent recomputes the config path, replacing any file chosen
				// earlier with the config-file chooser.
				configurationFilePath.setText(fieldParentPath.getText()
						+FishConfig.FILESEP+fieldName.getText() + FishConfig.FILESEP
						+ FishConfig.CONFIGURATION_FILE_NAME);
				updateInformations(fieldName.getText(), fieldParentPath.getText());
			}
		} else if(evt.getSource().equals(cmdFileChooser)) {
			
			// Built before the empty check, but used only once both the parent path and the name
			// are non-empty.
			File baseDir = new File(fieldParentPath.getText()+ FishConfig.FILESEP+fieldName.getText());
			
			if (!fieldParentPath.getText().equals("") && !fieldName.getText().equals("")) {
			
				// The field directory is created only for the duration of the save dialog, so the
				// chooser can open inside it. It is deleted afterwards whether or not the user
				// approved, unless it existed before. delete() removes it only if it is still empty.
				boolean success = baseDir.mkdir();
				// mkdir returns false when the directory already exists or cannot be created;
				// success then stays false, so it is not deleted afterwards.
				if(!success) System.err.println("Cannot create directory "+baseDir.getPath());
				
				JFileChooser configurationFileChooser = new JFileChooser();
				configurationFileChooser.setCurrentDirectory(baseDir);
				// Preselects the derived config path so the save dialog offers it by default.
				configurationFileChooser.setSelectedFile(new File(configurationFilePath.getText()));
				int returnVal = configurationFileChooser.showSaveDialog(this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = configurationFileChooser.getSelectedFile();
					configurationFilePath.setText(file.getAbsolutePath());
					updateInformations(fieldName.getText(), fieldParentPath.getText());
				}
				
				if(success) {
					success = baseDir.delete();
					if(!success) System.err.println("Cannot delete temporary directory "+baseDir.getPath());
				}
				
			} else {
				// Reported through the wizard's problem line instead of a dialog; the config path
				// stays as it was.
				setProblem("Please, select storage path and field name before configuration file path");
			}
		}
		
	}
	
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		
		// check name to be valid according to operating system
		File file = new File(map.get("fieldParentPath")+ FishConfig.FILESEP+map.get("fieldName"));
		// Creating the directory is the test: a name the file system rejects fails here. A
		// directory that already exists also fails, and keeps the wizard on this page.
		boolean success = file.mkdir();
		if(success) {
			// The test directory is removed so that nothing stays on disk until the field is
			// actually created.
			file.delete();
			return WizardPanelNavResult.PROCEED;
		} else {
			setProblem("Cannot create directory, check permissions and don not use specials characters ($,|,!,:,etc.) into file name");
			return WizardPanelNavResult.REMAIN_ON_PAGE;
		}

	}

}
