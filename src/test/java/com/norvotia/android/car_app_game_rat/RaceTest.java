package com.norvotia.android.car_app_game_rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import com.norvotia.android.car_app_game_rat.car_app_game_rat.Menu;

import org.junit.Test;

public class RaceTest extends GameTest {

	/** Moves every obstacle far ahead, so that only what a test places is in the way. */
	void clearRoad() {
		for (car_app_game_rat.obstrucle o : game.TrackA.obstrucle_list) {
			o.m_y += 10000000;
		}
	}

	/** Touches the road away from the buttons and waits until the touch has been replayed. */
	void touchRoad(int x) {
		press(x, 1800);
		waitFor(() -> game.do_event <= 0);
	}

	@Test
	public void startRaceShowsHelpThenAllRacersMove() {
		tap(game.main_menu.buttons[4]);
		assertEquals(Menu.GAME, game.CurrentMenu);
		int help = game.TrackA.help_menu_showing;
		assertTrue(help > 0 && help < game.Total_HELP_MENU_TIME);
		int bot = game.cars[5].m_y;
		frames(5);
		assertEquals("nobody moves during the help", bot, game.cars[5].m_y);

		tap(game.game_menu.buttons[1]);
		assertTrue(game.TrackA.help_menu_showing <= 0);
		waitFor(() -> game.TrackA.m_show_start_flag_message <= 0);
		int[] start = new int[game.TotalCars];
		for (int i = 0; i < game.TotalCars; i++) {
			start[i] = game.cars[i].m_y;
		}
		waitFor(() -> player().m_stats.m_rank > 1);
		for (int i = 0; i < game.TotalCars; i++) {
			assertTrue("car " + i, game.cars[i].m_y > start[i]);
		}
		// the player's dot on the mini map
		between(() -> {
			int x = game.game_arena.m_base_x - 74 + player().m_x * 50 / game.game_arena.m_track_x;
			int y = game.game_arena.m_track_y - 10 - player().m_y * (game.game_arena.m_track_y - 20) / game.DefaultTrackDistance;
			assertEquals(Color.BLUE, screen.pixel(x, y));
		});
	}

	@Test
	public void controlsSteerWithinTheTrackAndChangeSpeed() throws InterruptedException {
		race();
		between(this::clearRoad);
		for (int i = 0; i < 5; i++) {
			touchRoad(game.game_arena.m_track_x - 10);
		}
		assertEquals(game.MaxTrackRight, player().m_x);
		for (int i = 0; i < 6; i++) {
			touchRoad(10);
		}
		assertEquals(0, player().m_x);

		int speed = player().m_stats.m_speed;
		tap(game.game_menu.buttons[3]);
		waitFor(() -> game.do_event <= 0);
		assertEquals(speed + 10 * game.SPEED_POWER, player().m_stats.m_speed);
		tap(game.game_menu.buttons[4]);
		waitFor(() -> game.do_event <= 0);
		assertEquals(speed, player().m_stats.m_speed);

		// a drag 300 pixels up the screen
		touch(MotionEvent.ACTION_DOWN, 500, 1500);
		Thread.sleep(150);
		touch(MotionEvent.ACTION_UP, 500, 1200);
		assertEquals(speed + 30, player().m_stats.m_speed);
	}

	@Test
	public void obstaclesCostHealthAndSpeedUntilTheRaceEnds() {
		race();
		car_app_game_rat.obstrucle obstacle = game.TrackA.obstrucle_list[0];
		int health = player().m_health;
		int speed = player().m_stats.m_speed;
		int x = player().m_x;
		between(() -> {
			clearRoad();
			obstacle.m_x = player().m_x;
			obstacle.m_y = player().m_y + 50;
		});
		waitFor(() -> player().m_health < health);
		between(() -> {
			assertTrue(player().m_stats.m_speed <= speed / 2);
			assertTrue("pushed aside", player().m_x < x);
		});

		between(() -> {
			player().m_health = 0;
			obstacle.m_x = player().m_x;
			obstacle.m_y = player().m_y + 50;
		});
		waitFor(() -> game.CurrentMenu == Menu.FINISH);
		assertEquals(1, player().crash);
	}

