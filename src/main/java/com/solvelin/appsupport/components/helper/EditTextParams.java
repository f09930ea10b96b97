/*
 * Holds an EditText together with a listener whose onTextChanged receives a boolean; the
 * constructor stores both in public fields.
 */
package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

public class EditTextParams {
  public EditText et;
  public OnEditTextChangedListener onEditTextChangedListener;

  public EditTextParams(EditText et, OnEditTextChangedListener onEditTextChangedListener) {
    this.et = et;
    this.onEditTextChangedListener = onEditTextChangedListener;
  }

  public interface OnEditTextChangedListener {
    void onTextChanged(boolean isEnabled);
  }
}
