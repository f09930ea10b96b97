/*
 * Declares a popup activity variant inheriting everything from ComputerActivity unchanged.
 */
package com.zalvotec.Computer;

public class ComputerActivityPopup extends ComputerActivity {
}
