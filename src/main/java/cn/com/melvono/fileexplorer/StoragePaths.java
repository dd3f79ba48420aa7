/*
 * Holds the phone storage and SD card paths, read once from StorageUtils when the class
 * initializes.
 */
package cn.com.melvono.fileexplorer;

public abstract class StoragePaths {
    public static final String primaryStoragePath = StorageUtils.getPhoneStoragePath();
    public static final String secondaryStoragePath = StorageUtils.getSdCardPath();
}
