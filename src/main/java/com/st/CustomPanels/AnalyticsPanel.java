/*
 * Builds the graphical analytics consent screen and points the STM32_PRG_PATH variable at the
 * install's bin directory. The constructor lays out a checkbox beside two clickable labels, which
 * open the notice and terms pages in a browser, then a read-only consent text. Ticking the box
 * stores version-keyed flags in the user Preferences node and unlocks Next; clearing it locks
 * Next. Each time the panel is shown, panelActivate writes the variable and resets the box. On
 * Windows it uses setx, on Linux ~/.bashrc, and on macOS both ~/.zshrc and ~/.bash_profile.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AnalyticsPanel  extends IzPanel
{

	private static final String TERM_OF_USE = "https://www.st.com/content/st_com/en/common/terms-of-use.html";
	private static final String PRIVACY_POLICY = "https://www.st.com/content/st_com/en/common/privacy-policy.html";
	private static final String DATA_NOTICE = "https://www.st.com/content/st_com/en/common/privacy-portal/privacy-notices/stm32cubeprog-data-collection-information-notice.html ";

	/**
	 * Sole consent control; isValidated reads it and panelActivate clears it on each visit.
	 */
	private final JCheckBox readCheckbox;
	private static final String OS_LINUX = "linux";
	private static final String OS_WINDOWS = "windows";
	private static final String OS_MAC = "mac";
	private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";

    /**
	 * The constructor.
	 *
	 * @param panel
	 *            The panel.
	 * @param parent
	 *            The parent window.
	 * @param installData
	 *            The installation data.
	 * @param resources
	 *            The resources.
	 * @param log
	 *            The log.
	 */
    public AnalyticsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log )
    {
        super(panel, parent, installData, new IzPanelLayout(log), resources);
        // Linux gets an 11 point font and other systems 13 point, applied to every label and to
        // the consent text.
        Font defaultFont = null;
        if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
            defaultFont = new Font("Arial",Font.PLAIN,11);
        }
        else
        	defaultFont = new Font("Arial",Font.PLAIN,13);
        
			
		// The HTML only colours the text; the link behaviour comes from the hand cursor and the
		// click listener.
		JLabel DataInfoNoticeLink = new JLabel("<html><font color='blue'>Data collection information notice</font></html>");
		DataInfoNoticeLink.setFont(defaultFont);
		DataInfoNoticeLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		DataInfoNoticeLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPrivacyPage(DATA_NOTICE);
			}
		});
		
		
		JLabel prefixTermLabel = new JLabel("I have read and understood the ");
		prefixTermLabel.setFont(defaultFont);
		JLabel andLabel = new JLabel(" and ");
		andLabel.setFont(defaultFont);
		JLabel termLink = new JLabel("<html><font color='blue'>ST Terms of Use</font>.</html>");
		termLink.setFont(defaultFont);
		termLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		termLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPrivacyPage(TERM_OF_USE);
			}
		});

		// Zero gaps so the checkbox and the four labels read as one sentence on one row.
		FlowLayout flowLinkLabel = new FlowLayout(FlowLayout.LEFT,0,0);
		JPanel linkPanel = new JPanel(flowLinkLabel);
		
		readCheckbox = new JCheckBox("", false);
		
		readCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Preferences are written on each tick, not on leaving the panel; unticking locks
				// Next again but leaves the stored entries in place.
				if (readCheckbox.isSelected()) {
					Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
					String sVersion_wAlpha = installData.getVariable("APP_VER") ;
					// Only the text before the first hyphen of APP_VER goes into the keys, e.g.
					// 1.2.3-rc1 gives isEnableSTM32CUBEPRG1.2.3.
					String sVersion[] = sVersion_wAlpha.split("-");
					preferences.put("isEnableSTM32CUBEPRG"+sVersion[0],"ENABLED");
					preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion[0],"");
					
					parent.unlockNextButton();
				} else {
					parent.lockNextButton();
				}
			}
		});

		linkPanel.add(readCheckbox);
		linkPanel.add(prefixTermLabel);
		linkPanel.add(DataInfoNoticeLink);
		linkPanel.add(andLabel);
		linkPanel.add(termLink);
		
		// nextLine is an IzPanelLayout constraint that starts a new row.
		add(linkPanel, "nextLine");
		// Becomes the vertical gap of the FlowLayout below, so it sets the space above and below
		// the consent text: 165 on macOS, 135 on Linux, 250 elsewhere.
		int legalNoticePos ;
		if(System.getProperty("os.name").toLowerCase().contains(OS_MAC)) {
			legalNoticePos = 165;
		} else if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			legalNoticePos = 135;
		}
		else 
			legalNoticePos = 250;
		
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT,0,legalNoticePos);
		flow.setAlignOnBaseline(true);
		JPanel privacyContainer = new JPanel(flow);

		String consentText ="ST int N.V (as data controller) collects and uses anonymous features usage statistics (directly or by ST affiliates) when you use the application for the purpose of continuously improving the application."
				+ "\nYou can stop the collection of your features usage statistics when you use the application at any time with effect for the future or update your preferences via the menu"
				+ "\nHelp > User Preferences";
		JTextArea consent;
		if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			// The column count sets the preferred width, 30 columns on Linux and 40 elsewhere,
			// each with 20 rows.
			consent = new JTextArea(consentText, 20 , 30);
		}
		else
			consent = new JTextArea(consentText, 20 , 40);
	    consent.setFont(defaultFont);
	    consent.setMinimumSize(getMaximumSize());
	    // Word wrapping breaks the long sentences at spaces within that width.
	    consent.setLineWrap(true);
	    consent.setWrapStyleWord(true);
	    consent.setOpaque(false);
	    consent.setEditable(false);
	    privacyContainer.add(consent);
	    add(privacyContainer, "nextLine");

        getLayoutHelper().completeLayout();
    }
    

    /**
     * If the box is clear, parent.exit() is called and false is returned; otherwise the tick
     * state, true, is returned.
     */
    public boolean isValidated()
    {
    	if (!readCheckbox.isSelected()) {
    		parent.exit();
            return false;
    	}
        return this.readCheckbox.isSelected();
    }
    
    /**
     * Runs every time the panel is shown, so the variable is rewritten on each visit; the line
     * removal in setSTM32CubePRG_Env_OS keeps the profiles from piling up exports.
     */
    public void panelActivate() {
    	// $INSTALL_PATH is expanded through the install variables, and forward slashes become the
    	// platform separator.
    	String  PathEnv = translatePath("$INSTALL_PATH");
		String Linux_BashFile = "/.bashrc";	
		String MACOS_ZshFile = "/.zshrc";
		String MACOS_BashFile = "/.bash_profile";
		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)) {
			setSTM32CubePRG_Env_Windows(PathEnv);
		}else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			String linuxPath= PathEnv+"/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath, Linux_BashFile);
		}else if(System.getProperty("os.name").toLowerCase().contains(OS_MAC)) {
			// On macOS the binaries sit inside the application bundle, and the export goes to both
			// the zsh and bash profiles so either login shell sees it.
			String macPath=PathEnv+"/STM32CubeProgrammer.app/Contents/MacOs/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, macPath, MACOS_ZshFile);
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, macPath, MACOS_BashFile);
		}
		
		// Clearing the box on each visit forces a fresh tick; setSelected fires no action event,
		// so Next is locked explicitly below rather than by the listener.
		this.readCheckbox.setSelected(false);

		if (!readCheckbox.isSelected()) {
			parent.lockNextButton();
		}
    }

   
    /**
     * Appends \bin to the install path and runs setx through cmd, which stores the value for later
     * sessions, not for this process.
     */
    private void setSTM32CubePRG_Env_Windows(String PathEnv) {
    	String setEnvCmd = "";

    	String PathEnvW = PathEnv+"\\bin";
    	setEnvCmd = "cmd /c setx STM32_PRG_PATH \""+PathEnvW;
		executeCommand(setEnvCmd);

    }
    
    /**
     * Strips earlier exports of the variable from the profile if it exists, then appends one new
     * export, so repeat visits leave a single export line.
     */
    private void setSTM32CubePRG_Env_OS(String VARIABLE_ENV_Name, String PathEnv, String shellFile) {
    	

    	String homeDir = System.getProperty("user.home");
    	String shellProfile = homeDir + shellFile; 
    	
    	File profileFile = new File(shellProfile);
        if (profileFile.exists() && profileFile.isFile()) {
            try {
                // drop any previous export of the variable
                List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
                // Stepping i back after a removal rechecks the line that moved into slot i, e.g.
                // exports at slots 2 and 3 are both removed.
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
    	
		// Append mode creates the profile if it is missing; the path is single-quoted, with each
		// embedded quote written as '\''.
		try(FileWriter fw = new FileWriter(shellProfile, true)) {
			fw.write("\nexport "+VARIABLE_ENV_Name+"='"+PathEnv.replace("'", "'\\''")+"'");
		}catch(IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Waits for the command to finish; its output and exit status are not read, and errors are
	 * only printed.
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
     * Expands install variables such as $INSTALL_PATH, then converts each forward slash to the
     * platform separator, e.g. C:/Tools becomes C:\Tools on Windows.
     */
    protected String translatePath(String destination)
    {
        destination = this.installData.getVariables().replace(destination);
        return destination.replace('/',File.separatorChar);
    }
    /**
     * Opens the page in the default browser when java.awt.Desktop is supported; otherwise a click
     * does nothing, and browse or URI errors are only printed.
     */
    private void showPrivacyPage(String path) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(new URI(path));
			} catch (IOException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}

	}

}
