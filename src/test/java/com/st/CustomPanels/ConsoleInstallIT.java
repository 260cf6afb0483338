/*
 * Drives the console installer through a pseudo-terminal, waiting for each prompt with expect()
 * and answering with type(). It then checks the exit code, profile and preferences.
 * toConsentPanel() answers the welcome, install-path, confirmation and continue prompts in order,
 * and expect() searches only past its previous match, so the prompts must appear in that sequence.
 * finish() declines the last yes/no question and checks that the profile holds only a blank line
 * and the export. The options-file test runs without a terminal and checks that no profile or
 * preferences folder appears.
 */
package com.st.CustomPanels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Console installs, answered at each prompt as a user types, and an install from an -options file.
 */
class ConsoleInstallIT
{
	@TempDir
	Path dir;

	/**
	 * Answers the welcome and target panels, up to the consent panel.
	 */
	private InstallerRun toConsentPanel(List<String> jvmOptions) throws Exception
	{
		InstallerRun run = new InstallerRun(dir, true, jvmOptions, "-console");
		run.expect("Welcome to the installation of CustomPanels 1.0.0-A01!");
		run.expect("Press 1 to continue, 2 to quit, 3 to redisplay");
		// Answers end with a carriage return, as a terminal sends for Enter.
		run.type("1\r");
		run.expect("Select the installation path");
		run.type(run.installPath + "\r");
		run.expect("Enter O for OK, C to Cancel");
		run.type("O\r");
		// This second continue prompt comes after the path is accepted; expect() finds it only
		// past the earlier match at the welcome panel.
		run.expect("Press 1 to continue, 2 to quit, 3 to redisplay");
		run.type("1\r");
		return run;
	}

	private static void finish(InstallerRun run) throws Exception
	{
		run.expect("Enter Y for Yes, N for No");
		run.type("N\r");
		assertEquals(0, run.exitCode(), run.output());
		// Each test has a fresh temporary home with no .bashrc, so the profile holds only the
		// blank line and the export the installer appends.
		assertEquals(List.of("", run.exportLine()), Files.readAllLines(run.profile()));
	}

	@Test
	void consentRecordsTheKeysAndWritesTheExport() throws Exception
	{
		InstallerRun run = toConsentPanel(List.of());
		run.expect("Press Enter to continue, X to exit");
		run.type("\r");
		run.expect("Press anything to continue");
		// A single key without Enter is enough at this prompt.
		run.type("a");
		run.expect("Analytics service enabled");
		finish(run);
		assertEquals(Map.of(InstallerRun.ENABLE_KEY, "ENABLED", InstallerRun.DO_NOT_ASK_KEY, ""), run.preferences());
	}

	@Test
	void xAtTheNoticeStopsTheInstall() throws Exception
	{
		InstallerRun run = toConsentPanel(List.of());
		run.expect("Press Enter to continue, X to exit");
		run.type("X\r");
		run.expect("Installation stopped");
		// X at the notice ends the process with exit code 1 before the install step. The install
		// folder is never created and no preferences file is written, so preferences() is empty.
		assertEquals(1, run.exitCode(), run.output());
		assertFalse(Files.exists(run.installPath), run.output());
		assertEquals(Map.of(), run.preferences());
	}

	@Test
	void optOutRecordsTheDisableKeyWithoutAPrompt() throws Exception
	{
		InstallerRun run = toConsentPanel(List.of("-Ddisable_user_analytics"));
		run.expect("Analytics service disabled");
		finish(run);
		// This is checked after finish() so that the whole output is in. With the opt-out option,
		// the notice prompt is never printed.
		assertFalse(run.output().contains("Press Enter to continue, X to exit"), run.output());
		assertEquals(Map.of(InstallerRun.OPT_OUT_KEY, "ENABLED", InstallerRun.DO_NOT_ASK_KEY, ""), run.preferences());
	}

	@Test
	void optionsFileInstallsWithoutPreferencesOrExport() throws Exception
	{
		Path options = dir.resolve("install.properties");
		Files.writeString(options, "INSTALL_PATH=" + dir.resolve("my app") + "\n");
		InstallerRun run = new InstallerRun(dir, false, List.of(), "-options", options.toString());
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(Files.isRegularFile(run.installPath.resolve("bin/README.md")), run.output());
		assertFalse(Files.exists(run.profile()), run.output());
		// user.home is the run's home, so a .java folder there would mean the preferences store
		// was written.
		assertFalse(Files.exists(run.home.resolve(".java")), run.output());
	}
}
