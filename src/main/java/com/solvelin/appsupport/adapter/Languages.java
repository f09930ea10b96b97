package com.solvelin.appsupport.adapter;

import android.content.Context;

import java.util.Locale;

/**
 * Names of languages, in the language of the context's resources.
 */
public class Languages {
    Context context;

    public Languages(Context context) {
        this.context = context;
    }

    /**
     * The name of the language of code, e.g. "German" for "de", "Portuguese (Brazil)" for "pt_BR".
     */
    public String getLanguageTitle(String code) {
        return Locale.forLanguageTag(code.replace('_', '-')).getDisplayName(context.getResources().getConfiguration().locale);
    }
}
