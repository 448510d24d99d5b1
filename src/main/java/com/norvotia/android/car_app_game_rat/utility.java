package com.norvotia.android.car_app_game_rat;

/**
 * Helpers for the game's menus.
 */
public class utility {

	// the three letter rows of a QWERTY keyboard, in the order of the keyboard menu's keys
	static final String KEYBOARD_CHARS = "qwertyuiopasdfghjklzxcvbnm";

	char GetKeyboardChar(int index)
	{
		return KEYBOARD_CHARS.charAt(index);
	}
}
