/*
 * Checks wrapText and DialogPanel paging on the running MIDlet with the small system font.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {
	static Font f;

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
		f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private String[] wrap(String text, int width) {
		return LoveOfLouLan.instance.wrapText(text, width, f);
	}

	@Test(timeout = 10000)
	public void wrapTextBreaksAtTheWidthAndAtNewlines() {
		// A column three a's wide shows how text is split. It breaks at the width and at each
		// newline and keeps empty lines. Empty text gives one empty line. A character too wide for
		// the column still gets a line to itself.
		int three = f.stringWidth("aaa");
		assertArrayEquals(new String[] {"aaa", "aaa", "a"}, wrap("aaaaaaa", three));
		assertArrayEquals(new String[] {"ab", "", "cd"}, wrap("ab\n\ncd", three));
		assertArrayEquals(new String[] {"aaa", "a", "b"}, wrap("aaaa\nb", three));
		assertArrayEquals(new String[] {""}, wrap("", three));
		assertArrayEquals("a character wider than the column", new String[] {"a", "a"}, wrap("aa", 1));
	}

	@Test
	public void dialogPagesUntilTheLastPageIsShown() throws Exception {
		DialogPanel d = new DialogPanel(176, 220);
		Image header = Image.createImage(120, 40);
		d.setSimpleDialog(null, header, "short");
		// A text that fits on one page is done at the first nextPage.
		assertTrue(d.nextPage());

		StringBuffer text = new StringBuffer("0");
		for (int i = 1; i < 25; i++) {
			text.append('\n').append(i);
		}
		// 25 numbered lines with an icon. Each false nextPage moves firstLine by maxLines, and
		// true comes once the last page has been shown. With 10 per page, that is 2 turns.
		d.setSimpleDialog(Image.createImage(32, 32), header, text.toString());
		int perPage = Phone.i(d, "maxLines");
		assertTrue(perPage < 12);
		int pages = 0;
		while (!d.nextPage()) {
			pages++;
			assertEquals(pages * perPage, Phone.i(d, "firstLine"));
			assertEquals(Math.min(25, (pages + 1) * perPage), Phone.i(d, "lastLine"));
		}
		assertEquals((25 - 1) / perPage, pages);
	}
}
