/*
 * A LinearLayout that keeps one current color and lets the user edit it through interchangeable
 * panels: an HSL grid, HSL and HSV pickers, HSL, HSV and RGB sliders, a hex editor and,
 * optionally, an image picker. init inflates the layout, builds each panel and routes each panel's
 * change callback into setColor. It then shows the panel remembered in the static
 * formatPos/viewPos pair. setColor stores the color, redraws a one-pixel preview, optionally
 * pushes the value into the panels with ignoreColorChange set, and reports to the
 * OnColorChangedListener. The preview's drop-down opens a menu for copy, paste and panel choice: a
 * chain of dialogs below Android O, a popup otherwise.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.SlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.COL;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

public class ColorPickerView extends LinearLayout {

    /**
     * showPanel casts each view returned by getView to this type, so every panel in that table
     * must implement it.
     */
    public interface ColorSelector {
        int getColor();

        void setColor(int color);
    }

    /**
     * isDone carries the isInputFinished flag from setColor. onImgTabCreated fires when the image
     * panel is shown without a bitmap. onCloseRequested fires from the "From canvas" menu item
     * before the info dialog appears.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean isDone);

        void onCloseRequested();

        void onImgTabCreated();
    }

    protected String title;
    protected TextView titleTextView;

    /**
     * The panel currently attached to contentFrameLayout. updatePickerBmpIfNecessary compares it
     * with imgSelectorView.
     */
    ColorSelector selectedColorSelector;
    FrameLayout contentFrameLayout;
    protected ImageView colorImageView;
    protected View colorDropDown;

    private HslGridView hslGridView;
    private HslSelectorView hslSelectorView;
    private HsvSelectorView hsvSelectorView;
    private HslSlidersView hslSlidersView;
    private HsvSlidersView hsvSlidersView;
    private ImgSelectorView imgSelectorView;
    private RgbSlidersView rgbSlidersView;
    private HexEditView hexEditView;

    /**
     * These are static, so every instance shares them, and a new picker reopens the panel last
     * chosen in any picker. The pair is a key into getView's table.
     */
    private static int formatPos, viewPos;

    /**
     * Only the four-argument constructor sets this. The XML constructor leaves it false, so
     * imgSelectorView stays null and the image menu entries are omitted.
     */
    private boolean hasImagePanel;

    /**
     * True only while setColor pushes a value into the panels. Each panel callback checks it so
     * that it does not re-enter setColor.
     */
    boolean ignoreColorChange;

    private OnColorChangedListener listener;

    private boolean hasCanvasPicker;

    private int color;

    /**
     * An inflated picker has no image panel and no canvas picker, and its hex editor is built
     * without alpha.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean withAlpha = false;


        init(withAlpha);
    }

    public ColorPickerView(Context context, boolean hasImagePanel, boolean hasCanvasPicker, boolean withAlpha) {
        super(context);

        // Both flags must be assigned before init, because init and the menu read them.
        this.hasImagePanel = hasImagePanel;
        this.hasCanvasPicker = hasCanvasPicker;

        init(withAlpha);

    }

    /**
     * Pushes the color to every panel without informing the listener. Because isInputFinished is
     * true, the call is never dropped as a repeat.
     */
    public void setColor(int color) {
        setColor(color, null, true, false);
    }

    /**
     * Unlike setColor(int), this updates every panel and also reports to the listener.
     */
    public void setColor(int color, boolean isInputFinished) {
        setColor(color, isInputFinished, true);
    }

    /**
     * Panel callbacks arrive here with lazyUpdate false. Only the color, the preview and the
     * listener change; the other panels are synced later by showPanel when they are displayed.
     */
    public void setColor(int color, boolean isInputFinished, boolean lazyUpdate) {
        setColor(color, null, isInputFinished, true, lazyUpdate);
    }

    private void setColor(int color, View source, boolean isInputFinished, boolean informListener) {
        setColor(color, source, isInputFinished, informListener, true);
    }

    /**
     * source names a view that already holds the color and is skipped; the public overloads pass
     * null. Trace: a drag emits (c, false) and then the release emits (c, true). The first call
     * passes if c differs from the stored color, and the release passes because it is finished.
     */
    private void setColor(int color, View source, boolean isInputFinished, boolean informListener, boolean lazyUpdate) {
        // A repeated color is dropped only while input is unfinished. Finished updates with the
        // same value, such as the release after a drag, still pass through.
        if (this.color == color && !isInputFinished)
            return;

        // Stored before the preview redraw because updateColorImageView reads getColor().
        this.color = color;

        updateColorImageView();

        if (lazyUpdate) {
            // keep the selectors' own listeners from feeding the change back
            ignoreColorChange = true;
            if (source != hsvSelectorView)
                hsvSelectorView.setColor(color);
            if (source != hslSelectorView)
                hslSelectorView.setColor(color);
            if (source != hsvSlidersView)
                hsvSlidersView.setColor(color);
            if (source != hslSlidersView)
                hslSlidersView.setColor(color);
            // imgSelectorView is null when the picker has no image panel, so it needs its own null
            // check.
            if (source != imgSelectorView && imgSelectorView != null)
                imgSelectorView.setColor(color);
            if (source != rgbSlidersView)
                rgbSlidersView.setColor(color);
            if (source != hexEditView)
                hexEditView.setColor(color);
            if (source != hslGridView)
                hslGridView.setColor(color);
            ignoreColorChange = false;
        }

        // The listener always receives the stored color, even when the call was a repeat let
        // through by isInputFinished.
        if (informListener) {
            onColorChanged(isInputFinished);
        }
    }


    /**
     * Only usable on a picker built with hasImagePanel true, since imgSelectorView is created only
     * then.
     */
    public void setPickerBitmap(Bitmap bmp) {
        imgSelectorView.setPickerBitmap(bmp);
    }

    public int getColor() {
        return color;
    }

    /**
     * The order matters. Panels and contentFrameLayout must all exist before the final showPanel,
     * which looks up a panel and attaches it to the frame.
     */
    private void init(boolean alpha) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.view_picker_color, null);
        titleTextView = rootView.findViewById(R.id.title);
        // title is still null here, so the title view starts hidden until setTitle is called.
        updateTitle();
        rootView.findViewById(R.id.noneButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Color 0 has every ARGB channel zero, so it is fully transparent black. It
                // reaches all panels and the listener as unfinished input.
                setColor(0, false);
            }
        });
        colorImageView = rootView.findViewById(R.id.colorImageView);

        colorDropDown = rootView.findViewById(R.id.colorDropDown);
        colorDropDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorMenu();
            }
        });
        // -1 is MATCH_PARENT for both width and height.
        addView(rootView, new LayoutParams(-1, -1));

        hsvSelectorView = new HsvSelectorView(getContext());
        hsvSelectorView.setLayoutParams(new LayoutParams(-1, -1));
        hsvSelectorView.setOnColorChangedListener(new HsvSelectorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        hslSelectorView = new HslSelectorView(getContext());
        hslSelectorView.setLayoutParams(new LayoutParams(-1, -1));
        hslSelectorView.setOnColorChangedListener(new HslSelectorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        hsvSlidersView = new HsvSlidersView(getContext());
        hsvSlidersView.setLayoutParams(new LayoutParams(-1, -1));
        hsvSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        hslSlidersView = new HslSlidersView(getContext());
        hslSlidersView.setLayoutParams(new LayoutParams(-1, -1));
        hslSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });


        // The image panel is created only when requested. Every later use of imgSelectorView
        // depends on this flag.
        if (hasImagePanel) {
            imgSelectorView = new ImgSelectorView(getContext());
            imgSelectorView.setLayoutParams(new LayoutParams(-1, -1));
            imgSelectorView.setOnColorChangedListener(new ImgSelectorView.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color, boolean isInputFinished) {
                    if (!ignoreColorChange)
                        setColor(color, isInputFinished, false);
                }
            });
        }

        rgbSlidersView = new RgbSlidersView(getContext());
        rgbSlidersView.setLayoutParams(new LayoutParams(-1, -1));
        rgbSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        hexEditView = new HexEditView(getContext(), alpha);
        hexEditView.setLayoutParams(new LayoutParams(-1, -1));
        hexEditView.setOnColorChangedListener(new HexEditView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        hslGridView = new HslGridView(getContext());
        hslGridView.setLayoutParams(new LayoutParams(-1, -1));
        hslGridView.setOnColorChangedListener(new HslGridView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean isInputFinished) {
                if (!ignoreColorChange)
                    setColor(color, isInputFinished, false);
            }
        });

        contentFrameLayout = rootView.findViewById(R.id.contentFrameLayout);

        // The shared pair may be (3,0), saved by a picker that had an image panel. Here getView
        // returns the null imgSelectorView, so the picker falls back to the HSL grid at (0,0).
        if (getView(formatPos, viewPos) == null)
            formatPos = viewPos = 0;
        showPanel(formatPos, viewPos);
    }

    /**
     * Presents one menu level as a dialog list. Picking an item with a submenu opens a new dialog
     * for that submenu, and any other item runs its stored click listener. The current dialog is
     * dismissed in both cases. Every item must be a BaseMenuItem.
     */
    private void showPopupMenuOverPopupMenuCompat(final BaseSubMenu menu) {
        D.w();
        MaterialAlertDialogBuilder alertDlgBuilder = new MaterialAlertDialogBuilder(getContext());
        CharSequence[] titles = new CharSequence[menu.size()];
        for (int i = 0; i < menu.size(); i++)
            titles[i] = menu.getItem(i).getTitle();
        alertDlgBuilder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseMenuItem item = (BaseMenuItem) menu.getItem(which);
                if (item.hasSubMenu()) {
                    BaseSubMenu subMenu = (BaseSubMenu) item.getSubMenu();
                    showPopupMenuOverPopupMenuCompat(subMenu);
                } else
                    item.menuItemClickListener.onMenuItemClick(item);
                dialog.dismiss();
            }
        });
        alertDlgBuilder.show();
    }

    /**
     * The menu is built once as a BaseSubMenu tree. Before Android O it goes to the dialog chain;
     * otherwise CH.showPopupMenu anchors a popup on the preview and copyMenu fills it.
     */
    private void showColorMenu() {
        D.e("getContext()=" + getContext());
        final BaseSubMenu menu = new BaseSubMenu();
        populateMenu(menu);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            showPopupMenuOverPopupMenuCompat(menu);
        else
            CH.showPopupMenu(colorImageView, new CH.OnCreateMenuListener() {
                @Override
                public void onCreateMenu(Menu popMenu) {
                    copyMenu(menu, popMenu);
                }
            });
    }

    /**
     * Recursively rebuilds the source tree in the popup menu. Each item keeps its title, icon
     * resource and click listener, and each submenu is recreated with addSubMenu before its
     * children are copied.
     */
    private void copyMenu(SubMenu srcMenu, Menu dstMenu) {
        for (int i = 0; i < srcMenu.size(); i++) {
            BaseMenuItem srcItem = (BaseMenuItem) srcMenu.getItem(i);
            if (srcItem.hasSubMenu()) {
                SubMenu dstSubMenu = dstMenu.addSubMenu(srcItem.getTitle());
                dstSubMenu.setIcon(srcItem.iconRes);
                BaseSubMenu srcSubMenu = (BaseSubMenu) srcItem.getSubMenu();
                copyMenu(srcSubMenu, dstSubMenu);
            } else {
                MenuItem dstItem = dstMenu.add(srcItem.getTitle());
                dstItem.setIcon(srcItem.iconRes);
                dstItem.setOnMenuItemClickListener(srcItem.menuItemClickListener);
            }
        }

    }

    /**
     * The three format submenus use formatPos 0, 1 and 2. Each entry's array index becomes its
     * viewPos, so the names must stay in the same order as getView's table.
     */
    void populateMenu(Menu menu) {
        MenuItem copyMenuItem = menu.add("Copy");
        copyMenuItem.setIcon(R.drawable.baseline_content_copy_24);
        copyMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                COL.copy(colorImageView, getColor());
                return true;
            }
        });

        MenuItem pasteMenuItem = menu.add("Paste");
        pasteMenuItem.setIcon(R.drawable.baseline_content_paste_24);
        pasteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null result skips setColor, so the current color stays as it was.
                Integer color = COL.paste(colorImageView);
                D.w("color=" + color);
                if (color != null)
                    setColor(color, false);
                return true;
            }
        });


        // For example, "Pick" at index 1 under HSL maps to (0,1), which is hslSelectorView in
        // getView.
        String[] parts = new String[]{"Presets", "Pick", "Values"};
        addSubMenu(menu, "HSL color", parts, 0);
        parts = new String[]{"Pick", "Values"};
        addSubMenu(menu, "HSV color", parts, 1);
        parts = new String[]{"Values", "Hex value"};
        addSubMenu(menu, "RGB color", parts, 2);

        // With a canvas picker, "Image color" becomes a submenu. "From dialog" shows panel (3,0),
        // and "From canvas" asks the listener to close the picker and then shows an explanation.
        if (hasImagePanel) {
            if (hasCanvasPicker) {
                SubMenu imgSubMenu = menu.addSubMenu("Image color");
                MenuItem item1 = imgSubMenu.add("From dialog");
                item1.setIcon(R.drawable.baseline_colorize_24);
                item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showPanel(3, 0);
                        return true;
                    }
                });
                item1 = imgSubMenu.add("From canvas");
                item1.setIcon(R.drawable.baseline_colorize_24);
                item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (listener != null)
                            listener.onCloseRequested();
                        // This cast requires the picker's context to be a BaseActivity.
                        DialogInfo.show((BaseActivity) getContext(), "Pick color",
                                "To select color directly from canvas, just long press on it.\n\nYou can also long-press, then drag around before releasing, to adjust selected color.");
                        return true;
                    }
                });
            } else {
                MenuItem item = menu.add("Image color");
                item.setIcon(R.drawable.baseline_colorize_24);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showPanel(3, 0);
                        return true;
                    }
                });
            }
        }
    }

    private void addSubMenu(Menu menu, String title, String[] items, int formatPos) {
        SubMenu subMenu = menu.addSubMenu(title);
        setMenuItems(subMenu, items, formatPos);
    }

    /**
     * The chosen panel receives the current color before it is attached. Panels that were hidden
     * may be stale, because panel-originated changes do not update the other panels. A pair
     * outside getView's table throws before any state other than the static pair changes.
     */
    void showPanel(int formatPos, int viewPos) {
        ColorPickerView.formatPos = formatPos;
        ColorPickerView.viewPos = viewPos;
        View view = getView(formatPos, viewPos);
        selectedColorSelector = (ColorSelector) view;
        selectedColorSelector.setColor(color);
        updatePickerBmpIfNecessary();
        contentFrameLayout.removeAllViews();
        contentFrameLayout.addView(view);
    }

    /**
     * This is called from both showPanel and setOnColorChangedListener, because init shows its
     * first panel before any listener can be set. With no image panel, imgSelectorView is null and
     * differs from the selected panel, so pickerBmp is never read.
     */
    private void updatePickerBmpIfNecessary() {
        if (selectedColorSelector == imgSelectorView && listener != null && imgSelectorView.pickerBmp == null)
            listener.onImgTabCreated();
    }

    /**
     * Same as the String[] overload, with the panel names read from a string-array resource.
     */
    void setMenuItems(SubMenu subMenu, int arrayId, final int formatPos) {
        Context context = getContext();
        Resources res = context.getResources();
        String[] items = res.getStringArray(arrayId);
        setMenuItems(subMenu, items, formatPos);
    }

    /**
     * Each item captures its own index as viewPos. The listener returns false, which leaves the
     * click unconsumed.
     */
    void setMenuItems(SubMenu subMenu, String[] items, final int formatPos) {
        for (int i = 0; i < items.length; i++) {
            final int viewPos = i;
            MenuItem item = subMenu.add(items[i]);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showPanel(formatPos, viewPos);
                    return false;
                }
            });
        }
    }

    /**
     * A null title hides the view entirely with GONE rather than showing empty text.
     */
    protected void updateTitle() {
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(VISIBLE);
        } else {
            titleTextView.setVisibility(GONE);
        }
    }

    /**
     * The table is fixed: format 0 is HSL (grid, selector, sliders), 1 is HSV (selector, sliders),
     * 2 is RGB (sliders, hex) and 3 is the image picker. Any other pair throws an Error. For (3,0)
     * the result is null when there is no image panel.
     */
    View getView(int formatPos, int viewPos) {
        if (formatPos == 0 && viewPos == 0)
            return hslGridView;
        else if (formatPos == 0 && viewPos == 1)
            return hslSelectorView;
        else if (formatPos == 0 && viewPos == 2)
            return hslSlidersView;

        else if (formatPos == 1 && viewPos == 0)
            return hsvSelectorView;
        else if (formatPos == 1 && viewPos == 1)
            return hsvSlidersView;

        else if (formatPos == 2 && viewPos == 0)
            return rgbSlidersView;
        else if (formatPos == 2 && viewPos == 1)
            return hexEditView;

        else if (formatPos == 3 && viewPos == 0)
            return imgSelectorView;
        else
            throw new Error("Invalid formatPos=" + formatPos + ", viewPos=" + viewPos);
    }

    /**
     * With no listener set, the change is silently ignored.
     */
    private void onColorChanged(boolean isInputFinished) {
        if (listener != null) {
            listener.onColorChanged(getColor(), isInputFinished);
        }
    }

    /**
     * Setting a listener while the image panel is showing without a bitmap triggers
     * onImgTabCreated on the new listener straight away.
     */
    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
        updatePickerBmpIfNecessary();
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * The preview is a 1x1 bitmap holding the color, which the ImageView stretches. A new bitmap
     * is created on every change.
     */
    private void updateColorImageView() {
        int color = getColor();
        Bitmap bmp = ColorSelectorMemoryHandler.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, color);
        colorImageView.setImageBitmap(bmp);
    }
}
