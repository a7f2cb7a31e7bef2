// Stand-in for the wizard framework's WizardResultReceiver (the real library is not available):
// told when a displayed wizard is finished or cancelled.
package org.netbeans.api.wizard;

import java.util.Map;

public interface WizardResultReceiver
{
	void finished(Object wizardResult);

	void cancelled(Map settings);
}
