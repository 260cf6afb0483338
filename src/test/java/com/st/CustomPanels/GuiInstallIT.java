/*
 * Starts the GUI installer inside the test JVM through IzPack's GUIInstallerContainer and drives
 * it through its Navigator on the Swing event thread. launch() sets the install path, selects the
 * English locale and shows the frame, which close() disposes after each test. find() walks the
 * component tree to reach the custom panels and their check box. The consent test empties the real
 * user.home profile and preferences node first. It then moves past the welcome and target panels
 * and checks the export line and how the check box gates Next. Finally it checks that Next with
 * the box unticked raises the quit confirmation.
 */
package com.st.CustomPanels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.installer.container.impl.GUIInstallerContainer;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.DefaultNavigator;
import com.izforge.izpack.installer.gui.InstallerController;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.Navigator;
import com.izforge.izpack.installer.language.LanguageDialog;

/**
 * The GUI installer, started in this JVM from the built installer's resources as IzPack starts it,
 * on a display. The failsafe configuration points user.home at a folder under target.
 */
class GuiInstallIT
{
	@TempDir
	Path dir;

	private GUIInstallData installData;
	private InstallerFrame frame;

	private Navigator launch() throws Exception
	{
		GUIInstallerContainer installer = new GUIInstallerContainer();
		com.izforge.izpack.api.container.Container container = installer.getComponent(com.izforge.izpack.api.container.Container.class);
		installData = installer.getComponent(GUIInstallData.class);
		// The path is set before the installation is built, so the export written later ends in
		// "my app/bin" under the temporary folder.
		installData.setInstallPath(dir.resolve("my app").toString());
		// Locale selection touches Swing, so it runs on the event thread, and invokeAndWait makes
		// it finish before the installation is built.
		SwingUtilities.invokeAndWait(() -> container.getComponent(LanguageDialog.class).propagateLocale("eng"));
		container.getComponent(InstallerController.class).buildInstallation().launchInstallation();
		frame = container.getComponent(InstallerFrame.class);
		return frame.getNavigator();
	}

	@AfterEach
	void close() throws Exception
	{
		// Disposing leaves the frame not showing, and the quit loop skips windows that are not
		// showing before it searches them.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Depth-first search that checks a component before its children and returns the first
	 * instance of the type, or null when none is found.
	 */
	private static <T> T find(Component component, Class<T> type)
	{
		if (type.isInstance(component))
		{
			return type.cast(component);
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				T found = find(child, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void welcomePanelSetsTheUninstallNameAndLeavesNextOpen() throws Exception
	{
		Navigator navigator = launch();
		assertTrue(find(frame, CheckedHelloPorgrammerPanel.class).isShowing());
		// Once the welcome panel is shown, the UNINSTALL_NAME variable already holds the panel's
		// uninstall name.
		assertEquals(CheckedHelloPorgrammerPanel.UNINSTALL_NAME, installData.getVariable("UNINSTALL_NAME"));
		assertTrue(navigator.isNextEnabled());
	}

	@Test
	void consentPanelWritesTheExportAndGatesNext() throws Exception
	{
		Path profile = Paths.get(System.getProperty("user.home"), ".bashrc");
		// The GUI run uses this JVM's user.home, so the profile and the preferences node are
		// emptied first. The assertions below then start from nothing.
		Files.deleteIfExists(profile);
		Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
		preferences.clear();

		Navigator navigator = launch();
		// The target panel's own check is skipped: it asks to create the folder.
		SwingUtilities.invokeAndWait(() -> {
			// The first next() leaves the welcome panel. next(false) is the DefaultNavigator form
			// that moves on from the target panel, and both run in one event-thread call.
			navigator.next();
			((DefaultNavigator) navigator).next(false);
		});
		AnalyticsPanel panel = find(frame, AnalyticsPanel.class);
		assertTrue(panel.isShowing());
		// The export is written when the consent panel is reached, before the box is ticked. The
		// profile was deleted above, so only a blank line precedes the export.
		assertEquals(List.of("", "export STM32_PRG_PATH='" + dir.resolve("my app") + "/bin'"), Files.readAllLines(profile));
		assertFalse(navigator.isNextEnabled());

		JCheckBox box = find(panel, JCheckBox.class);
		SwingUtilities.invokeAndWait(box::doClick);
		// One tick writes both keys and enables Next.
		assertEquals("ENABLED", preferences.get(InstallerRun.ENABLE_KEY, null));
		assertEquals("", preferences.get(InstallerRun.DO_NOT_ASK_KEY, null));
		assertTrue(navigator.isNextEnabled());

		// Next with the box unticked quits, which asks for confirmation before the install is done.
		SwingUtilities.invokeAndWait(box::doClick);
		assertFalse(navigator.isNextEnabled());
		// This uses invokeLater because the quit confirmation is a modal dialog that blocks the
		// event-thread call until it is answered, and the test thread must stay free to find and
		// answer it.
		SwingUtilities.invokeLater(navigator::next);
		// The expected text is the langpack message with its variables substituted, as the dialog
		// shows it.
		String quitMessage = installData.getVariables().replace(installData.getMessages().get("installer.quit.message"));
		// Polls every 50 ms for up to 30 seconds (30_000_000_000 ns).
		for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(50))
		{
			for (Window window : Window.getWindows())
			{
				JOptionPane question = window.isShowing() ? find(window, JOptionPane.class) : null;
				if (question != null && quitMessage.equals(question.getMessage()))
				{
					// NO_OPTION declines quitting, which leaves the frame for close() to dispose.
					// The test passes as soon as the question is seen.
					SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.NO_OPTION));
					return;
				}
			}
		}
		fail("Next with the box unticked did not quit");
	}
}
