/*
 * A toolbar menu item whose icon shows the current color: a color bar tinted with that color is
 * layered under the item's own icon. Clicking creates a ColorPopupWindow and drops it below the
 * toolbar view whose id is topMenuItemId. Picker changes go through setColor(Activity, int,
 * boolean), which stores the color, notifies OnColorChangedListener and redraws the icon on the UI
 * thread. The color is saved and restored as a hex string through getDbValue and setDbValue. An
 * optional OnShowColorPopupWindowListener supplies a bitmap for the image tab through a callback.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;

public class ColorMenu extends ButtonMenu {

    BaseActivity activity;
    private OnColorChangedListener onColorChangedListener;

    /**
     * The current ARGB color; it is read when the popup opens and whenever the icon is redrawn.
     */
    private int color;

    /**
     * A new popup is created on every click, and this field holds the latest one so that the
     * bitmap callback and close requests reach it.
     */
    ColorPopupWindow dlg;
    /**
     * Both tinted variants are built on the first getAboveDrawable call and reused afterwards.
     */
    Drawable lightAboveDrawable;
    Drawable darkAboveDrawable;

    public ColorMenu(String dbName, String label, int iconRes, int initialColor, boolean hasImgTab, boolean hasNumpad, BaseActivity activity, OnColorChangedListener listener) {
        this(dbName, label, iconRes, initialColor, hasImgTab, hasNumpad, activity, listener, null);
    }

    public ColorMenu(String dbName, String label, int iconRes, int initialColor, boolean hasImgTab, boolean hasNumpad, BaseActivity activity, OnColorChangedListener listener, OnShowColorPopupWindowListener showListener) {
        this(dbName, label, iconRes, initialColor, hasImgTab, false, hasNumpad, activity, listener, showListener);
    }

    public ColorMenu(String dbName, String label, int iconRes, int color, boolean hasImageTab, boolean hasCanvasRadio, boolean hasNumpadPopup, BaseActivity activity, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener) {
        // A null click listener is passed because the real one is built below and captures the
        // constructor arguments. It reads context, toolbar and topMenuItemId at click time, after
        // onBeforeAddToSubMenu has set them.
        super(label, iconRes, null, null);
        this.dbName = dbName;
        this.activity = activity;

        this.color = color;
        this.onColorChangedListener = onColorChangedListener;

        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // ColorMenu.this.color is needed because the constructor parameter color shadows
                // the field and would always give the initial color.
                dlg = new ColorPopupWindow(context, label, ColorMenu.this.color, hasImageTab, hasCanvasRadio, hasNumpadPopup, new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int newColor, boolean setAsCurrentColor) {

                        // The picker flag is inverted into restoring, and setColor inverts it
                        // back. For example, setAsCurrentColor true gives restoring false, and the
                        // listener then receives true.
                        setColor(activity, newColor, !setAsCurrentColor);
                    }

                    @Override
                    public void onImgTabCreated() {
                        if (onShowColorPopupWindowListener != null) {
                            onShowColorPopupWindowListener.getPickerBitmap(new OnBitmapReadyListener() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    // The bitmap may arrive after the popup is gone or replaced,
                                    // so it goes to whatever dlg holds at that moment, if
                                    // anything.
                                    if (dlg != null)
                                        dlg.setPickerBitmap(bitmap);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCloseRequested() {
                        dlg.dismiss();
                    }
                });

                View v = null;
                // The anchor is found only with a non-null toolbar and a positive id. Each failure
                // shows an error message, and the popup is then never shown even though dlg was
                // already created.
                if (toolbar == null) {
                    AH.msg(context, "Error: toolbar=" + toolbar);
                } else if (topMenuItemId > 0) {
                    v = toolbar.findViewById(topMenuItemId);
                    if (v == null) AH.msg(context, "Error: anchorView=" + v);
                } else {
                    AH.msg(context, "Error: topMenuItemId=" + topMenuItemId);
                }
                if (v != null) {
                    dlg.showAsDropDown(v);
                }

                return true;
            }
        };
    }

    @Override
    protected String getDbValue() {
        // The stored string is read back by setDbValue with Color.parseColor, which accepts
        // #RRGGBB or #AARRGGBB and throws IllegalArgumentException on anything else.
        return COL.getColor8Hex(getColor());
    }

    @Override
    protected void setDbValue(String hex) {
        setColor(context, Color.parseColor(hex));
        // Loading a stored value redraws the icon and then notifies the listener with false.
        onColorChanged(false);
    }

    @Override
    public void addToSubMenu(Context c, MenuBuilder mb, Menu m, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        addMenuItem(c, subMenu, iconRes);
    }

    Drawable getAboveDrawable(boolean lightBackground) {
        BaseActivity a = activity;
        boolean isNight = AH.isDarkTheme(a);
        // Only the first call builds the drawables, so later calls return the cached pair even if
        // the theme has changed since then.
        if (lightAboveDrawable == null) {
            int TINT_DARK_LIGHTBACKGROUND;
            int TINT_LIGHT_DARKBACKGROUND;
            try {
                int TINT_DARK = ATR.getColor(a, R.attr.colorOnSurfaceVariant);
                int TINT_LIGHT = ATR.getColor(a, R.attr.colorOnSurfaceInverse);
                // In a dark theme the light-background variant gets colorOnSurfaceVariant;
                // otherwise it gets colorOnSurfaceInverse, and the dark-background variant takes
                // the other color.
                TINT_DARK_LIGHTBACKGROUND = isNight ? TINT_DARK : TINT_LIGHT;
                TINT_LIGHT_DARKBACKGROUND = isNight ? TINT_LIGHT : TINT_DARK;
            } catch (Throwable e) {
                // If either attribute cannot be read, the variants fall back to white and black.
                e.printStackTrace();
                // Fallback values
                TINT_DARK_LIGHTBACKGROUND = Color.WHITE;
                TINT_LIGHT_DARKBACKGROUND = Color.BLACK;
            }
            lightAboveDrawable = DH.tintNonMaterial3DrawableResId(a, iconRes, TINT_DARK_LIGHTBACKGROUND);
            darkAboveDrawable = DH.tintNonMaterial3DrawableResId(a, iconRes, TINT_LIGHT_DARKBACKGROUND);
        }
        // A light background returns the dark-background variant, and the reverse.
        return lightBackground ? darkAboveDrawable : lightAboveDrawable;
    }

    @Override
    protected void setMenuItemIcon(Context c) {
        // Replaces the base icon logic: the tint field and getTintAttr are not used, and the top
        // icon is always tinted with colorOnSurfaceVariant instead of using the cached drawables.
        if (iconRes > 0) {

            Drawable underlay = DH.tintNonMaterial3Drawable(ContextCompat.getDrawable(c, R.drawable.baseline_format_color_bar_24), color);

            Drawable above = DH.tintNonMaterial3Drawable(ContextCompat.getDrawable(c, iconRes),
                    ATR.getColor(activity, R.attr.colorOnSurfaceVariant));
            Drawable d = DH.getCombinedDrawable(c, underlay, above);

            // menuItem can still be null when setColor runs before addToSubMenu; the color is then
            // kept and drawn once the item is built.
            if (menuItem != null) menuItem.setIcon(d);
        }
    }

    protected void onColorChanged(boolean setAsCurrentColor) {
        if (onColorChangedListener != null) {
            onColorChangedListener.onChanged(color, setAsCurrentColor);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(Context c, int color) {
        this.color = color;

        setMenuItemIcon(c);
    }

    /**
     * Unlike setColor(Context, int), this version notifies the listener before redrawing, passing
     * the opposite of restoring.
     */
    public void setColor(Activity activity, int color, boolean restoring) {
        this.color = color;

        onColorChanged(!restoring);

        // runOnUiThread runs the redraw at once on the UI thread and posts it otherwise. It uses
        // the context field rather than the activity parameter.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMenuItemIcon(context);
            }
        });
    }

    public interface OnShowColorPopupWindowListener {

        void getPickerBitmap(OnBitmapReadyListener listener);
    }

    public interface OnColorChangedListener {
        void onChanged(int color, boolean isDynamicChange);
    }

    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bmp);
    }
}
