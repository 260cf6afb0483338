/*
 * Runs the analytics consent step of a text-mode install, then points the STM32_PRG_PATH variable
 * at the install's bin directory. If the system property disable_user_analytics is set, the
 * prompts are skipped. In that case a disable flag and a version-keyed entry go into the user
 * Preferences node, and then the variable is set. Otherwise the notice and terms are shown and the
 * user may stop with X; after the consent text, the version-keyed enable flag is stored and the
 * variable is set. The variable is written with setx on Windows or into ~/.bashrc on Linux; other
 * systems get none.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.util.Console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * Console panel that shows the data collection notice and terms of use,
 * records the analytics preferences and sets the STM32_PRG_PATH environment variable.
 */
public class AnalyticsConsolePanel  extends AbstractConsolePanel implements ConsolePanel
{

	private static final String TERM_OF_USE = "https://www.st.com/content/st_com/en/common/terms-of-use.html";
	private static final String DATA_NOTICE = "https://www.st.com/content/st_com/en/common/privacy-portal/privacy-notices/stm32cubeprog-data-collection-information-notice.html ";
	private static final String OS_LINUX = "linux";
	private static final String OS_WINDOWS = "windows";
	private static final String OS_MAC = "mac";
	/**
	 * Name used in the export line written to the shell profile; the Windows command spells the
	 * same name out literally.
	 */
	private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";
	/**
	 * Printed by askToAcceptTracking just before it waits for a key.
	 */
	String consentText ="ST int N.V (as data controller) collects and uses anonymous features usage statistics (directly or by ST affiliates) when you use the application for the purpose of continuously improving the application."
			+ "\nYou can stop the collection of your features usage statistics when you use the application at any time with effect for the future or update your preferences via the menu"
			+ "\nHelp > User Preferences";

    public AnalyticsConsolePanel(PanelView<ConsolePanel> panel)
    {
        super(panel);
    }

    /**
     * The Properties variant returns true without touching preferences or the environment
     * variable.
     */
    @Override
	public boolean run(InstallData id, Properties p) 
	{
		return true;
	}


    @Override
    public boolean run(InstallData installData, Console console)
    {
		// Only presence matters, so any value, even an empty one, takes the disabled path.
		String Dis_analytics = System.getProperty("disable_user_analytics");
		System.out.println(Dis_analytics);
		if (Dis_analytics!=null) {
			console.println("Analytics service disabled");

			Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
			String sVersion_wAlpha = installData.getVariable("APP_VER") ;
			// Keys carry only the part of APP_VER before the first hyphen, e.g. 2.15.0-beta gives
			// 2.15.0; a value without a hyphen is used whole.
			String sVersion[] = sVersion_wAlpha.split("-");
			preferences.put("isDisableStm32cubeprgCliAnalytics","ENABLED");
			preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion[0],"");
			SetEnvVariable(installData);
		}else {
			// DATA_NOTICE already ends with a space
			String message = "I have read and understood the Data collection information notice " + DATA_NOTICE
					+ "and ST Terms of Use" + TERM_OF_USE;

			// Any answer other than x or X, in either case, continues; returning false ends the
			// install at this panel.
			String answer = console.prompt("\n" + message + "\n\n" + "Press Enter to continue, X to exit", "YES");
			if (answer.equalsIgnoreCase("x")) {
				console.println("Installation stopped");
				return false;
			}
			// askToAcceptTracking returns 1 on every path, so the enable branch is always taken
			// once the user continues.
			int input = askToAcceptTracking(console);
			if (input == 1) {
				console.println("Analytics service enabled");

				Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
				String sVersion_wAlpha = installData.getVariable("APP_VER") ;
				String sVersion[] = sVersion_wAlpha.split("-");
				preferences.put("isEnableSTM32CUBEPRG"+sVersion[0],"ENABLED");
				preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion[0],"");
				SetEnvVariable(installData);
			}
		}
        return true;
    }
    
    /**
     * Prints the consent text and then blocks on one byte of standard input; the byte's value is
     * ignored and an I/O error is only printed, so the result is 1 either way.
     */
    private int askToAcceptTracking(Console console) {
    	try {
			console.println( "\n" +consentText + "\n" );
			console.println("Press anything to continue");


			System.in.read();
			return 1; 					
	}
		catch  (IOException ex) {
			ex.printStackTrace();
			   
		}
 
    	return 1;
    }

    /**
     * Normalizes the install path, then chooses the Windows or Linux writer by a substring test on
     * os.name; on any other system nothing is written.
     */
    private void SetEnvVariable (InstallData installData) {
    	String PathEnv = PathInputBase.normalizePath(installData.getInstallPath());
    	String Linux_BashFile = "/.bashrc";	
		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)) {
			setSTM32CubePRG_Env_Windows(PathEnv);
		}else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			String linuxPath= PathEnv+"/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath, Linux_BashFile);
		}
		
    }
    
    /**
     * Appends \bin and hands a setx command line to executeCommand; setx stores the value for the
     * user's later sessions, not for the running process.
     */
    private void setSTM32CubePRG_Env_Windows(String PathEnv) {
    	String setEnvCmd = "";

    	String PathEnvW = PathEnv+"\\bin";
    	setEnvCmd = "cmd /c setx STM32_PRG_PATH \""+PathEnvW;
		executeCommand(setEnvCmd);

    }
    
    /**
     * Removes every line that starts with export plus the variable name, then appends a fresh
     * export, so rerunning the install leaves one export rather than stacking them.
     */
    private void setSTM32CubePRG_Env_OS(String VARIABLE_ENV_Name, String PathEnv, String shellFile) {

    	String homeDir = System.getProperty("user.home");
    	String shellProfile = homeDir + shellFile; 
    	
    	File profileFile = new File(shellProfile);
        if (profileFile.exists() && profileFile.isFile()) {
            try {
                // drop any previous export of the variable
                List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
                // i is stepped back after a removal so the line that slid into slot i is checked
                // too, e.g. adjacent exports at slots 3 and 4 are both dropped.
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line.startsWith("export "+VARIABLE_ENV_Name)) {
                        lines.remove(i);
                        i--; 
                    }
                }
                Files.write(profileFile.toPath(), lines, Charset.defaultCharset());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	
		// Opened in append mode after the rewrite above. The leading newline keeps the export on
		// its own line, and the single quotes keep a path with spaces whole, e.g. install path
		// /opt/my prg gives export STM32_PRG_PATH='/opt/my prg/bin'.
		try(FileWriter fw = new FileWriter(shellProfile, true)) {
			// Each single quote in the path becomes '\'' (close, escaped quote, reopen), e.g.
			// /opt/a'b/bin is written as '/opt/a'\''b/bin'.
			fw.write("\nexport "+VARIABLE_ENV_Name+"='"+PathEnv.replace("'", "'\\''")+"'");
		}catch(IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Blocks until the command exits; its output and exit code are not read, and failures are only
	 * printed.
	 */
	private void executeCommand(String command) {

    	try {

			Process process = Runtime.getRuntime().exec(command);

			process.waitFor();

    	}catch(IOException | InterruptedException e) {

    		e.printStackTrace();

    	}

    }

}
