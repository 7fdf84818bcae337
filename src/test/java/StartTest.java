/*
 * Follows the start-up: a splash that ends after 31 frames, a second splash that a key skips, then
 * a loading bar that counts one per frame until the menu, state 3, appears with images and sounds
 * loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashesThenLoadingBarThenMainMenu() throws Exception {
		GameCanvas2 c = Phone.start();
		assertEquals(0, Phone.state());
		Phone.frames(31);
		assertEquals("the first splash ends by itself", 1, Phone.state());
		Phone.key(Phone.action(javax.microedition.lcdui.Canvas.FIRE));
		assertEquals("a key skips the second splash", 2, Phone.state());
		Phone.frames(12);
		assertEquals(12, Phone.i(c, "loadProgress"));
		Phone.frames(23);
		assertEquals(3, Phone.state());
		Object[] images = (Object[]) Phone.get(c, "images");
		assertNotNull(images[0]);
		assertNotNull(images[8]);
		assertNotNull(images[11]);
		assertNotNull(((Object[]) Phone.get(c, "sounds"))[5]);
	}
}
