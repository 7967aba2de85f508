package com.lanreza;

/**
 * Mutable progress counter: done of total items, plus a flag, starting at zero and false.
 */
public class Progress {
	public int done = 0;
	public int total = 0;

	public boolean value = false;

	public Progress(int done, int total) {
		this.done = done;
		this.total = total;
	}

	public Progress() {
	}
}
