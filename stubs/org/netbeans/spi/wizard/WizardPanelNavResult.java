// Stand-in for the wizard framework's WizardPanelNavResult (the real library is not available):
// the answer of a page's allowNext / allowFinish, either go on or stay on the page.
package org.netbeans.spi.wizard;

public final class WizardPanelNavResult
{
	public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();
	public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

	private WizardPanelNavResult()
	{
	}
}
