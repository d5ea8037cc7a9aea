package com.ralrizo.lzma;

/**
 * The 12 LZMA coder states: 0..6 follow a literal, 7..11 follow a match, rep or short rep.
 */
class LzmaState {
	static int initial() {
		return 0;
	}
	
	static int updateChar(int state) {
		if(state < 4) {
			return 0;
		}
		return state < 10 ? state - 3 : state - 6;
	}
	
	static int updateMatch(int state) {
		return state < 7 ? 7 : 10;
	}
	
	static int updateRep(int state) {
		return state < 7 ? 8 : 11;
	}
	
	static int updateShortRep(int state) {
		return state < 7 ? 9 : 11;
	}
	
	static boolean isCharState(int state) {
		return state < 7;
	}
	
	/**
	 * Match lengths 2, 3 and 4 get their own distance slot coder; longer ones share the fourth.
	 */
	static int getLenToPosState(int len) {
		return Math.min(len - 2, 3);
	}
}
