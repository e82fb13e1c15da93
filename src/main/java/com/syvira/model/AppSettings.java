package com.syvira.model;

/**
 * <h2>App settings</h2>
 * <p>Global application settings.
 */
public class AppSettings {

    /** Default export target directory. */
    public String exportPath = "";

    /** Last directory used in a file dialog. */
    public String lastUserHome = "";

    /** UI language name, e.g. <code>"English"</code> or <code>"Deutsch"</code>. */
    public String uiLanguage = "English";

    /** Dark mode (default <code>true</code>). */
    public boolean darkMode = true;

    /** Ask whether to install the validator. */
    public boolean askInstallValidator = true;

    /** Check for validator updates (default <code>true</code>). */
    public boolean checkValidatorUpdates = true;

    /** Installed validator version (local). */
    public String validatorVersion = "";

    /** Config version the installed validator was installed with. */
    public String validatorConfigVersion = "";

    /** Timestamp of the last update check. */
    public String validatorLastUpdateCheck = "";

    /** Desktop shortcut already offered. */
    public boolean desktopShortcutPrompted = false;

    /** First-run wizard already completed. */
    public boolean setupWizardCompleted = false;
}
