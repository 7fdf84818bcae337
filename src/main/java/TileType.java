/**
 * Holds one map object's type index and runtime state, such as position, velocity, animation
 * stage, timer and life, along with links to other objects. Life, damage and speed come from
 * static tables indexed by type, and range checks sort types into active objects, monsters and
 * items.
 */
class TileType {
	/**
	 * Indexed by type from 0 to 28; fullLife, damages and speeds must stay the same length.
	 */
	static final int[] fullLife = new int[] { 200, 40, 40, 140, 60, 60, 180, 70, 70, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 40, 0, 0, };
	static final byte[] damages = new byte[] { 2, 1, 1, 2, 1, 1, 4, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 30, 0, 0, };
	static final byte[] speeds = new byte[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 0, };

	int type;
	TileType prevInRow, nextInRow, nextActive;
	int x, y;
	int vx, vy;
	int stage, facing, timer;
	int life;

	TileType(int type) {
		this.type = type;
		// A negative type skips the table lookup, which would otherwise go out of bounds, and life
		// stays 0.
		if (type >= 0) {
			life = getFullLife();
		}
	}
	
	int getDamage() {
		return damages[type];
	}
	
	int getFullLife() {
		return fullLife[type];
	}
	
	int getSpeed() {
		return speeds[type];
	}

	boolean isActive() {
		// Types 10 to 24 are not active.
		return (type >= 0 && type <= 9) || 
				type == 25 || type == 26 || type == 27 || type == 28;
	}

	boolean isMonster() {
		return (type >= 1 && type <= 9);
	}
	
	boolean isItem() {
		return (type >= 16 && type <= 24);
	}

	void setStage(int s) {
		// The timer restarts only on a real stage change, so setting the same stage again keeps
		// the timer counting.
		if (stage != s) {
			timer = 0;
			stage = s;
		}
	}
	
	/**
	 * Unlike isActive, this also accepts the item types 16 to 24.
	 */
	static boolean isSavedType(int otype) {
		return (otype >= 0 && otype <= 9) || 
		 	   (otype >= 16 && otype <= 24) || 
		 	    otype == 25 || otype == 26 || otype == 27 || otype == 28;
	}
}
