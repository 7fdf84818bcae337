/*
 * Runs a full-screen MIDP canvas as a state machine. The constructor starts a thread that calls
 * repaint every frameDelay milliseconds. paint hands the current byte state to one draw method,
 * and keyPressed moves between states. setState does each state's entry work: it stops the current
 * sound, loads or drops images and text, and resets frameCount, so timed screens count frames from
 * zero. Images and sounds go into the shared images and sounds arrays one step per frame, and
 * later screens read them by fixed index. Gameplay is handed to a GameCanvas, and saves are kept
 * as one record in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The class is its own Runnable, so the render thread started in initGame runs this object's run
 * method.
 */
public class GameCanvas2 extends FullCanvas implements Runnable {
	
	/**
	 * Null until the prologue or the load menu item creates it; hideNotify and the help screen's
	 * right soft key check for that.
	 */
	private GameCanvas game;
	
	/**
	 * Set by the load menu item. drawIntroBar reads the save once, at frame 21 of the intro bar,
	 * and then clears this flag.
	 */
	boolean loadRequested = false;
	
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int fontHeight = font.getHeight();
	/**
	 * Frames since the last setState. paint adds one after each draw, and timed screens compare it
	 * against fixed frame numbers.
	 */
	private int frameCount = 0;
	private byte state = 0;
	
	/**
	 * These are final with constant initializers, so they are compile-time constants and can serve
	 * as case labels. The two splash states must stay 0 and 1, next to each other, because
	 * keyPressed skips them with ++state.
	 */
	private final byte stateMonternet = 0;
	private final byte statePublisherSplash = 1;
	private final byte stateLoading = 2;
	private final byte stateMenu = 3;
	final byte stateIntroBar = 4;
	private final byte stateGame = 5;
	private final byte stateCredits = 6;
	private final byte stateEnding = 7;
	final byte stateHelp = 8;
	private final byte stateSettings = 9;
	private final byte stateDialog = 10;
	private final byte statePrologue = 11;
	final byte stateGameOver = 12;
	final byte stateWin = 13;
	
	/**
	 * Indexed by the type passed to playSound. An entry stays null if its file fails to load, and
	 * playSound and stopSound both test for null.
	 */
	private Sound sounds[];
  	/**
  	 * -1 when no sound is recorded. playSound records the type even when sound is switched off.
  	 */
  	private int playingSound;
	
	/**
	 * Picks the dialogue: 0 is the opening and 1 the win text, and setState sets 4 for game over.
	 * advanceDialogue indexes dialogues[mode] only for modes 0 and 1.
	 */
	int mode;
	/**
	 * Line within the current dialogue. keyPressed increments it when dialog.nextPage returns
	 * true, and advanceDialogue sets it back to 0 when a dialogue ends.
	 */
	int dialogIndex = 0;
	
	private DialogPanel dialog = null;
	
  	protected int width, height;
  	
	private Thread thread = null;
	/**
	 * Milliseconds that run sleeps between repaints: 19 in most states, 8 while the credits
	 * scroll.
	 */
	private long frameDelay = 0;
	/**
	 * Cleared by hideNotify and pause. The next key press sets it again and is then dropped, and
	 * run repaints only while it is true.
	 */
	private boolean running = false;
	/**
	 * Step counter for loadNextResource. At 34 it switches to the menu, and drawLoadingScreen
	 * turns the count into the bar width.
	 */
	private int loadProgress;
	
	private int selection = 0;
	private String creditLines[] = null;
	/**
	 * Top y of the first credit line, and the height of all credit lines together; drawCredits
	 * uses both to wrap the scroll around.
	 */
	private int scrollY = 0;
	private int scrollHeight = 0;
	
	private int margin = 5;
	private String endingLines[] = null;
	
	private Image publisherLogo = null;
	private Image logo = null;
	private Image monternetLogo = null;
	
  	
  	/**
  	 * Slots have fixed meanings. Slots 0, 8 and 11 come from /0.png, /8.png and /11.png through
  	 * loadNextResource, and setState reuses slots 0 to 3 for the game-over and win pictures.
  	 */
  	private Image[] images = null;

 
  	
  	// 用于多页文本
  	private int pageStart;
  	/**
  	 * The visible lines of pageLines run from pageStart up to, but not including, pageEnd.
  	 * pageStart moves in steps of linesPerPage.
  	 */
  	private int pageEnd;
  	private int linesPerPage;
  	private String[] pageLines = null;
  	private int textY = 0;
  	/**
  	 * 0 shows the list of help titles; 1 shows pages of the selected entry's text.
  	 */
  	private int textMode;
  	
  	/**
  	 * keyPressed maps selection 0 to a new game through the prologue, 1 to loading a save, 2 to
  	 * settings, 3 to help, 4 to credits and 5 to the ending screen.
  	 */
  	String menuItems[] = { 
  		"\u65b0\u6e38\u620f", 
  		"\u8bfb  \u53d6", 
  		"\u8bbe  \u5b9a", 
  		"\u5e2e  \u52a9", 
  		"\u5173  \u4e8e", 
  		"\u9000  \u51fa"
	};
  	
	/**
	 * Each row holds a label followed by two choices, and drawSettings shows column settings[i] +
	 * 1.
	 */
	private String settingOptions[][] = {
			{"\u97f3\u6548:  ", "\u5f00\u542f", "\u5173\u95ed"}, 
			{"\u80cc\u5149\u706f:  ", "\u9ad8\u4eae", "\u4f4e\u4eae"},
	};
	/**
	 * Index 0 is sound, 1 backlight and 2 vibration. Each holds 0 or 1, with 0 meaning on, or full
	 * brightness for the backlight. The left soft key toggles them, and setSettings can swap in
	 * another array.
	 */
	private int settings[] = { 0, 0, 0 };
	
	/**
	 * Indices match characterInfo, so the selected title picks the text that the left soft key
	 * wraps into pages.
	 */
	private String helpTitles[] = {
			"\u4eba\u7269\u4ecb\u7ecd", 
			"\u6e38\u620f\u89c4\u5219", 
			"\u6309\u952e\u54cd\u5e94", 
			"\u5ba2\u670d"
	};

