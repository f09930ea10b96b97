/*
 * A list menu whose popup offers the platform font families followed by the font files under
 * assets/fonts, each row drawn in its own typeface. The getAdapter callback builds a new adapter
 * each time the list is created: it refreshes fontNamesList from the cached fontInfoList, picks
 * the first selection from defaultValue, sizes the popup and returns rows that show preview text
 * or font names. Tapping a row stores selectedFontInfo, calls OnChangedListener and dismisses the
 * popup; the selection persists across openings. A long press flips preview mode for every row.
 */
package com.solvelin.appsupport.components.menu;

import android.content.res.AssetManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;

public class FontsListMenu extends ListMenu {

    /**
     * Their order fixes the first twelve rows, so the first asset font always sits at position 12.
     */
    public static String[] DEVICE_FONT_FAMILIES = {
        "cursive",
        "serif",
        "serif-monospace",
        "monospace",
        "sans-serif-smallcaps",
        "sans-serif-condensed-light",
        "sans-serif-condensed",
        "sans-serif-thin",
        "sans-serif-light",
        "sans-serif-medium",
        "sans-serif",
        "sans-serif-black"
    };

    @Nullable
    private transient ArrayAdapter<?> fontListAdapter;
    /**
     * Toggled by a long press; preview text is shown only when this is on and previewText is not
     * blank.
     */
    private boolean previewTextOn = true;
    @Nullable
    List<FontInfo> fontInfoList;
    /**
     * Parallel to fontInfoList by index; rebuilt in getFontNamesList each time an adapter is made.
     */
    private transient List<String> fontNamesList = new ArrayList<String>();
    /**
     * Compared by reference in getView; this works because fontInfoList is built once and its
     * objects are reused.
     */
    FontInfo selectedFontInfo;
    private String previewText;
    String defaultValue;
    private static int TAG_FONT_NAME_INDEX = 1;

    public FontsListMenu(String title, int icon, final String defaultValue, String previewText, ButtonMenu.OnMenuItemCreatedListener onMenuItemCreatedListener, final OnChangedListener onChangedListener) {
        super(title, icon, null, onMenuItemCreatedListener);
        this.previewText = previewText;
        this.defaultValue = defaultValue;
        this.onListCreateListener = new OnCreateListListener() {

            @Override
            public ArrayAdapter<?> getAdapter(final ListPopupWindow listMenuPopup) {
                final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // fontInfoList is non-null here because getFontNamesList below builds it
                        // before any row can be tapped.
                        selectedFontInfo = fontInfoList.get(position);

                        onChangedListener.OnChanged(selectedFontInfo);

                        listMenuPopup.dismiss();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                };

                // Also triggers the one-time build of fontInfoList.
                getFontNamesList();

                if (selectedFontInfo == null) {
                    // Matched exactly against font names. For example, defaultValue "serif" gives
                    // 1, while a name found nowhere falls back to 0, "cursive".
                    int selectedIndex = getFontNamesList().indexOf(defaultValue);
                    if (selectedIndex == -1)
                        selectedIndex = 0;
                    D.w("selectedIndex=" + selectedIndex);
                    selectedFontInfo = fontInfoList.get(selectedIndex);
                }

                // Runs once per adapter, so a later long press changes the row text but not the
                // popup width.
                updatePopupWidth(listMenuPopup);

                fontListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, fontNamesList) {
                    @NonNull
                    @Override
                    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {

                        // The cast relies on simple_list_item_multiple_choice having a
                        // CheckedTextView as its root.
                        final CheckedTextView textView = (CheckedTextView) super.getView(position, convertView, parent);

                        final FontInfo fontInfo = getFontInfosList().get(position);

                        final String fontName = fontInfo.getName();

                        // Listeners are reset on every bind, so a recycled row reports its current
                        // position. The click goes straight to onItemSelected with a null
                        // AdapterView.
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                onItemSelectedListener.onItemSelected(null, textView, position, 0);
                            }
                        });

                        // long tap toggles between preview text and font names
                        textView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                previewTextOn = !previewTextOn;
                                notifyDataSetChanged();
                                return true;
                            }
                        });

                        // only reload the typeface when the recycled view showed another font
                        if (!fontName.equals(textView.getTag())) {
                            textView.setTypeface(fontInfo.tryGetTypeface());
                        }

                        textView.setTag(fontName);

                        if (isPreviewTextOn()) {
                            textView.setText(previewText);
                            textView.setMaxLines(3);
                        } else {
                            textView.setText(fontName);
                            textView.setMaxLines(1);
                        }
                        // Reference comparison: only the single FontInfo chosen earlier, or picked
                        // from defaultValue, is checked.
                        textView.setChecked(fontInfo == selectedFontInfo);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        return textView;
                    }

                };

                AH.msg(context, "Long-tap to see the fonts names");

                return fontListAdapter;
            }
        };
    }

    private List<String> getFontNamesList() {
        fontNamesList.clear();
        for (FontInfo fontInfo : getFontInfosList()) {
            String fontName = fontInfo.getName();
            fontNamesList.add(fontName);
        }
        return fontNamesList;
    }

    /**
     * Width grows with the longest text shown. Preview "Hello" gives 5 * 15 + 80 = 155, while the
     * 26-character "sans-serif-condensed-light" gives 470, capped at 260 before it passes through
     * AH.px.
     */
    private void updatePopupWidth(ListPopupWindow listMenuPopup) {
        int maxLength = 0;
        if (isPreviewTextOn()) {
            maxLength = previewText.length();
        } else {
            for (String fn : fontNamesList) {
                int length = fn.length();
                if (length > maxLength)
                    maxLength = length;
            }
        }

        int widthPX = maxLength * 15 + 80;
        widthPX = Math.min(widthPX, 260);
        widthPX = AH.px(context, widthPX);

        listMenuPopup.setWidth(widthPX);
    }

    public List<FontInfo> getFontInfosList() {
        // Built on the first call and reused afterwards. Device families always come first, then
        // one entry per asset file that has an extension, in the order am.list returns them.
        if (fontInfoList == null) {

            AssetManager am = context.getAssets();
            fontInfoList = new ArrayList<FontInfo>();
            for (String device_font : DEVICE_FONT_FAMILIES) {
                final FontInfo fInfo = new FontInfo(am, device_font, (String) null, true);
                fontInfoList.add(fInfo);
            }
            try {
                for (String fontFileName : am.list("fonts")) {
                    // "Roboto.ttf" becomes "Roboto". A name with no dot is skipped.
                    int ext = fontFileName.lastIndexOf(".");
                    if (ext < 0)
                        continue;
                    // "Roboto.Bold.ttf" becomes "Roboto.Bold", since only the part after the last
                    // dot is cut.
                    String fontName = fontFileName.substring(0, ext);

                    D.w("file="+fontFileName);

                    fontInfoList.add(new FontInfo(am, fontName, fontFileName));
                }
            } catch (Throwable e) {} // asset fonts are optional
        }

        return fontInfoList;
    }

    public interface OnChangedListener {
        void OnChanged(FontInfo fontInfo);
    }

    /**
     * Preview needs both the toggle and non-blank preview text; with blank text, names are shown
     * and a long press has no visible effect.
     */
    protected boolean isPreviewTextOn() {
        return previewTextOn && !Str.isWhitespace(previewText);
    }

    /**
     * Rows pick up the new text on their next bind; the popup width changes only when the next
     * adapter is built.
     */
    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }
}
