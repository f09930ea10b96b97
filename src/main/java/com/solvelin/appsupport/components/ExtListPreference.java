/*
 * A dropdown preference whose list is drawn by an ExtArrayAdapter that can show a subtitle under
 * each entry. Entries and subtitles set on the preference are forwarded to the adapter. The
 * adapter learns which row is selected by calling back into getValueIndex(), so it reflects the
 * current value each time it asks.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.preference.DropDownPreference;

import com.solvelin.appsupport.R;

public class ExtListPreference extends DropDownPreference{

    private final int itemResourceId;
    private CharSequence[] entrySubtitles;
    ExtArrayAdapter arrayAdapter;

    public ExtListPreference(Context context , AttributeSet attrs){
        super(context , attrs);

        // Reads the optional itemResource attribute, falling back to item_extlist_dropdown; the
        // array is recycled right after.
        TypedArray a = context.obtainStyledAttributes(attrs , R.styleable.ExtListPreference);
        itemResourceId = a.getResourceId(R.styleable.ExtListPreference_itemResource , R.layout.item_extlist_dropdown);
        a.recycle();
        // arrayAdapter is only assigned in createAdapter(), so this line depends on that having
        // run inside the super constructor.
        arrayAdapter.setEntries(getEntries());
    }

    /**
     * @return Return -1 if value not found
     */
    public int getValueIndex(){
        return findIndexOfValue(getValue());
    }

    public void setEntrySubtitles(CharSequence[] entriesSubtitles){
        // The field keeps the array, while the adapter receives it for display.
        this.entrySubtitles = entriesSubtitles;
        arrayAdapter.setEntrySubtitles(entriesSubtitles);
    }

    @Override
    protected ArrayAdapter createAdapter(){
        ArrayAdapter entryAdapter = arrayAdapter = new ExtArrayAdapter<CharSequence>(getContext() , R.layout.item_extlist_dropdown , new ExtArrayAdapter.GetSelectedIndexListener(){
            @Override
            public int getSelectedIndex(){
                return getValueIndex();
            }
        });
        return entryAdapter;
    }

    @Override
    public void setEntries(CharSequence[] entries){
        super.setEntries(entries);
        // Keeps the adapter's rows in step with the preference's entries after any later change.
        arrayAdapter.setEntries(entries);
    }

}
