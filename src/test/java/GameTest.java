/*
 * Plays the game through the real key and paint paths. Each test starts a new game from the main
 * menu, and @After sends it back there through the loading bar. The tests cover the opening
 * sequence, movement and firing, pickups, combat, the key and captive leading on to maps two and
 * three, the countdown win, and both ways the game ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import com.nokia.mid.sound.Sound;

import org.junit.After;
import org.junit.Test;

public class GameTest {

	@After
	public void backToTheMenu() throws Exception {
		Play.quit();
	}

	@Test
	public void newGameOpensMapOneWithItsMessage() throws Exception {
		GameCanvas2 c = Phone.toMenu();
		Phone.choose(0);
		// Item 0 leads to state 11, and 67 frames later to the dialog, state 10.
		assertEquals(11, Phone.state());
		Phone.frames(67);
		assertEquals(10, Phone.state());
		Phone.key(-6);
		assertEquals("the left soft key pages to the next line", 1, Phone.i(c, "dialogIndex"));
		Phone.key(Phone.action(Canvas.FIRE));
		assertEquals("FIRE skips the dialog", 4, Phone.state());
		// From state 4, 31 frames of loading bar lead to play, state 5.
		Phone.frames(31);
		assertEquals(5, Phone.state());
		GameCanvas game = (GameCanvas) Phone.get(c, "game");
		// This test did not go through Play.newGame, so Play.game is set here by hand.
		Play.game = game;
		assertEquals(0, Phone.i(game, "currentMap"));
		assertEquals(2, Play.message());
		assertEquals(80, Play.hero().x);
		Play.next();
		assertEquals(-1, Play.message());
	}

	@Test
	public void heroMovesFallsBackToTheHeldKeyAndFires() throws Exception {
		Play.newGame();
		Play.next();
		TileType hero = Play.hero();
		// Each frame with a direction held moves the hero 4 pixels, so two frames take x from 80
		// to 88.
		Play.hold(Canvas.RIGHT);
		Phone.frames(2);
		assertEquals(88, hero.x);
		Play.hold(Canvas.DOWN);
		Phone.frames(2);
		assertEquals(88, hero.x);
		assertEquals(88, hero.y);
		// Letting go of DOWN while RIGHT is still held resumes moving right, from 88 to 92. With
		// no key held, the hero stays put.
		Play.let(Canvas.DOWN);
		Phone.frames(1);
		assertEquals("back to the held right key", 92, hero.x);
		Play.let(Canvas.RIGHT);
		Phone.frames(1);
		assertEquals(92, hero.x);
		// One frame each of LEFT and UP takes 4 off x and 4 off y.
		Play.hold(Canvas.LEFT);
		Phone.frames(1);
		Play.let(Canvas.LEFT);
		Play.hold(Canvas.UP);
		Phone.frames(1);
		Play.let(Canvas.UP);
		assertEquals(88, hero.x);
		assertEquals(84, hero.y);

		// FIRE leaves itemCount at 19 and puts a type 25 shot on the active list.
		Phone.key(Phone.action(Canvas.FIRE));
		assertEquals(19, Phone.i(Play.game, "itemCount"));
		assertNotNull(Play.find(25));
	}

	@Test
	public void walkingOntoAnItemPicksItUp() throws Exception {
		Play.newGame();
		Play.next();
		// Fourteen frames to the right from 80,80 reach an item that brings itemCount to 25.
		Play.walk(80, 80, Canvas.RIGHT, 14);
		assertEquals(25, Phone.i(Play.game, "itemCount"));
	}

	@Test
	public void heroAndMonsterShootEachOther() throws Exception {
		Play.newGame();
		Play.next();
		TileType monster = Play.find(1);
		// Hero and monster stand 40 pixels apart on one row, with the hero facing 1. Up to eight
		// shots, six frames apart, are fired until the monster's type turns -10. The hero has lost
		// life within ten more frames.
		Play.put(monster, 240, 240);
		Play.put(Play.hero(), 200, 240);
		Play.hero().facing = 1;
		for (int i = 0; i < 8 && monster.type != -10; i++) {
			Phone.key(Phone.action(Canvas.FIRE));
			Phone.frames(6);
		}
		assertEquals(-10, monster.type);
		Phone.frames(10);
		assertTrue(Play.hero().life < 200);
	}

	@Test
	public void theKeyFreesTheCaptiveAndTheExitsLeadToMapsTwoAndThree() throws Exception {
		GameCanvas game = Play.newGame();
		Play.next();
		// Map 0's left exit stops the hero at x 32 and shows no message while the captive is not
		// freed.
		Play.walk(48, 336, Canvas.LEFT, 6);
		assertEquals("closed before the captive is freed", 32, Play.hero().x);
		assertEquals(-1, Play.message());
		// The key is picked up at 48,176. Walking into the captive at 330,176 then sets message 8
		// and uses up the key.
		Play.walk(48, 176, Canvas.RIGHT, 6);
		assertEquals(Boolean.TRUE, Phone.get(game, "hasKey"));
		Play.walk(330, 176, Canvas.RIGHT, 8);
		assertEquals(8, Play.message());
		assertEquals(Boolean.FALSE, Phone.get(game, "hasKey"));
		// Three presses close what message 8 opened, leaving no message showing.
		Play.next();
		Play.next();
		Play.next();
		assertEquals(-1, Play.message());
		// The exit now passes with message 5. Closing it loads map 1 with message 3, and map 1's
		// top exit leads to map 2 with message 4.
		Play.walk(48, 336, Canvas.LEFT, 6);
		assertEquals(5, Play.message());
		Play.next();
		assertEquals(1, Phone.i(game, "currentMap"));
		assertEquals(3, Play.message());
		Play.next();
		Play.walk(80, 48, Canvas.UP, 6);
		assertEquals(6, Play.message());
		Play.next();
		assertEquals(2, Phone.i(game, "currentMap"));
		assertEquals(4, Play.message());
		Play.next();
	}

	@Test
	public void theDeviceStartsTheCountdownAndTheExitWinsTheGame() throws Exception {
		GameCanvas game = Play.newGame();
		GameCanvas2 c = Play.c;
		Play.next();
		// The device sets questFlag and a countdown of 13, which drops by one every 30 frames.
		Play.startDevice();
		assertEquals(Boolean.TRUE, Phone.get(game, "questFlag"));
		assertEquals(13, Phone.i(game, "countdown"));
		Phone.frames(30);
		assertEquals(12, Phone.i(game, "countdown"));
		Play.hold(Canvas.RIGHT);
		// Walks right for at most 40 frames, until the state leaves 5. It becomes 13.
		for (int i = 0; i < 40 && Phone.state() == 5; i++) {
			Phone.frames(1);
		}
		Play.let(Canvas.RIGHT);
		assertEquals(13, Phone.state());
		int[] plays = new int[1];
		((Sound[]) Phone.get(c, "sounds"))[1] = new Sound(new byte[0], 1) {
			public void play(int loop) {
				plays[0]++;
			}
		};
		Phone.frames(1);
		assertEquals("the win screen is black to its corners", 0, Phone.pixel(175, 219));
		Phone.frames(30);
		assertEquals("the win sound plays through once", 1, plays[0]);
		assertEquals(10, Phone.state());
		// The closing dialog has four pages, each turned by the left soft key. Loading then
		// returns to the menu.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, Phone.i(c, "dialogIndex"));
			Phone.key(-6);
		}
		assertEquals(4, Phone.state());
		Phone.frames(31);
		assertEquals(3, Phone.state());
	}

	/**
	 * Game over in both tests: state 12 lasts 31 frames, then comes dialog 10, whose soft key
	 * leads through loading to the menu.
	 */
	private void gameOverToMenu() throws Exception {
		assertEquals(12, Phone.state());
		Phone.frames(31);
		assertEquals(10, Phone.state());
		Phone.key(-6);
		assertEquals(4, Phone.state());
		Phone.frames(31);
		assertEquals(3, Phone.state());
	}

	@Test
	public void gameIsOverWhenHealthIsGone() throws Exception {
		Play.newGame();
		Play.next();
		// With 1 life, walking into the monster for up to 30 frames ends the game.
		Play.hero().life = 1;
		Play.put(Play.find(1), 240, 240);
		Play.walk(200, 240, Canvas.RIGHT, 30);
		gameOverToMenu();
	}

	@Test
	public void gameIsOverWhenTheCountdownEnds() throws Exception {
		Play.newGame();
		Play.next();
		Play.startDevice();
		// 13 counts of 30 frames: one frame short, the game is still in state 5, and the last
		// frame ends it.
		Phone.frames(13 * 30 - 1);
		assertEquals(5, Phone.state());
		Phone.frames(1);
		gameOverToMenu();
	}
}
