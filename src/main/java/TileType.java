class TileType {
	/**
	 * Indexed by type from 0 to 28; scores, counts and depths must stay the same length.
	 */
	static final int[] scores = new int[] { 200, 40, 40, 140, 60, 60, 180, 70, 70, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 40, 0, 0, };
	static final byte[] counts = new byte[] { 2, 1, 1, 2, 1, 1, 4, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 30, 0, 0, };
	static final byte[] depths = new byte[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 0, };

	int type;
	TileType upNeighbor, leftNeighbor, downNeighbor;
	int x, y;
	int width, row;
	int stage, phase, timer;
	int age;

	TileType(int type) {
		this.type = type;
		// Negative types skip the table lookup, which would throw for them.
		if (type >= 0) {
			age = getScore();
		}
	}
	
	int getCount() {
		return counts[type];
	}
	
	int getScore() {
		return scores[type];
	}
	
	int getDepth() {
		return depths[type];
	}

	boolean isBlock() {
		return (type >= 0 && type <= 9) || 
				type == 25 || type == 26 || type == 27 || type == 28;
	}

	boolean isMovable() {
		return (type >= 1 && type <= 9);
	}
	
	boolean isItem() {
		return (type >= 16 && type <= 24);
	}

	/**
	 * Setting the current stage again keeps the timer running.
	 */
	void setStage(int s) {
		if (stage != s) {
			timer = 0;
			stage = s;
		}
	}
	
	/**
	 * Unlike isBlock, this also accepts the item types 16 to 24.
	 */
	static boolean isBlockType(int otype) {
		return (otype >= 0 && otype <= 9) || 
		 	   (otype >= 16 && otype <= 24) || 
		 	    otype == 25 || otype == 26 || otype == 27 || otype == 28;
	}
}
