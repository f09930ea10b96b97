/*
 * Declares an activity that adds nothing to the inherited AnyActivity behaviour.
 */
package com.zalvotec.Computer;

import com.zalvotec.AnyFileManager.activity.AnyActivity;

public class ComputerActivity extends AnyActivity {
}
