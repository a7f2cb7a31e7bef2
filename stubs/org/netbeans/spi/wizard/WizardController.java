// Stand-in for the wizard framework's WizardController (the real library is not available):
// handed to WizardPanelProvider.createPanel; setting a problem blocks Next and Finish on that step.
package org.netbeans.spi.wizard;

public interface WizardController
{
	/**
	 * Only setProblem is declared here; the library's interface also declares
	 * setForwardNavigationMode and setBusy.
	 */
	void setProblem(String problem);
}
