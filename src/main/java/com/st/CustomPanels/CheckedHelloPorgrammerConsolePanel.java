package com.st.CustomPanels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.checkedhello.CheckedHelloConsolePanel;

/**
 * The console form of CheckedHelloPorgrammerPanel.
 *
 */
public class CheckedHelloPorgrammerConsolePanel extends CheckedHelloConsolePanel
{

    /**
     * Constructs a CheckedHelloPorgrammerConsolePanel.
     *
     * @param handler     the registry handler
     * @param installData the installation data
     * @param prompt      the prompt
     * @param panel       the parent panel/view
     * @throws NativeLibException for any native library error
     */
    public CheckedHelloPorgrammerConsolePanel(RegistryDefaultHandler handler, InstallData installData, Prompt prompt, PanelView<ConsolePanel> panel)
            throws NativeLibException
    {
        super(handler, installData, prompt, panel);

        // The same uninstall name as the GUI panel, so that run() puts it in UNINSTALL_NAME.
        handler.getInstance().setUninstallName(CheckedHelloPorgrammerPanel.UNINSTALL_NAME);
    }

}
