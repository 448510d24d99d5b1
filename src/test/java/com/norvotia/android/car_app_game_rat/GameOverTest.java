/*
 * Drives the game over screen, reached by leaving a race through its exit button: restart, return
 * to the main menu, the name keyboard and the help screen, checking the menu each tap leads to.
 */
package com.norvotia.android.car_app_game_rat;

import static org.junit.Assert.assertEquals;

import com.norvotia.android.car_app_game_rat.car_app_game_rat.Menu;

import org.junit.Test;

public class GameOverTest extends GameTest {

	/**
	 * Taps, for each character, the keyboard button labelled with it; a character that no button
	 * shows taps nothing.
	 */
	void type(String keys) {
		for (char key : keys.toCharArray()) {
			for (car_app_game_rat.button b : game.keyboard_menu.m_buttons) {
				if (b.m_text.equals(String.valueOf(key))) {
					tap(b);
				}
			}
		}
	}

	String name() {
		return new String(game.game_over_menu.m_user);
	}

	@Test
	public void restartRacesAgainAtTheSameLevelAndMenuReturns() {
		tap(game.main_menu.buttons[1]);
		gameOver();
		tap(game.game_over_menu.buttons[0]);
		assertEquals(Menu.GAME, game.CurrentMenu);
		assertEquals(2, game.TrackA.m_level);
		assertEquals(0, player().crash);
		waitFor(() -> game.TrackA.m_show_start_flag_message <= 0);

		tap(game.game_menu.buttons[0]);
		tap(game.game_over_menu.buttons[1]);
		assertEquals(Menu.MAIN, game.CurrentMenu);
	}

	@Test
	public void keyboardWritesTheUserName() {
		gameOver();
		tap(game.game_over_menu.buttons[4]);
		assertEquals(Menu.KEYBOARD, game.CurrentMenu);
		assertEquals("no key typed by the tap that opened it", "", game.keyboard_menu.m_current_text);
		type("bov");
		// [26] drops the last letter, so "bov" becomes "bo"; [27] adds a space and [28] accepts.
		tap(game.keyboard_menu.m_buttons[26]);
		type("b");
		tap(game.keyboard_menu.m_buttons[27]);
		type("q");
		assertEquals("bob q", game.keyboard_menu.m_current_text);
		tap(game.keyboard_menu.m_buttons[28]);
		assertEquals(Menu.FINISH, game.CurrentMenu);
		// The stored name is padded with '#' to 19 characters and ends in '\0'.
		assertEquals("bob q##############\0", name());

		// the publish menu's set button opens it too; a name holds 19 letters at most
		tap(game.game_over_menu.buttons[3]);
		tap(game.publish_stats_menu.m_buttons[2]);
		assertEquals(Menu.KEYBOARD, game.CurrentMenu);
		// The earlier text stays: "bob q" plus 14 of these letters makes 19, so "gh" and the space
		// are dropped.
		type("qwertyuiopasdfgh");
		tap(game.keyboard_menu.m_buttons[27]);
		tap(game.keyboard_menu.m_buttons[28]);
		assertEquals("bob qqwertyuiopasdf\0", name());
	}

	@Test
	public void infoShowsHelpAndReturns() {
		gameOver();
		tap(game.game_over_menu.buttons[2]);
		assertEquals(Menu.SHOW_INFO_MENU, game.CurrentMenu);
		tap(game.show_info_menu.m_buttons[0]);
		assertEquals(Menu.FINISH, game.CurrentMenu);
	}
}
