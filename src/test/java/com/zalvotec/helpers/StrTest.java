package com.zalvotec.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrTest {
	/** Error reports give memory and disk sizes in octet units: rounded to the given count of digits, in K, M or G. */
	@Test
	public void octetUnitsGivesSizesWithTheirUnit() {
		assertEquals("512.0 ", Str.octetUnits(512, 3));
		assertEquals("1.5 K", Str.octetUnits(1536, 3));
		assertEquals("2.25 M", Str.octetUnits(2359296, 3));
	}
}
