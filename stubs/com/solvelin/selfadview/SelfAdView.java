/*
 * A plain stand-in for the self-ad view library (the real view is a web view that loads the
 * developer's house ads, with a JavaScript interface to open their store pages). No network and no
 * page: the view shows what the real one shows when its content can't load, if asked to
 * (showExtraContentIfError): the link to the developer's apps.
 */
package com.solvelin.selfadview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvelin.helpers.AMH;

public class SelfAdView extends LinearLayout {
    private boolean showExtraContentIfError;

    public SelfAdView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
    }

    /** The interface the real page calls, and what the real view passes to its page: there is no page here */
    public void addJavascriptInterface(JsInterface jsInterface) {
    }

    public void appendThemeFontColor(int color) {
    }

    public void appendPurchasedAdRemoval(boolean purchased) {
    }

    public void showExtraContentIfError(boolean show) {
        showExtraContentIfError = show;
    }

    /**
     * Adds the view to layout (first when atTop, else last), with paddingX at its sides. No content
     * can load here, so the extra content follows when asked for.
     */
    public void appendTo(LinearLayout layout, boolean atTop, int paddingX) {
        setPadding(paddingX, getPaddingTop(), paddingX, getPaddingBottom());
        layout.addView(this, atTop ? 0 : layout.getChildCount(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (showExtraContentIfError)
            addAllAppsLinkButton(this);
    }

    /** Adds to layout a button that opens the developer's page in the store. */
    public static void addAllAppsLinkButton(LinearLayout layout) {
        final Context context = layout.getContext();
        Button button = new Button(context);
        button.setText(R.string.t_More_apps);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMH.launchDeveloperMarketUrl(context, context.getString(R.string.developer_title));
            }
        });
        layout.addView(button);
    }

    /** What the real page calls to open store pages, with the campaign parameters of the ad: no page calls it here. */
    public class JsInterface {
        public JsInterface(Activity activity, LinearLayout layout, AMH.PlayCampaignParameters playCampaignParameters) {
        }
    }
}
