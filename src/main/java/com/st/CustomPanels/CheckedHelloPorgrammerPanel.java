package com.st.CustomPanels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.checkedhello.CheckedHelloPanel;
import com.izforge.izpack.panels.checkedhello.RegistryHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CheckedHello panel class.
 *
 */
public class CheckedHelloPorgrammerPanel extends CheckedHelloPanel
{

    private final transient RegistryHelper registryHelper;

    private static Logger logger = Logger.getLogger(CheckedHelloPorgrammerPanel.class.getName());

    /**
     * The uninstall name set on the registry handler's instance, by this panel and its console form.
     */
    static final String UNINSTALL_NAME = "STM32CubeProgrammer";

    /**
     * Constructs a CheckedHelloPorgrammerPanel.
     *
     * @param panel       The panel.
     * @param parent      The parent.
     * @param installData The installation data.
     * @param resources   The resources.
     * @param handler     the native handler
     * @param log         the log
     * @throws Exception an unknown exception occurred.
     */
    public CheckedHelloPorgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, RegistryDefaultHandler handler, Log log)
            throws Exception
    {
        super(panel, parent, installData, resources, handler, log);
        registryHelper = new RegistryHelper(handler, installData);
        
        // Sets the uninstall name on the handler's instance before the panel is first shown.
        handler.getInstance().setUninstallName(UNINSTALL_NAME);
       
        // Cleared after super(...), so whatever the superclass set there does not block. The
        // branch in panelActivate runs only if abortInstallation becomes true again later.
        this.abortInstallation = false;

    }

    @Override
	public void panelActivate()
    {
        
        // Next stays locked unless multipleInstall() allows another copy. Otherwise this run
        // writes no uninstaller: its path and name are cleared and the uninstaller.nowrite
        // condition is set.
        if(abortInstallation)
        {
            parent.lockNextButton();
            try
            {
                if(multipleInstall())
                {
                   
                    abortInstallation = false;
                    parent.unlockNextButton();
                }
                else
                {
                    this.installData.getInfo().setUninstallerPath(null);
                    this.installData.getInfo().setUninstallerName(null);
                    this.installData.getInfo().setUninstallerCondition("uninstaller.nowrite");
                }
            }
            catch (Exception e)
            {

                // An exception is only logged, and Next stays locked.
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        // registry
        this.installData.setVariable("UNINSTALL_NAME", this.registryHelper.getUninstallName());
    }

}
