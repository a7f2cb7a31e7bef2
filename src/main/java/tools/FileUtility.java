package tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers: copying a file and reading a text resource from the classpath.
 */
public class FileUtility {
    /**
     * Copies src to dst, replacing dst if it exists.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // This fails if src does not exist.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the content of a classpath resource read as UTF-8 text, or "" if it is missing or
     * unreadable. Names starting with '/' are taken from the classpath root.
     */
    public static String readTextFromJar(String resourceName) {
        // A name without a leading '/' is resolved relative to this class's package, tools.
        try (InputStream in = FileUtility.class.getResourceAsStream(resourceName)) {
            if (in == null) {
                System.err.println("Resource not found: " + resourceName);
                // The caller cannot tell a missing resource from an empty one.
                return "";
            }
            // The whole resource is read into memory at once.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
