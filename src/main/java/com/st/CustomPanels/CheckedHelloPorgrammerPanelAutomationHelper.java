/*
 * Meets the PanelAutomation contract for the hello panel with no behaviour, so an unattended
 * install passes it without recording answers, running any step or reading options.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

import java.util.logging.Logger;

/**
 * The checked hello panel automation helper class.
 */
public class CheckedHelloPorgrammerPanelAutomationHelper implements PanelAutomation
{
    private static final Logger logger = Logger.getLogger(CheckedHelloPorgrammerPanelAutomationHelper.class.getName());

    /**
     * Constructs a CheckedHelloPorgrammerPanelAutomationHelper.
     */
    public CheckedHelloPorgrammerPanelAutomationHelper()
    {
        super();
    }

    /*
   * @see com.izforge.izpack.installer.automation.PanelAutomation#createInstallationRecord(com.izforge.izpack.api.data.InstallData, com.izforge.izpack.api.adaptator.IXMLElement)
   */
    @Override
	public void createInstallationRecord(InstallData installData, IXMLElement panelRoot)
    {
    }

    /*
   * @see com.izforge.izpack.installer.automation.PanelAutomation#runAutomated(com.izforge.izpack.api.data.InstallData, com.izforge.izpack.api.adaptator.IXMLElement)
   */
    @Override
	public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException
    {
    }

    /**
     * Overrides are ignored, so no install option changes how this panel behaves in automated
     * mode.
     */
    @Override
    public void processOptions(InstallData installData, Overrides overrides)
    {

    }

}
