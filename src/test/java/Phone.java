/*
 * Gives the tests one running MIDlet in a headless MicroEmulator and the means to act on it. start
 * launches it once and stalls its own frame loop with a huge frameDelay. From then on, a frame is
 * a paint call into a 176 by 220 image, and a key is a press plus a release. Both go through run
 * on the display's serial queue while the test thread waits. Reflection helpers read, write and
 * call private members by name.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless, parks its frame loop, and then runs frames
 * (paint calls) and keys on the emulator's event thread, one after another, as the phone would.
 */
class Phone {
	static GameCanvas2 canvas;
	static Image screen;

	static GameCanvas2 start() throws Exception {
		// Later calls reuse the running MIDlet, so every test class in one JVM shares its state.
		if (canvas != null) {
			return canvas;
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LoveOfLouLan"});
		// Polls until the MIDlet has built its canvas.
		while (LoveOfLouLan.instance == null || LoveOfLouLan.instance.canvas == null) {
			Thread.sleep(5);
		}
		canvas = LoveOfLouLan.instance.canvas;
		// the loop reads the delay after its next repaint, then sleeps for good
		set(canvas, "frameDelay", Long.MAX_VALUE);
		// Leaves the loop time to take up the new delay before the tests paint.
		Thread.sleep(300);
		screen = Image.createImage(176, 220);
		return canvas;
	}

	static GameCanvas2 toMenu() throws Exception {
		start();
		// Paints up to 200 frames, stopping once the state is 3. A call made while already on the
		// menu paints nothing.
		for (int i = 0; i < 200 && state() != 3; i++) {
			frames(1);
		}
		return canvas;
	}

	static void run(final Runnable r) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final Object done = new Object();
		// The lock is held before queueing, so notify cannot fire before wait starts.
		synchronized (done) {
			Display.getDisplay(LoveOfLouLan.instance).callSerially(() -> {
				try {
					r.run();
				} catch (Throwable t) {
					// Anything thrown on the event thread is kept and rethrown below, and Errors
					// pass through unwrapped, so JUnit assertion failures reach the test.
					failure[0] = t;
				}
				synchronized (done) {
					done.notify();
				}
			});
			// Waits at most 60 seconds.
			done.wait(60000);
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	static void frames(final int n) throws Exception {
		run(() -> {
			for (int i = 0; i < n; i++) {
				canvas.paint(screen.getGraphics());
			}
		});
	}

	static void key(final int code) throws Exception {
		run(() -> {
			canvas.keyPressed(code);
			canvas.keyReleased(code);
		});
	}

	/**
	 * Maps a Canvas game action to this device's key code.
	 */
	static int action(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** From the main menu, picks item n and presses FIRE. */
	static void choose(int n) throws Exception {
		// Five UPs bring the selection to 0 from any of the six items.
		for (int i = 0; i < 5; i++) {
			key(action(Canvas.UP));
		}
		for (int i = 0; i < n; i++) {
			key(action(Canvas.DOWN));
		}
		key(action(Canvas.FIRE));
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static int state() throws Exception {
		return i(canvas, "state");
	}

	static int i(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static Field field(Object o, String name) throws Exception {
		// Tries the class and then each superclass, so inherited fields are found. It throws once
		// a class without a superclass has no such field.
		for (Class c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Matches only by name and argument count, on the object's own class, and invokes the
		// first match.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
