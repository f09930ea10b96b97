package com.zalvotec.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrTest {
	/** The file list shows sizes in octet units: rounded to the given count of digits, in K, M or G. */
	@Test
	public void octetUnitsGivesSizesWithTheirUnit() {
		assertEquals("com.zalvotec.Computer", RuntimeEnvironment.getApplication().getPackageName());
		assertEquals("512.0 ", Str.octetUnits(512, 3));
		assertEquals("1.5 K", Str.octetUnits(1536, 3));
		assertEquals("2.25 M", Str.octetUnits(2359296, 3));
	}
}
