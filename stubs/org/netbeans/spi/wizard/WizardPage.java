// Stand-in for the wizard framework's WizardPage (the real library is not available): a panel
// shown as one wizard step. The wizard calls validateContents when the page is shown, whenever one
// of its controls changes, and before Next / Finish; a non-null answer becomes the page's problem,
// which blocks Next and Finish. allowNext / allowFinish are asked when those buttons are pressed.
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.util.Map;

import javax.swing.JPanel;

public class WizardPage extends JPanel
{
	private final String description;
	String problem;
	WizardController controller;

	public WizardPage()
	{
		this(null);
	}

	public WizardPage(String description)
	{
		this.description = description;
	}

	/** Text shown as the page's title, or null for the provider's step description. */
	public String getDescription()
	{
		return description;
	}

	/** Returns the problem text for the page's current contents, or null if they are valid. */
	protected String validateContents(Component component, Object event)
	{
		return null;
	}

	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard)
	{
		return WizardPanelNavResult.PROCEED;
	}

	public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard)
	{
		return WizardPanelNavResult.PROCEED;
	}

	/** Shows problem in the wizard and blocks Next and Finish while it is non-null. */
	protected void setProblem(String problem)
	{
		this.problem = problem;
		if (controller != null)
		{
			controller.setProblem(problem);
		}
	}
}
