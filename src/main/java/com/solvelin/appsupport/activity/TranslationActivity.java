/*
 * Provides a screen where the user edits translations of the app's strings for the configured
 * language, then saves them to settings, to a JSON file in a "Translations" storage folder, and
 * through a server task. initListView fills allTranslationItems, marks which items already have a
 * stored user translation, and builds the displayed list from the search query. A save runs
 * validateExportLanguage, then exportChanges writes items to settings, bumps the translation
 * version, exports to file and finally hands a Changes object to the server task. After that the
 * activity either finishes or asks to restart. Imports from a file or the server merge entries by
 * name into the same item list, and the static helpers move translations stored under "en" to a
 * chosen language.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.TranslationActivityState;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.adapter.worker.TranslationImportFromServerTask;
import com.solvelin.appsupport.adapter.worker.TranslationSaveChangesToServerTask;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmWithCheckbox;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Two lists share the same item objects: allTranslationItems is the full set that save, export,
 * import and change detection work on, and displayedTranslationItems is the filtered subset the
 * adapter shows.
 */
public class TranslationActivity extends BaseActivity<BaseApplication, TranslationActivityState> {

    /**
     * Used to look up TRANSLATION_FILE_MIMETYPE; getTranslationsFilename itself adds no extension
     * to the saved file name.
     */
    public static final String TRANSLATION_FILE_EXT = "json";
    /**
     * Resolved once when the class loads, through Android's MimeTypeMap, and passed with both file
     * lookups in the Translations folder, for import and for export.
     */
    public static final String TRANSLATION_FILE_MIMETYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension(TRANSLATION_FILE_EXT);

    /**
     * The displayed list is cleared and refilled in place rather than replaced, because the
     * adapter created in initListView keeps a reference to that exact list.
     */
    ArrayList<TranslationItem> allTranslationItems, displayedTranslationItems;
    TranslationAdapter translationAdapter;
    /**
     * Set from the app's language setting in initListView; it selects the settings keys read at
     * startup and the file names. The value "en" makes a save open the language chooser first.
     */
    String configLangCode;
    /**
     * Kept in lower case; null or empty means no filtering, so every item is shown.
     */
    String query;

