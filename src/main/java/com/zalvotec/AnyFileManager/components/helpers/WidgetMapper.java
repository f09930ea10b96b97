/*
 * Supplies a factory that turns layout tag names into extended widgets, and passes it to
 * AH.mapViewsGlobally for the given activity. TextView maps to TextViewExt and Button maps to
 * ButtonExt. Any other name gets null.
 */
package com.zalvotec.AnyFileManager.components.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.components.ButtonExt;
import com.solvelin.appsupport.components.TextViewExt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Func3;

public class WidgetMapper
{

    public static void mapViewsGlobally(Activity activity)
    {
        AH.mapViewsGlobally(activity, new Func3<View, String, Context, AttributeSet>()
        {
            @Override
            public TextView call(String name, Context context, AttributeSet attrs)
            {
                // The TabButton_TextView name gives a TextViewExt that uses the action bar tab
                // text style as its default style attribute.
                return name.equals("TextView") ? new TextViewExt(context, attrs)
                        : name.equals("TabButton_TextView") ? new TextViewExt(context, attrs, android.R.attr.actionBarTabTextStyle)
                        : name.equals("Button") ? new ButtonExt(context, attrs)
                        : null;
            }
        });
    }

}
