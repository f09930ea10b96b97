package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * This class is an AsyncTask that imports translations from a server.
 */
public class TranslationImportFromServerTask extends AsyncTask<String, Void, TranslationImportFromServerTask.ImportData> {
    BaseActivity context;

    public TranslationImportFromServerTask(BaseActivity context) {
        this.context = context;
    }

    /**
     * Returns an ImportData object from the provided InputStream.
     * @param is The InputStream from which to read the data.
     * @return The ImportData object.
     */
    public static ImportData getImportData(InputStream is) {
        try {
            // Any Throwable from reading or parsing is logged and turned into a null result, so
            // callers must handle null.
            ImportData data = IS.getJsonObject(is, ImportData.class);
            return data;
        } catch (Throwable e) {
            D.w("ERROR e="+e);
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Posts the given `data` to the server at the given `url`.
     *
     * @param url The URL to post the data to.
     * @param data The data to post.
     * @return The response from the server, or null if there was an error.
     */
    public ImportData postData(String url, String data) {
        IS.PostConnection connection = new IS.PostConnection(url, data);
        // Without a stream there is nothing to parse, so this returns null and reports a non-fatal
        // error.
        if(connection.is == null) {
            D.e("Translation server error:  url=" + url);
            D.e("Translation server error:  data=" + data);

            A.sendNonFatalException(
                    new Error("TranslationSaveChangesToServerTask.postData() unexpected response is=" + connection.is));

            // failed
            return null;
        }

        ImportData result = getImportData(connection.is);
        // Closed only after getImportData has finished reading connection.is.
        connection.close();
        return result;
    }

    /**
     * Do the import from server.
     *
     * @param params String of the language code.
     * @return the import data.
     */
    @Override
    protected ImportData doInBackground(String... params) {
        // Expects the language code as the first argument; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String langCode = params[0];

        String url;
        // Each query value is URL-encoded so that an & or # inside it cannot split the query.
        url = "https://translations.example/android/services/api/translations/get.php?app_package=" + urlesc(context.getPackageName());
        url += "&lang_code=" + urlesc(langCode);
        url += "&android_id=" + urlesc(D.getAndroidId(context));
        D.w("url=" + url);

        // Posted with an empty body; every parameter travels in the query string.
        return postData(url, "");
    }

    /**
     * Helper method. To escape string.
     * @param str the string to be escaped.
     * @return the escaped string.
     */
    protected String urlesc(String str) {
        String escapedStr;
        try {
            escapedStr = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should never happen
            A.sendNonFatalException(e);
            e.printStackTrace();
            // The fallback escapes only & and #, the characters that would end a value or start a
            // fragment.
            escapedStr = str.replace("&", "%26").replace("#", "%23");
        }
        return escapedStr;
    }

    /**
     * Translation import data class.
     * Contains a boolean for success and an ArrayList of translations.
     */
    public static class ImportData {
        public boolean success;
        public ArrayList<ImportTranslation> translations = new ArrayList<ImportTranslation>();
    }

    /**
     * Translation data class.
     * Contains a String for name and a String for translation.
     */
    public static class ImportTranslation {
        public String name, translation;
    }
}
