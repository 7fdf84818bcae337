/*
 * Choosing main menu item 5 moves the canvas to state 7. The MIDlet keeps its context through 30
 * frames and loses it within five more.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitShowsThanksThenDestroysTheMidlet() throws Exception {
		Phone.toMenu();
		Phone.choose(5);
		assertEquals(7, Phone.state());
		Phone.frames(30);
		assertNotNull(MIDletBridge.getMIDletContext(LoveOfLouLan.instance));
		Phone.frames(5);
		assertNull(MIDletBridge.getMIDletContext(LoveOfLouLan.instance));
	}
}
