package com.pritabex.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * The app's notification centre: observers register under a tag, and a post under that tag
 * reaches each of them at once, on the poster's thread, with the posted data (which may be null).
 */
public class LDObservingService {

	private static LDObservingService mInstance;

	private final Map<String, LDNotifyObserver> mObservables = new HashMap<String, LDNotifyObserver>();

	private LDObservingService() {
	}

	/**
	 * The one shared instance. The context is not kept.
	 */
	public static synchronized LDObservingService getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LDObservingService();
		}
		return mInstance;
	}

	public synchronized void addObserver(String tag, Observer observer) {
		LDNotifyObserver observable = mObservables.get(tag);
		if (observable == null) {
			observable = new LDNotifyObserver();
			mObservables.put(tag, observable);
		}
		observable.addObserver(observer);
	}

	public synchronized void removeObserver(String tag, Observer observer) {
		LDNotifyObserver observable = mObservables.get(tag);
		if (observable != null) {
			observable.deleteObserver(observer);
		}
	}

	/**
	 * Calls update(observable, data) on every observer of the tag; a tag with no observers does
	 * nothing.
	 */
	public void postNotification(String tag, Object data) {
		LDNotifyObserver observable;
		synchronized (this) {
			observable = mObservables.get(tag);
		}
		if (observable != null) {
			observable.setUpdate();
			observable.notifyObservers(data);
		}
	}
}
