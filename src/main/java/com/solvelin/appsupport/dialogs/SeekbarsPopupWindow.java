package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.SeekbarMenu;

import java.util.ArrayList;

/**
 * Focusable popup showing the seekbars of the given menus one below the other.
 */
public class SeekbarsPopupWindow extends PopupWindow
{
	public SeekbarsPopupWindow(Context context, ArrayList<SeekbarMenu> seekbarMenus)
	{
		super(context, null, R.attr.listPopupWindowStyle);

		LinearLayout layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for(SeekbarMenu sm : seekbarMenus)
		{
			View v=sm.getView();
			// a seekbar shown in an earlier popup is still attached to its layout
			if(v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			layout.addView(v);
		}

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setContentView(layout);
	}
}