	@Test
	public void finishingTopThreeQualifiesForTheNextLevelAndRoad() {
		race();
		between(() -> player().m_y = game.DefaultTrackDistance - 20);
		waitFor(() -> player().race_complete == 1);
		assertEquals(1, game.TrackA.m_level);
		waitFor(() -> game.TrackA.m_level == 2);
		assertEquals(1, game.TrackA.m_Current_Road);
		assertEquals(1, player().m_highest_level_completed);
		assertEquals(Menu.GAME, game.CurrentMenu);
	}

	@Test
	public void notQualifyingEndsOnTheGameOverScreen() {
		// DRAG: three bots finish first
		race();
		between(() -> {
			for (int i = 1; i <= 3; i++) {
				game.cars[i].m_y = game.DefaultTrackDistance + 2000;
			}
			player().m_y = game.DefaultTrackDistance - 20;
		});
		waitFor(() -> game.CurrentMenu == Menu.FINISH);
		assertEquals(4, player().m_stats.m_rank);

		// ELIMINATOR: the opponent finishes
		tap(game.game_over_menu.buttons[1]);
		tap(game.main_menu.buttons[0]);
		race();
		car_app_game_rat.car opponent = game.cars[game.GodCar];
		between(() -> opponent.m_y = game.TrackA.TotalDistance + opponent.m_EndPos + 1);
		waitFor(() -> "Failed To Eliminate".equals(player().Message));
		waitFor(() -> game.CurrentMenu == Menu.FINISH);
		assertEquals(1, game.TrackA.m_level);
	}

	@Test
	public void shootingEliminatesTheOpponent() {
		tap(game.main_menu.buttons[0]);
		race();
		car_app_game_rat.car opponent = game.cars[game.GodCar];
		assertEquals(2, opponent.m_health);
		car_app_game_rat.button shoot = game.game_menu.buttons[2];
		assertEquals(1, shoot.show);
		Runnable aim = () -> {
			clearRoad();
			opponent.m_x = player().m_x;
			opponent.m_y = player().m_y + 250;
		};

		// a frame in a press's gap: the touch is at SHOOT, but its flag is not yet set; the flag
		// SKIP's press left must not fire, the press's own flag fires once
		between(() -> {
			aim.run();
			game.touch_x = shoot.m_x + shoot.m_length / 2;
			game.touch_y = shoot.m_y + shoot.m_height / 2;
			game.do_event = 10;
		});
		frames(2);
		assertEquals(8, player().BulletsLeft());
		between(() -> game.do_single_event = 1);
		frames(3);
		assertEquals(7, player().BulletsLeft());
		waitFor(() -> opponent.m_health < 2);
		// the player's bullet takes a quarter of 2, rounded up, and hits no more while it blasts
		car_app_game_rat.bullet spent = player().m_bullets[0];
		between(() -> {
			assertTrue(spent.m_show_blast > 1);
			opponent.m_x = spent.m_x;
			opponent.m_y = spent.m_y;
		});
		frames(3);
		assertEquals(1, opponent.m_health);

		between(aim);
		tap(shoot);
		waitFor(() -> opponent.m_health == 0);

		between(aim);
		tap(shoot);
		waitFor(() -> opponent.crash == 1);
		// the opponent is out: the next level follows
		waitFor(() -> game.TrackA.m_level == 2);
	}

	@Test
	public void exitLeavesTheRace() {
		gameOver();
		assertEquals(Menu.FINISH, game.CurrentMenu);
	}

	@Test
	public void raceSetUpFollowsTheLevel() {
		game.TrackA.m_level = 28;
		tap(game.main_menu.buttons[0]);
		tap(game.main_menu.buttons[4]);
		assertEquals(2, game.TrackA.m_Total_Racers);
		// 30 - 28 is raised to the floor of 5
		assertEquals(5, player().m_health);
		// twice the level, capped at 30; a bullet takes a quarter of it, rounded up
		assertEquals(30, game.cars[game.GodCar].m_health);
		assertEquals(8, player().m_bullet_power);
		// 800 - 28 * 20 is below two car heights and an obstacle: 2 * 192 + 274
		assertEquals(658, game.TrackA.m_ObstrucleGap);
		assertEquals(1000 + 100 * 658, game.TrackA.TotalDistance);
	}
}