  	/**
  	 * One long text per help title, split into screen-wide lines by wrapText when it is opened.
  	 */
  	private String characterInfo[] = {
  			// 1
  			"\u5192\u9669\u738b\uff1a\u949f\u53f2\uff08\u82f1\u6587\u540d\uff1aJones\uff09" +
  			"\n\u6027\u522b\uff1a\u7537" +
  			"\n\u56fd\u7c4d\uff1a\u4e2d\u56fd" +
  			"\n\u5e74\u9f84\uff1a38\u5c81" +
  			"\n\u8840\u578b\uff1aB\u578b" +
  			"\n\u661f\u5ea7\uff1a\u767d\u7f8a\u5ea7" +
  			"\n\u8eab\u9ad8\uff1a180" +
  			"\n\u4f53\u91cd\uff1a85\u516c\u65a4" +
  			"\n\u751f\u65e5\uff1a4\u670816\u65e5" +
  			"\n\u80cc\u666f\uff1a\u5e74\u8f7b\u6709\u4e3a\u7684\u8003\u53e4\u5b66\u5bb6\u3001\u5386\u53f2\u5b66\u5bb6" +
  			"\u3002\u6709\u670d\u5f79\u7ecf\u5386\uff0c\u76ee\u524d\u65e0\u804c\u3002\u53d7\u7236\u4eb2" +
  			"\uff08\u8457\u540d\u8003\u53e4\u5b66\u5bb6\uff09\u5f71\u54cd\uff0c\u4ece\u5c0f\u5bf9\u8003\u53e4" +
  			"\u6709\u6d53\u539a\u5174\u8da3\u3002\u7acb\u5fd7\u63a2\u7d22\u4e16\u754c\u4e0a\u6240\u6709\u7684\u5b9d\u85cf" +
  			"\u3002\n\u5ea7\u53f3\u94ed\uff1a\u8ba9\u4e16\u754c\u4e0a\u6240\u6709\u7684\u672a\u77e5\u5b9d\u85cf\u90fd" +
  			"\u8e0f\u4e0a\u6211\u7684\u811a\u5370\u3002\n\u6027\u683c\uff1a\u70ed\u60c5\uff0c\u679c\u65ad" +
  			"\uff0c\u5bcc\u6709\u6b63\u4e49\u611f\uff0c\u540c\u60c5\u5fc3\uff0c\u559c\u6b22\u5192\u9669\uff0c" +
  			"\u5bf9\u4efb\u4f55\u4e8b\u7269\u5177\u6709\u597d\u5947\u5fc3\u3002\u5bf9\u672a\u77e5\u4e8b\u7269" +
  			"\u5c24\u5176\u654f\u611f\u3002\n",
  			
  			// 2
  			"      \u63a7\u5236\u4eba\u7269\u8d70\u52a8,\u7528\u6b66\u5668\u6d88\u706d\u654c\u4eba.\n" +
  			"      \u5728\u5730\u56fe\u4e2d\u53ef\u4ee5\u62fe\u53d6\u4e0d\u540c\u7684\u6b66\u5668\u9053\u5177\u6765\u589e" +
  			"\u5f3a\u653b\u51fb\u529b\u548c\u9632\u5fa1\u529b.\n" +

  			"      \u6e38\u620f\u7b2c\u4e00\u5173:\u62ef\u6551\u5973\u4e3b\u89d2\u5c0f\u83b1,\u6d88\u706d\u654c\u4eba,\u8fdb" +
  			"\u5165\u901a\u5f80\u4e0b\u5c42\u7684\u5165\u53e3.\n" +

  			"      \u6e38\u620f\u7b2c\u4e8c\u5173:\u6d88\u706d\u654c\u4eba,\u53bb\u57fa\u5730\u7b2c\u4e09\u5c42."
  			
  			+ "      \u6e38\u620f\u7b2c\u4e09\u5173:\u6d88\u706d\u654c\u4eba,\u5e76\u5f00\u542f\u57fa\u5730\u81ea\u6bc1\u88c5" +
  			"\u7f6e.\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u987a\u5229\u9003\u8131.\n" +

  			"      \u987a\u5229\u5f00\u542f\u81ea\u6bc1\u88c5\u7f6e,\u5e76\u4e14\u9003\u79bb\u57fa\u5730,\u5192\u9669" +
  			"\u738b\u80dc\u5229.\u5426\u5219,\u5192\u9669\u738b\u88ab\u6355,\u6e38\u620f\u5931\u8d25.\n",
  			
  			// 3
  			"1. \u4e3b\u83dc\u5355\u753b\u9762:\n" +
  			"\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\n      \u5149\u6807\u4e0a\u79fb" +
  			"\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n      \u5149\u6807\u4e0b\u79fb" +
  			"\n\u5de6\u529f\u80fd\u952e\u3001\u6570\u5b57\u952e5:\n      \u786e\u5b9a\u529f\u80fd" +
  			"\n2.\u573a\u666f\u753b\u9762:\n\u53f3\u529f\u80fd\u952e\u3001\u6570\u5b57\u952e5:\u8df3" +
  			"\u8fc7\n3. \u6e38\u620f\u753b\u9762\uff1a\n\u5de6\u529f\u80fd\u952e\uff1a\u5f39\u51fa" +
  			"\u83dc\u5355\n\u6570\u5b57\u952e5\uff1a \u5f00\u706b;\n\u65b9\u5411\u952e\u4e0a\u3001" +
  			"\u6570\u5b57\u952e2:\n\u5149\u6807\u4e0a\u79fb\u6216\u4eba\u7269\u4e0a\u79fb" +
  			"\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n\u5149\u6807\u4e0b\u79fb" +
  			"\u6216\u4eba\u7269\u4e0b\u79fb\n\u65b9\u5411\u952e\u5de6\u3001\u6570\u5b57\u952e4:" +
  			"\n\u5149\u6807\u5de6\u79fb\u6216\u4eba\u7269\u5de6\u79fb\n" +
  			"\u65b9\u5411\u952e\u53f3\u3001\u6570\u5b57\u952e6:\n\u5149\u6807\u53f3" +
  			"\u79fb\u6216\u4eba\u7269\u53f3\u79fb\n\n" +
  			"4. \u8bbe\u5b9a\u753b\u9762:\n\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\n     " +
  			" \u5149\u6807\u4e0a\u79fb" +
  			"\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n      \u5149\u6807\u4e0b\u79fb" +
  			"\n\u5de6\u529f\u80fd\u952e:\u786e\u8ba4\n\u53f3\u529f\u80fd\u952e:\u9000\u51fa\n" +
  			"5. \u5e2e\u52a9\u753b\u9762:\n\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\n     " +
  			" \u4e0a\u7ffb\u4e00\u9875" +
  			"\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n      \u4e0b\u7ffb\u4e00\u9875" +
  			"\n\u5de6\u529f\u80fd\u952e\uff1a\u7ffb\u9875\n\u53f3\u529f\u80fd\u952e:\u9000\u51fa" +
  			"\n\n6. \u5173\u4e8e\u753b\u9762\uff1a\n\u53f3\u529f\u80fd\u952e:\u9000\u51fa\n\n",
  			
  			// 4
  			"\u5ba2\u670d\u7535\u8bdd:\n000-00000000\n\u5ba2\u670d\u90ae\u4ef6:\nsupport@publisher.example\n",
  	};
	
	
	// dialogue texts, indexed by mode
	private String[][] dialogues = {
			// opening -- 0
			{
				"\u5192\u9669\u738b\u6765\u5230\u697c\u5170\u9057\u5740\uff0c\u53d1\u73b0\u4e86\u4e00\u652f\u5e26\u6709\uff4b\u6807\u5fd7\u7684\u8f66\u961f\uff0e",
				"\u5728\u8fd9\u79cd\u5730\u65b9\u7adf\u7136\u4f1a\u51fa\u73b0\u4ed6\u4eec\u7684\u8f66\u961f?",
				"\u697c\u5170\u8fd9\u91cc\u4e00\u5b9a\u6709\u5173\u4e8ek\u7684\u79d8\u5bc6.",
				"\u6211\u8981\u770b\u770b\u4ed6\u4eec\u7a76\u7adf\u5728\u5e72\u4ec0\u4e48......"
		},
			
			// ending -- 1
			{
				"\u8f70...\u8f70....\nk\u96c6\u56e2\u7684\u697c\u5170\u57fa\u5730\u88ab\u6467\u6bc1\u4e86!",
				"\u5c0f\u83b1,\u6211\u8bf4\u8fc7\u4e00\u5b9a\u4f1a\u6467\u6bc1k\u96c6\u56e2\u7684.",
				"\u8c22\u8c22\u4f60,\u5192\u9669\u738b!",
				"\u5192\u9669\u738b\u548c\u5c0f\u83b1\u7ecf\u8fc7\u8fd9\u4e00\u573a\u4e0e\u7f6a\u6076\u6597\u4e89\u7684" +
				"\u5192\u9669\u540e,\u5f7c\u6b64\u5760\u5165\u4e86\u7231\u6cb3......\n" +
				"\u4f46\u662f,\u4e3a\u4f55k\u96c6\u56e2\u6d88\u706d\u5f97\u5982\u6b64\u8f7b\u677e?"+
				"\u4ee5\u53ca\u5c0f\u83b1\u7684\u6765\u5386,\u4ecd\u7136\u662f\u4e00\u4e2a\u8c1c......"
			},
	};
	
