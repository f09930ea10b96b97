/*
 * PopupWindow styled with listPopupWindowStyle whose only content is a ListView. The ListView is
 * created once in the constructor and returned by getListView, where callers set its adapter and
 * listeners.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

public class ListPopupWindow extends PopupWindow
{
	ListView lv;

	public ListPopupWindow(Context context)
	{
		super(context, null, R.attr.listPopupWindowStyle);

		// TODO autoheight
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(DIM.px(context, 230));
		setFocusable(true);

		setContentView(lv=new ListView(context));
	}

	public ListView getListView()
	{
		return lv;
	}
}
