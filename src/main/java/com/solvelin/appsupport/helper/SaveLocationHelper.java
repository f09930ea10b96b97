package com.solvelin.appsupport.helper;

import android.content.Context;

/**
 * The save location the user can choose in the settings.
 */
public class SaveLocationHelper {

    /**
     * The chosen folder's tree Uri as text, null or empty if none was chosen. StorageHelper removes
     * the setting when the folder can't be used.
     */
    public static String getCustomSaveDirPath(Context context) {
        return AH.getSettings(context).getString("sett_save_path", null);
    }
}