    @Override
    public Class<?> getPreferenceClass() {
        return null;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    public String getActionbarTitle() {
        return "Edit Translation";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_translation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refilters and notifies the adapter so the list is redrawn after a configuration change.
        updateTranslationsList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem miSearch = menu.add("Search");
        miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        miSearch.setIcon(DH.getDrawableTintedMenuAction(this, R.drawable.baseline_check_24));
        // The callback stores the query in lower case and refilters at once, on each change as
        // well as on submit; the matching itself is left to TranslationItem.contains.
        WH.initSearchView(this, state, miSearch, (query, submitted)->{
            this.query = query != null ? query.toLowerCase() : null;
            updateTranslationsList();
        });

        // Passing false keeps the activity alive: after a successful save, applyChangesToActivity
        // asks for a restart instead of finishing. Each listener returns false, so the click is
        // not marked as consumed.
        menu.add("Save").setOnMenuItemClickListener(item -> {
            saveChangesAndApplyToActivity(false);
            return false;
        });
        // Undo reverts no items itself; it takes the restart path of applyChangesToActivity
        // without saving, so edits are dropped only if the restart is allowed.
        menu.add("Undo").setOnMenuItemClickListener(item -> {
            if (isAtLeastOneChange())
                DialogConfirm.show(this, "Undo unsaved changes", "Lose all unsaved changes?", ()->{
                    applyChangesToActivity(false);
                });
            else showMessage("You have made no changes to your translations");
            return false;
        });
        SubMenu importSubmenu = menu.addSubMenu("Import your translations...");
        // Imports what was stored on the server for the current language code.
        importSubmenu.add("...sent to developers").setOnMenuItemClickListener(item -> {
            importFromServer(configLangCode);
            return false;
        });
        importSubmenu.add("...saved to local file").setOnMenuItemClickListener(item -> {
            importFromFile();
            return false;
        });
        // The dialog text is built from the configured language, the device name, the Android
        // release and SDK level, and a device id.
        menu.add("View sent device information").setOnMenuItemClickListener(item -> {
            DialogInfo.show(this, "View sent device information",
                    "language: " + configLangCode +
                            "\ndevice: " + D._getDeviceName() +
                            "\nandroid: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT +
                            "\nid: " + D.getAndroidId(this) +
                            "\n\nNote: your public IP is always known by the servers or websites you access and can be used to filter spam."
                    , "Close", null);
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Guarded because the search callback and onConfigurationChanged can run before initListView
     * has created the lists and adapter. For example, with query "sav" only items whose
     * contains("sav") is true are kept.
     */
    private void updateTranslationsList() {
        if (allTranslationItems != null && translationAdapter != null) {
            displayedTranslationItems.clear();
            for (TranslationItem item : allTranslationItems) {
                if (query == null || query.length() == 0 || item.contains(query))
                    displayedTranslationItems.add(item);
            }
            translationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        // With pending changes the button saves and then finishes, because true is passed; without
        // changes it finishes right away.
        FloatingActionButton fabDone = findViewById(R.id.doneFloatingActionButton);
        fabDone.setImageResource(R.drawable.baseline_check_24);
        fabDone.setOnClickListener(view -> {
            if (isAtLeastOneChange())
                saveChangesAndApplyToActivity(true);
            else finish();
        });

        initListView();
    }

    /**
     * - validates access permission + shows the storage location warning, then offers to import previous translations if none are saved
     **/
    void initListView() {
        // configLangCode is read here, so every later save, import and export depends on this
        // method having run first.
        ViewGroup container = getContainerView();
        configLangCode = app.settLanguage;
        allTranslationItems = LG.getEnglishTranslatableStrings(this);

        displayedTranslationItems = new ArrayList<>();

        // Counts items that already have a user translation in settings; a count of zero leads to
        // the import offer at the end of this method.
        int translatedLanguageStringsCount = 0;
        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            int resId = item.resourceId;

            // ENGLISH string
            item.setSavedString(getString(resId));
            // TRANSLATED string
            item.appForeignString = BaseResources.getAppTranslatedString(this, resId);
            // The settings key combines configLangCode with the resource entry name; a null value
            // means the user has no translation for that string.
            String userTranslation = AH.getSettings(this).getString(
                    LG.getTranslationPreferenceKeyFromResourceName(configLangCode, getResources().getResourceEntryName(resId)), null);
            if (userTranslation == null) item.setTranslated(false);
            else {
                translatedLanguageStringsCount++;
                item.setTranslated(true);
            }
        }

        // The adapter is handed displayedTranslationItems, which is why updateTranslationsList
        // must mutate that list instead of assigning a new one.
        ListView listView = container.findViewById(R.id.language_strings);
        listView.setAdapter(translationAdapter = new TranslationAdapter(this, R.layout.translation_schema, displayedTranslationItems));
        listView.setItemsCanFocus(true);

        ((TextView)container.findViewById(R.id.to_language_column_name)).setText("ENGLISH");
        ((TextView)container.findViewById(R.id.from_language_column_name)).setText(new Languages(app).getLanguageTitle(configLangCode).toUpperCase());

        // First fill of the list; the query is normally still null here, so all items appear.
        updateTranslationsList();

        // Final copies are needed because the anonymous classes below capture them. The chain runs
        // in a fixed order: permission handling, then the storage warning dialog, and only when
        // that dialog completes is the import offer shown, and only for a zero count. The success
        // flag of the completion is ignored.
        TranslationActivity thisInstance = this;
        int finalTranslatedLanguageStringsCount = translatedLanguageStringsCount;
        runHandledWithReadWritePermissions(new Runnable() {
            @Override
            public void run() {
                thisInstance.showApi30TranslationLocationChangedWarning(new CompletionListener() {
                    @Override
                    public void onComplete(boolean success, Throwable completionError) {
                        if (finalTranslatedLanguageStringsCount == 0)
                            importPreviousTranslations();
                    }
                });
            }
        });
    }

    /**
     * A local backup takes priority: if the file exists, the user is offered a file import, and
     * otherwise a server import. Ticking the checkbox requests the "en" server data instead of
     * configLangCode.
     */
    private void importPreviousTranslations() {
        DocumentFile localImportFile = getLocalImportFileOrNull();
        if (localImportFile != null && localImportFile.exists())
            DialogConfirm.show(this, "Import from local file",
                    "It seems you have a local back-up. Do you want to import your previous translations?",
                    "Yes", "No", (b) -> {
                if (b) {
                    importFromFile();
                }
            });
        else DialogConfirmWithCheckbox.show(this, "Import from developers",
                    "Have you translated this language before?\n\nClick Yes to import your previous translations sent to developers.",
                    null, "Yes", "No",
                    (ok, checkboxChecked) -> {
                        if (ok)
                            importFromServer(checkboxChecked ? "en" : configLangCode);
                    });
    }

    void showApi30TranslationLocationChangedWarning(CompletionListener completionListener) {
        // Shows the old external storage path next to the current storage location, and passes
        // completionListener on so the caller's next step runs after the dialog closes.
        DialogInfo.show(this, "Recover saved translation files",
                "Due to Android 11 restrictions, save and import location for translation files has changed:\n" +
                "\nOld location:" +
                "\n" + Environment.getExternalStorageDirectory() + File.separator + "Translations" +
                "\n" +
                "\nNew location:" +
                "\n" + StorageHelper.getStorageUri(this).getPath() + "/Translations" +
                "\n" +
                "\nIf you want to import old local translation file, use a file manager app to move the translations file from the old location to the new location"
                , completionListener);
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, Yes saves and finishes, while No continues with the normal back
        // behaviour, dropping the edits; without changes back works as usual.
        if (isAtLeastOneChange())
            DialogConfirm.show(this, "Changes unsaved", "Want to save changes?", "Yes", "No"
                    , (confirmed) -> {
                        if (confirmed) {
                            saveChangesAndApplyToActivity(true);
                        } else super.onBackPressed();
                    });
        else super.onBackPressed();
    }

    /**
     * The activity is closed or restarted only when saveChanges reports true; false, for example
     * when the language chooser is cancelled, leaves the screen as it is.
     */
    private void saveChangesAndApplyToActivity(boolean closeInsteadOfRestart) {
        saveChanges(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean saved) {
                if (saved) applyChangesToActivity(closeInsteadOfRestart);
            }
        });
    }

    private void importFromServer(String langCode) {
        // The result goes to importTranslations, which also handles a null ImportData by showing
        // an error.
        new TranslationImportFromServerTask(this) {
            @Override
            protected void onPostExecute(TranslationImportFromServerTask.ImportData importData) {
                importTranslations(importData);
            }
        }.execute(langCode);
    }

    /**
     * Any failure, including the Error thrown by getTranslationsDir, becomes null here. That lets
     * importPreviousTranslations fall back to offering a server import.
     */
    @Nullable
    DocumentFile getLocalImportFileOrNull() {
        try {
            return getLocalImportFile(false);
        } catch (Throwable t) {
            A.sendNonFatalException(t);
            t.printStackTrace();
            return null;
        }
    }

    /**
     * can be null
     */
    DocumentFile getLocalImportFile(boolean generateIfNotExisting) {
        // getTranslationsDir throws an Error when the folder cannot be created or is not writable,
        // so callers must catch Throwable rather than Exception.
        DocumentFile storageDir = TranslationActivity.getTranslationsDir(this);
        String filename = TranslationActivity.getTranslationsFilename(this, configLangCode);
        DocumentFile result = IS.generateFile(storageDir, filename, generateIfNotExisting, TRANSLATION_FILE_MIMETYPE);

        // With generateIfNotExisting true, a null result becomes an Error, so in that mode callers
        // never receive null.
        if (generateIfNotExisting && result == null)
            throw new Error("Could not create langFilename=" + filename + " inside " + storageDir);

        return result;
    }

    /**
     * Runs inside the storage permission callback and catches every Throwable. The message names
     * the file found, or the expected folder and file name when the lookup itself failed.
     */
    private void importFromFile() {
        IS.requestStoragePermissionAndRun(this, new Runnable() {
            @Override
            public void run() {
                DocumentFile importFile = null;
                try {
                    importFile = getLocalImportFile(false);
                    if (importFile != null && importFile.exists()) {
                        InputStream is = IS.getInputStream(TranslationActivity.this, importFile.getUri());
                        // A file import parses the stream into the same ImportData type as a
                        // server import, so both go through the same merge in importTranslations.
                        TranslationImportFromServerTask.ImportData importData = TranslationImportFromServerTask.getImportData(is);
                        importTranslations(importData);
                    } else {
                        String msg = "No translation file for language '" + configLangCode + "' found: " + importFile;
                        showMessage(msg);
                    }
                } catch (Throwable e) {
                    A.sendNonFatalException(e);
                    e.printStackTrace();
                    if (importFile != null)
                        showMessage("Error " + e.getMessage() + " while importing from file " + importFile);
                    else showMessage("Error " + e.getMessage() + " while importing from file " + TranslationActivity.getTranslationsDir(TranslationActivity.this) + "/" + TranslationActivity.getTranslationsFilename(TranslationActivity.this, configLangCode));
                }
            }
        });
    }

    /**
     * Writes only items that are translated or modified and not deleted. For example, given one
     * untouched untranslated item, one translated item, and one modified but deleted item, only
     * the second is written and the message reports 1. The code "en" is refused with an Error.
     */
    private void exportToFile(String exportLangCode, Runnable1<Boolean> onFinishedRunnable) {
        if (exportLangCode.equals("en")) throw new Error("Invalid exportLangCode=" + exportLangCode);
        try {
            final TranslationImportFromServerTask.ImportData importData = new TranslationImportFromServerTask.ImportData();
            Iterator<TranslationItem> it = allTranslationItems.iterator();
            int count = 0;
            while (it.hasNext()) {
                TranslationItem item = it.next();
                // && binds tighter than ||, so an item is skipped when it is neither translated
                // nor modified, or when it is deleted.
                if (!item.translated && !item.modified
                    || item.isDeleted())
                    continue;
                TranslationImportFromServerTask.ImportTranslation importTranslation = new TranslationImportFromServerTask.ImportTranslation();
                importTranslation.name = item.name;
                importTranslation.translation = item.foreignString;
                importData.translations.add(importTranslation);
                count++;
            }

            // The JSON is built before the permission request, so the file receives the items as
            // they were at this moment.
            String fileContent = new Gson().toJson(importData);
            int finalCount = count;
            IS.requestStoragePermissionAndRun(this, new Runnable() {
                @Override
                public void run() {
                    // The file name uses exportLangCode, which can differ from configLangCode when
                    // the user picked a language during save; the outcome is reported through the
                    // two callbacks that follow.
                    IS.exportToFileHavingPermission(TranslationActivity.this,
                            IS.generateFile(getTranslationsDir(TranslationActivity.this),
                                    getTranslationsFilename(TranslationActivity.this, exportLangCode),
                                    TRANSLATION_FILE_MIMETYPE).getUri(),
                            fileContent,
                            new Runnable1<String>() {
                                @Override
                                public void run(String savedPath) {
                                    showMessage(finalCount + " translations exported to " + savedPath);
                                    onFinishedRunnable.run(true);
                                }
                            },
                            new Runnable1<Throwable>() {
                                @Override
                                public void run(Throwable error) {
                                    showMessage("Error exporting translations to file: " + error.getMessage());
                                    onFinishedRunnable.run(false);
                                }
                            });
                }
            });
        } catch (Throwable t) {
            // Only failures raised before the permission request reach this handler, for example
            // while building the JSON; each path reports false to onFinishedRunnable.
            showMessage("Error exporting translations to file. " + t.getMessage());
            onFinishedRunnable.run(false);
            return;
        }
    }

    private static String getTranslationsFilename(BaseActivity activity, String langCode) {
        // Builds "translation_" + package name + "_" + language, e.g. "translation_<package>_fr"
        // for French.
        return "translation_" + activity.getPackageName() + "_" + langCode;
    }

    /**
     * Finds or creates the "Translations" folder under the storage root. Because it throws an
     * Error when the folder is missing after creation or cannot be written, callers never get
     * null.
     */
    public static DocumentFile getTranslationsDir(BaseActivity activity) {
        DocumentFile sd = StorageHelper.getStorageDocumentFile(activity);
        String translationsDirName = "Translations";

        DocumentFile result = sd.findFile(translationsDirName);
        if (result == null) result = sd.createDirectory(translationsDirName);
        if (result == null)
            throw new Error("Could not create translationsDirName=" + translationsDirName);
        if (!result.canWrite()) throw new Error("Can not write to translationsDocumentFile=" + result);

        return result;
    }

    /**
     * Merges entries by name into allTranslationItems. Only entries whose text differs count as
     * changes; names with no matching item are logged and skipped. For example, three imported
     * entries, one the same, one different and one unknown, show "Translations found: 3" and then
     * "1 translations changed".
     */
    void importTranslations(TranslationImportFromServerTask.ImportData importData) {
        if (importData != null) {
            D.w("database RETRIEVE succeeded");
            showMessage("Translations found: " + importData.translations.size());
            int translationsChanged = 0;
            for (TranslationImportFromServerTask.ImportTranslation importTranslation : importData.translations) {
                // Each lookup is a linear scan, so an import costs imported entries times items.
                int nameIndex = getTranslationNameIndex(importTranslation.name);
                if (nameIndex > -1) {
                    TranslationItem item = allTranslationItems.get(nameIndex);
                    // check for differences between existing and new translations
                    if (!item.foreignString.equals(importTranslation.translation)) {
                        item.setForeignString(importTranslation.translation);
                        translationsChanged++;
                    } else D.w("same translation: ignored, for : " + importTranslation.name);
                } else D.w("WARNING: translation entry not found: " + importTranslation.name);
            }
            // Notifying is enough because the displayed list holds the same item objects that were
            // just updated.
            if (translationsChanged > 0) translationAdapter.notifyDataSetChanged();
            showMessage(translationsChanged + " translations changed");
        } else {
            D.w("error on database RETRIEVE");
            showMessage("Error opening translation back-up");
        }
    }

    /**
     * @return -1 if it doesn't exist
     */
    int getTranslationNameIndex(String name) {
        // Returns the first item with that name, so if names repeat, later items are never
        // matched.
        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            if (item.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An item counts as changed when its modified flag is set or its foreignString differs from
     * savedForeignString. The method returns false before initListView has loaded the items.
     */
    public boolean isAtLeastOneChange() {
        if (allTranslationItems != null)
            for (int i = 0; i < allTranslationItems.size(); i++) {
                TranslationItem item = allTranslationItems.get(i);
                if (item.modified || !item.savedForeignString.equals(item.foreignString)) {
                    D.w("CHANGE FOUND: item.savedForeignString=" + item.savedForeignString + ", item.foreignString=" + item.foreignString);
                    return true;
                }
            }
        return false;
    }

    protected void applyChangesToActivity(boolean closeInsteadOfRestart) {
        // true simply finishes; false asks permission to restart and reloads only when it is
        // granted.
        if (closeInsteadOfRestart) {
            finish();
        } else {
            requestRestartActivityPermission(new Runnable1<Boolean>() {
                @Override
                public void run(Boolean allowed) {
                    if (allowed) reload();
                }
            });
        }
    }

    /**
     * The callback gets false when no language was chosen. Otherwise it gets true from
     * exportChanges once the file export finishes, whatever the export's result.
     */
    public void saveChanges(Runnable1<Boolean> onFinishedRunnable) {
        validateExportLanguage(configLangCode, new Runnable1<String>() {
            @Override
            public void run(String newLangCode) {
                if (newLangCode != null) {
                    // A different code is only possible when configLangCode was "en" and the user
                    // picked another language. The app language is then switched, and
                    // translatedText is true so items that were already translated are also
                    // written under the new code.
                    if (!newLangCode.equals(configLangCode)) {
                        // switch current language, in context, for further saves
                        app.setLanguageAndUpdateContext(newLangCode);
                        exportChanges(newLangCode, true, onFinishedRunnable);
                    } else exportChanges(newLangCode, false, onFinishedRunnable);
                } else onFinishedRunnable.run(false);
            }
        });
    }

    public void validateExportLanguage(String configLangCode, Runnable1<String> onFinishedRunnable) {
        // Only "en" opens the chooser. Picking "en" again shows a message and returns false
        // without calling back; cancelling with a null item calls back with null, and any other
        // pick passes its code on.
        if (this.configLangCode.equals("en")) {
            // show choose locale dialog before export
            DialogChooseLocale.show(TranslationActivity.this, "Choose translations language",
                    "Note for existing users: English to English translations are no longer allowed",
                    new Function1<Boolean, LanguageItem>() {
                        @Override
                        public Boolean run(LanguageItem langItem) {
                            if (langItem != null) {
                                if (langItem.code.equals("en")) {
                                    showMessage("English to English translations are not valid and are no longer allowed");
                                    return false;
                                } else {
                                    onFinishedRunnable.run(langItem.code);
                                    return true;
                                }
                            } else {
                                onFinishedRunnable.run(null);
                                return true;
                            }
                        }
                    });
        } else onFinishedRunnable.run(configLangCode);
    }

    public void exportChanges(String exportLangCode, boolean translatedText, Runnable1<Boolean> onFinishedRunnable) {
        // Saving under "en" is refused; validateExportLanguage is expected to have replaced it
        // beforehand.
        if (exportLangCode.equals("en")) throw new Error("Invalid exportLangCode=" + exportLangCode);

        SharedPreferences settings = AH.getSettings(this);
        SharedPreferences.Editor editor = settings.edit();

        // Collects the modified items for exportToServer, tagged with the export language.
        Changes changes = new Changes(exportLangCode);

        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            // Each item is validated before its flags are read, so the checks below see the
            // validated state.
            item.validateForeignString();
            if (item.modified) {
                D.w("added to changes: item.name=" + item.name);
                changes.items.add(item);
            }
            String key = LG.getTranslationPreferenceKey(exportLangCode, item.name);
            // Reads as modified OR (translatedText AND translated). An empty foreignString removes
            // the key instead of storing "". For example, with translatedText false, a translated
            // but unmodified item leaves settings untouched.
            if (item.modified || translatedText && item.translated) {
                if (item.foreignString.equals(""))
                    editor.remove(key);
                else {
                    D.w("saving to pref: key=" + key + ", item.foreignString=" + item.foreignString);
                    editor.putString(key, item.foreignString);
                }
                // The commit runs inside the loop, so settings are written synchronously once for
                // each item that is stored or removed.
                editor.commit();
            }
        }

        // Bumped after all settings writes, and before the file and server exports start.
        TranslationActivity.updateTranslationVersion(this);

        exportToFile(exportLangCode, new Runnable1<Boolean>() {
            @Override
            public void run(Boolean result) {
                // The server export starts inside the file export callback, whatever its result,
                // and the caller is told true immediately after.
                exportToServer(changes);
                onFinishedRunnable.run(true);
            }
        });
    }

    void exportToServer(Changes changes) {
        // Same refusal of "en" as exportChanges and exportToFile.
        if (changes.langCode.equals("en"))
            throw new Error("Invalid changes.langCode=" + changes.langCode);

        new TranslationSaveChangesToServerTask(this).execute(changes);
    }

    static void updateTranslationVersion(BaseActivity activity) {
        // Increments the activity's counter and stores the new value under
        // "user_translation_version".
        activity.currentUserTranslationVersion++;
        // commit to shared preferences
        AH.setSetting(activity, "user_translation_version", activity.currentUserTranslationVersion);
    }

    public static void fixTranslations(BaseActivity activity, Runnable1<Boolean> onFinishedRunnable) {
        // Only acts when the app reports user translations for "en"; otherwise it reports false at
        // once. Choosing no language shows a message and returns false to the chooser without
        // calling back.
        if (activity.app.isUserTranslatedLanguageCode("en")) {
            // show modal choose locale
            DialogChooseLocale.show(activity, "Your translations language",
                    "Please choose your translations language.\nYour translations will be moved from English to the actual language.",
                    new Function1<Boolean, LanguageItem>() {
                        @Override
                        public Boolean run(LanguageItem langItem) {
                            boolean result;
                            if (langItem != null) {
                                String newLangCode = langItem.code;
                                // fixed is false when no "en" entries were moved; the callback
                                // still receives it, and the chooser gets true.
                                boolean fixed = changeSavedTranslationsLanguage(activity, "en", newLangCode);
                                if (fixed) {
                                    // After a successful move, the version is bumped, the
                                    // translated-codes list is refreshed, and the new language is
                                    // set on the activity, the app, its base context and its
                                    // application context.
                                    updateTranslationVersion(activity);
                                    activity.app.updateTranslatedLanguageCodes();
                                    activity.app.setLanguageAndUpdateContext(newLangCode);
                                    LG.setContextLanguage(activity, newLangCode);
                                    LG.setContextLanguage(activity.app, newLangCode);
                                    LG.setContextLanguage(activity.app.getBaseContext(), newLangCode);
                                    LG.setContextLanguage(activity.app.getApplicationContext(), newLangCode);
                                }
                                onFinishedRunnable.run(fixed);
                                result = true;
                            } else {
                                activity.showMessage("You must choose a language");
                                result = false;
                            }
                            return result;
                        }
                    });
        } else onFinishedRunnable.run(false);
    }

    /**
     * Moves settings entries whose keys start with "ut_" from one language code to another. Null
     * or equal codes throw an Error, and the return value tells whether anything was moved and
     * committed.
     */
    private static boolean changeSavedTranslationsLanguage(BaseActivity activity, String fromLanguageCode, String toLanguageCode) {
        if (fromLanguageCode == null || toLanguageCode == null || fromLanguageCode.equals(toLanguageCode))
            throw new Error("invalid parameters: fromLangCode=" + fromLanguageCode);

        SharedPreferences sp = AH.getSettings(activity);
        SharedPreferences.Editor spe = sp.edit();
        boolean edited = false;
        Map<String, ?> entries = sp.getAll();
        Set<String> keys = entries.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String spKey = it.next();
            String sppUtKey = "ut_";

            // if user translation preference key found
            if (spKey.startsWith(sppUtKey)) {

                // get preference name
                String[] tokens = spKey.split("_", 3);
                String langCode = tokens[1];

                // if it is for the source language, not for one of its countries
                if (langCode.equals(fromLanguageCode) && !activity.app.isCountryOfLanguage(langCode, tokens[2].split("_")[0])) {
                    String name = tokens[2];
                    String userTranslation = sp.getString(spKey, null);
                    // store translation (key will also be updated with the new langCode inside)
                    spe.putString(LG.getTranslationPreferenceKey(toLanguageCode, name)
                            , userTranslation);
                    // remove the old key
                    spe.remove(spKey);
                    // The put and remove only take effect when commit runs after the loop, so the
                    // map being iterated is not changed while the loop runs.
                    edited = true;
                }
            }
        }
        // Commits only when at least one key moved.
        if (edited) spe.commit();
        return edited;
    }

    /**
     * The payload given to the server task: the export language plus the items that were modified
     * at save time.
     */
    public static class Changes {
        public String langCode;

        public ArrayList<TranslationItem> items = new ArrayList<>();

        public Changes(String langCode) {
            this.langCode = langCode;
        }
    }
}
