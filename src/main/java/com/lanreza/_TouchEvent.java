/*
 * Snapshot of one touch: a screen id plus integer coordinates and masked action, read from a
 * MotionEvent or supplied directly.
 */
package com.lanreza;

import android.view.MotionEvent;

public class _TouchEvent {
	public int CurrentScreen = 0;
	public int eventX = 0;
	public int eventY = 0;
	public int eventAction = 0;
	public int pointerIndex = 0;

	public _TouchEvent(int currentScreen, MotionEvent aEvent) {
		CurrentScreen = currentScreen;
        // getActionIndex picks the pointer whose down or up caused the event, so multi-touch
        // reports that finger.
        pointerIndex = aEvent.getActionIndex();
		eventX = (int) aEvent.getX(pointerIndex);
		eventY = (int) aEvent.getY(pointerIndex);
		eventAction = aEvent.getActionMasked();

	}

	public _TouchEvent(int currentScreen, int aEventX, int aEventY, int aEventAction) {
		CurrentScreen = currentScreen;
		eventX = aEventX;
		eventY = aEventY;
		eventAction = aEventAction;
	}
}
