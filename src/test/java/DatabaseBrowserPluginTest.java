/*
 * Checks the DatabaseBrowser plug-in against the preferences node of FileUserPreferences. With the
 * node cleared, no visible DatabaseView appears; once a test database's settings are written,
 * exactly one does. The node is exported before the test and restored afterwards, so the user's
 * preferences end up as they were found.
 */
import static org.junit.Assert.assertEquals;

import fish.FileUserPreferences;
import fish.TestDatabase;

import gui.database.DatabaseView;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job P5: the DatabaseBrowser plug-in, run as the Plugins menu runs it, opens the browser on the
 * database set in the preferences, and nothing when none is set.
 */
public class DatabaseBrowserPluginTest
{
	private static List<Frame> browsers()
	{
		List<Frame> found = new ArrayList<Frame>();
		// Frame.getFrames lists every frame of the application, so only the visible DatabaseView
		// instances are kept.
		for (Frame frame : Frame.getFrames())
		{
			if (frame instanceof DatabaseView && frame.isVisible())
			{
				found.add(frame);
			}
		}
		return found;
	}

	@Test
	public void opensTheBrowserOnTheDatabaseOfThePreferences() throws Exception
	{
		Preferences node = Preferences.userNodeForPackage(FileUserPreferences.class);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		node.exportNode(saved);
		TestDatabase database = new TestDatabase(true);
		try
		{
			node.clear();
			new DatabaseBrowser().run("");
			assertEquals("no database set", 0, browsers().size());

			FileUserPreferences preferences = new FileUserPreferences();
			database.use(preferences);
			preferences.writeDatabaseSettings();
			new DatabaseBrowser().run("");
			List<Frame> opened = browsers();
			assertEquals(1, opened.size());
			SwingUtilities.invokeAndWait(() -> opened.get(0).dispose());
		}
		finally
		{
			node.clear();
			// Clearing first and then importing the saved bytes removes any keys the test wrote
			// and brings back the original ones.
			Preferences.importPreferences(new ByteArrayInputStream(saved.toByteArray()));
			database.drop();
		}
	}
}
