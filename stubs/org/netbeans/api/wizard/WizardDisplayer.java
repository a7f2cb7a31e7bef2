// Stand-in for the wizard framework's WizardDisplayer (the real library is not available):
// puts a wizard's view (steps, page, problem line, Back / Next / Finish / Cancel) into a container.
package org.netbeans.api.wizard;

import java.awt.Container;
import java.util.Map;

import javax.swing.Action;

import org.netbeans.spi.wizard.Wizard;

public final class WizardDisplayer
{
	private WizardDisplayer()
	{
	}

	/** helpAction is ignored; initialProperties (may be null) seed the settings map. */
	public static void installInContainer(Container container, Object layoutConstraint, Wizard wizard,
			Action helpAction, Map initialProperties, WizardResultReceiver receiver)
	{
		container.add(wizard.createView(initialProperties, receiver), layoutConstraint);
	}
}
