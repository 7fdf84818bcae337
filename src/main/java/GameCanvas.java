/*
 * Runs one level of a tile-map game on a full-screen canvas. It loads a run-length coded map with
 * its objects, and each frame it steers, moves and animates the tracked objects, resolves their
 * collisions, centres the camera on the hero and paints the map, sprites, HUD and any story text.
 * Every object sits in a doubly linked list for its map row, found from its y, and moving objects
 * are also chained through activeObjects. Positions must therefore change only through
 * moveObjectTo, which keeps both structures in step. Key presses steer or fire, drive a pause menu
 * (continue, save, help, exit) or page through a message, and handleMessageAction then switches
 * maps or hands control back to GameCanvas2.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas {
    /**
     * Owner canvas that supplies the font, the screen size, outlined text, sound, saving and the
     * state switches used for help, game over, win and exit.
     */
    GameCanvas2 canvas;
    private int screenWidth;
    private int screenHeight;
    /**
     * TILE_SIZE must equal 1 << TILE_SHIFT, because pixels become tiles with >> TILE_SHIFT and
     * tiles become pixels with << TILE_SHIFT. Example: x 100 >> 5 is tile column 3, which starts
     * at pixel 96.
     */
    private static int TILE_SIZE = 32;
    private static int TILE_SHIFT = 5;
    /**
     * One shared type -1 object handed to resolveCollision whenever a move lands on a flagged tile
     * or leaves the map. Its stage is overwritten with the tile flag before each use, so the same
     * instance serves every tile collision.
     */
    private TileType tileObject;
    /**
     * Two slots per map row: the head at row * 2 and the tail at row * 2 + 1 of a list chained by
     * nextInRow (next) and prevInRow (previous).
     */
    private TileType[] objectLists;
    /**
     * Chain through nextActive of the tracked objects that are steered, moved and animated each
     * frame, newest first.
     */
    private TileType activeObjects;
    /**
     * The type 0 object found while loading a map or a save. centerCamera, damageShield,
     * fireWeapon, applyKeyAction and drawHud all read or change it.
     */
    private TileType hero;
    private TileSheet itemSheet;
    private TileSheet numberSheet;
    /**
     * Indexed by the high 16 bits of a frameCodes entry. Slot 0 is itemSheet, so loadSheets(0) has
     * to run before loadSheets(1) builds this array.
     */
    private TileSheet[] sheets;
    private Image statusImage;
    private Image cutsceneImage;
    /**
     * While menuOpen is set, renderFrame only paints and the world stops updating. saving and
     * showingHelp pick which menu screen paint shows.
     */
    boolean menuOpen = false;
    boolean saving = false;
    String[] pendingText = null;
    boolean showingHelp = false;
    /**
     * 1-based, from 1 to 4, while menuLabels is 0-based, so the highlighted label is
     * menuLabels[menuSelection - 1].
     */
    int menuSelection = 1;
    /**
     * Four labels in menu order. In keyPressed, selections 1 to 4 close the menu, save, show help
     * and exit to the intro state, in that order.
     */
    String[] menuLabels = new String[]{"\u7ee7  \u7eed", "\u5b58  \u50a8", "\u5e2e  \u52a9", "\u9000  \u51fa"};
    /**
     * The map file's variant byte picks the tile sheet: variant 0 draws with sheets[6] and variant
     * 1 with sheets[7].
     */
    private static final int[] mapSheetIndex = new int[]{6, 7};
    /**
     * Indexed by tile value, so map tiles must stay below 32. Zero lets objects pass, and any
     * other value starts a collision with tileObject; 2 is the exit.
     */
    private byte[] tileFlags = new byte[]{
            1, 0, 1, 0, 0, 1, 2, 0,
            1, 0, 1, 0, 0, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    // sheet index in the high 16 bits, first frame in the low 16 bits
    private static final int[] frameCodes = new int[]{
            65536, 196608, 196608, 196610, 196608, 196608, 196610, 327680,
            327680, 327682, 393231, 393237, 393238, 393239, 393229, 393230,
            0, 1, 2, 3, 4, 5, 6, 7,
            8, 131072, 131072, 458752, 524288
    };
    /**
     * A single frame 0, shared by every object type that has no animation.
     */
    private static final int[] defaultFrame = new int[]{0};
    // two entries per object type: idle and moving
    private static final int[][] animationFrames = new int[][]{
            {1, 3},
            {0, 1, 2, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            {1},
            {0, 0, 1, 1},
            defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
            defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
            defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
            defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
            defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
            {2, 3, 4},
            {0, 1},
            {2, 3, 4},
            {0, 1},
            {0},
            {0, 1},
            {1},
            {0}
    };
    /**
     * Indexed by messageIndex, and each '\n' forces a line break in drawText. Entries 0 and 12 are
     * empty, because drawText never draws them and acts on them at once (game over and win).
     */
    private static final String[] storyMessages = new String[]{
            "",
            "\u8bfb\u53d6\u4e0a\u6b21\u5192\u9669\u8fdb\u5ea6\n\u795d\u4f60\u597d\u8fd0...", // 1
            "\u5192\u9669\u738b\u5077\u5077\u6f5c\u5165\u8f66\n\u5e95,\u6765\u5230\u4e86\u8fd9\u4e2a\u5730\u4e0b\n\u57fa\u5730!\n\u795d\u4f60\u597d\u8fd0...", // 2
            "\u5728\u57fa\u5730\u7b2c\u4e8c\u5c42\u7684\u897f\n\u5317\u65b9\u5411\u6709\u901a\u5f80\u4e0b\u5c42\n\u7684\u95e8,\u4f46\u662f\u90a3\u91cc\u6709\u5f88\n\u5389\u5bb3\u7684\u4eba\u7269\u5728\u628a\u5b88!\n", // 3
            "\u5feb\u53bb\u5bfb\u627e\u81ea\u6bc1\u88c5\u7f6e\u5427!\n\u4e00\u5207\u5c0f\u5fc3!", // 4
            "\u4ece\u8fd9\u91cc\u4e0b\u53bb,\u662f\u7b2c\u4e8c\n\u5c42\u7684\u5165\u53e3.", // 5
            "\u6211\u4eec\u8d76\u5feb\u53bb\u7b2c\u4e09\u5c42...", // 6
            "\u6551\u547d..\u6551\u547d..\u5192\u9669\u738b\n\u6551\u6211.....\n\u5728\u897f\u5317\u65b9\u7684\u5170\u5e3d\u5c06\n\u519b\u90a3\u91cc\u53ef\u4ee5\u62ff\u5230\u6551\n\u6211\u7684\u94a5\u5319...", // 7
            "\u8c22\u8c22\u4f60\u6551\u6211,\u6211\u53eb\u5c0f\n\u83b1,\u4f60\u6536\u5230\u7684\u533f\u540d\u4fe1\n\u662f\u6211\u5199\u7684,\u5e0c\u671b\u4f60\u80fd\n\u6d88\u706dk\u96c6\u56e2,\u7ef4\u62a4\u4e16\n\u754c\u548c\u5e73!", // 8
            "\u6211\u4e00\u5b9a\u4f1a\u7684!\u544a\u8bc9\u6211\n\u8be5\u600e\u4e48\u505a.", // 9
            "\u5bfb\u627e\u6709\u901a\u5f80\u4e0b\u5c42\u7684\n\u5165\u53e3,\u6211\u4eec\u5230\u4e0b\u9762\u53bb\n\u6467\u6bc1\u8fd9\u4e2a\u57fa\u5730...", // 10
            "\u81ea\u6bc1\u88c5\u7f6e\u5df2\u7ecf\u6253\u5f00.\n\u5bfb\u627e\u79d8\u5bc6\u901a\u9053,\u6211\u4eec\n\u5feb\u4ece\u90a3\u91cc\u9003\u8d70...", // 11
            ""
    };
    /**
     * Indexed by currentMap, from 0 to 2. handleMessageAction moves on to maps 1 and 2 through
     * messages 5 and 6.
     */
    private static final String[] mapPaths = new String[]{"/map1.mp", "/map2.mp", "/map3.mp"};
    private int currentMap;
    private byte[] tiles;
    private int mapWidth;
    private int mapRows;
    private int mapVariant;
    /**
     * Largest camera offsets that keep the screen inside the map, both set in loadMapFile as map
     * size in pixels minus screen size.
     */
    int maxScrollX;
    int maxScrollY;
    private int cameraX;
    private int cameraY;
    /**
     * Advances by 2 per updated frame. It paces monster fire (% 20) and the basic weapon's gap (10
     * units).
     */
    private int frameCounter;
    /**
     * Multiplies every velocity in moveObject and is the life a flying shot loses per frame.
     */
    private int frameDelta;
    /**
     * frameCounter value of the last basic shot. It starts at -1, so the first shot is never held
     * back by the gap check.
     */
    private int lastSpawnTick;
    /**
     * Also a frameCodes index for the HUD icon. 16 is the basic weapon, which spends itemCount,
     * while 17 and 18 run on weaponTimer. The starting 12 is replaced by resetGame or loadState.
     */
    private int weaponState;
    /**
     * Ranges from 0 to 100. Pickups refill it to 100, each shot drains it, and drawHud scales it
     * onto a 14-pixel bar.
     */
    private int weaponTimer;
    /**
     * -1 means no shield. 19 and 20 are the two shield pickups, and only 19 halves incoming damage
     * in damageShield.
     */
    private int shieldState;
    private int shieldTimer;
    /**
     * Ammunition for the basic weapon and the collected-item tally. drawHud shows it as three
     * digits, and resetGame starts it at 20.
     */
    private int itemCount;
    /**
     * Game-action codes of the current and the one earlier held direction, with -1 meaning none.
     * releaseKey falls back from one to the other.
     */
    private int previousKey;
    private int currentKey;
    /**
     * Static index into storyMessages, with -1 meaning no message. While it is set, key presses
     * only page through or close the text.
     */
    private static int messageIndex;
    /**
     * textScroll is the character where the shown page starts. textPos is where drawText stopped,
     * or 0 when the rest of the text fitted.
     */
    private int textScroll;
    private int textPos;
    /**
     * Set by a key press during a message, so only a release that follows such a press advances or
     * closes it.
     */
    private boolean advanceReady;
    boolean running;
    private Font font;
    Thread gameThread;
    /**
     * Set when firing and cleared on the next direction press. While it is set, the idle hero
     * shows its second idle frame.
     */
    private boolean actionUsed;
    private boolean hasKey;
    /**
     * Guards the exit tile on maps other than 1. A key used on a type 28 object clears it, and
     * taking an exit sets it again.
     */
    private boolean exitLocked;
    private Image portraitImage;
    /**
     * Set by touching a type 27 object, which also starts the countdown. It lets the exit open on
     * any map.
     */
    private boolean questFlag;
    /**
     * Started by message 11 at 13 and lowered by one every 30 paints. Reaching 0 shows message 0,
     * which is game over.
     */
    private boolean timerActive = false;
    private short countdown = 0;
    private short countdownTick = 0;
    private TileSheet extraSheet;
    /**
     * Makes the locked-door message 7 appear only the first time a type 28 object is touched
     * without the key.
     */
    private boolean firstEntry;
    /**
     * Set when the help screen takes over, so drawMenu repaints the world behind the menu once on
     * return.
     */
    private boolean redrawPending;
    /**
     * Counts paints of the save progress screen, from 0 to 30.
     */
    private int saveTick;

    /**
     * Sets up starting flags and screen size only. Sheets, map and hero stay unset until
     * loadSheets and a map load (through resetGame or loadState) have run.
     */
    GameCanvas(GameCanvas2 canvas) {
        this.canvas = canvas;
        this.font = canvas.font;
        // Type -1 is the tile type that resolveCollision checks for exits and walls.
        this.tileObject = new TileType(-1);
        this.hasKey = false;
        this.exitLocked = true;
        this.questFlag = false;
        this.firstEntry = true;
        this.currentMap = 0;
        this.frameCounter = 0;
        this.frameDelta = 0;
        this.lastSpawnTick = -1;
        this.weaponState = 12;
        this.weaponTimer = 0;
        this.shieldState = -1;
        this.shieldTimer = 0;
        this.itemCount = 0;
        this.previousKey = -1;
        this.currentKey = -1;
        // messageIndex is static, so a new canvas must clear any message left by an earlier one.
        messageIndex = -1;
        this.textScroll = 0;
        this.saveTick = 0;
        this.textPos = 0;
        this.running = true;
        this.redrawPending = false;
        this.screenWidth = canvas.width;
        this.screenHeight = canvas.height;
    }

    /**
     * Starts a message from its first page and clears advanceReady, so a key already held does not
     * skip it.
     */
    void showMessage(int idx) {
        this.textPos = 0;
        this.textScroll = 0;
        this.advanceReady = false;
        messageIndex = idx;
        this.repaint();
    }

    /**
     * Three modes: the world with the countdown and message overlay, the save progress screen, or
     * the pause menu.
     */
    public void paint(Graphics g) {
        g.setFont(this.font);
        if (!this.menuOpen) {
            this.drawWorld(g, true, this.cameraX, this.cameraY);
            if (this.timerActive) {
                // The timeout shows message 0, and drawText turns that into game over on the same
                // paint.
                if (this.countdown == 0) {
                    this.timerActive = false;
                    this.showMessage(0);
                }
                String txt = String.valueOf(this.countdown);
                g.setColor(16711680);
                g.drawString(txt, this.screenWidth / 2 - this.font.stringWidth(txt) / 2, 5, Graphics.TOP | Graphics.HCENTER);
                ++this.countdownTick;
                // Example: a countdown of 13 lasts 13 × 30 = 390 paints.
                if (this.countdownTick == 30) {
                    --this.countdown;
                    this.countdownTick = 0;
                }
            }

            // drawText paints the current page, or acts at once on messages 0 and 12.
            if (messageIndex != -1) {
                this.drawText(g, storyMessages[messageIndex]);
            }
        } else if (this.saving) {
            // The save progress screen runs for 30 paints, and the bar grows 3 pixels per paint up
            // to 90. Example: saveTick 10 draws 30 pixels, with an inner bar of 26.
            ++this.saveTick;
            if (this.saveTick == 30) {
                this.saveTick = 0;
                this.saving = false;
                this.menuOpen = false;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.cutsceneImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            g.setColor(170);
            g.fillRect((this.screenWidth - 90) / 2, this.screenHeight / 2 + 20, this.saveTick * 3, 8);
            g.setColor(255);
            g.fillRect((this.screenWidth - 90) / 2 + 2, this.screenHeight / 2 + 22, this.saveTick * 3 - 4, 4);
        } else {
            this.drawMenu(g);
        }

    }

    /**
     * Draws a black box sized from the first label's width plus 40 and four rows of text, then the
     * four labels. When help is chosen, it hands the screen to the canvas instead.
     */
    void drawMenu(Graphics g) {
        int startY = 30;
        if (this.redrawPending) {
            this.drawWorld(g, true, this.cameraX, this.cameraY);
            this.redrawPending = false;
        }

        if (!this.showingHelp) {
            g.setColor(0);
            g.fillRect(this.getWidth() / 2 - this.font.stringWidth(this.menuLabels[0]) / 2 - 20, startY - 10, this.font.stringWidth(this.menuLabels[0]) + 40, 4 * (this.font.getHeight() + 7) + 15);

            for (int i = 0; i < 4; ++i) {
                int fg;
                // Converts the 0-based loop index to the 1-based menuSelection, so the selected
                // label gets 255 as its last colour and the others get 0.
                if (i == this.menuSelection - 1) {
                    fg = 255;
                } else {
                    fg = 0;
                }

                this.canvas.drawOutlinedString(g, this.menuLabels[i], this.getWidth() / 2, startY + i * (this.font.getHeight() + 7), Graphics.TOP | Graphics.HCENTER, 16777215, fg);
            }
        } else {
            // Help is drawn by the canvas in stateHelp; redrawPending repaints the world behind the
            // menu once on return.
            this.redrawPending = true;
            this.canvas.setState(this.canvas.stateHelp);
        }

    }

    /**
     * Draws map tiles starting from the tile under the camera, shifted left and up by the camera's
     * offset within that tile. Example: camX 70 gives tileX 2 and offsetX 64 - 70 = -6. It then
     * draws the objects of nearby rows and, if asked, the HUD.
     */
    void drawWorld(Graphics g, boolean drawHud, int camX, int camY) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        TileSheet ts = this.sheets[mapSheetIndex[this.mapVariant]];
        int tileX = camX >> TILE_SHIFT;
        int tileY = camY >> TILE_SHIFT;
        int offsetX = (tileX << TILE_SHIFT) - camX;
        int offsetY = (tileY << TILE_SHIFT) - camY;
        int row = 0;

        int finalRow;
        int finalX;
        for (finalRow = offsetY; finalRow < this.screenHeight; ++row) {
            finalX = offsetX;

            for (int col = 0; finalX < this.screenWidth; ++col) {
                int mapIndex = (tileY + row) * this.mapWidth + (tileX + col);
                ts.drawTile(g, this.tiles[mapIndex], finalX, finalRow);
                finalX += TILE_SIZE;
            }

            finalRow += TILE_SIZE;
        }

        // Objects are drawn from one row above the visible rows to two rows below them, so sprites
        // whose centre lies in a neighbouring row but overlaps the screen still appear.
        if (tileY > 0) {
            --tileY;
        }

        // Example: camY 0 and a screen height of 208 give 208 >> 5 = 6, then 8, which is capped at
        // mapRows.
        finalRow = camY + this.screenHeight >> TILE_SHIFT;
        finalRow += 2;
        if (finalRow > this.mapRows) {
            finalRow = this.mapRows;
        }

        for (; tileY < finalRow; ++tileY) {
            for (TileType obj = this.objectLists[tileY * 2 + 0]; obj != null; obj = obj.nextInRow) {
                // Type -10 marks an object removed by unlinkObject, and it is skipped.
                if (obj.type != -10) {
                    int code = frameCodes[obj.type];
                    TileSheet so = this.sheets[code >> 16];
                    finalX = code & 0xffff;
                    // facing picks the sheet row (0 up, 1 right, 2 down, 3 left), falling back to
                    // row 0 on sheets with fewer rows. Frame = first frame + row × columns + the
                    // animation step.
                    row = obj.facing;
                    if (row >= so.rows) {
                        row = 0;
                    }

                    // Stage 0 selects the idle sequence and any higher stage the moving one.
                    // obj.timer indexes into the chosen sequence.
                    int animIndex = obj.type * 2 + Math.min(obj.stage, 1);
                    finalX += row * so.columns + animationFrames[animIndex][obj.timer];
                    // Objects are positioned by their centre, so half a tile is subtracted on each
                    // axis.
                    int drawX = obj.x - camX - so.tileWidth / 2;
                    int drawY = obj.y - camY - so.tileHeight / 2;
                    so.drawTile(g, finalX, drawX, drawY);
                }
            }
        }

        if (drawHud) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawHud(g);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }

    /**
     * Lays out the bottom-left block: the status image, the life bar, the weapon bar and icon, and
     * a shield icon revealed in proportion to its timer. The bottom-right block holds the item
     * icon and count, and a key icon goes at the top right when hasKey is set.
     */
    private void drawHud(Graphics g) {
        int offsetX = 0;
        int offsetY = this.screenHeight;
        int margin = 4;
        int mapIndex = offsetX + margin;
        int offsetX2 = offsetY - margin;
        int bar_h;
        if (this.statusImage != null) {
            g.drawImage(this.statusImage, mapIndex, offsetX2, Graphics.BOTTOM | Graphics.LEFT);
            bar_h = this.statusImage.getHeight();
            // With a status image, the bars and icons move up and right so they sit inside its
            // frame. Without one, they sit 4 pixels from the corner.
            offsetX2 -= bar_h - 3;
            mapIndex += 3;
        }

        // The 14-pixel bar shows hero.life against TileType.fullLife[0], green for what remains with
        // red above it. Example: life 50 against 100 fills 7 pixels green.
        bar_h = TileType.fullLife[0];
        int value = this.hero.life * 14 / bar_h;
        g.setColor(16711680);
        g.fillRect(mapIndex + 2, offsetX2 + 1, 5, 14 - value);
        g.setColor(65280);
        g.fillRect(mapIndex + 2, offsetX2 + 1 + 14 - value, 5, value);
        // Shown for every weapon state above 12. At weaponTimer 0, as with weapon 16, the bar is 0
        // pixels tall; 100 fills all 14.
        if (this.weaponState > 12) {
            int barH = this.weaponTimer * 14 / 100;
            g.setColor(16776960);
            g.fillRect(mapIndex + 8, offsetX2 + 1 + 14 - barH, this.itemSheet.tileWidth, barH);
        }

        TileSheet icon = this.itemSheet;
        // weaponState doubles as a frameCodes index. Only the frame half is used, since these
        // icons all sit on itemSheet. Example: state 17 draws frame 1.
        int code = frameCodes[this.weaponState] & 0xffff;
        icon.drawTile(g, code, mapIndex + 8, offsetX2);
        // The clip shows only the lower part of the shield icon. Example: shieldTimer 50 with a
        // tile height of 16 reveals the bottom 8 pixels.
        if (this.shieldState > 0) {
            value = this.shieldTimer * this.itemSheet.tileHeight / 100;
            g.setClip(mapIndex + 8 + 16, offsetX2 + this.itemSheet.tileHeight - value, this.itemSheet.tileWidth, value);
            code = frameCodes[this.shieldState] & 0xffff;
            this.itemSheet.clipTile(g, code, mapIndex + 8 + 16, offsetX2);
        }

        // Clears the shield clip before the right-hand block is drawn.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        mapIndex = this.screenWidth;
        offsetX2 = this.screenHeight;
        mapIndex -= margin;
        offsetX2 -= margin;
        if (this.statusImage != null) {
            g.drawImage(this.statusImage, mapIndex, offsetX2, Graphics.BOTTOM | Graphics.RIGHT);
            bar_h = this.statusImage.getHeight();
            offsetX2 -= bar_h - 3;
            mapIndex -= this.statusImage.getWidth() - 3;
        }

        // With the BOTTOM | RIGHT anchor above, the item icon and three-digit count sit in the
        // bottom-right corner.
        code = frameCodes[21] & 0xffff;
        this.itemSheet.drawTile(g, code, mapIndex, offsetX2);
        this.drawNumber(g, this.itemCount, 3, mapIndex + 16, offsetX2 + 3);
        if (this.hasKey) {
            // frameCodes[24] has 0 in its high half, so the whole value is the frame on itemSheet.
            code = frameCodes[24];
            this.itemSheet.drawTile(g, code, this.screenWidth - 20, 5);
        }

    }

    /**
     * Draws exactly `digits` digits from right to left, 8 pixels apart, with leading zeros.
     * Example: 25 with 3 digits draws 0, 2, 5, while 1234 shows only 234.
     */
    private void drawNumber(Graphics g, int value, int digits, int x, int y) {
        for (int i = x + (digits - 1) * 8; i >= x; i -= 8) {
            int digit = value % 10;
            this.numberSheet.drawTile(g, digit, i, y);
            value /= 10;
        }

    }

    /**
     * Paints one page of the message, starting at textScroll, into a black box, then records in
     * textPos where the next page begins.
     */
    private void drawText(Graphics g, String text) {
        if (messageIndex == 0 || messageIndex == 12) {
            this.textPos = 0;
            this.handleMessageAction(messageIndex);
            return;
        }

        // Message 2 shows no picture, message 9 shows cutsceneImage, and all others show
        // portraitImage.
        if (messageIndex != 2 && messageIndex != 9) {
            g.drawImage(this.portraitImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        } else if (messageIndex == 9) {
            g.drawImage(this.cutsceneImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        }

        int offsetX = 10;
        int offsetY = 30;
        int width = this.screenWidth - 20;
        int height = this.screenHeight - 70;
        g.setClip(offsetX, offsetY, width, height);
        g.setColor(0);
        g.fillRect(offsetX, offsetY, width, height);
        offsetX += 2;
        offsetY += 2;
        width -= 4;
        width -= 4;
        g.setColor(16777215);
        g.setFont(this.font);
        int spaceWidth = this.font.charWidth(' ');
        int lineHeight = this.font.getHeight();
        int start = this.textScroll;
        int x = 0;
        int wordWidth = 0;
        int bottom = offsetY + height;
        int i = start;

        // word-wrapped output; stops when the box is full and remembers where to continue
        while (offsetY + lineHeight < bottom) {
            int ch = -1;
            if (i < text.length()) {
                ch = text.charAt(i);
            }

            if (ch != 32 && ch != 10 && ch != -1) {
                wordWidth += this.font.charWidth((char) ch);
            } else {
                if (x != 0 && x + wordWidth > width) {
                    x = 0;
                    offsetY += lineHeight;
                    // When the new line would not fit, start stays on this word, so the next page
                    // begins with it.
                    if (offsetY + lineHeight >= bottom) {
                        break;
                    }
                }

                // The substring from start up to i excludes the delimiter, so spaces are never
                // drawn and each word's position comes from x.
                if (i > start) {
                    g.drawSubstring(text, start, i - start, offsetX + x, offsetY, Graphics.TOP | Graphics.LEFT);
                }

                x += wordWidth + spaceWidth;
                wordWidth = 0;
                if (ch == 10) {
                    x = 0;
                    offsetY += lineHeight;
                }

                start = i + 1;
                if (ch == -1) {
                    break;
                }
            }

            ++i;
        }

        // textPos 0 tells keyReleased that the last page is showing, so the next release runs
        // handleMessageAction.
        if (start >= text.length()) {
            this.textPos = 0;
        } else {
            this.textPos = start;
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void renderFrame(Graphics g) {
        // Game time advances 2 units per rendered frame. The frameCounter checks elsewhere, such
        // as % 20 and the gap of 10 in fireWeapon, are in these units.
        int delta = 2;
        if (!this.menuOpen) {
            this.updateAndRender(delta, g);
        } else {
            this.paint(g);
        }

    }

    /**
     * Walks activeObjects, then recentres the camera and paints. Each object is steered, moved,
     * and its animation timer advanced.
     */
    private void updateAndRender(int delta, Graphics g) {
        this.frameDelta = delta;
        this.frameCounter += delta;

        TileType next;
        for (TileType obj = this.activeObjects; obj != null; obj = next) {
            // Read before the update, which clears nextActive if it removes obj.
            next = obj.nextActive;
            if (obj.type != -10) {
                this.steerObject(obj);
                this.moveObject(obj);
                // Runs only for objects that steering and moving left in place. When the sequence
                // wraps, stopped shots are removed by expireTimed.
                if (obj.type != -10 && (this.frameCounter & 0) == 0) {
                    ++obj.timer;
                    int animIndex = obj.type * 2 + Math.min(obj.stage, 1);
                    // Sequence 0 belongs to the idle hero, whose timer is pinned to frame 0 or 1
                    // by actionUsed instead of cycling.
                    if (animIndex == 0) {
                        if (this.actionUsed) {
                            obj.timer = 1;
                        } else {
                            obj.timer = 0;
                        }
                    }

                    int frameCount = animationFrames[animIndex].length;
                    if (obj.timer >= frameCount) {
                        this.expireTimed(obj);
                        obj.timer = 0;
                    }
                }
            }
        }

        this.centerCamera();
        this.paint(g);
    }

    /**
     * Monster types 1 to 9 react to their Chebyshev distance from the hero. Below 30 they flee
     * along the dominant axis. At 50 or more (70 for types 3 and 6, 90 for type 9) they patrol. In
     * between, they stop, face the hero and shoot. Shots age while flying.
     */
    private void steerObject(TileType obj) {
        int dx;
        int dy;
        switch (obj.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int distance = this.distanceBetween(obj, this.hero);
                if (distance < 30) {
                    // too close: run away from the hero
                    obj.setStage(3);
                    // Example: dx 10, dy -25 makes the vertical axis dominant, and dy below 0 sets
                    // vy to +speed, away from the hero.
                    dx = this.hero.x - obj.x;
                    dy = this.hero.y - obj.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        obj.vx = obj.getSpeed() * (dx >= 0 ? -1 : 1);
                        obj.vy = 0;
                    } else {
                        obj.vx = 0;
                        obj.vy = obj.getSpeed() * (dy >= 0 ? -1 : 1);
                    }
                } else if (distance >= 50 && (obj.type != 3 || distance >= 70) && (obj.type != 6 || distance >= 70) && (obj.type != 9 || distance >= 90)) {
                    // out of range: patrol
                    if (obj.stage != 3 && (obj.stage != 0 || obj.type == 1 || obj.type == 4 || obj.type == 7)) {
                        if (obj.type != 1 && obj.type != 4 && obj.type != 7 || obj.stage != 3 && obj.stage != 0) {
                            break;
                        }

                        obj.setStage(1);
                        obj.vx = obj.getSpeed();
                        break;
                    }

                    obj.setStage(1);
                    obj.vy = obj.getSpeed();
                } else {
                    // in range: stop, face the hero and shoot at it
                    obj.setStage(0);
                    obj.vy = 0;
                    obj.vx = 0;
                    dx = this.hero.x - obj.x;
                    dy = this.hero.y - obj.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        // dx above 0 faces right (1) and otherwise left (3). Vertically, dy above
                        // 0 faces down (2) and otherwise up (0), the same codes moveObject uses.
                        obj.facing = dx <= 0 ? 3 : 1;
                    } else {
                        obj.facing = dy <= 0 ? 0 : 2;
                    }

                    // Fires every 20 frameCounter units, i.e. every 10 frames. distance is at
                    // least 30 here, so the division is never by zero. Example: dx 40, dy -30,
                    // distance 40 and speed 4 give a velocity of 4, -3.
                    if (this.frameCounter % 20 == 0) {
                        TileType shot = this.spawnObject(obj, 26, 0);
                        this.canvas.playSound(3, 1);
                        shot.vx = dx * shot.getSpeed() / distance;
                        shot.vy = dy * shot.getSpeed() / distance;
                    }
                }
                break;
            case 25:
            case 26:
                // A flying shot loses frameDelta of life per frame and stops once life goes
                // negative. moveObject then sets stage 0, and expireTimed removes the shot at the
                // end of its sequence.
                if (obj.stage == 1) {
                    obj.life -= this.frameDelta;
                    if (obj.life < 0) {
                        obj.vy = 0;
                        obj.vx = 0;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Chebyshev distance, the larger axis gap. Example: (0, 0) and (3, -7) are 7 apart.
     */
    private int distanceBetween(TileType a, TileType b) {
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /**
     * Applies the rules for a meeting `a` and `b` and returns whether the mover may go on into the
     * space (true) or must stay put (false). `a` picks the rule set: hero, monster, or shot type
     * 25 or 26.
     */
    private boolean resolveCollision(TileType a, TileType b) {
        boolean parent = true;
        switch (a.type) {
            case 0:
                // The hero touching a monster takes damage from it and deals its own damage
                // back.
                if (b.isMonster()) {
                    this.damageShield(b.getDamage());
                    b.life -= a.getDamage();
                    if (b.life <= 0) {
                        this.removeObject(b);
                    }
                    parent = false;
                } else if (b.type == 26) {
                    // A monster shot that has already stopped is ignored and lets the hero pass.
                    if (b.vx == 0 && b.vy == 0) {
                        break;
                    }

                    this.damageShield(b.getDamage());
                    // The shot is moved onto the hero and stopped, so the next moveObject sets
                    // stage 0, and expireTimed removes it when its sequence wraps.
                    this.moveObjectTo(b, a.x, a.y);
                    b.vy = b.vx = 0;
                    parent = false;
                } else if (b.isItem()) {
                    this.applyPickup(a, b);
                } else if (b.type == -1) {
                    // exit tile
                    if (b.stage == 2 && (!this.exitLocked || this.currentMap == 1 || this.questFlag)) {
                        if (this.currentMap == 2) {
                            this.questFlag = false;
                            this.timerActive = false;
                            this.showMessage(12);
                        } else {
                            this.exitLocked = true;
                            this.showMessage(5 + this.currentMap);
                        }
                    } else {
                        parent = false;
                    }
                } else if (b.type == 27) {
                    if (!this.questFlag) {
                        this.questFlag = true;
                        b.stage = 1;
                        this.showMessage(11);
                        parent = false;
                    }
                } else if (b.type == 28) {
                    // Always blocks. With the key, the key is used up and exitLocked is cleared,
                    // which opens the exit; without it, message 7 shows only once via firstEntry.
                    if (this.hasKey) {
                        this.hasKey = false;
                        this.exitLocked = false;
                        b.stage = 1;
                        this.showMessage(8);
                    } else if (this.exitLocked && this.firstEntry) {
                        this.firstEntry = false;
                        b.stage = 0;
                        this.showMessage(7);
                    }

                    parent = false;
                } else if (b.type != 25) {
                    parent = false;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // A monster hit by a moving hero shot loses the shot's damage from its life, and the
                // shot stops on it.
                if (b.type == 25) {
                    // A shot that has stopped passes without doing damage.
                    if (b.vx == 0 && b.vy == 0) {
                        break;
                    }

                    a.life -= b.getDamage();
                    if (a.life <= 0) {
                        this.removeObject(a);
                    }

                    this.moveObjectTo(b, a.x, a.y);
                    b.vy = b.vx = 0;
                } else if (!b.isItem() && !b.isMonster() && b.type != 26) {
                    a.vx = -a.vx;
                    a.vy = -a.vy;
                    parent = false;
                } else {
                    parent = true;
                }
                break;
            case 25:
            case 26:
                // Shots stop dead on anything that is neither an item nor another shot, and they
                // pass through items and shots.
                if (!b.isItem() && b.type != 25 && b.type != 26) {
                    a.vy = a.vx = 0;
                    parent = false;
                } else {
                    parent = true;
                }
                break;
            default:
                break;
        }

        return parent;
    }

    /**
     * Applies pickup type b to the hero and removes it only if it was taken. Plain pickups 17 and
     * 19 never replace the stronger 18 or 20, so those pickups stay on the map.
     */
    private void applyPickup(TileType a, TileType b) {
        boolean eaten = false;
        switch (b.type) {
            case 17:
                if (this.weaponState <= 17) {
                    this.weaponState = 17;
                    this.weaponTimer = 100;
                    eaten = true;
                }
                break;
            case 18:
                this.weaponState = 18;
                this.weaponTimer = 100;
                eaten = true;
                break;
            case 19:
                if (this.shieldState <= 19) {
                    this.shieldState = 19;
                    this.shieldTimer = 100;
                    eaten = true;
                }
                break;
            case 20:
                this.shieldState = 20;
                this.shieldTimer = 100;
                eaten = true;
                break;
            case 21:
                this.itemCount += 5;
                eaten = true;
                break;
            case 22:
                this.itemCount += 10;
                eaten = true;
                break;
            case 23:
                // Heals back to getFullLife only when below it; at full life the pickup stays.
                if (a.life < a.getFullLife()) {
                    a.life = a.getFullLife();
                    eaten = true;
                }
                break;
            case 24:
                this.hasKey = true;
                eaten = true;
                break;
            default:
                break;
        }

        if (eaten) {
            this.removeObject(b);
        }

    }

    /**
     * Only stopped shots are removed, which gives a shot that hit something one full sequence of
     * its stopped animation before it disappears.
     */
    private void expireTimed(TileType obj) {
        if ((obj.type == 25 || obj.type == 26) && obj.stage == 0) {
            this.removeObject(obj);
        }
    }

    /**
     * Returns true only when obj actually moved. It computes the next centre as position +
     * velocity × frameDelta, e.g. x 100, vx 3, delta 2 gives 106. It then checks map bounds, the
     * tile under that centre and nearby objects, and any blocking collision leaves obj where it
     * was.
     */
    private boolean moveObject(TileType obj) {
        // Types 27 and 28 keep their stage even with no velocity, since resolveCollision uses it
        // to show their state.
        if (obj.vx == 0 && obj.vy == 0 && obj.type != 27 && obj.type != 28) {
            obj.setStage(0);
            return false;
        } else {
            if (obj.stage == 0 && obj.type != 27 && obj.type != 28) {
                obj.setStage(1);
            }

            if (obj.vx != 0) {
                obj.facing = obj.vx >= 0 ? 1 : 3;
            } else {
                obj.facing = obj.vy >= 0 ? 2 : 0;
            }

            int nx = obj.x + obj.vx * this.frameDelta;
            int ny = obj.y + obj.vy * this.frameDelta;
            int sheetId = frameCodes[obj.type] >> 16;
            TileSheet sheet = this.sheets[sheetId];
            int halfW = sheet.tileWidth / 2;
            int halfH = sheet.tileHeight / 2;
            // The whole sprite must stay inside the map, so the centre is kept half a tile from
            // each edge. Leaving the map counts as hitting a wall (flag 1).
            if (nx >= halfW && nx <= (this.mapWidth << TILE_SHIFT) - halfW && ny >= halfH && ny <= (this.mapRows << TILE_SHIFT) - halfH) {
                int tileIndex = (ny >> TILE_SHIFT) * this.mapWidth + (nx >> TILE_SHIFT);
                byte tileType = this.tiles[tileIndex];
                // The tile value indexes tileFlags, so any map tile of 32 or more would fall
                // outside that table.
                byte flags = this.tileFlags[tileType];
                if (flags != 0) {
                    this.tileObject.stage = flags;
                    if (!this.resolveCollision(obj, this.tileObject)) {
                        return false;
                    }
                }

                // check objects in the current row and its neighbours
                int rowStart = obj.y >> TILE_SHIFT;
                for (int row = rowStart - 1; row <= rowStart + 1; ++row) {
                    if (row >= 0 && row < this.mapRows) {
                        for (TileType other = this.objectLists[row * 2 + 0]; other != null; other = other.nextInRow) {
                            if (other != obj && other.type != -10) {
                                int otherShIndex = frameCodes[other.type] >> 16;
                                TileSheet otherSh = this.sheets[otherShIndex];
                                // Two objects overlap when the centres are within the larger
                                // half-size of the two sprites on both axes. Example: halves 8 and
                                // 16 collide within 16 pixels.
                                int collideW = Math.max(otherSh.tileWidth / 2, halfW);
                                if (nx <= other.x + collideW && nx >= other.x - collideW) {
                                    int collideH = Math.max(otherSh.tileHeight / 2, halfH);
                                    if (ny <= other.y + collideH && ny >= other.y - collideH) {
                                        // Each pair is resolved from the side of the lower type
                                        // when that object isActive. That way the rules written for
                                        // the hero (type 0) also apply when a monster or shot runs
                                        // into the hero.
                                        if (obj.type > other.type && other.isActive()) {
                                            if (!this.resolveCollision(other, obj)) {
                                                return false;
                                            }
                                        } else if (!this.resolveCollision(obj, other)) {
                                            return false;
                                        }

                                        // Removal marks obj as type -10, so a mover that died in
                                        // the collision stops here and is not relinked.
                                        if (obj.type == -10) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached only when every collision allowed the step, and moveObjectTo relinks the
                // row if it changed.
                this.moveObjectTo(obj, nx, ny);
                return true;
            } else {
                // Every out-of-bounds step is handled as a wall, so the result is ignored and the
                // move is refused.
                this.tileObject.stage = 1;
                this.resolveCollision(obj, this.tileObject);
                return false;
            }
        }
    }

    /**
     * Closes the current message and runs what it leads to. 0 is game over and 12 is the win, both
     * unloading all sheets first. 5 and 6 load maps 1 and 2, and 8 and 9 chain to the next story
     * message. 11 starts a 13-tick countdown, and any other message simply closes.
     */
    private void handleMessageAction(int index) {
        messageIndex = -1;
        switch (index) {
            case 0:
                int i;
                for (i = 0; i < this.sheets.length; ++i) {
                    this.sheets[i].unload();
                }

                Runtime.getRuntime().gc();
                this.canvas.setState(this.canvas.stateGameOver);
                break;
            case 5:
                this.loadMap(1);
                break;
            case 6:
                this.loadMap(2);
                break;
            case 8:
                this.showMessage(9);
                break;
            case 9:
                this.showMessage(10);
                break;
            case 11:
                this.timerActive = true;
                this.countdown = 13;
                break;
            case 12:
                for (i = 0; i < this.sheets.length; ++i) {
                    this.sheets[i].unload();
                }

                Runtime.getRuntime().gc();
                this.canvas.setState(this.canvas.stateWin);
                break;
            default:
                break;
        }

        this.repaint();
    }

    /**
     * Shield 19 halves incoming damage. The shield timer absorbs the rest, and whatever exceeds it
     * comes off hero.life and drops the shield. Example: timer 30 and damage 50 cost the hero 20
     * and set shieldState to -1.
     */
    private void damageShield(int value) {
        // Halving uses integer division, so damage 1 under shield 19 becomes 0 and is fully
        // absorbed.
        if (this.shieldState == 19) {
            value /= 2;
        }

        if (this.shieldTimer > value) {
            this.shieldTimer -= value;
        } else {
            int remainder = value - this.shieldTimer;
            this.hero.life -= remainder;
            this.shieldTimer = 0;
            this.shieldState = -1;
        }

        // Only a negative life ends the game; exactly 0 does not.
        if (this.hero.life < 0) {
            this.hero.life = 0;
            this.showMessage(0);
        }

    }

    /**
     * The basic weapon 16 needs itemCount above 0 and spends one item per press, but it spawns a
     * shot only when 10 frameCounter units (5 frames) have passed since lastSpawnTick. Weapon 18
     * fires three spread shots for 10 timer points and weapon 17 one shot for 5. An empty timer
     * falls back to 16 at the cost of one item.
     */
    private void fireWeapon() {
        this.actionUsed = true;
        if (this.weaponState == 16) {
            if (this.itemCount <= 0) {
                return;
            }

            --this.itemCount;
            if (this.frameCounter - this.lastSpawnTick < 10) {
                return;
            }

            this.spawnObject(this.hero, 25, 0);
            this.lastSpawnTick = this.frameCounter;
            return;
        } else if (this.weaponState == 18) {
            this.spawnObject(this.hero, 25, -1);
            this.spawnObject(this.hero, 25, 0);
            this.spawnObject(this.hero, 25, 1);
            this.weaponTimer -= 10;
        } else if (this.weaponState == 17) {
            this.spawnObject(this.hero, 25, 0);
            this.weaponTimer -= 5;
        }

        // Example: weapon 18 from a timer of 100 lasts 10 presses before dropping back to the
        // basic weapon.
        if (this.weaponTimer <= 0) {
            this.weaponState = 16;
            this.weaponTimer = 0;
            --this.itemCount;
        }

    }

    /**
     * Creates a moving shot of the given type in front of origin and links it as tracked. Callers
     * set a new velocity afterwards where they need one, as monster fire does.
     */
    private TileType spawnObject(TileType origin, int type, int spawnOffset) {
        TileType projectile = new TileType(type);
        projectile.setStage(1);
        // spawnOffset shifts the shot sideways to the facing, and speed sets its forward speed.
        // The shot starts two steps ahead. Example: facing 1 with speed 4 and offset -1 gives
        // velocity (4, -1) at origin.x + 8, origin.y - 2.
        int speed = projectile.getSpeed();
        switch (origin.facing) {
            case 0:
                projectile.vx += spawnOffset;
                projectile.vy -= speed;
                break;
            case 1:
                projectile.vx += speed;
                projectile.vy += spawnOffset;
                break;
            case 2:
                projectile.vx -= spawnOffset;
                projectile.vy += speed;
                break;
            case 3:
                projectile.vx -= speed;
                projectile.vy -= spawnOffset;
                break;
            default:
                break;
        }

        // The start position uses the velocity before any caller changes it, so a monster shot
        // starts two steps along the origin's facing.
        projectile.x = origin.x + projectile.vx * 2;
        projectile.y = origin.y + projectile.vy * 2;
        this.linkObject(projectile, true);
        return projectile;
    }

    /**
     * Puts the hero at the centre of the screen unless that would show space outside the map.
     * Example: hero.x 50 on a 176-pixel-wide screen gives -38, which is clamped to 0.
     */
    private void centerCamera() {
        int camX = this.hero.x - this.screenWidth / 2;
        if (camX < 0) {
            camX = 0;
        } else if (camX > this.maxScrollX) {
            camX = this.maxScrollX;
        }

        this.cameraX = camX;
        int camY = this.hero.y - this.screenHeight / 2;
        if (camY < 0) {
            camY = 0;
        } else if (camY > this.maxScrollY) {
            camY = this.maxScrollY;
        }

        this.cameraY = camY;
    }

    /**
     * Takes MIDP game actions: UP (1), LEFT (2), RIGHT (5) and DOWN (6) set the hero moving at its
     * speed along one axis. Any other code, including -1 from releaseKey, stops the hero.
     */
    private void applyKeyAction(int actionCode) {
        switch (actionCode) {
            case 1:
                this.hero.vx = 0;
                this.hero.vy = -this.hero.getSpeed();
                break;
            case 2:
                this.hero.vx = -this.hero.getSpeed();
                this.hero.vy = 0;
                break;
            case 5:
                this.hero.vx = this.hero.getSpeed();
                this.hero.vy = 0;
                break;
            case 6:
                this.hero.vx = 0;
                this.hero.vy = this.hero.getSpeed();
                break;
            default:
                this.hero.vy = 0;
                this.hero.vx = 0;
                break;
        }

    }

    /**
     * Keeps slot 0 (itemSheet) and unloads the rest, then loads the map with its own objects and
     * shows its intro message, 2 + index: map 0 gives 2, map 1 gives 3 and map 2 gives 4.
     */
    private void loadMap(int index) {
        int i;
        for (i = 1; i < this.sheets.length; ++i) {
            this.sheets[i].unload();
        }

        System.gc();
        this.loadMapFile(index, true);
        this.centerCamera();
        this.showMessage(2 + index);
    }

    /**
     * Puts weapon, shield and items back to their starting values, and loads the current map
     * unless the canvas asked for a saved game to be loaded instead.
     */
    void resetGame() {
        this.weaponState = 16;
        this.weaponTimer = 0;
        this.shieldState = -1;
        this.shieldTimer = 0;
        this.itemCount = 20;
        if (!this.canvas.loadRequested) {
            this.loadMap(this.currentMap);
        }

    }

    /**
     * Fields are read in exactly the order saveState writes them. loadMapFile runs with
     * loadDynamic false, so the map's own isSavedType objects are skipped, and the saved ones
     * follow until the end of the stream.
     */
    void loadState(DataInputStream in) throws IOException {
        this.weaponState = in.readShort();
        this.weaponTimer = in.readShort();
        this.shieldState = in.readShort();
        this.shieldTimer = in.readShort();
        this.itemCount = in.readShort();
        byte mapIndex = in.readByte();
        this.hasKey = in.readBoolean();
        this.exitLocked = in.readBoolean();
        this.firstEntry = in.readBoolean();
        this.questFlag = in.readBoolean();
        this.timerActive = in.readBoolean();
        this.countdown = in.readShort();
        this.countdownTick = in.readShort();
        // loadMapFile replaces objectLists and activeObjects, so the saved objects must be linked
        // after it returns.
        this.loadMapFile(mapIndex, false);

        // saved objects follow until the end of the stream
        try {
            while (true) {
                // Each record is nine shorts in saveState's order. The EOFException at the end of
                // the stream is the normal way out of this loop.
                TileType obj = new TileType(in.readShort());
                obj.x = in.readShort();
                obj.y = in.readShort();
                obj.vx = in.readShort();
                obj.vy = in.readShort();
                obj.stage = in.readShort();
                obj.facing = in.readShort();
                obj.timer = in.readShort();
                obj.life = in.readShort();
                this.linkObject(obj, true);
                int shIndex = frameCodes[obj.type] >> 16;
                // Makes sure the sprite sheet for each restored type is loaded before it is drawn.
                this.sheets[shIndex].load();
                if (obj.type == 0) {
                    this.hero = obj;
                }
            }
        } catch (EOFException eof) {
            this.centerCamera();
            this.showMessage(1);
        }
    }

    /**
     * Writes a header of five shorts, one byte, five booleans and two shorts, then nine shorts per
     * saved object. writeShort keeps only the low 16 bits, so a value outside the short range does
     * not come back the same.
     */
    void saveState(DataOutputStream out) throws IOException {
        out.writeShort(this.weaponState);
        out.writeShort(this.weaponTimer);
        out.writeShort(this.shieldState);
        out.writeShort(this.shieldTimer);
        out.writeShort(this.itemCount);
        out.writeByte((byte) this.currentMap);
        out.writeBoolean(this.hasKey);
        out.writeBoolean(this.exitLocked);
        out.writeBoolean(this.firstEntry);
        out.writeBoolean(this.questFlag);
        out.writeBoolean(this.timerActive);
        out.writeShort(this.countdown);
        out.writeShort(this.countdownTick);
        // Only isSavedType objects are written, and loadState reads them until the end of the
        // stream, so nothing may follow them.
        for (int row = 0; row < this.mapRows; ++row) {
            for (TileType obj = this.objectLists[row * 2 + 0]; obj != null; obj = obj.nextInRow) {
                if (TileType.isSavedType(obj.type)) {
                    out.writeShort(obj.type);
                    out.writeShort(obj.x);
                    out.writeShort(obj.y);
                    out.writeShort(obj.vx);
                    out.writeShort(obj.vy);
                    out.writeShort(obj.stage);
                    out.writeShort(obj.facing);
                    out.writeShort(obj.timer);
                    out.writeShort(obj.life);
                }
            }
        }

    }

    /**
     * Reads a map resource: a UTF header that is skipped, width and row count, the variant byte,
     * run-length coded tiles, then an object count and records of byte type with short x and y.
     * Any failure is printed and the rest of the file is skipped, but the tile and shot sheets are
     * still loaded afterwards.
     */
    private void loadMapFile(int index, boolean loadDynamic) {
        this.currentMap = index;
        String path = mapPaths[index];

        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
            input.readUTF();
            this.mapWidth = input.readShort();
            this.mapRows = input.readShort();
            this.maxScrollX = this.mapWidth * TILE_SIZE - this.screenWidth;
            this.maxScrollY = this.mapRows * TILE_SIZE - this.screenHeight;
            this.mapVariant = input.readByte();
            this.tiles = new byte[this.mapWidth * this.mapRows];
            int pos = 0;

            // run-length coded tiles: a set high bit means the low 7 bits repeat for the next byte's count
            while (pos < this.tiles.length) {
                // Example: bytes 0x85 0x04 write four tiles of 5, and a lone 0x03 writes one tile
                // 3. A run count of 0 writes nothing.
                int token = input.readByte() & 255;
                int runEnd;
                if ((token & 128) == 128) {
                    int value = token & 127;
                    runEnd = pos + (input.readByte() & 255);

                    while (pos < runEnd) {
                        this.tiles[pos] = (byte) value;
                        ++pos;
                    }
                } else {
                    this.tiles[pos] = (byte) token;
                    ++pos;
                }
            }

            // Starting fresh lists drops every object of the previous map, including the old hero.
            this.activeObjects = null;
            this.objectLists = new TileType[this.mapRows * 2];
            int countDyn = input.readShort();

            while (countDyn > 0) {
                --countDyn;
                byte type = input.readByte();
                short x = input.readShort();
                short y = input.readShort();
                // When a save is being restored, isSavedType objects come from the save instead.
                if (loadDynamic || !TileType.isSavedType(type)) {
                    TileType obj = new TileType(type);
                    obj.x = x;
                    obj.y = y;
                    this.linkObject(obj, true);
                    int shIndex = frameCodes[obj.type] >> 16;
                    this.sheets[shIndex].load();
                    if (obj.type == 0) {
                        this.hero = obj;
                    }

                    // Patrolling monsters start moving at once: types 1, 4 and 7 horizontally, and
                    // 2, 3, 5, 6, 8 and 9 vertically.
                    if (type == 1 || type == 4 || type == 7) {
                        obj.vx = obj.getSpeed();
                    }

                    if (type == 2 || type == 3 || type == 5 || type == 6 || type == 8 || type == 9) {
                        obj.vy = obj.getSpeed();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.sheets[mapSheetIndex[this.mapVariant]].load();
        // frameCodes[25] names the shot sheet, loaded up front because shots are spawned during
        // play.
        this.sheets[frameCodes[25] >> 16].load();
    }

    // each map row keeps a head (even slot) and tail (odd slot) of its object list
    private void linkObject(TileType obj, boolean track) {
        // The row comes from y at call time, so y must already hold the final position. Objects
        // are appended at the row's tail; tracked isActive objects are also pushed onto the front
        // of activeObjects.
        int row = obj.y >> TILE_SHIFT;
        TileType tail = this.objectLists[row * 2 + 1];
        if (tail == null) {
            this.objectLists[row * 2 + 0] = obj;
            this.objectLists[row * 2 + 1] = obj;
        } else {
            tail.nextInRow = obj;
            obj.prevInRow = tail;
            this.objectLists[row * 2 + 1] = obj;
        }

        if (track && obj.isActive()) {
            obj.nextActive = this.activeObjects;
            this.activeObjects = obj;
        }

    }

    /**
     * Takes obj out of its row list and out of activeObjects, marking it type -10 so any loop
     * still holding it skips it.
     */
    private void removeObject(TileType obj) {
        this.unlinkObject(obj, true);
    }

    private void unlinkObject(TileType obj, boolean track) {
        // The row comes from the current y, so this must run before y changes. prevInRow is the
        // previous object in the row and nextInRow the next; the row's head and tail slots are
        // patched when obj is at either end.
        int row = obj.y >> TILE_SHIFT;
        TileType head = this.objectLists[row * 2 + 0];
        TileType tail = this.objectLists[row * 2 + 1];
        if (obj.prevInRow != null) {
            obj.prevInRow.nextInRow = obj.nextInRow;
        } else if (obj == head) {
            this.objectLists[row * 2 + 0] = obj.nextInRow;
        }

        if (obj.nextInRow != null) {
            obj.nextInRow.prevInRow = obj.prevInRow;
        } else if (obj == tail) {
            this.objectLists[row * 2 + 1] = obj.prevInRow;
        }

        obj.prevInRow = null;
        obj.nextInRow = null;
        // Only tracked removals change the type and the active chain, so moveObjectTo's row
        // changes leave both intact. Finding the predecessor walks the chain from its head.
        if (track && obj.isActive()) {
            obj.type = -10;
            if (this.activeObjects != obj) {
                TileType obj2;
                for (obj2 = this.activeObjects; obj2 != null; obj2 = obj2.nextActive) {
                    if (obj2.nextActive == obj) {
                        obj2.nextActive = obj.nextActive;
                        break;
                    }
                }
            } else {
                this.activeObjects = obj.nextActive;
            }

            obj.nextActive = null;
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Relinks only when the row changes, unlinking while y still gives the old row and linking
     * after y gives the new one. Example: y 60 to 70 moves the object from row 1 to row 2.
     */
    private void moveObjectTo(TileType obj, int nx, int ny) {
        int oldRow = obj.y >> TILE_SHIFT;
        int newRow = ny >> TILE_SHIFT;
        if (oldRow != newRow) {
            this.unlinkObject(obj, false);
        }

        obj.x = nx;
        obj.y = ny;
        if (oldRow != newRow) {
            this.linkObject(obj, false);
        }

    }

    /**
     * Loads in stages chosen by level. Level 0 creates the item and number sheets, level 1 builds
     * the sheets array around itemSheet, and level 5 loads the images and the two sheets. Level 10
     * clears the quest and countdown, level 20 resets the game, and any other level does nothing.
     */
    public void loadSheets(int level) {
        if (level == 0) {
            this.itemSheet = new TileSheet("/sitems.png", 9, 1);
            this.numberSheet = new TileSheet("/num.png", 10, 1);
        }

        if (level == 1) {
            this.sheets = new TileSheet[]{
                    this.itemSheet,
                    new TileSheet("/man.png", 4, 4),
                    new TileSheet("/fball.png", 5, 1),
                    new TileSheet("/monters.png", 4, 4),
                    new TileSheet("/monters1.png", 4, 4),
                    new TileSheet("/monters2.png", 4, 4),
                    new TileSheet("/land1.png", 8, 3),
                    new TileSheet("/bomb.png", 2, 1),
                    new TileSheet("/leng.png", 2, 1)
            };
        }

        if (level == 5) {
            try {
                // A failed image load is ignored, and drawHud copes with a missing statusImage by
                // drawing without it.
                this.statusImage = Image.createImage("/stat2.png");
                this.cutsceneImage = Image.createImage("/11.png");
                this.portraitImage = Image.createImage("/lai.png");
            } catch (Exception ignored) {
            }

            this.itemSheet.load();
            this.numberSheet.load();
        }

        if (level == 10) {
            this.questFlag = false;
            this.timerActive = false;
            this.countdown = 0;
            this.countdownTick = 0;
        }

        if (level == 20) {
            this.resetGame();
        }

    }

    public void keyReleased(int keyCode) {
        // While a message shows, a release after a press moves to the next page, or runs the
        // message's action when the last page is showing. Otherwise releasing a direction hands
        // control to releaseKey.
        if (messageIndex != -1 && this.advanceReady) {
            if (this.textPos != 0) {
                this.textScroll = this.textPos;
                this.repaint();
            } else {
                this.handleMessageAction(messageIndex);
            }

        } else {
            int action = this.getGameAction(keyCode);
            switch (action) {
                case 1:
                case 2:
                case 5:
                case 6:
                    this.releaseKey(action);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Remembers two held directions. Releasing the current one falls back to the one held before
     * it, or stops if there was none. Example: hold LEFT, press UP, release UP and the hero goes
     * left again.
     */
    public void releaseKey(int actionCode) {
        if (actionCode == this.currentKey) {
            this.currentKey = this.previousKey;
            this.applyKeyAction(this.currentKey);
        }

        this.previousKey = -1;
    }

    /**
     * While a message shows, a press only arms advanceReady. Key code -7 closes the menu and -6
     * opens it or confirms the selection. Everything else is read as a game action for menu
     * navigation, steering or firing.
     */
    public void keyPressed(int keyCode) {
        if (messageIndex != -1) {
            this.advanceReady = true;
            return;
        }

        switch (keyCode) {
            case -7:
                this.menuOpen = false;
                return;
            case -6:
                if (!this.menuOpen) {
                    this.menuOpen = true;
                } else {
                    // leaving the save screen or the help page goes on to the game-action handling below
                    if (this.saving) {
                        this.saving = false;
                        break;
                    }

                    if (this.showingHelp) {
                        this.showingHelp = false;
                        break;
                    }

                    switch (this.menuSelection) {
                        case 1:
                            this.menuOpen = false;
                            break;
                        case 2:
                            // saving makes paint show the 30-paint progress screen, only once saved.
                            this.saving = this.canvas.saveGame();
                            break;
                        case 3:
                            this.showingHelp = true;
                            break;
                        case 4:
                            int i;
                            // Exiting drops all sheets and sets loadFlag before switching the
                            // canvas to its intro state.
                            for (i = 0; i < this.sheets.length; ++i) {
                                this.sheets[i] = null;
                            }

                            Runtime.getRuntime().gc();
                            this.canvas.loadFlag = true;
                            this.canvas.setState(this.canvas.stateIntroBar);
                            break;
                        default:
                            break;
                    }
                }

                return;
            default:
                break;
        }

        int action = this.getGameAction(keyCode);
        // UP and DOWN move the menu selection within 1 to 4 while the menu is open. Outside the
        // menu, they fall through to steering like LEFT and RIGHT. FIRE fires outside the menu and
        // confirms inside it, like key code -6.
        switch (action) {
            case 1:
                if (this.menuOpen) {
                    if (this.menuSelection == 1) {
                        this.menuSelection = 1;
                    } else {
                        --this.menuSelection;
                    }
                    break;
                }
            case 6:
                if (this.menuOpen) {
                    if (this.menuSelection == 4) {
                        this.menuSelection = 4;
                    } else {
                        ++this.menuSelection;
                    }
                    break;
                }
            case 2:
            case 5:
                if (!this.menuOpen) {
                    if (this.actionUsed) {
                        this.actionUsed = false;
                    }

                    // The direction held so far becomes previousKey, so releaseKey can return to
                    // it.
                    this.previousKey = this.currentKey;
                    this.currentKey = action;
                    this.applyKeyAction(this.currentKey);
                }
                break;
            case 8:
                if (!this.menuOpen) {
                    this.fireWeapon();
                    this.canvas.playSound(3, 1);
                    break;
                }

                this.keyPressed(-6);
                break;
            default:
                break;
        }
    }

}
