/*
 * Makes Observable's protected setChanged public, so outside code can flag a change before
 * notifying observers.
 */
package com.pritabex.utils;

import java.util.Observable;

public class LDNotifyObserver extends Observable {
	public void setUpdate() {
		this.setChanged();
	}
}
