// Stand-in for the wizard framework's WizardPanelProvider (the real library is not available):
// names the steps, builds each step's panel on demand and computes the result on Finish.
package org.netbeans.spi.wizard;

import java.util.Map;

import javax.swing.JComponent;

public abstract class WizardPanelProvider
{
	final String[] steps;
	final String[] descriptions;

	/**
	 * The title is dropped here, unlike the library, which shows it as the wizard's title.
	 */
	protected WizardPanelProvider(String title, String[] steps, String[] descriptions)
	{
		this.steps = steps;
		this.descriptions = descriptions;
	}

	/** Builds the panel of step id; settings is the wizard's shared settings map. */
	protected abstract JComponent createPanel(WizardController controller, String id, Map settings);

	/** Called on Finish with the settings map; the returned object goes to the result receiver. */
	protected Object finish(Map settings) throws WizardException
	{
		return settings;
	}

	public final Wizard createWizard()
	{
		return new Wizard(this);
	}
}
