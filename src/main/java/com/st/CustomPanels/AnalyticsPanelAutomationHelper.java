/*
 * Performs the analytics step for unattended installs, with no prompts. runAutomated checks the
 * disable_user_analytics system property. When it is set, a disable flag is stored; otherwise an
 * enable flag keyed by the APP_VER prefix is stored. Either way it stores a versioned entry and
 * sets the STM32_PRG_PATH variable. The variable is set with setx on Windows or by rewriting
 * ~/.bashrc on Linux; other systems get none. The remaining PanelAutomation callbacks do nothing.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;
import com.izforge.izpack.panels.path.PathInputBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

public class AnalyticsPanelAutomationHelper implements PanelAutomation
{
    private static final String OS_LINUX = "linux";
    private static final String OS_WINDOWS = "windows";
    private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";


	/**
	 * Nothing is added to the recorded installation file for this panel.
	 */
	@Override
	public void createInstallationRecord(InstallData id, IXMLElement panelRoot) {}

	@Override
	public void runAutomated(InstallData id, IXMLElement panelRoot) throws InstallerException
	{
		
		// Presence alone decides, so the property set to any value selects the disabled branch.
		String Dis_analytics = System.getProperty("disable_user_analytics");
		if (Dis_analytics!=null) {
			System.out.println("Analytics service disabled");
			Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
			String sVersion_wAlpha = id.getVariable("APP_VER") ;
			// Keys use APP_VER up to its first hyphen, e.g. 3.0.0-b1 gives 3.0.0; a value with no
			// hyphen is used whole.
			String sVersion[] = sVersion_wAlpha.split("-");
			// The disable flag's key carries no version, unlike the enable flag in the other
			// branch.
			preferences.put("isDisableStm32cubeprgCliAnalytics","ENABLED");
			preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion[0],"");
			SetEnvVariable(id);
		} else {
			System.out.println("Analytics service enabled");
			Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
			String sVersion_wAlpha = id.getVariable("APP_VER") ;
			String sVersion[] = sVersion_wAlpha.split("-");
			preferences.put("isEnableSTM32CUBEPRG"+sVersion[0],"ENABLED");
			preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion[0],"");
			SetEnvVariable(id);
		}	
	}

	/**
	 * Normalizes the install path and dispatches on an os.name substring test; Linux gets the
	 * install path plus /bin.
	 */
	private void SetEnvVariable (InstallData installData) {
    	String PathEnv = PathInputBase.normalizePath(installData.getInstallPath());
    	String Linux_BashFile = "/.bashrc";	
		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)){
			setSTM32CubePRG_Env_Windows(PathEnv);
		}else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)){
			String linuxPath= PathEnv+"/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath, Linux_BashFile);
		}
		
    }
	
	/**
	 * Appends \bin and runs setx through cmd, which stores the value for later sessions of the
	 * user.
	 */
	private void setSTM32CubePRG_Env_Windows(String PathEnv) {
    	String setEnvCmd = "";

    	String PathEnvW = PathEnv+"\\bin";
    	setEnvCmd = "cmd /c setx STM32_PRG_PATH \""+PathEnvW;
		executeCommand(setEnvCmd);

    }
    
    /**
     * Deletes existing export lines for the variable, then appends a new single-quoted export, so
     * reruns leave one line.
     */
    private void setSTM32CubePRG_Env_OS(String VARIABLE_ENV_Name, String PathEnv, String shellFile) {
    	

    	String homeDir = System.getProperty("user.home");
    	String shellProfile = homeDir + shellFile; 
    	
    	File profileFile = new File(shellProfile);
        if (profileFile.exists() && profileFile.isFile()) {
            try {
                // drop any previous export of the variable
                List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
                // i is decremented after a removal so the line that shifted into slot i is not
                // skipped.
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
    	
		try(FileWriter fw = new FileWriter(shellProfile, true)) {
			fw.write("\nexport "+VARIABLE_ENV_Name+"='"+PathEnv.replace("'", "'\\''")+"'");
		}catch(IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Blocks until the command exits; output and exit code are ignored, and errors are only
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

	/**
	 * Command-line overrides are not consulted for this panel.
	 */
	@Override
	public void processOptions(InstallData installData, Overrides overrides) {
	}

 
}
