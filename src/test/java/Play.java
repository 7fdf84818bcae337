import javax.microedition.lcdui.Canvas;

/** Drives a game started from the main menu, on top of Phone. */
class Play {
	static GameCanvas2 c;
	static GameCanvas game;

	/** From the main menu: New game, the prologue, the opening dialog skipped, the loading bar. */
	static GameCanvas newGame() throws Exception {
		c = Phone.toMenu();
		Phone.choose(0);
		Phone.frames(67);
		Phone.key(-7);
		Phone.frames(31);
		game = (GameCanvas) Phone.get(c, "game");
		return game;
	}

	/** Back to the main menu from wherever a test stopped, through the loading bar. */
	static void quit() throws Exception {
		Phone.set(Phone.canvas, "loadFlag", true);
		Phone.call(Phone.canvas, "setState", (byte) 4);
		Phone.frames(31);
	}

	static TileType hero() throws Exception {
		return (TileType) Phone.get(game, "hero");
	}

	static int message() throws Exception {
		return Phone.i(game, "messageIndex");
	}

	/** Pages or closes the message showing, as a key pressed and released does. */
	static void next() throws Exception {
		Phone.key(Phone.action(Canvas.FIRE));
		Phone.frames(1);
	}

	static void put(TileType o, int x, int y) throws Exception {
		Phone.call(game, "moveObjectTo", o, x, y);
	}

	static void hold(int gameAction) throws Exception {
		Phone.run(() -> c.keyPressed(Phone.action(gameAction)));
	}

	static void let(int gameAction) throws Exception {
		Phone.run(() -> c.keyReleased(Phone.action(gameAction)));
	}

	/** Puts the hero at x, y, holds the direction for the given frames and lets it go. */
	static void walk(int x, int y, int gameAction, int frames) throws Exception {
		put(hero(), x, y);
		hold(gameAction);
		Phone.frames(frames);
		let(gameAction);
	}

	static TileType find(int type) throws Exception {
		for (TileType o = (TileType) Phone.get(game, "activeObjects"); o != null; o = o.nextActive) {
			if (o.type == type) {
				return o;
			}
		}
		return null;
	}

	/** The in-game menu's item n (1 to 4), picked with the left soft key. */
	static void menu(int n) throws Exception {
		if (!game.menuOpen) {
			Phone.key(-6);
		}
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.action(Canvas.UP));
		}
		for (int i = 1; i < n; i++) {
			Phone.key(Phone.action(Canvas.DOWN));
		}
		Phone.key(-6);
		Phone.frames(1);
	}

	/** On map 3, walks into the device and closes its message, which starts the countdown. */
	static void startDevice() throws Exception {
		Phone.call(game, "loadMap", 2);
		next();
		walk(12 * 32 + 16 - 40, 5 * 32 + 16, Canvas.RIGHT, 8);
		next();
	}
}
