package com.lanreza;

/**
 * Mutable holder for two ints and a flag, starting at zero and false.
 */
public class _dump {
	public int value_int = 0;
	public int value_int2 = 0;

	public boolean value = false;

	public _dump(int i, int j) {
		value_int = i;
		value_int2 = j;
	}

	public _dump() {
	}
}
