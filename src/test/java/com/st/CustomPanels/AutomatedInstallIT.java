/*
 * Runs the built installer headlessly from a generated auto-install.xml and checks the installed
 * file, the rewritten shell profile and the recorded analytics preferences. Both tests go through
 * install(). It writes the script and a profile holding an earlier export, starts an InstallerRun
 * without a terminal, and asserts the common results. Each test then checks its own output lines
 * and preference keys.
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
 * Automated installs from an auto-install.xml, through both panels' automation helpers.
 */
class AutomatedInstallIT
{
	@TempDir
	Path dir;

	private InstallerRun install(List<String> jvmOptions) throws Exception
	{
		// The installpath contains a space ("my app") and matches InstallerRun.installPath, so
		// run.installPath and exportLine() point at this same folder.
		Path script = dir.resolve("auto-install.xml");
		Files.writeString(script, "<AutomatedInstallation langpack=\"eng\">\n"
				+ "<com.st.CustomPanels.CheckedHelloPorgrammerPanel id=\"hello\"/>\n"
				+ "<com.izforge.izpack.panels.target.TargetPanel id=\"target\">"
				+ "<installpath>" + dir.resolve("my app") + "</installpath></com.izforge.izpack.panels.target.TargetPanel>\n"
				+ "<com.st.CustomPanels.AnalyticsPanel id=\"analytics\"/>\n"
				+ "<com.izforge.izpack.panels.install.InstallPanel id=\"install\"/>\n"
				+ "<com.izforge.izpack.panels.finish.FinishPanel id=\"finish\"/>\n"
				+ "</AutomatedInstallation>\n");
		// This seeds the same home folder that InstallerRun then creates again, which
		// createDirectories allows on an existing folder.
		Files.createDirectories(dir.resolve("home"));
		Files.writeString(dir.resolve("home/.bashrc"), "alias ll='ls -l'\nexport STM32_PRG_PATH=/old/bin\n");
		InstallerRun run = new InstallerRun(dir, false, jvmOptions, script.toString());
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(Files.isRegularFile(run.installPath.resolve("bin/README.md")), run.output());
		// The earlier export is gone, the other lines stay, and the new export ends the profile.
		List<String> profile = Files.readAllLines(run.profile());
		// Only one blank line separates the kept alias from the appended export.
		assertEquals(List.of("alias ll='ls -l'", "", run.exportLine()), profile);
		return run;
	}

	@Test
	void recordsConsentAndReplacesTheExport() throws Exception
	{
		InstallerRun run = install(List.of());
		assertTrue(run.output().contains("Analytics service enabled"), run.output());
		// After consent, the enable key holds ENABLED and the do-not-ask key holds an empty value,
		// as read back from the throw-away home's prefs file.
		assertEquals(Map.of(InstallerRun.ENABLE_KEY, "ENABLED", InstallerRun.DO_NOT_ASK_KEY, ""), run.preferences());
	}

	@Test
	void optOutRecordsTheDisableKeyAndStillWritesTheExport() throws Exception
	{
		// The option is placed before -jar, so it becomes a system property of the installer JVM.
		// It leads to the opt-out key being stored instead of the enable key.
		InstallerRun run = install(List.of("-Ddisable_user_analytics"));
		assertTrue(run.output().contains("Analytics service disabled"), run.output());
		assertFalse(run.output().contains("Analytics service enabled"), run.output());
		assertEquals(Map.of(InstallerRun.OPT_OUT_KEY, "ENABLED", InstallerRun.DO_NOT_ASK_KEY, ""), run.preferences());
	}
}
