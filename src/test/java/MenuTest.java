/*
 * Drives the main menu, state 3, through its selection, settings, help and about screens, reading
 * fields by reflection and comparing painted pixels. All the tests share one menu reached once.
 * @Before checks that each test starts on the menu, so each test must leave back there.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static GameCanvas2 c;

	@BeforeClass
	public static void menu() throws Exception {
		c = Phone.toMenu();
	}

	@Before
	public void onMenu() throws Exception {
		assertEquals(3, Phone.state());
	}

	@Test
	public void upAndDownMoveTheSelectionWithinTheSixItems() throws Exception {
		// Selection stops at 0 going up and at 5 after seven DOWNs, so the list has six items.
		Phone.key(Phone.action(Canvas.UP));
		assertEquals(0, Phone.i(c, "selection"));
		for (int i = 0; i < 7; i++) {
			Phone.key(Phone.action(Canvas.DOWN));
		}
		assertEquals(5, Phone.i(c, "selection"));
		Phone.key(Phone.action(Canvas.UP));
		assertEquals(4, Phone.i(c, "selection"));
	}

	/**
	 * Paints a frame and copies one settings row, 150 pixels wide from x 26. Row i starts at y 12
	 * + i * (fontHeight + 4).
	 */
	private int[] row(int i) throws Exception {
		Phone.frames(1);
		int h = Phone.i(c, "fontHeight");
		int[] rgb = new int[150 * h];
		Phone.screen.getRGB(rgb, 0, 150, 26, 12 + i * (h + 4), 150, h);
		return rgb;
	}

	@Test
	public void settingsToggleSoundAndBacklightInTheirRows() throws Exception {
		Phone.choose(2);
		assertEquals(9, Phone.state());
		int[] sound = row(0);
		int[] light = row(1);
		// The left soft key, -6, toggles the selected sound row and changes only that row's
		// pixels. DOWN and FIRE then do the same for the backlight row.
		Phone.key(-6);
		assertEquals(1, ((int[]) Phone.get(c, "settings"))[0]);
		assertFalse(Arrays.equals(sound, row(0)));
		assertArrayEquals(light, row(1));
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.action(Canvas.FIRE));
		assertEquals(1, ((int[]) Phone.get(c, "settings"))[1]);
		assertFalse(Arrays.equals(light, row(1)));
		// Toggling both back restores the first pictures, and the right soft key, -7, leaves
		// settings.
		Phone.key(-6);
		Phone.key(Phone.action(Canvas.UP));
		Phone.key(-6);
		assertArrayEquals(sound, row(0));
		assertArrayEquals(light, row(1));
		Phone.key(-7);
	}

	@Test
	public void helpListsTopicsAndPagesThroughOne() throws Exception {
		Phone.choose(3);
		assertEquals(8, Phone.state());
		// Topic 2 opens with -6 into text mode, which shows linesPerPage lines at a time. DOWN and
		// UP move pageStart by one page.
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.action(Canvas.DOWN));
		assertEquals(2, Phone.i(c, "selection"));
		Phone.key(-6);
		assertEquals(1, Phone.i(c, "textMode"));
		int perPage = Phone.i(c, "linesPerPage");
		int lines = ((String[]) Phone.get(c, "pageLines")).length;
		assertTrue(lines > 2 * perPage);
		assertEquals(perPage, Phone.i(c, "pageEnd"));
		Phone.key(Phone.action(Canvas.DOWN));
		assertEquals(perPage, Phone.i(c, "pageStart"));
		Phone.key(Phone.action(Canvas.UP));
		assertEquals(0, Phone.i(c, "pageStart"));
		int pages = 0;
		// Each -6 turns a page, and the last one closes the text. The count is lines over perPage
		// rounded up: 25 lines at 10 per page give 3.
		while (Phone.i(c, "textMode") == 1) {
			Phone.key(-6);
			pages++;
		}
		assertEquals((lines + perPage - 1) / perPage, pages);
		assertEquals(2, Phone.i(c, "selection"));
		Phone.key(-6);
		Phone.key(-7);
		assertEquals("the right soft key goes back to the list", 0, Phone.i(c, "textMode"));
		assertEquals(8, Phone.state());
		Phone.key(-7);
	}

	@Test
	public void aboutScrollsTheCreditsUntilASoftKey() throws Exception {
		Phone.choose(4);
		assertEquals(6, Phone.state());
		// The credits move up one pixel per frame. Either soft key leaves, and leaving sets
		// frameDelay back to 19.
		int y = Phone.i(c, "scrollY");
		Phone.frames(10);
		assertEquals(y - 10, Phone.i(c, "scrollY"));
		Phone.key(-7);
		Phone.choose(4);
		Phone.key(-6);
		assertEquals(3, Phone.state());
		assertEquals("the game's frame delay again", 19L, Phone.get(c, "frameDelay"));
	}
}
