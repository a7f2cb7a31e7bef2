package tools;

import gui.NucleusTree;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class MiscFactory {
    /**
     * All cached values are built lazily on first use and shared by every caller afterwards.
     */
    private static ResourceBundle messages = null;
    private static Properties fish3dProperties = null;
    private static NumberFormat numberFormat1Digit = null;
    private static NumberFormat numberFormat2Digit = null;
    private static NumberFormat numberFormat3Digit = null;
    private static NumberFormat usNumberFormat = null;
    private static Blinker blinker = null;
    private static AnimatedIcon busyIcon;
    
    /**
     * Returns the application's resource bundle for the default locale
     */
    public static ResourceBundle getRessourceBundle() {
        if (messages == null) {
            messages = ResourceBundle.getBundle("i18n/Fish3D_Bundle");
        }
        return messages;
    }
    
    /**
     * Gets the properties of the project nemo.
     */
    public static Properties getFish3DProperties() {
        if (fish3dProperties == null) {
            fish3dProperties = new Properties();
            // The file is read from the classpath root; a failed load still leaves an empty,
            // cached Properties object.
            InputStream inProp = MiscFactory.class.getClassLoader().getResourceAsStream("nemo.properties");
            try {
                fish3dProperties.load(inProp);
                inProp.close();
            } catch (IOException e) {
                e.printStackTrace();
                IJ.showMessage("error while getting fish3d properties file");
            }
        }
        return fish3dProperties;
    }
    
    /**
     * Returns a number format able to display a double with 1 digit.
     */
    public static NumberFormat NumberFormat1Digit() {
        if (numberFormat1Digit == null) {
            // Uses the default locale, so the decimal separator and grouping follow the user's
            // settings; callers share and may reconfigure this one instance.
            numberFormat1Digit = NumberFormat.getInstance();
            numberFormat1Digit.setMaximumFractionDigits(1);
        }
        return numberFormat1Digit;
    }
    
    /**
     * Returns a number format able to display a double with 2 digits.
     */
    public static NumberFormat NumberFormat2Digit() {
        if (numberFormat2Digit == null) {
            numberFormat2Digit = NumberFormat.getInstance();
            numberFormat2Digit.setMaximumFractionDigits(2);
        }
        return numberFormat2Digit;
    } 
    
    /**
     * Returns a number format able to display a double with 3 digits.
     */    
    public static NumberFormat NumberFormat3Digit() {
        if (numberFormat3Digit == null) {
            numberFormat3Digit = NumberFormat.getInstance();
            numberFormat3Digit.setMaximumFractionDigits(3);
        }
        return numberFormat3Digit;
    }

      /**
     * Returns a US number format without grouping and with up to 15 fraction digits.
     */
    public static NumberFormat USNumberFormat() {
        if (usNumberFormat == null) {
            // Locale.US fixes '.' as the decimal separator and no grouping, so output is stable
            // regardless of user locale.
            usNumberFormat = NumberFormat.getNumberInstance(Locale.US);
            usNumberFormat.setGroupingUsed(false);
            // accept as many digits as possible.
            usNumberFormat.setMaximumFractionDigits(15);
        }
        return usNumberFormat;
    }
    
    public static Blinker getBlinker() {
        if (blinker == null)
        {
            // Created and started once with a one-second period; later callers just add components
            // to the running timer.
            blinker = new Blinker(1000);
            blinker.start();
        }
        
        return blinker;
    }

    public static AnimatedIcon getBusyIcon() {
        if (busyIcon == null)
        {
            busyIcon = new AnimatedIcon(createImageIcon("images/processing.gif"));
        }
        return busyIcon;
    }

    /**
     * Returns the number of subdirectories of a given directory
     * @param directoryPath, the path of the directory
     */
    public static int subDirCount(String directoryPath) {
        File ParentDir = new File(directoryPath);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        // listFiles returns null when the path is not a readable directory, which counts none.
        File[] files = ParentDir.listFiles(fileFilter);
        return files == null ? 0 : files.length;
    }

    public static File[] subDirList(String directoryPath) {
        File ParentDir = new File(directoryPath);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        // Returns null, not an empty array, when the path is not a readable directory.
        File[] files = ParentDir.listFiles(fileFilter);
        return files;
    }
    
    
    public static ImageIcon createImageIcon(String path) {
        // The path is resolved relative to the renderer class's package unless it starts with '/'.
        URL imgURL = NucleusTree.NucleusTreeCellRenderer.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            // Callers receive null when the resource is missing, so they must check before using
            // the icon.
            return null;
        }
    }
    
}
