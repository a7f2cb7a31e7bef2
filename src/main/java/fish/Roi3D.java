package fish;

import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One ImageJ ROI per slice (null for a slice without ROI), saved as a .r3d file: a zip holding
 * "roi3d.txt" (the line "length=N") and one entry "NNNN.roi" per non-null slice, in ImageJ's .roi
 * format.
 */
public class Roi3D
{
	private static final String HEADER_ENTRY = "roi3d.txt";

	private Roi[] roiArray;

	public Roi3D(Roi[] roiArray)
	{
		this.roiArray = roiArray;
	}

	public Roi[] getRoiArray()
	{
		return roiArray;
	}

	/**
	 * Writes the ROIs to path, replacing any file there.
	 */
	public void save(String path)
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path)))
		{
			// A null array is saved as length 0.
			int length = roiArray == null ? 0 : roiArray.length;
			zip.putNextEntry(new ZipEntry(HEADER_ENTRY));
			// The length is stored even when trailing slices are null, so load restores the full
			// slice count.
			zip.write(("length=" + length + "\n").getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
			for (int i = 0; i < length; i++)
			{
				if (roiArray[i] != null)
				{
					// Slice index padded to 4 digits, for example slice 7 becomes "0007.roi". load
					// parses the number back.
					zip.putNextEntry(new ZipEntry(String.format("%04d.roi", i)));
					zip.write(RoiEncoder.saveAsByteArray(roiArray[i]));
					zip.closeEntry();
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Cannot save 3D ROI " + path + ": " + e);
		}
	}

	/**
	 * Reads a .r3d file. Never null: on error the returned instance holds a null array.
	 */
	public static Roi3D load(String path)
	{
		Roi[] rois = null;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path)))
		{
			Roi[] read = null;
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				byte[] bytes = zip.readAllBytes();
				String name = entry.getName();
				if (name.equals(HEADER_ENTRY))
				{
					String text = new String(bytes, StandardCharsets.US_ASCII).trim();
					// The header must come before the .roi entries, which are skipped until it is
					// seen. save writes it first.
					read = new Roi[Integer.parseInt(text.substring(text.indexOf('=') + 1).trim())];
				}
				else if (name.endsWith(".roi") && read != null)
				{
					// A non-numeric name or an index past the length throws, and the whole load
					// then yields null.
					read[Integer.parseInt(name.substring(0, name.length() - 4))] = new RoiDecoder(bytes, name).getRoi();
				}
			}
			// Assigned only after every entry is read, so a partly read file never returns a
			// partial array.
			rois = read;
		}
		catch (IOException | RuntimeException e)
		{
			System.err.println("Cannot load 3D ROI " + path + ": " + e);
		}
		return new Roi3D(rois);
	}
}
