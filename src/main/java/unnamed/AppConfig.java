/*
 * Global static settings; debugMode changes which dialogs ChatDatabase.getDialogs lists.
 */
package unnamed;

public class AppConfig {
    static public String appName = "SupportGirls";
    static public String prefix = "";
    static public boolean debugMode;
}