	private String prologue[] = {
			"\u5192\u9669\u738b\u641c\u96c6\u4e86\u51e0\u4e2a\u6708\u7684",
			"k\u96c6\u56e2\u7684\u8d44\u6599,\u4f46\u6beb\u65e0\u7ed3",
			"\u679c.\u5ffd\u7136\u6709\u4e00\u5929,\u949f\u53f2\u6536",
			"\u5230\u4e00\u5c01\u533f\u540d\u4fe1\uff0e\u4fe1\u4e0a\u53ea",
			"\u6709\uff14\u4e2a\u5b57\"\uff4b\u5728\u697c\u5170\"\uff0e",
			"\u5192\u9669\u738b\u51ed\u76f4\u89c9\u76f8\u4fe1\u8fd9\u662f",
			"\u4e00\u4e2a\u975e\u5e38\u91cd\u8981\u7684\u7ebf\u7d22\uff0e",
			"\u51c6\u5907\u51fa\u53d1\u697c\u5170\u4e00\u63a2\u7a76\u7adf\uff0e",
	};
	 
	/**
	 * Shown as a single page by advanceDialogue when lost is set.
	 */
	private String gameOverText = "\u5bf9\u4e0d\u8d77, \u5c0f\u83b1,"
		+"\u4e0d\u80fd\u5b8c\u6210\u4f60\u7684\u613f\u671b\u4e86,\u4f60\u5feb\u9003,\u627e\u5176\u4ed6" +
		"\u4eba\u6765\u62ef\u6551\u4e16\u754c.";
	
	/**
	 * Called only from the constructor. width and height are read once here, and every layout uses
	 * them.
	 */
	private void initGame() {
		
		frameCount = 0;
		
		width = getWidth();
		height = getHeight();
		
		sounds = new Sound[6];
		playingSound = -1;
		
		loadFlag = false;
		gameReady = false;
		// The usual frame delay; the credits lower it and the soft keys set it again on leaving
		// them.
		frameDelay = 19;
		
		// Applies the stored backlight choice at startup: 0 means 100 percent and 1 means 50
		// percent.
		if (settings[1] == 0) {
			DeviceControl.setLights(0, 100);
		} else {
			DeviceControl.setLights(0, 50);
		} // if ~ else
		
		images = new Image[30];
		
		// The dialog panel is sized to the canvas once and reused for every dialogue.
		dialog = new DialogPanel(width, height);
		textMode = 0;

		// setState runs before the thread starts, so the first splash logo is loaded before the
		// first paint.
		setState(stateMonternet);
		
		running = true;
		thread = new Thread(this);
		thread.start();
	} // initGame
	
	
	/**
	 * If loading fails the logo stays null, and drawMonternetSplash then shows a plain white
	 * screen for its 30 frames.
	 */
	private void loadMonternetImage() {
		try {
			monternetLogo = Image.createImage("/monternet40.png");
		} catch (IOException e) {
		}
	} // loadMonternetImage
	
  	
  	/**
  	 * If loading fails the logo stays null, and drawPublisherSplash skips drawing it.
  	 */
  	private void loadPublisherImage() {
		try {
			publisherLogo = Image.createImage("/DigiFUN40.png");
		} catch (IOException e) {
		}
	} // loadPublisherImage
  	
  	
	/**
	 * drawLoadingScreen needs this image; setState(stateMenu) drops it again.
	 */
	private void loadLogoImage() {
		try {
			logo = Image.createImage("/logo.png");
		} catch (IOException e) {
		}
	} // loadLogoImage
	
	
	/**
	 * When setState is called from inside a draw method, its reset to 0 comes before the increment
	 * below. The new state's first frame then sees 1, while a change made by a key press is first
	 * painted at 0.
	 */
	protected void paint(Graphics g) {
		
		g.setFont(font);
		drawState(g);
		
		frameCount++;
		// Wraps before the short range's limit; timed screens only compare against small values.
		if (frameCount >= 32767) {
			frameCount = 0;
		}
		
	} // paint
	
	
 	/**
 	 * stateDialog is drawn by DialogPanel itself; every other state has its own draw method here.
 	 */
 	private void drawState(Graphics g)
	{
		switch (state) {
		case stateMonternet:
			drawMonternetSplash(g);
			break;
		case statePublisherSplash:
			drawPublisherSplash(g);
			break;
		case stateLoading:
			drawLoadingScreen(g);
			break;
		case stateMenu:
			drawMainMenu(g);
			break;
		case stateIntroBar:
			drawIntroBar(g);
			break;
		case stateGame:
			drawWorld(g);
			break;
		case stateCredits:
			drawCredits(g);
			break;
		case stateEnding:
			drawEndingText(g);
			break;
		case stateHelp:
			drawTextPage(g);
			break;
		case stateSettings:
			drawSettings(g);
			break;
		case stateDialog:
			dialog.paint(g);
			break;
		case statePrologue:
			drawPrologue(g);
			break;
		case stateGameOver:
			drawGameOver(g);
			break;
		case stateWin:
			drawWin(g);
			break;
		}
	}
	 
 	
	private void drawWorld(Graphics g) {
		game.renderFrame(g);
	} // drawWorld

  	
	/**
	 * Lasts 30 frames and does one piece of work per frame. With loadFlag set it advances
	 * loadNextResource; otherwise it passes frameCount to game.loadSheets. Starting from progress
	 * 0, 30 frames reach the image steps 0, 8 and 11 again. They do not reach the sound steps 31
	 * and 32 or the menu switch at 34.
	 */
	private void drawIntroBar(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0000aa);
		g.drawImage(images[11], width / 2, height / 2, 
				Graphics.HCENTER | Graphics.VCENTER);
		
