/*
 * Robolectric test of NumpadPopupWindow bound to an EditText through EditTextParams: it clicks the
 * pad's key views by id and checks the field's text after each step and the callback after OK.
 */
package com.solvelin.appsupport.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumpadPopupWindowTest {

	/** The keys type into the field as SeekEdit opens the pad: digits, dot and minus append, a selection is replaced, delete takes the last character, clear empties, OK closes and commits. */
	@Test
	public void keysEditTheTargetField() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText et = new EditText(activity);
		// Number, decimal and signed input, so the field takes the minus and dot keys.
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		et.setText("42");
		activity.setContentView(et);
		// Boxed so the callback lambda can store what it is given; null means it was never called.
		Boolean[] committed = {null};
		NumpadPopupWindow pad = new NumpadPopupWindow(activity, null, R.attr.listPopupWindowStyle, false);
		pad.show(new EditTextParams(et, enabled -> committed[0] = enabled));
		assertTrue(pad.isShowing());
		View keys = pad.getContentView();

		// With all of "42" selected, the first key replaces it, so minus, 1, 2, dot, 5 give
		// "-12.5" and not "42-12.5".
		et.selectAll();
		for (int id : new int[] {R.id.num_minus, R.id.num_1, R.id.num_2, R.id.num_dot, R.id.num_5})
			keys.findViewById(id).performClick();
		assertEquals("-12.5", et.getText().toString());
		keys.findViewById(R.id.num_del).performClick();
		assertEquals("-12.", et.getText().toString());
		keys.findViewById(R.id.num_clear).performClick();
		assertEquals("", et.getText().toString());

		keys.findViewById(R.id.num_ok).performClick();
		assertFalse(pad.isShowing());
		// OK passes true to the callback given to EditTextParams.
		assertEquals(Boolean.TRUE, committed[0]);
	}
}
