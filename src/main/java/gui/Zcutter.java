/*
 * Shows a modal dialog with two viewers on the same image stack, so the user can pick a first and
 * a last slice, then reports the choice. The right viewer is moved to the last slice. OK copies
 * both viewers' current slice numbers into zStart and zEnd, but only if start is not after end;
 * Cancel just records the choice. Because the dialog is application-modal, setVisible blocks until
 * one of these buttons disposes it, after which callers read getExitOption, getZStart and getZEnd.
 * The zoom buttons step both viewers together, and each viewer rebuild repacks the dialog.
 */
package gui;

import ij.ImagePlus;
import ij.ImageStack;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import model.PanelRebuiltEvent;

import msv.MSV;
import msv.PanelRebuiltListener;

public class Zcutter extends JDialog implements PanelRebuiltListener, ActionListener{
	
	public enum Choice{OK, CANCEL}
	
	/**
	 * Slice numbers are 1-based, as in ImageStack. They change only when OK is accepted, so a
	 * cancelled dialog still reports 1 and 1.
	 */
	private int zStart=1;
	private int zEnd=1;
	/**
	 * Current zoom level, starting at 1; every zoom call moves both viewers at once, so this one
	 * counter tracks them both.
	 */
	private int zoom=1;
	/**
	 * Stays null until OK or Cancel closes the dialog.
	 */
	private Choice choice;
	private MSV msvStart;
	private MSV msvEnd;
	private ImageStack imageStackSource;
	private JButton okButton, cancelButton,zoomPlus, zoomMoins;
	private static final String OK="ok";
	private static final String CANCEL="cancel";
	private static final String PREVIEW="preview";
	private static final String ZOOMPLUS="zoomplus";
	private static final String ZOOMMOINS="zoommoins";
	
	
	public Zcutter(final ImageStack imageStack){
		imageStackSource=imageStack;
		
		setTitle ("Slice cutter");
		msvStart=new MSV();
		
		msvStart.setTargetPanesVisible(false);
		msvStart.setHeadPanesVisible(false);
		msvStart.setFootPanesVisible(true);
		msvStart.setToolbarVisible(false);
		msvStart.addPanelRebuiltListener(this);
		msvStart.addImageStack(imageStackSource,0,0,"Start");
		msvStart.setCheckBoxVisible(false);
		msvStart.getPanel().setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		msvEnd=new MSV();
		
		msvEnd.setTargetPanesVisible(false);
		msvEnd.setHeadPanesVisible(false);
		msvEnd.setFootPanesVisible(true);
		msvEnd.setToolbarVisible(false);
		msvEnd.addPanelRebuiltListener(this);
		msvEnd.addImageStack(imageStackSource,0,0,"Result");
		msvEnd.setCheckBoxVisible(false);
		msvEnd.getPanel().setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Moves the end viewer to the last slice, so the end of the range defaults to the end of
		// the stack.
		msvEnd.changeSlice(imageStackSource.getSize());
		
		// Closing from the title bar is blocked and only shows a reminder, so the dialog ends only
		// through OK or Cancel, either of which sets choice.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent we) {
				JOptionPane.showMessageDialog(null,"Please use Ok or Cancel button");
			}
		});
		
		setModalityType(ModalityType.APPLICATION_MODAL);
		
		setLocationRelativeTo(null);
		
		JPanel sourcePanel= new JPanel(new BorderLayout());
		JLabel labSource=new JLabel("Select start");
		
		labSource.setHorizontalAlignment(JLabel.CENTER);
		sourcePanel.add(labSource,BorderLayout.NORTH);
		sourcePanel.add(msvStart.getPanel(),BorderLayout.CENTER);

		JPanel editedPanel= new JPanel(new BorderLayout());
		JLabel labResult=new JLabel("Select end");
		labResult.setHorizontalAlignment(JLabel.CENTER);
		editedPanel.add(labResult,BorderLayout.NORTH);
		editedPanel.add(msvEnd.getPanel(),BorderLayout.CENTER);
		
		add(sourcePanel,BorderLayout.WEST);
		add(editedPanel,BorderLayout.EAST);

		okButton=new JButton("OK");
		cancelButton=new JButton("Cancel");
		// getResource with a relative name looks the icons up relative to this class's package.
		zoomMoins=new JButton(new ImageIcon(getClass().getResource("images/zoomout.png")));
		zoomPlus=new JButton(new ImageIcon(getClass().getResource("images/zoomin.png")));
		zoomMoins.setToolTipText("Zoom out");
		zoomPlus.setToolTipText("Zoom in");
		zoomMoins.setFont(zoomMoins.getFont().deriveFont(10f));
		zoomPlus.setFont(zoomPlus.getFont().deriveFont(10f));
		okButton.setActionCommand(OK);
		cancelButton.setActionCommand(CANCEL);
		zoomMoins.setActionCommand(ZOOMMOINS);
		zoomPlus.setActionCommand(ZOOMPLUS);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		zoomMoins.addActionListener(this);
		zoomPlus.addActionListener(this);
		// Zoom out starts disabled because zoom starts at its lowest level, 1.
		zoomMoins.setEnabled(false);
		JPanel buttonPane=new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 5,5));
        buttonPane.add(zoomMoins);
        buttonPane.add(zoomPlus);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));

        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(okButton);
        add(buttonPane,BorderLayout.SOUTH);

	}
	
	
	/**
	 * Copies slices start to end inclusive (1-based) into a new stack with the source's width,
	 * height and colour model. Each processor is duplicated, so edits to the result leave the
	 * source untouched. Example: a 10-slice stack with start 3 and end 5 yields 3 slices; a start
	 * greater than end adds no slices.
	 */
	private ImageStack getEditedStack(ImageStack source, int start, int end){
		ImageStack res;
		res=new ImageStack(source.getWidth(),source.getHeight(),source.getColorModel());
		
		for (int i=1;i<=source.getSize();i++){
			if ((i>=start)&&(i<=end)){
				res.addSlice("", source.getProcessor(i).duplicate());
			}
		}
		
		return res;
	}
	
	public static void main(String[] args) {
		// Loads a stack from a fixed file, blocks in setVisible until OK or Cancel, then prints
		// the choice and the range.
		ImagePlus imagePlus=new ImagePlus("C:\\Documents and Settings\\sampleuser\\Bureau\\N381-01\\cell\\2\\Nucleus.tif");
		Zcutter zlimitPicker=new Zcutter(imagePlus.getStack());
		zlimitPicker.pack();
		zlimitPicker.setVisible(true);
		System.out.println(zlimitPicker.getExitOption());
		System.out.println(zlimitPicker.getZStart());
		System.out.println(zlimitPicker.getZEnd());
		System.out.println("Fini!");
	}


	
	public void panelRebuilt(final PanelRebuiltEvent event) {

		// Repacks so the dialog's size follows a viewer panel that was rebuilt.
		this.pack();
		
	}


	public void actionPerformed(final ActionEvent e) {
		String cmd=e.getActionCommand();
		if (cmd.equals(OK)){
			// Slice numbers are copied only once the pair is valid, so zStart and zEnd never hold
			// a rejected pair; after a rejection the dialog stays open for another try.
			if (IsValuesOK()){
				choice=Choice.OK;
				zStart=msvStart.getNslice();
				zEnd=msvEnd.getNslice();
				dispose();
			}else{
				JOptionPane.showMessageDialog(null, "Start slice <= end slice", "Invalid values",
				JOptionPane.WARNING_MESSAGE);
			}
		
		}else if (cmd.equals(CANCEL)){
			choice=Choice.CANCEL;
			dispose();
				
		}else if(cmd.equals(PREVIEW)){
			ImagePlus imagePlus=new ImagePlus("Slice cutter preview", getEditedStack(imageStackSource, zStart, zEnd));
			imagePlus.show();
        } else if (cmd.equals(ZOOMMOINS)) {
			// Zoom out does nothing at level 1, and its button is disabled once level 1 is
			// reached, so the counter never drops below 1. Example: two zoom-ins give 3, and two
			// zoom-outs return to 1 and disable the button.
			if (zoom > 1) {
				zoom--;
				msvStart.zoomOut(0, 0, 1);
				msvEnd.zoomOut(0, 0, 1);
				}
			if (zoom == 1) {
				zoomMoins.setEnabled(false);
				}
			} else if (cmd.equals(ZOOMPLUS)) {
			// After any zoom-in there is room to zoom back out, so zoom out is enabled.
			zoomMoins.setEnabled(true);
			zoom++;
			msvStart.zoomIn(0, 0, 1);
			msvEnd.zoomIn(0, 0, 1);
			}
		

	}
	
	public int getZStart(){
		return zStart;
		
	}
	
	public int getZEnd(){
		return zEnd;
		
	}
	
	private boolean IsValuesOK(){
		// Equal values are accepted, which selects a single slice.
		if (msvStart.getNslice()<=msvEnd.getNslice()){
			return true;
		}else{
			return false;
		}
	}
	
	public Choice getExitOption(){
		return choice;
	}
	

}
