package gui;

import fish.Tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Panel drawing an image scaled to fit, keeping its aspect ratio. The full-size image can be shown
 * in a separate scrollable window.
 */
public class Picture extends JPanel
{
	private static final long serialVersionUID = 1L;

	private Image image;

	/**
	 * @param path image file read through ImageJ; a missing file gives an empty picture
	 */
	public Picture(String path)
	{
		// A null path gives an empty picture.
		image = (path == null) ? null : Tools.getImageFromFile(path);
	}

	/**
	 * Replaces the image (null clears it) and repaints; may be called from any thread.
	 */
	public void setImage(Image image)
	{
		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Read once into a local, since setImage may replace the field from another thread during
		// painting.
		Image img = image;
		if (img == null)
		{
			return;
		}
		// AWT returns -1 until the size is known; with this panel as observer it repaints once
		// loaded.
		int iw = img.getWidth(this);
		int ih = img.getHeight(this);
		if (iw <= 0 || ih <= 0)
		{
			return;
		}
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		// The smaller ratio fits both sides and may scale up: a 400x200 image in 100x100 gives
		// scale 0.25, draws 100x50 and centres it 25 pixels down.
		double scale = Math.min((double) w / iw, (double) h / ih);
		int dw = (int) Math.round(iw * scale);
		int dh = (int) Math.round(ih * scale);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, in.left + (w - dw) / 2, in.top + (h - dh) / 2, dw, dh, this);
	}

	/**
	 * Opens the image at full size in a scrollable window, centred on the parent (which may be
	 * null).
	 */
	public void showPicture(Component parent)
	{
		if (image == null)
		{
			return;
		}
		Window owner = (parent instanceof Window) ? (Window) parent : (parent == null ? null : SwingUtilities.getWindowAncestor(parent));
		JDialog dialog = new JDialog(owner, "Picture");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(new JScrollPane(new JLabel(new ImageIcon(image))));
		dialog.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window is capped at 90% of the screen, for example 1728 on a 1920-wide screen; the
		// scroll pane shows the rest.
		dialog.setSize(Math.min(dialog.getWidth(), screen.width * 9 / 10), Math.min(dialog.getHeight(), screen.height * 9 / 10));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
