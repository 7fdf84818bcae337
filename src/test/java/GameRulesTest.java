/*
 * Calls the game canvas's private rule methods directly by reflection and checks damage,
 * collisions, pickups, weapons, exits and map decoding. All the tests share one game, started from
 * the main menu with its opening message closed. @Before refills the hero to 200 life and clears
 * the shield and message fields before each test. Any other field a test sets carries over to
 * later tests unless that test sets it again. The helpers build objects and read back the game's
 * row lists and active list.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {
	static GameCanvas g;
	TileType hero;

	@BeforeClass
	public static void play() throws Exception {
		g = Play.newGame();
		Play.next();
	}

	@Before
	public void fresh() throws Exception {
		hero = Play.hero();
		hero.life = 200;
		set("shieldState", -1);
		set("shieldTimer", 0);
		set("messageIndex", -1);
	}

	static Object call(String method, Object... args) throws Exception {
		return Phone.call(g, method, args);
	}

	static int get(String field) throws Exception {
		return Phone.i(g, field);
	}

	static void set(String field, Object value) throws Exception {
		Phone.set(g, field, value);
	}

	static TileType make(int type, int x, int y) {
		TileType t = new TileType(type);
		t.x = x;
		t.y = y;
		return t;
	}

	@Test
	public void damageGoesThroughTheShieldFirst() throws Exception {
		// With shieldState -1 no shield is up, so the whole 30 comes off life: 200 to 170.
		call("damageShield", 30);
		assertEquals(170, hero.life);
		set("shieldState", 20);
		set("shieldTimer", 100);
		// Shield 20 with timer 100 takes the whole hit: the timer drops from 100 to 70 and life
		// stays at 170.
		call("damageShield", 30);
		assertEquals(170, hero.life);
		assertEquals(70, get("shieldTimer"));
		set("shieldState", 19);
		// Shield 19 takes half of the hit: 70 minus 15 leaves 55.
		call("damageShield", 30);
		assertEquals("shield 19 halves the damage", 55, get("shieldTimer"));
		set("shieldState", 20);
		set("shieldTimer", 10);
		// A timer of 10 cannot hold a 30 hit. Life drops by 20, from 170 to 150, and the shield
		// goes back to -1.
		call("damageShield", 30);
		assertEquals(150, hero.life);
		assertEquals(-1, get("shieldState"));
		hero.life = 5;
		// Life 5 minus 5 lands on 0, which does not end the game yet. One more point takes it
		// below zero, after which life reads 0 and message 0 is set.
		call("damageShield", 5);
		assertEquals(-1, get("messageIndex"));
		call("damageShield", 1);
		assertEquals(0, hero.life);
		assertEquals("below zero ends the game", 0, get("messageIndex"));
	}

	@Test
	public void collisionsHurtAndStopWhatHits() throws Exception {
		// A type 1 object stands 10 pixels to the hero's right. The hit costs the hero 1 life and
		// leaves the monster at 38, and false means the move is blocked.
		TileType monster = make(1, hero.x + 10, hero.y);
		assertEquals(Boolean.FALSE, call("resolveCollision", hero, monster));
		assertEquals(199, hero.life);
		assertEquals(38, monster.life);
		// With 2 life left, one hit removes the monster, which is marked by type -10.
		monster.life = 2;
		call("resolveCollision", hero, monster);
		assertEquals("a monster with no life left is removed", -10, monster.type);

		// A moving type 26 shot costs the hero 31 (199 to 168), is set back onto the hero's x and
		// stopped. Once its vx is 0, the same pair returns true and does no damage.
		TileType shot = make(26, hero.x + 10, hero.y);
		shot.vx = 2;
		assertEquals(Boolean.FALSE, call("resolveCollision", hero, shot));
		assertEquals(168, hero.life);
		assertEquals(hero.x, shot.x);
		assertEquals(0, shot.vx);
		assertEquals("a stopped shot passes", Boolean.TRUE, call("resolveCollision", hero, shot));
		assertEquals(168, hero.life);

		// A type 25 shot hitting a type 2 object leaves that object 10 life and zeroes the shot's
		// vy.
		TileType other = make(2, hero.x, hero.y);
		TileType own = make(25, hero.x, hero.y);
		own.vy = 3;
		call("resolveCollision", other, own);
		assertEquals(10, other.life);
		assertEquals(0, own.vy);
		// The game's tileObject stands in for a map tile. Stage 1 collides here as a wall, and
		// exit() uses stage 2.
		TileType wall = (TileType) Phone.get(g, "tileObject");
		wall.stage = 1;
		other.vy = 1;
		assertEquals(Boolean.FALSE, call("resolveCollision", other, wall));
		assertEquals("a monster turns back at a wall", -1, other.vy);
	}

	/**
	 * Walks the list for the item's row. y >> 5 gives the 32-pixel row, and row r's list sits at
	 * index 2r. For example, y 336 gives row 10, index 20.
	 */
	private boolean onMap(TileType item) throws Exception {
		for (TileType o = ((TileType[]) Phone.get(g, "objectLists"))[(item.y >> 5) * 2]; o != null; o = o.nextInRow) {
			if (o == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Links a new item at 48,336, lets the hero pick it up, and reports whether applyPickup took
	 * it off its row list.
	 */
	private boolean pick(int type) throws Exception {
		TileType item = make(type, 48, 336);
		call("linkObject", item, true);
		call("applyPickup", hero, item);
		return !onMap(item);
	}

	@Test
	public void eachPickupHasItsRule() throws Exception {
		set("weaponState", 16);
		// Starting from weapon 16, item 17 gives weapon 17 with timer 100. Item 18 then takes
		// over, and a later 17 is left on the map.
		assertTrue(pick(17));
		assertEquals(17, get("weaponState"));
		assertEquals(100, get("weaponTimer"));
		assertTrue(pick(18));
		assertFalse("17 never replaces 18", pick(17));
		assertEquals(18, get("weaponState"));
		// Shield items follow the same rule: 19 gives shield 19 with timer 100 and cannot replace
		// 20.
		assertTrue(pick(19));
		assertEquals(19, get("shieldState"));
		assertEquals(100, get("shieldTimer"));
		assertTrue(pick(20));
		assertFalse("19 never replaces 20", pick(19));
		assertEquals(20, get("shieldState"));
		set("itemCount", 0);
		// From 0, types 21 and 22 together raise itemCount to 15.
		assertTrue(pick(21));
		assertTrue(pick(22));
		assertEquals(15, get("itemCount"));
		// Type 23 stays on the map while life is 200. At 50 it is taken and life goes back to 200.
		assertFalse("no healing at full health", pick(23));
		hero.life = 50;
		assertTrue(pick(23));
		assertEquals(200, hero.life);
		set("hasKey", false);
		assertTrue(pick(24));
		assertEquals(Boolean.TRUE, Phone.get(g, "hasKey"));
	}

	/**
	 * Counts type 25 objects on the active list, which this test uses as the hero's shots.
	 */
	private int shots() throws Exception {
		int n = 0;
		for (TileType o = (TileType) Phone.get(g, "activeObjects"); o != null; o = o.nextActive) {
			n += o.type == 25 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void weaponsSpendAmmunitionAndTime() throws Exception {
		set("weaponState", 16);
		set("itemCount", 0);
		int shots = shots();
		// With no items, weapon 16 fires nothing.
		call("fireWeapon");
		assertEquals(shots, shots());
		set("itemCount", 2);
		set("lastSpawnTick", get("frameCounter") - 10);
		call("fireWeapon");
		assertEquals(shots + 1, shots());
		assertEquals(1, get("itemCount"));
		call("fireWeapon");
		assertEquals("one shot per 10 time units, but the item is spent", shots + 1, shots());
		assertEquals(0, get("itemCount"));

		set("weaponState", 18);
		set("weaponTimer", 100);
		// Weapon 18 adds three shots in one call and takes 10 from its timer.
		call("fireWeapon");
		assertEquals(shots + 4, shots());
		assertEquals(90, get("weaponTimer"));
		set("weaponState", 17);
		set("weaponTimer", 5);
		set("itemCount", 3);
		// Weapon 17 with timer 5 fires one more shot and spends one item, 3 to 2, and the weapon
		// then reads 16.
		call("fireWeapon");
		assertEquals(shots + 5, shots());
		assertEquals("an empty timer falls back to weapon 16", 16, get("weaponState"));
		assertEquals(2, get("itemCount"));
	}

	/**
	 * Sets the map, makes the shared tile an exit with stage 2, and returns whether the hero may
	 * pass.
	 */
	private boolean exit(int map) throws Exception {
		set("currentMap", map);
		TileType tile = (TileType) Phone.get(g, "tileObject");
		tile.stage = 2;
		return (Boolean) call("resolveCollision", hero, tile);
	}

	@Test
	public void exitsOpenOnTheirConditions() throws Exception {
		set("exitLocked", true);
		set("questFlag", false);
		set("firstEntry", true);
		set("hasKey", false);
		// With the exit locked, no quest flag and no key, map 0's exit stays shut.
		assertFalse(exit(0));
		// Meeting type 28 without the key sets message 7 only the first time. With the key it sets
		// 8, and map 0's exit then opens with message 5.
		TileType captive = make(28, 0, 0);
		assertEquals(Boolean.FALSE, call("resolveCollision", hero, captive));
		assertEquals(7, get("messageIndex"));
		set("messageIndex", -1);
		call("resolveCollision", hero, captive);
		assertEquals("message 7 shows once", -1, get("messageIndex"));
		set("hasKey", true);
		call("resolveCollision", hero, captive);
		assertEquals(8, get("messageIndex"));
		assertTrue(exit(0));
		assertEquals(5, get("messageIndex"));

		// Map 1's exit passes in this state and sets message 6.
		assertTrue(exit(1));
		assertEquals(6, get("messageIndex"));

		// Map 2's exit stays shut until type 27 is met. The first meeting blocks and sets message
		// 11, a second meeting passes, and the exit then opens with message 12.
		assertFalse(exit(2));
		TileType device = make(27, 0, 0);
		assertEquals(Boolean.FALSE, call("resolveCollision", hero, device));
		assertEquals(11, get("messageIndex"));
		assertEquals("the device blocks only once", Boolean.TRUE, call("resolveCollision", hero, device));
		assertTrue(exit(2));
		assertEquals(12, get("messageIndex"));
	}

	@Test
	public void mapFilesDecode() throws Exception {
		// loadMapFile(1, false) leaves every row list empty.
		call("loadMapFile", 1, false);
		for (TileType o : (TileType[]) Phone.get(g, "objectLists")) {
			assertNull("a restored game takes its objects from the save", o);
		}
		// Map 0 decodes to 16 by 12 tiles: 0 around the border, 1 inside, and 6 at column 0, row
		// 10. The hero starts at x 80, and 12 objects are spread over the even-indexed row lists.
		call("loadMapFile", 0, true);
		assertEquals(16, get("mapWidth"));
		assertEquals(12, get("mapRows"));
		byte[] tiles = (byte[]) Phone.get(g, "tiles");
		for (int i = 0; i < tiles.length; i++) {
			int col = i % 16, row = i / 16;
			int want = (col == 0 && row == 10) ? 6 : (col == 0 || row == 0 || col == 15 || row == 11) ? 0 : 1;
			assertEquals(want, tiles[i]);
		}
		assertEquals(80, Play.hero().x);
		TileType[] lists = (TileType[]) Phone.get(g, "objectLists");
		int objects = 0;
		for (int row = 0; row < 12; row++) {
			for (TileType o = lists[row * 2]; o != null; o = o.nextInRow) {
				objects++;
			}
		}
		assertEquals(12, objects);
	}
}
