/*
 * Starts the packaged installer jar as a separate java process with user.home pointed at a test
 * folder, and lets tests read its output, type into it and inspect what it leaves behind. A daemon
 * thread copies the merged stdout and stderr into a shared buffer. expect() scans that buffer
 * forward from the end of its last match, so calls must follow the order in which text is printed.
 * exitCode() waits for the end, while profile(), preferences() and exportLine() name the files and
 * line the installer writes under that home.
 */
package com.st.CustomPanels;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The built installer run as a user runs it, in its own JVM with a throw-away home folder, which
 * holds the shell profile and the preferences store.
 */
final class InstallerRun
{
	static final String ENABLE_KEY = "isEnableSTM32CUBEPRG1.0.0";
	static final String DO_NOT_ASK_KEY = "DO_NOT_ASK_ME_AGAINSTM32CUBEPRG1.0.0";
	static final String OPT_OUT_KEY = "isDisableStm32cubeprgCliAnalytics";

	/**
	 * The path is resolved against the test JVM's working directory.
	 */
	private static final Path JAR = Paths.get("target", "custom-panels-installer.jar").toAbsolutePath();
	/**
	 * Captures the key and value of each entry line in the Java preferences XML file.
	 */
	private static final Pattern ENTRY = Pattern.compile("<entry key=\"([^\"]*)\" value=\"([^\"]*)\"/>");

	final Path home;
	final Path installPath;
	private final Process process;
	/**
	 * A StringBuffer is used because the reader thread appends while the test thread searches.
	 */
	private final StringBuffer output = new StringBuffer();
	/**
	 * Index just past the last text that expect() matched.
	 */
	private int seen;

	/**
	 * Starts the installer. With a terminal it runs under script(1), since the console installer
	 * reads its answers from a terminal.
	 */
	InstallerRun(Path dir, boolean terminal, List<String> jvmOptions, String... args) throws IOException
	{
		home = Files.createDirectories(dir.resolve("home"));
		installPath = dir.resolve("my app");
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// This comes before -jar, so the installer and its preferences store use the test home.
		command.add("-Duser.home=" + home);
		command.addAll(jvmOptions);
		command.add("-jar");
		command.add(JAR.toString());
		command.addAll(List.of(args));
		if (terminal)
		{
			// script -q -f -e -c runs the joined command under a pseudo-terminal, flushing output
			// and returning the child's exit code, with its transcript sent to /dev/null. Each
			// argument is single-quoted so that the space in "my app" survives the shell.
			command = List.of("script", "-qfec", "'" + String.join("' '", command) + "'", "/dev/null");
		}
		// stderr is merged so that expect() and failure messages see both streams.
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
			{
				for (int c = in.read(); c != -1; c = in.read())
				{
					// Characters are appended as read, so prompts without a trailing newline
					// appear at once.
					output.append((char) c);
				}
			}
			catch (IOException e)
			{
				output.append(e);
			}
		});
		// As a daemon, the reader thread cannot keep the test JVM alive if the installer hangs.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits for the text to be printed after what was expected before.
	 */
	void expect(String text) throws InterruptedException
	{
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end; Thread.sleep(50))
		{
			// Example: with seen at 120, a 20-character text found at 140 moves seen to 160. A
			// later expect() of the same text then needs a new copy printed after 160.
			int at = output.indexOf(text, seen);
			if (at >= 0)
			{
				seen = at + text.length();
				return;
			}
		}
		fail("\"" + text + "\" was not printed:\n" + output);
	}

	void type(String keys) throws IOException
	{
		// Writes to the process's standard input, and the flush passes the keys on at once.
		process.getOutputStream().write(keys.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
	}

	int exitCode() throws InterruptedException
	{
		// Waits up to 60 seconds. On timeout the process is killed and the test fails with all
		// output so far.
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			fail("the installer did not end:\n" + output);
		}
		return process.exitValue();
	}

	String output()
	{
		return output.toString();
	}

	Map<String, String> preferences() throws IOException
	{
		Map<String, String> entries = new HashMap<>();
		Path file = home.resolve(".java/.userPrefs/com/st/library/analyticscore/prefs.xml");
		// A missing prefs file yields an empty map, which the stop test expects.
		if (Files.exists(file))
		{
			Matcher entry = ENTRY.matcher(Files.readString(file));
			while (entry.find())
			{
				entries.put(entry.group(1), entry.group(2));
			}
		}
		return entries;
	}

	Path profile()
	{
		return home.resolve(".bashrc");
	}

	String exportLine()
	{
		// The path is single-quoted with /bin appended, so a path with spaces stays one word in
		// the shell.
		return "export STM32_PRG_PATH='" + installPath + "/bin'";
	}
}
