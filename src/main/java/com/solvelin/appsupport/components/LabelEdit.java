/*
 * A labelled text field inflated from label_edit, with an icon and a paste button, that reports
 * edits to an OnChangedListener. setData must run before editing works, because it finds the child
 * views, fills them in and installs the focus and text listeners. Each text change is reported
 * with isFinal false. Losing focus stores the text as the current value and reports it with
 * isFinal true. setValue changes the text from code while ignoreChangeEvents is raised.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.zalvotec.debug.KB;

public class LabelEdit extends LinearLayout {
    Activity activity;
    public OnChangedListener onChangedListener;
    public interface OnChangedListener {
        void onChanged(String newValue, boolean isFinal);
    }

    public LabelEdit(Context context) {
        super(context);
        init(context);
    }
    public LabelEdit(Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context);
    }

    public LabelEdit(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context);
    }

    /**
     * Any context that is not an Activity throws an Error at construction; the activity is later
     * used for the keyboard calls.
     */
    protected void init(Context context) {
        if (context instanceof Activity)
        {
            activity = (Activity)context;
        } else
        {
            throw new Error("Context must be an activity: context=" + context);
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.label_edit, null);
        addView(layout);
    }

    //set while the text is changed programmatically
    boolean ignoreChangeEvents = false;
    String currentValue;
    /**
     * Before setData, et is null, so only currentValue is stored. The text watcher does not check
     * ignoreChangeEvents, so a value set here is still reported with isFinal false.
     */
    public void setValue(String newValue) {
        currentValue = newValue;
        if (et != null)
        {
            ignoreChangeEvents = true;
            et.setText(newValue);
            ignoreChangeEvents = false;
        }
    }
    public String getValue() {
        return currentValue;
    }

    EditText et;
    TextWatcher textWatcher;

    public void setData(String name, int iconRid, final String currentValue, int inputType)
    {
        et = (EditText)findViewById(R.id.menu_action_edit);

        // 0 means plain text input.
        if (inputType == 0)
            inputType = InputType.TYPE_CLASS_TEXT;
        et.setInputType(inputType);

        TextView tvAct = (TextView)findViewById(R.id.menu_action_text);
        tvAct.setText(name);

        ImageView iv = (ImageView)findViewById(R.id.icon);
        iv.setImageResource(iconRid);

        Button pasteButton = (Button)findViewById(R.id.pasteButton);
        pasteButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View p1)
            {
                // A paste goes through setValue, so it replaces the whole text rather than
                // inserting at the cursor.
                CharSequence clip = CB.getClipboardContent(getContext());
                if (clip != null)
                    setValue(clip.toString());
                else
                    AH.showMessage(LabelEdit.this, "Nothing to paste");
            }
        });

        // Set directly, not through setValue. A watcher left from an earlier setData call is still
        // attached at this point and reports this text.
        this.currentValue = currentValue;
        et.setText(currentValue);
        et.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText et = (EditText)v;

                // Gaining focus selects all the text and calls KB.toggleKeyboard with the
                // activity.
                if (v.isFocused())
                {
                    et.selectAll();
                    KB.toggleKeyboard(activity);
                } else
                {
                    // Loss of focus caused while setValue is writing the text is ignored.
                    if(ignoreChangeEvents)
                        return;

                    // currentValue follows typing only when focus is lost, so getValue returns the
                    // older value until then.
                    LabelEdit.this.currentValue = et.getText().toString();
                    if(onChangedListener != null)
                        onChangedListener.onChanged(LabelEdit.this.currentValue, true);
                    KB.hideKeyboard(activity, et);
                }
            }
        });

        // Each setData call replaces the previous watcher.
        if (textWatcher != null)
            et.removeTextChangedListener(textWatcher);
        textWatcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence str, int arg1, int arg2, int arg3)
            {
                if (onChangedListener != null)
                    onChangedListener.onChanged(str.toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {
            }

        };
        et.addTextChangedListener(textWatcher);


    }
    /**
     * The listener may be set before or after setData, since both callbacks read the field when
     * they fire.
     */
    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }
}
