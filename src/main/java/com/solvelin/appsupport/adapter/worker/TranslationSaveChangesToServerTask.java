/*
 * Sends a batch of translation changes made by the user to a translation server on a background
 * thread, then tells the user in the activity how it went. doInBackground reads only params[0]. It
 * builds a URL with the package name, language, device id and a JSON info string, and a form body
 * of paired e[...] and t[...] fields, and hands both to postData. onPostExecute turns the returned
 * code into a message.
 */
package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TranslationSaveChangesToServerTask extends AsyncTask<TranslationActivity.Changes, Void, Integer>
{

    /**
     * Result codes from doInBackground; onPostExecute checks only for SUCCESS_CODE.
     */
    private static final int ERROR_CODE = 0;
    private static final int SUCCESS_CODE = 1;

    BaseActivity context;

    public TranslationSaveChangesToServerTask(BaseActivity context)
    {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(TranslationActivity.Changes... params)
    {
        TranslationActivity.Changes changes = params[0];

        // An empty change list contacts no server and still returns success, so the user sees the
        // success message.
        if (changes.items.size() == 0)
            return SUCCESS_CODE; //nothing to change

        // JSON built by string concatenation; the free_memory field carries getTransmissionId().
        String info = "{\"device\":\"" + D._getDeviceName() + "\", \"v\":\"" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\", \"free_memory\":\"" + getTransmissionId() + "\"}";

        String url = "http://translations.example/android/services/api/translations/add.php?app_package=" + urlesc(context.getPackageName());
        url += "&lang_code=" + urlesc(changes.langCode);
        url += "&android_id=" + urlesc(D.getAndroidId(context));
        url += "&info=" + urlesc(info);
        url += "&v=2";

        D.w("url=" + url);

        String data = "";
        int length = changes.items.size();
        for (int i = 0; i < length; ++i)
        {
            TranslationItem item = changes.items.get(i);

            // Each item adds two fields keyed by its escaped name, e.g. name ok gives
            // &e[ok]=english&t[ok]=foreign; the brackets are not escaped.
            String key = urlesc(item.name);
            data += "&e[" + key + "]=" + urlesc(item.englishString);
            data += "&t[" + key + "]=" + urlesc(item.foreignString);
        }
        // The list is not empty here, so data starts with & and holds at least one field.
        data = data.substring(1); //remove the initial &

        D.w("data=" + data);
        return postData(url, data);
    }

    /**
     * Built from the current GMT calendar as (week of year − day of month) + (hour − minute). For
     * week 10, day 5 at 14:30 this gives 5 + (−16) = −11, so the result can be negative.
     */
    public static int getTransmissionId()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        return (cal.get(Calendar.WEEK_OF_YEAR) - cal.get(Calendar.DAY_OF_MONTH)) + (cal.get(Calendar.HOUR_OF_DAY) - cal.get(Calendar.MINUTE));
    }

    @Override
    protected void onPostExecute(final Integer success)
    {
        if (success == SUCCESS_CODE)
        {
            D.w("database INSERTION succeeded");
            context.showMessage("Your translations have also been sent to developers");
        } else
        {
            D.w("error on database INSERTION");
            context.showMessage("Error sending translations to developers");
        }
    }

    public static class ExportData
    {

        public String success;

    }

    /**
     * Any non-null success field counts as success, whatever its text. A missing stream, a
     * response that does not parse or a missing field is reported and gives ERROR_CODE. The
     * connection is closed only when its stream is non-null.
     */
    public int postData(String url, String fields)
    {
        IS.PostConnection con = new IS.PostConnection(url, fields);
        String response = null;
        if (con.is != null)
        {
            ExportData res = IS.getJsonObject(con.is, ExportData.class);
            con.close();
            if (res != null)
                response = res.success;
        }
        if (response == null)
        {
            D.e("Translation server error:  url=" + url);
            D.e("Translation server error:  data=" + fields);
            A.sendNonFatalException(new Error("TranslationSaveChangesToServerTask.postData() unexpected response=" + response));
            return ERROR_CODE;
        } else
        {
            D.i("Translation server response: " + response);
            return SUCCESS_CODE;
        }
    }

    /**
     * Form-encodes the string as UTF-8, so spaces become +; the fallback escapes only & and #.
     */
    protected String urlesc(String str)
    {
        try
        {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException throwable)
        {
            A.sendNonFatalException(throwable);
            throwable.printStackTrace();
            return str.replace("&", "%26").replace("#", "%23");
        }
    }

}
