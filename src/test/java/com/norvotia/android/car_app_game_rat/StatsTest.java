/*
 * Runs the game's stats requests against a loopback server socket opened by the test: a background
 * task decodes each request into "type|user|level|race" and answers only the expected type, and
 * the tests check the request, the reply shown and the menu reached, also with nothing listening.
 */
package com.norvotia.android.car_app_game_rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvotia.android.car_app_game_rat.car_app_game_rat.Menu;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Publish and World Rank Stats against a stats server that the test opens on this machine. */
public class StatsTest extends GameTest {

	ServerSocket server() throws IOException {
		// Port 0 lets the system pick a free port, which TCPClient is then pointed at.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		TCPClient.SERVER_PORT = server.getLocalPort();
		return server;
	}

	/**
	 * Answers the first request of the given type, and completes with it once the game closes the
	 * connection. Others go unanswered: the game repeats the last screen's request until that
	 * screen clears its flag.
	 */
	CompletableFuture<String> answer(ServerSocket server, int type, String reply) {
		// Failures in this task, a failed assertion included, surface only when the test calls get
		// on the future.
		return CompletableFuture.supplyAsync(() -> {
			try {
				while (true) {
					try (Socket socket = server.accept()) {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						// Read in TCPClient's order, a short then three UTF strings; type 2 with
						// "anonymous", "3" and "D" gives "2|anonymous|3|D".
						String request = in.readShort() + "|" + in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF();
						// Another type gets no reply: leaving the try closes the socket, and the
						// client's fixed-length read ends early.
						if (request.startsWith(type + "|")) {
							// %-512s pads with spaces to the 512 characters the client reads, but
							// never cuts a longer reply.
							socket.getOutputStream().write(String.format("%-512s", reply).getBytes(StandardCharsets.US_ASCII));
							// TCPClient keeps reading after the reply until it is stopped, so end
							// of stream here means the game closed the connection.
							assertEquals(-1, in.read());
							return request;
						}
					} catch (EOFException e) {
						// a repeat that the game stopped before it was sent
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	@Test
	public void publishSendsTheStatsAndShowsTheReply() throws Exception {
		try (ServerSocket server = server()) {
			CompletableFuture<String> request = answer(server, 1, "Top players--1.  bob  level 3 D");
			tap(game.main_menu.buttons[5]);
			// The future completes only once the game has closed the connection.
			request.get(10, TimeUnit.SECONDS);
			waitFor(() -> game.main_menu.TopStats.contains("bob"));
			tap(game.top_stats_menu.m_buttons[0]);

			request = answer(server, 2, "Stored--Name  anonymous");
			gameOver();
			between(() -> player().m_highest_level_completed = 3);
			tap(game.game_over_menu.buttons[3]);
			assertEquals(Menu.PUBLISH_STATS_MENU, game.CurrentMenu);
			tap(game.publish_stats_menu.m_buttons[0]);
			assertEquals(Menu.STATS_UPDATE_PROGRESS, game.CurrentMenu);
			// This button shows once the reply is in; the test without a server finds it still
			// hidden.
			waitFor(() -> game.stats_update_menu.m_buttons[1].show == 1);
			assertTrue(game.stats_update_menu.m_TopStats.startsWith("Stored--Name  anonymous"));

			tap(game.stats_update_menu.m_buttons[1]);
			assertEquals(Menu.MAIN, game.CurrentMenu);
			assertEquals(0, player().m_highest_level_completed);
			// No name was typed, hence "anonymous"; 3 is the level set above, and "D" the mode,
			// which was never toggled.
			assertEquals("2|anonymous|3|D", request.get(10, TimeUnit.SECONDS));

			// a second visit of World Rank Stats asks the server again and shows the new list
			request = answer(server, 1, "Top players--1.  anonymous  level 3 D--2.  bob  level 3 D");
			tap(game.main_menu.buttons[5]);
			// Top-players requests carry these same fields in both tests, whatever the player's
			// name or level.
			assertEquals("1|test user|10|A", request.get(10, TimeUnit.SECONDS));
			frames(3);
			assertTrue(game.main_menu.TopStats.startsWith("Top players--1.  anonymous"));
		}
	}

	@Test
	public void worldRankStatsShowsTheTopPlayersAndKeepsThem() throws Exception {
		try (ServerSocket server = server()) {
			CompletableFuture<String> request = answer(server, 1, "Top players--1.  bob  level 3 D--2.  ann  level 2 E");
			tap(game.main_menu.buttons[5]);
			assertEquals(Menu.TOP_STATS_MENU, game.CurrentMenu);
			assertEquals("1|test user|10|A", request.get(10, TimeUnit.SECONDS));
			frames(5);
			assertFalse(game.StartTcpListener);
			String[] lines = game.main_menu.TopStats.split("--");
			// lines[0] is the heading; lines[2], the last, keeps the padding spaces that trim
			// removes.
			assertEquals("2.  ann  level 2 E", lines[2].trim());

			tap(game.top_stats_menu.m_buttons[0]);
			assertEquals(Menu.MAIN, game.CurrentMenu);
		}
	}

	@Test
	public void withoutServerBothScreensSaySoAndTheirButtonsWork() throws Exception {
		// Binds a free port, points the client there and closes it, so nothing listens where the
		// game connects.
		server().close();
		tap(game.main_menu.buttons[5]);
		waitFor(() -> game.main_menu.TopStats.startsWith("Stats server not reachable"));
		tap(game.top_stats_menu.m_buttons[0]);
		assertEquals(Menu.MAIN, game.CurrentMenu);

		gameOver();
		tap(game.game_over_menu.buttons[3]);
		tap(game.publish_stats_menu.m_buttons[1]);
		assertEquals(Menu.FINISH, game.CurrentMenu);
		tap(game.game_over_menu.buttons[3]);
		tap(game.publish_stats_menu.m_buttons[0]);
		waitFor(() -> game.stats_update_menu.m_TopStats.startsWith("Stats server not reachable"));
		assertEquals(0, game.stats_update_menu.m_buttons[1].show);
		tap(game.stats_update_menu.m_buttons[0]);
		assertEquals(Menu.FINISH, game.CurrentMenu);
		assertFalse(game.StartTcpListener);
	}
}
