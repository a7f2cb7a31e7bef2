/*
 * Times a 3D median filter with parameters 4, 4, 4 on a stack read from a fixed file, shows the
 * filtered stack and prints the elapsed time.
 */
package test;

import ij.ImagePlus;

import u759.image3d.IntImage3D;
import u759.utils.Chrono;

public class Perfomance {

	public Perfomance() {
		Chrono ch = new Chrono();
		ch.start();
		ImagePlus imp = new ImagePlus(
				"C:\\Documents and Settings\\someuser\\Bureau\\Nucleus.tif");

		IntImage3D img = new IntImage3D(imp.getStack(), null);
		IntImage3D imgOut = img.medianFilter(4, 4, 4);
		ImagePlus imp2 = new ImagePlus("", imgOut.getStack());
		imp2.show();
		ch.stop();
		System.out.println("temps : "+ch.delayString());
	}

	public static void main(String[] args) {
		new Perfomance();
	}
}