		if (loadFlag) {
			loadNextResource();
		} else {
			game.loadSheets(frameCount);
		}
		// If the save is missing or fails to read, loadFlag is set. This bar then reloads the menu
		// images for the frames that remain and ends at the menu instead of the game.
		if (loadRequested && frameCount == 21) {
			if (!loadSave()) {
				loadFlag = true;
			}
			loadRequested = false;
		}
		
		// The bar starts at x = (width - 90) / 2 and grows 3 px per frame, so it is 90 px wide at
		// frame 30. The blue inner bar is inset 2 px on each side.
		int textW = 60;
		
		g.fillRect((width - textW - 30) / 2, height / 2 + 20,
				frameCount * 3, 8);

		g.setColor(0x0000ff);
		g.fillRect((width - textW - 30) / 2 + 2, 
				height / 2 + 20 + 2, frameCount * 3 - 4, 8 - 4);

		// Frame 30 ends the bar: with no loadFlag it goes into the game, otherwise it clears the
		// flag and returns to the menu.
		if (frameCount == 30  && !loadFlag) {
			setState(stateGame);
		}
		else if (frameCount == 30 && loadFlag) {
			loadFlag = false;
			setState(stateMenu);
		}
		
	} // drawIntroBar
	
	
	/**
	 * state is set before the entry work. A nested setState from that work therefore wins:
	 * entering stateDialog can end in stateIntroBar. frameCount is still reset last, so the final
	 * state starts timing at zero.
	 */
	protected void setState(byte value) {
		state = value;
		stopSound();
		
		switch (value) {
		case stateMonternet:
			loadMonternetImage();
			break;
		case statePublisherSplash:
			// Only one splash image is held at a time: the previous logo is dropped before the
			// next one loads.
			monternetLogo = null;
			loadPublisherImage();
			break;
		case stateLoading:
			lost = false;
			loadProgress = 0;
			publisherLogo = null;
			loadLogoImage();
			Runtime.getRuntime().gc();
			break;
		case stateMenu:
			playSound(0, 0);
			gameReady = false;
			mode = 0;
			logo = null;
			Runtime.getRuntime().gc();
			selection = 0;
			break;
		case stateIntroBar:
			// Clears every image before the intro bar. Slot 11 is loaded again at once because
			// drawIntroBar draws it from its first frame.
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			Runtime.getRuntime().gc();
			lost = false;
			loadProgress = 0;
			try {
				images[11] = Image.createImage("/11.png");
			} catch (Exception e) {
			}
			break;
		case stateGame:
			if (images[0] != null) {
				images[0] = null;
			}
			// While gameReady is true, the help screen's right soft key goes back to the game
			// instead of the menu.
			gameReady = true;
			if (game.showingHelp) {
				game.showingHelp = false;
			}
			break;
		case stateCredits:
			// Credits are wrapped to the screen width minus both margins. The text starts one
			// screen height down, so it scrolls in from the bottom.
			creditLines = LoveOfLouLan.instance.wrapText(
					"\u53d1\u884c\nExample Publisher\nwww.publisher.example\n" +
					"\n\u5236\u4f5c\nExample Studio\nwww.studio.example\n\n" +
					"\u8bbe\u8ba1\uff1aalder\n\n\u5f00\u53d1\uff1abirch\n\n\u7f8e\u5de5: cedar", 
					width - margin * 2, font);
			scrollHeight = (fontHeight + 2) * creditLines.length;
			scrollY = height;
			break;
		case stateEnding:
			endingLines = LoveOfLouLan.instance.wrapText(
				"\u611f\u8c22\u4f7f\u7528Example Publisher\u4ea7\u54c1!\n\u8bf7\u8bbf\u95ee\nwww.publisher.example\n\u52a0\u5165Example Club\u83b7\u5f97\u66f4\u591a\u5a31\u4e50", 
				width - margin * 2, font);
			break;
		case stateHelp:
			selection = 0;
			
			textMode = 0; 
			textY = 10;
			break;
		case stateSettings:
			selection = 0;
			break;
		case stateDialog:
			// Shows the dialogue line at dialogIndex; this may end the dialogue at once and move
			// on to the intro bar.
			advanceDialogue(); 
			break;
		case statePrologue:
			playSound(0, 0);
			images[0] = null;
			Runtime.getRuntime().gc();
			// Each new game builds a new GameCanvas and passes it this canvas.
			game = new GameCanvas(this);
			break;
		case stateGameOver:
			// Game over plays sound 5 with loop 1 and loads the two pictures that its dialog page
			// uses.
			playSound(5, 1);
			mode = 4;
			try {
				images[0] = Image.createImage("/gameover.png");
				images[1] = Image.createImage("/11.png");
			} catch (Exception e1) {
			}
			break;
		case stateWin:
			// The win dialogue's four pages use images 0, 2 and 3 loaded here.
			mode = 1;
			try {
				images[0] = Image.createImage("/win.png");
				images[2] = Image.createImage("/11.png");
				images[3] = Image.createImage("/lai.png");
			} catch (Exception e1) {
			}
			break;
		}
		frameCount = 0;
	} // setState
	
	
	/**
	 * Runs for 30 frames, then moves on to the next splash; any key skips it sooner.
	 */
	private void drawMonternetSplash(Graphics g) {
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		if (monternetLogo != null) {
			g.drawImage(monternetLogo, width / 2, (height - 
					monternetLogo.getHeight()) / 2, 
					Graphics.HCENTER | Graphics.TOP);
		}

		if (frameCount >= 30) {
			setState(statePublisherSplash);
		}
	} // drawMonternetSplash
	
	
	private void drawPublisherSplash(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		if (publisherLogo != null) {
			g.drawImage(publisherLogo, width / 2, 0,
					Graphics.HCENTER | Graphics.TOP);
		}
		
		if (frameCount >= 30) {
			setState(stateLoading);
		}
	} // drawPublisherSplash
	
	
	/**
	 * Calls loadNextResource once per frame in the middle of drawing, so the 200 ms sleep after
	 * each image step holds up that frame.
	 */
	private void drawLoadingScreen(Graphics g) {
		
		// Centres the stack of logo, rule, site line, loading text and bar vertically.
		int sy = (height - 2 * fontHeight - 31 - logo.getHeight()) / 2;
		
		g.setColor(0xffffff);	
		g.fillRect(0, 0, width, height);
		
		g.setColor(0x72bc);
		
		if (logo != null) {
			g.drawImage(logo, width / 2, sy, Graphics.HCENTER | Graphics.TOP);
		}
		
		sy += logo.getHeight() + 3;
		g.fillRect(20, sy, width - 40, 2);
		
		sy += 4;
		g.setColor(0x000000);
		g.drawString("www.studio.example", width / 2, sy, 
				Graphics.HCENTER | Graphics.TOP);
		
		sy += fontHeight + 6;
		loadNextResource();
		g.drawString("\u52a0\u8f7d\u4e2d", width / 2, sy, 
				Graphics.HCENTER | Graphics.TOP);
		
		sy += fontHeight + 4;
		g.setColor(0xffffff);
		g.fillRect(23, sy, width - 46, 7);
		g.setColor(0x72bc);
		
		
		// Width is 2 px per step up to 20 steps (40 px), then 3 * progress - 20, which goes on
		// from 43 px at 21. The last frame draws progress 34, which is 82 px.
		if (loadProgress <= 20) {
			g.fillRect(24, sy, loadProgress * 2, 7);
		} else {
			g.fillRect(24, sy, loadProgress * 3 - 20, 7);
		}
		
		g.setColor(0x000000);
		g.drawRect(23, sy - 1, width - 46, 7 + 1);
	} // drawLoadingScreen
	
	
	/**
	 * Only the selected item is drawn, outlined, near the bottom edge.
	 */
	private void drawMainMenu(Graphics g) {
		
		if (images[0] != null) {
			g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		drawOutlinedString(g, menuItems[selection], width / 2, height - 25, 
				Graphics.HCENTER | Graphics.TOP, 
				0xffffff, 0x000000);
		
		g.setColor(0x666666);
		// The arrows show for 5 of every 7 frames. Their x comes from the width of menuItems[0],
		// so they stay put as the selection changes.
		if (selection > 0 && frameCount % 7 < 5) {
			drawArrowUp(g, width / 2 + font.stringWidth(menuItems[0]) / 2 + 5, height - 23);
		}

		if (selection < 5 && frameCount % 7 < 5) {
			drawArrowDown(g, width / 2 + font.stringWidth(menuItems[0]) / 2 + 5, height - 18);
		}
	} // drawMainMenu
	
	
	/**
	 * Scrolls up 1 px per frame. Once the last line has left the top (scrollY at -scrollHeight),
	 * it starts again from the bottom. For example, height 208 and scrollHeight 168 give 376
	 * frames per pass.
	 */
	private void drawCredits(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		
		for (int i = 0; i < creditLines.length; i++) {
			g.drawString(creditLines[i], width / 2, scrollY + (fontHeight + 2) * i,
					Graphics.HCENTER | Graphics.TOP);
		}
		
		if (scrollY > -scrollHeight) {
			scrollY--;
		} else {
			scrollY = height;
		}
	} // drawCredits
	
	
	// 使用多页来显示文字
	private void drawTextPage(Graphics g) {
		
		// In mode 0 the titles are drawn from textY, with the selected one in white. In mode 1 the
		// current page is drawn from textY, which keyPressed worked out so that a full page is
		// centred.
		if (textMode == 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);
			
			for (int i = 0; i < helpTitles.length; i++) {
				if (selection == i) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0xbbbbbb);
				}
				
				g.drawString(helpTitles[i], width / 2, textY + (fontHeight + 2) * i,
						Graphics.HCENTER | Graphics.TOP);
			}
			
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);
			g.setColor(0xffffff);
			
			for (int i = pageStart; i < pageEnd; i++) {
				g.drawString(pageLines[i], margin, textY + (i - pageStart) * (fontHeight + 2),
						Graphics.LEFT | Graphics.TOP);
			}
		}
	} // drawTextPage
	
	
	/**
	 * The ending text is centred as a block. After 32 frames the backlight is switched off and the
	 * application is destroyed, so this is the menu's exit path.
	 */
	private void drawEndingText(Graphics g) {
		int y = (height - endingLines.length * (fontHeight + 2)) / 2;
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		
		for (int i = 0; i < endingLines.length; i++) {
			g.drawString(endingLines[i], width / 2, y,
					Graphics.HCENTER | Graphics.TOP);
			y += fontHeight + 2;
		}
		
		if (frameCount > 32) {
			DeviceControl.setLights(0, 0);
			LoveOfLouLan.instance.destroyApp(true);
		}
	} // drawEndingText
	
	
	private void drawSettings(Graphics g) {
		int pady = 12;
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		for (int i = 0; i < settingOptions.length; i++) {
			if (selection == i) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0xbbbbbb);
			}
			
			// Column settings[i] + 1 picks the option text: 0 shows the first choice, 1 the
			// second.
			g.drawString(settingOptions[i][0] + settingOptions[i][settings[i] + 1],
					26, pady, Graphics.LEFT | Graphics.TOP);
			pady += fontHeight + 4;
		}
		
		// A new random colour each frame makes the selection marker flicker; setColor ignores the
		// high byte of the product.
		g.setColor(Math.abs(new Random().nextInt() * 0xffffff));
		// Lines the marker up with the rows, which start at y 12 and are fontHeight + 4 apart.
		g.fillRect(10, 14 + selection * (fontHeight + 4), 7, 7);
	} // drawSettings
	
	
	/**
	 * The text is white for frames 0 to 9 and then fades. From frame 10 to 59 each channel is 255
	 * - 5 * (frame - 10); frame 30, for example, gives 155. At frames 60 and 65 no branch matches,
	 * so the black left from the fill is used. After 65 the opening dialogue starts.
	 */
	private void drawPrologue(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		int sy = (height - (fontHeight + 2) * prologue.length) / 2;
		int sx = 0;
		
		if (frameCount < 10) {
			g.setColor(0xffffff);
		} else if (frameCount < 60) {
			int color = 5 * (frameCount - 10); 
			g.setColor(0xff - color, 0xff - color, 0xff - color);
		} else if (frameCount > 60 && frameCount < 65) {
			g.setColor(0x000000);
		} else if (frameCount > 65) {
			setState(stateDialog);
			frameCount = 0;
			return ;
		}
		
		sx = width / 2 - font.stringWidth(prologue[0]) / 2;
		for (int i = 0; i < prologue.length; i++) {
			g.drawString(prologue[i], sx, sy, Graphics.LEFT | Graphics.TOP);
			sy += fontHeight + 2;
		}
	} // drawPrologue
	
	
	/**
	 * Lasts 30 frames and then opens the game-over dialog. While settings[2] is 0, vibration
	 * starts on frames ending in 1 and stops on frames ending in 8.
	 */
	private void drawGameOver(Graphics g) {
		// Setting lost here is what makes advanceDialogue show the game-over text.
		if (frameCount == 31) {
			lost = true;
			setState(stateDialog);
			return ;
		}
		
		if (settings[2] == 0) {
			if (frameCount % 10 == 1) {
				try {
					DeviceControl.startVibra(20, 400);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frameCount % 10 == 8) {
				DeviceControl.stopVibra();
			}
		} // if vibration enabled
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		// images[0] was loaded on entering stateGameOver.
		g.drawImage(images[0], width / 2, height / 2,
				Graphics.VCENTER | Graphics.HCENTER);
	} // drawGameOver
	
	
	/**
	 * Same timing and vibration pattern as drawGameOver, plus sound 1 played once at frame 1. lost
	 * is not set, so the dialog that follows is the win dialogue (mode 1).
	 */
	private void drawWin(Graphics g) {
		
		if (frameCount == 31) {
			setState(stateDialog);
			return ;
		}
		
		if (frameCount == 1) {
			playSound(1, 1);
		}
		
		if (settings[2] == 0) {
			if (frameCount % 10 == 1) {
				try {
					DeviceControl.startVibra(20, 400);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frameCount % 10 == 8) {
				DeviceControl.stopVibra();
			}
		}
			
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(images[0], width / 2, height / 2,
				Graphics.VCENTER | Graphics.HCENTER);
	} // drawWin
	
	
	private void advanceDialogue() {
		try {
			// The order of these checks matters. The opening (mode 0) ends against
			// dialogues[0].length and leads into the game. The game-over dialog (lost set, mode 4)
			// ends after one page, and the win dialog (mode 1) after its four lines. Both of those
			// return to the menu through the intro bar with loadFlag set.
			if (dialogIndex == dialogues[0].length && !lost && mode != 1) {
				dialogIndex = 0;
				setState(stateIntroBar);
				return ;
			} else if (lost && dialogIndex == 1) {
				dialogIndex = 0;
				images[0] = null;
				images[1] = null;
				Runtime.getRuntime().gc();
				loadFlag = true;
				setState(stateIntroBar);
				return ;
			} else if (mode == 1 && dialogIndex == dialogues[mode].length) {
				dialogIndex = 0;
				images[0] = null;
				images[1] = null;
				Runtime.getRuntime().gc();
				loadFlag = true;
				setState(stateIntroBar);
				return ;
			}
			
			// lost marks the game-over dialog. It is set by drawGameOver and shows gameOverText
			// with the two images loaded on entering stateGameOver.
			if (lost) {
				playSound(5, 1);
				dialog.setSimpleDialog(
						images[1], images[0], gameOverText);
				return ;
			}
			
			if (mode == 1) {
				playSound(2, 0);
				switch (dialogIndex) {
				case 0:
					dialog.setSimpleDialog(null, images[0],
							dialogues[mode][dialogIndex]);
					break;
				case 1:
					dialog.setSimpleDialog(null, images[2], 
							dialogues[mode][dialogIndex]);
					break;
				case 2:
					dialog.setSimpleDialog(null, images[3], 
							dialogues[mode][dialogIndex]);
					break;
				case 3:
					dialog.setSimpleDialog(null, images[0], 
							dialogues[mode][dialogIndex]);
					break;
				}
				return ;
			}
			
			
			if (mode == 0) {
				switch (dialogIndex) {
				case 0:
					dialog.setSimpleDialog(null, images[8],
							dialogues[mode][dialogIndex]);
					break;
				case 1:
					dialog.setSimpleDialog(images[11], images[8], 
							dialogues[mode][dialogIndex]);
					break;
				case 2:
					dialog.setSimpleDialog(images[11], images[8], 
							dialogues[mode][dialogIndex]);
					break;
				case 3:
					dialog.setSimpleDialog(images[11], images[8], 
							dialogues[mode][dialogIndex]);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // advanceDialogue
	
	
	private void drawArrowUp(Graphics g, int x, int y) {
		g.drawLine(x, y, x, y);
		g.drawLine(x - 1, y + 1, x + 1, y + 1);
		g.drawLine(x - 2, y + 2, x + 2, y + 2);
	} // drawArrowUp
	
	
	private void drawArrowDown(Graphics g, int x, int y) {
		g.drawLine(x - 2, y, x + 2, y);
		g.drawLine(x - 1, y + 1, x + 1, y + 1);
		g.drawLine(x, y + 2, x, y + 2);
	} // drawArrowDown
	
	
	/**
	 * Does one step per call. Steps 0, 8 and 11 load the image with that number into the slot of
	 * the same index. Steps 31 and 32 load sounds, and step 34 switches to the menu. The other
	 * steps only count, so the bar moves along evenly.
	 */
	private void loadNextResource() {
		
		if (loadProgress == 34) {
			setState(stateMenu);
			return ;
		}
		
		if (loadProgress == 0 || loadProgress == 8 || loadProgress == 11)
		{
			try {
				images[loadProgress] = Image
						.createImage("/" + loadProgress + ".png");
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // if loadProgress
		
		if (loadProgress == 31) {
			// Each sound file is read whole into memory by loadSound; a slot stays null if its
			// file fails.
			sounds[0] = loadSound("/title.ott", 1);
			sounds[1] = loadSound("/bomb.ott", 1);
			sounds[2] = loadSound("/bg.ott", 1);
		} // if 31
		
		if (loadProgress == 32) {
			sounds[3] = loadSound("/bullet.ott", 1);
			sounds[5] = loadSound("/ending.ott", 1);
		} // if 32
		
		loadProgress++;
	} // loadNextResource
	
	
	/**
	 * Keys are handled in this order: resuming, the game, skipping splash screens, then soft keys
	 * by raw code, then game actions.
	 */
	protected void keyPressed(int keyCode) {
		
		// A key pressed after hideNotify or pause only restarts the render loop and is otherwise
		// dropped.
		if (!running) {
			running = true;
			return ;
		}
		
		// During play, every key goes to GameCanvas and none of the menu handling below applies.
		if (state == stateGame) {
			game.keyPressed(keyCode);
			return ;
		}
		
		if (state == stateMonternet || state == statePublisherSplash)
		{
			// The pre-increment relies on the state constants being consecutive. A key on a
			// splash screen jumps to the next state (0 to 1, 1 to 2), so reordering the constants
			// breaks skipping.
			setState(++state);
			return ;
		}
		
		int key = getGameAction(keyCode);
		
		// left soft key
		if (keyCode == -6) {
			switch (state) {
			case stateCredits:
				setState(stateMenu);
				frameDelay = 19;
				break;
			case stateHelp:
				// Opening an entry wraps its text and fits whole lines into height - 10. For
				// example, height 208 and fontHeight 13 give 198 / 15 = 13 lines, and textY = (208
				// - 195) / 2 + 1 = 7. A text shorter than one page ends at its own length.
				if (textMode == 0) {
					textMode = 1;
					pageLines = LoveOfLouLan.instance.wrapText(
							characterInfo[selection], width - margin * 2, font);
					pageStart = 0;
					linesPerPage = (height - 10) / (fontHeight + 2);
					textY = (height - linesPerPage * (fontHeight + 2)) / 2 + 1;
					
					if (linesPerPage >= pageLines.length) {
						pageEnd = pageLines.length;
					} else {
						pageEnd = pageStart + linesPerPage;
					}
				} else {
					// The left soft key turns one page forward, and after the last page it goes
					// back to the title list.
					if (pageLines.length > pageStart + linesPerPage) {
						// 向前翻页
						pageStart += linesPerPage;
						
						if (pageLines.length > pageStart + linesPerPage) {
							pageEnd = pageStart + linesPerPage;
						} else {
							pageEnd = pageLines.length;
						}
					} else {
						// 已到最后一页， 回到标题列表
						textMode = 0;
						textY = 10;
					}
				}
				break;
			case stateMenu:
				// On the menu the left soft key acts like FIRE, by sending the key code that maps
				// to that game action.
				keyPressed(getKeyCode(Canvas.FIRE));
				break;
			case stateSettings:
				// Each setting flips between 0 and 1 and takes effect at once: sound starts the
				// menu tune or stops sound, and the backlight goes to 100 or 50.
				switch (selection) {
				case 0:
					if (settings[0] == 1) {
						settings[0] = 0;
						playSound(0, 0);
					} else { 
						settings[0] = 1;
						stopSound();
					}
					break;
				case 1:
					if (settings[1] == 1) {
						settings[1] = 0;
						try {
							DeviceControl.setLights(0, 100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else { 
						settings[1] = 1;
						try {
							DeviceControl.setLights(0, 50);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 2:
					if (settings[2] == 1) {
						settings[2] = 0;
					} else { 
						settings[2] = 1;
					}
					break;
				}
				
				break;
			case stateDialog:
				// Only when dialog.nextPage returns true does the dialogue move on to its next
				// line.
				if (dialog.nextPage()) {
					dialogIndex++;
					advanceDialogue();
					return ;
				}
			}
		// right soft key
		} else if (keyCode == -7) {
			switch (state) {
			case stateCredits:
				setState(stateMenu);
				frameDelay = 25;
				break;
			case stateHelp:
				// gameReady is true from entering stateGame until the menu is reached again, so
				// help opened from a running game returns to the game.
				if (game == null || !gameReady) {
					if (textMode == 0) {
						setState(stateMenu);
					} else {
						textMode = 0;
						textY = 10;					
					}
				} else {
					setState(stateGame);
				}
				break;
			case stateSettings:
				setState(stateMenu);
				break;
			// Skips the rest of a dialogue. The opening (mode 0) goes on into the game through the
			// intro bar, and other dialogues set loadFlag so they end at the menu.
			case stateDialog:
				dialogIndex = 0;
				if (mode != 0) {
					loadFlag = true;
				}
				lost = false;
				setState(stateIntroBar);
				break;
			case statePrologue:
				setState(stateDialog);
				break;
			}
		} else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
			switch (state) {
			case stateMenu:
				if (selection > 0) {
					selection--;
				}
				break;
			case stateHelp:
				// Turns back one page. pageEnd becomes a full page from the new start, because
				// only the last page can be short.
				if (textMode == 1) {
					// 已经进入其中一页
					if (pageStart >= linesPerPage) {
						pageStart -= linesPerPage;
						pageEnd  = pageStart + linesPerPage;
					}
				} else {
					if (selection > 0) {
						selection--;
					}
				}
				break;
			case stateSettings:
				if (selection > 0) {
					selection--;
				}
				break;
			}
		} else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
			switch (state) {
			case stateMenu:
				// 5 is the last index of menuItems.
				if (selection < 5) {
					selection++;
				}
				break;
			case stateHelp:
				if (textMode == 1) {
					// 已经进入其中一页
					if (pageLines.length > pageStart + linesPerPage) {
						// 尚未到最后一页
						pageStart += linesPerPage;
						
						if (pageLines.length > pageStart + linesPerPage) {
							pageEnd = pageStart + linesPerPage;
						} else {
							pageEnd = pageLines.length;
						}
					}
				} else {
					// 3 is the last index of helpTitles.
					if (selection < 3) {
						selection++;
					}
				}
				break;
				
			case stateSettings:
				if (selection < settingOptions.length - 1) {
					selection++;
				}
					break;
				}
		}
		else if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
			switch (state) {
			case stateMenu:
			{
				if (selection == 0) {
					if (images[0] != null) {
						images[0] = null;
					}
					setState(statePrologue);
				} else if (selection == 1) {
					// Builds a new GameCanvas for the save to load into; the intro bar reads the
					// save at frame 21.
					game = new GameCanvas(this);
					loadRequested = true;
					setState(stateIntroBar);
				} else if (selection == 2) {
					setState(stateSettings);
				} else if (selection == 3) {
					setState(stateHelp);
				} else if (selection == 4) {
					// The credits scroll 1 px per frame, so this delay speeds them up. The left
					// soft key or FIRE sets 19 ms again, and the right soft key sets 25 ms.
					setState(stateCredits);
					// The credits scroll one pixel per frame, so the 8 ms delay speeds them up;
					// the left soft key or FIRE sets 19 ms again, the right soft key 25 ms.
					frameDelay = 8;
				} else {
					setState(stateEnding);
				}
				break;
			}
			case stateDialog:
				// FIRE in a dialog acts as the right soft key and skips the rest of it.
				keyPressed(-7);
				break;
			case statePrologue:
				setState(stateDialog);
				break;
			case stateCredits:
			case stateHelp:
			case stateSettings:
				// FIRE on these screens acts as the left soft key.
				keyPressed(-6);
				break;
			}

		}
		
		
	} // keyPressed
	
	
	public void keyReleased( int keyCode ) {
		
		if (state == stateGame) {
			game.keyReleased(keyCode);
		}
	} // keyReleased
	
	
	/**
	 * 1, 2, 5 and 6 are the values of Canvas.UP, LEFT, RIGHT and DOWN, so the four direction
	 * actions are released when the canvas is hidden.
	 */
	protected void hideNotify() {
		if (game != null) {
			game.releaseKey(1);
			game.releaseKey(2);
			game.releaseKey(5);
			game.releaseKey(6);
		}
		running = false;
	} // hideNotify
	
	
	protected void showNotify() {
		;
	} // showNotify
	
	
	/**
	 * The thread is never stopped. It repaints and sleeps only while running is true.
	 */
	public void run() {
		
		while (true) {
			if (running) {
				repaint();
				sleepMs(frameDelay);
			}
		}
	} // run
	
	
	private void sleepMs(long sleep) {
		try 
		{
			Thread.sleep(sleep);
		} catch (Exception e)
		{
		}
	} // sleepMs
	
	
	public void pause() {
		running = false;
	} // pause
	
		
	/**
	 * Keeps the caller's array itself, so later changes on either side are seen by both. It needs
	 * at least three entries because settings[2] is read.
	 */
	public void setSettings(int[] settings) {
		this.settings = settings;
	} // setSettings

	
	/**
	 * Draws eight copies offset 1 px in every direction in the outline colour, then the string
	 * itself on top.
	 */
	protected void drawOutlinedString(Graphics g, String s, 
			int x, int y, int anchor, int outlineColour, int stringColour) {
		g.setColor(outlineColour);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		
		g.setColor(stringColour);
		g.drawString(s, x, y, anchor);
	} // drawOutlinedString
	
	
    /**
     * Opens the store without creating it, so a missing store throws and the method returns false.
     * It returns true only when GameCanvas.loadState reads record 1 without an exception.
     */
    private boolean loadSave() {
    	
    	try {
			Runtime.getRuntime().gc();
			Thread.sleep(300);
		} catch (Exception e1) {
		}
		
    	RecordStore rs = null;
    	byte[] data = null;
    	
	    try {
	    	rs = RecordStore.openRecordStore("gladsave", false);
	    	if (rs.getNumRecords() != 0) {
	    		data = rs.getRecord(1);
	    	}
	    	// The store is closed before the data is parsed, so a parse failure leaves nothing
	    	// open.
	    	rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(rs);
			return false;
		}
		
		if (data != null) {
			try {
				game.loadState(new DataInputStream(
						new ByteArrayInputStream(data)));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
    } // loadSave
	
    
    boolean saveGame() {
    	// A failed save returns false, and the store is closed if it was opened.
    	RecordStore rs = null;
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// The game state is encoded before the store is opened, so a failure in saveState
    		// never opens the store.
    		game.saveState(new DataOutputStream(baos));
    		byte[] data = baos.toByteArray();
    		
    		rs = RecordStore.openRecordStore
    				("gladsave", true);
    		// The first save adds the record and later saves overwrite record 1, the ID that the
    		// first addRecord gets in a new store.
    		if (rs.getNumRecords() == 0) {
    			rs.addRecord(data, 0, data.length);
    		} else {
    			rs.setRecord(1, data, 0, data.length);
    		}
    		rs.closeRecordStore();
    		return true;
    	} catch (Exception e) {
    		closeStore(rs);
    	}
    	return false;
    } // saveGame
    
    
    /**
     * rs is null when opening failed; the resulting exception is swallowed like any close failure.
     */
    private void closeStore(RecordStore rs) {
    	try {
    		rs.closeRecordStore();
    	} catch (Exception e) {
    	}
    } // closeStore
    
    
	/**
	 * Plays only while settings[0] is 0. A call repeating the recorded type with loop 0 is
	 * ignored, so a looping tune keeps going. The type is recorded even when sound is off.
	 */
	protected void playSound(int type, int loop) {
		
		if (settings[0] == 0) {
			if (playingSound != type || loop != 0) {
				if (playingSound != -1) {
					stopSound();
				}
				if (sounds[type] != null) {
					sounds[type].setGain(100);
					sounds[type].play(loop);
				}
			}
		}
		
		playingSound = type;
	} // playSound
	
	
	/**
	 * If the recorded slot is null, playingSound keeps its value.
	 */
	private void stopSound() {
		if (playingSound != -1 && sounds[playingSound] != null) {
			// state 0: playing
			if (sounds[playingSound].getState() == 0) {
				sounds[playingSound].stop();
			}
			playingSound = -1;
		}
	} // stopSound
	
	
	/**
	 * Reads the resource in 1 KB chunks into memory before building the Sound. A missing resource
	 * or a read error is printed and null is returned.
	 */
	private Sound loadSound(String songFile, int format) {     
		Sound localSound = null;     
		try {         
			InputStream is = getClass().getResourceAsStream(songFile);         
			ByteArrayOutputStream bos = new ByteArrayOutputStream();         
			byte[] buffer = new byte[1024];         
			int n = -1;         
			while ( (n = is.read( buffer )) != -1) {           
				bos.write( buffer, 0, n );
			}
			
			is.close();              
			localSound = new Sound(bos.toByteArray(), format);
		} catch (Exception e) {
			e.printStackTrace();
		}         
		return localSound;
	} // loadSound
	
	/**
	 * Set on entering stateGame and cleared on entering stateMenu.
	 */
	private boolean gameReady;	// 判断游戏是否已开始
	
    /**
     * When true, the intro bar reloads the menu resources and ends at the menu instead of the
     * game.
     */
    protected boolean loadFlag = false;
    
    /**
     * Marks the game-over dialog. drawGameOver sets it, and setState(stateLoading),
     * setState(stateIntroBar) and skipping a dialog clear it.
     */
    private boolean lost = false;
    
    public GameCanvas2()
    {
    	initGame();
    }
    
} // GameCanvas2
