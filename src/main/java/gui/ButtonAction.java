package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * The Class ButtonAction, an action holding a button's text, icon, tooltip and enabled state.
 */
@SuppressWarnings("serial")
public class ButtonAction extends AbstractAction { 
	

	/**
	 * Instantiates a new button action.
	 *
	 * @param text the text
	 * @param icon the icon
	 * @param enable the enable
	 */
	public ButtonAction(String text, 
            Icon icon,
            boolean enable) { 
		// Name and icon go to AbstractAction; the same text is reused as the tooltip so button and
		// hint always agree.
		super(text, icon); 
		setEnabled(enable); 
		putValue(SHORT_DESCRIPTION, text); 
	} 


	public void actionPerformed(ActionEvent e) { 
		// This action only carries display state; a button built from it has to get its behaviour
		// from another listener.
		throw new UnsupportedOperationException();
		
	} 
	
}
