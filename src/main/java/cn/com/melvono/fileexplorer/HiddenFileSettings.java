package cn.com.melvono.fileexplorer;

/**
 * Whether lists show hidden files. ExpandLayout keeps the choice in its preferences and sets it
 * here when a list opens.
 */
public class HiddenFileSettings {
    private static HiddenFileSettings instance;

    /**
     * Held in memory only, so each new process starts with hidden files left out until the stored
     * choice is set.
     */
    private boolean showHidden = false;

    public static HiddenFileSettings getInstance() {
        if (instance == null) {
            instance = new HiddenFileSettings();
        }
        return instance;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public void setShowHidden(boolean show) {
        showHidden = show;
    }
}
