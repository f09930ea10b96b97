package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;

import java.util.List;

/**
 * Rows of the translation screen: the English string and an editable field with its translation,
 * whose edits go to the row's item. The app's own translation shows as the field's hint.
 */
public class TranslationAdapter extends ArrayAdapter<TranslationItem> {
    int layoutId;

    /**
     * @param layoutId row layout with the views english_string and foreign_string (an EditText)
     */
    public TranslationAdapter(Activity activity, int layoutId, List<TranslationItem> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            final EditText foreignEditText = convertView.findViewById(R.id.foreign_string);
            foreignEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The tag is the row's item; it is null while a recycled row gets its new text.
                    TranslationItem item = (TranslationItem) foreignEditText.getTag();
                    if (item != null)
                        item.setForeignString(s.toString());
                }
            });
        }
        TranslationItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.english_string)).setText(item.englishString);
        EditText foreignEditText = convertView.findViewById(R.id.foreign_string);
        foreignEditText.setTag(null);
        foreignEditText.setText(item.foreignString);
        foreignEditText.setHint(item.appForeignString);
        foreignEditText.setTag(item);
        return convertView;
    }
}
