/*
 * Checks the in-game menu, saving to and loading from the record store, loading with no save, and
 * the bytes saveState and loadState exchange. Each test ends back on the main menu through
 * Play.quit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

	@After
	public void backToTheMenu() throws Exception {
		Play.quit();
	}

	@Test
	public void inGameMenuContinuesShowsHelpAndExits() throws Exception {
		GameCanvas game = Play.newGame();
		Play.next();
		// The left soft key opens the in-game menu, and pressing it again on the first item
		// continues the game.
		Phone.key(-6);
		assertTrue(game.menuOpen);
		Phone.key(-6);
		assertFalse("continue", game.menuOpen);
		// Item 3 opens help, state 8, and -7 returns to play. Item 4 leaves through the loading
		// bar to the menu.
		Play.menu(3);
		assertEquals(8, Phone.state());
		Phone.key(-7);
		assertEquals(5, Phone.state());
		assertFalse(game.showingHelp);
		Play.menu(4);
		assertEquals(4, Phone.state());
		Phone.frames(30);
		assertEquals(3, Phone.state());
	}

	@Test
	public void aGameSavedOnEachMapLoadsBack() throws Exception {
		GameCanvas game = Play.newGame();
		Play.next();
		int[] picture = new int[1];
		// Reads the top-left pixel of /11.png, which the save screen must show at 88,115.
		Image.createImage("/11.png").getRGB(picture, 0, 1, 0, 0, 1, 1);
		// Saves once on each of maps 0 to 2 with differing key and item values, then loads through
		// main menu item 1 and compares. Map 2 is reached through startDevice, so the quest and
		// timer are on there.
		for (int map = 0; map < 3; map++) {
			if (map == 2) {
				Play.startDevice();
			} else if (map == 1) {
				Phone.call(game, "loadMap", 1);
				Play.next();
			}
			Phone.set(game, "hasKey", map == 1);
			Phone.set(game, "itemCount", 10 + map);
			// Item 2 saves. 14 frames in, the picture and a bar pixel of 0xaa are on screen.
			Play.menu(2);
			Phone.frames(14);
			assertEquals(picture[0] & 0xffffff, Phone.pixel(88, 115));
			assertEquals("the bar", 0xaa, Phone.pixel(44, 130));
			// The countdown values are taken while saving, to compare them with what loading
			// restores.
			short countdown = (Short) Phone.get(game, "countdown");
			short tick = (Short) Phone.get(game, "countdownTick");
			Phone.frames(15);
			assertFalse(game.menuOpen);
			Play.menu(4);
			Phone.frames(30);
			Phone.choose(1);
			Phone.frames(31);
			assertEquals(5, Phone.state());
			// Loading builds a new GameCanvas, so the reference is read again.
			game = Play.game = (GameCanvas) Phone.get(Play.c, "game");
			assertEquals(1, Play.message());
			assertEquals(map, Phone.i(game, "currentMap"));
			assertEquals(10 + map, Phone.i(game, "itemCount"));
			assertEquals(map == 1, Phone.get(game, "hasKey"));
			assertEquals(map == 2, Phone.get(game, "questFlag"));
			assertEquals(map == 2, Phone.get(game, "timerActive"));
			assertEquals(countdown, Phone.get(game, "countdown"));
			assertEquals(tick, Phone.get(game, "countdownTick"));
			if (map == 2) {
				assertEquals("the device stays started", 1, Play.find(27).stage);
			}
			Play.next();
		}
	}

	@Test
	public void loadWithNoSavedGameReturnsToTheMenu() throws Exception {
		Phone.toMenu();
		Phone.run(() -> {
			try {
				// Errors are ignored, so it does not matter whether the store exists.
				RecordStore.deleteRecordStore("gladsave");
			} catch (Exception e) {
			}
		});
		// Loading with nothing stored passes through the loading bar, state 4, back to the menu.
		Phone.choose(1);
		assertEquals(4, Phone.state());
		Phone.frames(31);
		assertEquals(3, Phone.state());
		// A new game afterwards still reaches dialog state 10 after its prologue.
		Phone.choose(0);
		Phone.frames(67);
		Phone.frames(1);
		assertEquals("the dialog has its header again", 10, Phone.state());
	}

	@Test
	public void saveStateRoundTrips() throws Exception {
		GameCanvas game = Play.newGame();
		Play.next();
		Play.hold(Canvas.RIGHT);
		Phone.frames(5);
		Play.let(Canvas.RIGHT);
		Phone.set(game, "itemCount", 33);
		Phone.set(game, "questFlag", true);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// Fields changed after the save must come back on load, every byte must be read, and
		// saving again must give the same bytes. x 100 is 80 plus five frames of 4 pixels.
		game.saveState(new DataOutputStream(first));
		Phone.set(game, "hasKey", true);
		Play.put(Play.hero(), 300, 300);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(first.toByteArray()));
		game.loadState(in);
		assertEquals(0, in.available());
		assertEquals(false, Phone.get(game, "hasKey"));
		assertEquals(100, Play.hero().x);
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		game.saveState(new DataOutputStream(second));
		assertArrayEquals(first.toByteArray(), second.toByteArray());
	}
}
