package gui.wizard;

import fish.FishConfig;
import fish.SmartFish3DApplication;

import ij.ImagePlus;

import java.awt.Dialog;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardController;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPanelProvider;

public class WizardNewField extends WizardPanelProvider implements WizardResultReceiver {
	private static final String ID1 = "page1-id";
	private static final String ID2 = "page2-id";
	private static final String ID3 = "page3-id";
	/**
	 * Static so that show, finish and the receiver callbacks share the dialog; opening a second
	 * wizard replaces the reference held by the first.
	 */
	private static JDialog jDialog;
	private FishConfig fishConfig;
	private SmartFish3DApplication application;
	private String fieldParentPath;
	private String fieldName;
	private String configurationFilePath;
	private ImagePlus[] imageList;
	private boolean ok;

	/**
	 * Creates the three-page wizard for a new field.
	 * 
	 * @param application
	 *            the running application, may be null
	 */
	public WizardNewField(SmartFish3DApplication application) {
		super("", new String[] { ID1, ID2, ID3 },
				new String[] { "Field name and path", "Setup channels",
						"Import channels images" });
		this.application = application;
	}

	/**
	 * Creates the panel for the given page id.
	 * 
	 * @param wizardController
	 *            org.netbeans.spi.wizard.WizardController
	 */
	protected JComponent createPanel(WizardController wizardController,
			String pageId, Map map) {
		// Page ids must match the ids given to the superclass constructor; any other id yields no
		// panel.
		if (pageId.equals(ID1)) {
			return new FieldNameAndPath(map, application);
		} else if (pageId.equals(ID2)) {
			return new FieldChannelsPanel(map, application);
		} else if (pageId.equals(ID3)) {
			return new FieldChannelImageImport(map);
		} else {
			System.err.println("Bad page id guy !");
			return null;
		}
	}

	/**
	 * Called when the user finishes the wizard sequence to compute the
	 * settings.
	 * 
	 * @param map
	 *            a map of the data input by the user
	 * @throws org.netbeans.spi.wizard.WizardException
	 *             rethrown from the wizard mechanism
	 */
	protected Object finish(Map map) throws WizardException {
		// Set before anything else so callers of isOk can tell a finished wizard from a cancelled
		// one, which leaves it false.
		ok = true;
		JOptionPane.showMessageDialog(jDialog,
				"Please, do not close opened image windows before end of import");
		// Reads the values the three pages stored under these keys, so renaming a key on a page
		// breaks the lookup here.
		fieldParentPath = (String) map.get("fieldParentPath");
		fieldName = (String) map.get("fieldName");
		configurationFilePath = (String) map.get("configurationFilePath");
		fishConfig = (FishConfig) map.get("fishConfig");
		// One slot per configured channel; the fishConfig entry must be present in the map or this
		// line throws, and a channel never imported leaves a null slot.
		imageList = new ImagePlus[fishConfig.getNbChannel()];
		for (int i = 0; i < fishConfig.getNbChannel(); i++) {
			imageList[i] = (ImagePlus) map.get("channel" + i);
		}
		return map;
	}

	public boolean isOk() {
		return ok;
	}

	public ImagePlus[] getImageList() {
		return imageList;
	}

	public String getFieldParentPath() {
		return fieldParentPath;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	public static WizardNewField show(SmartFish3DApplication application) {
		jDialog = new JDialog();
		// Document-modal, so setVisible below blocks until the dialog is disposed and show returns
		// only after finish or cancel.
		jDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		jDialog.setResizable(false);
		jDialog.setTitle("New Field ...");
		WizardNewField wizardNewField = new WizardNewField(application);
		Wizard wizard = wizardNewField.createWizard();
		// This instance is passed as the result receiver, so finished and cancelled below close
		// the dialog.
		WizardDisplayer.installInContainer(jDialog, null,
				wizard, null, null, wizardNewField);
		jDialog.pack();
		jDialog.setVisible(true);
		return wizardNewField;
	}

	public FishConfig getFishConfig() {
		return fishConfig;
	}

	public static void main(String args[]) {
		WizardNewField.show(null);
		System.out.println("fini");
	}

	/**
	 * Called if the user cancels the wizard sequence.
	 * 
	 * @param settings
	 *            the data that the user had input before cancelling
	 */
	public void cancelled(Map settings) {
		jDialog.dispose();
	}

	public void finished(Object wizardResult) {
		jDialog.dispose();
	}

}
