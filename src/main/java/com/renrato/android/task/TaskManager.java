package com.renrato.android.task;

import java.util.Observable;

/**
 * Holds the tasks a screen started so it can cancel them together. Each added BaseTask observes
 * this manager; cancelAll sends CANCEL_ALL, and a task that is running and cancelable cancels
 * itself (BaseTask.update).
 */
public class TaskManager extends Observable {

	public static final int CANCEL_ALL = 1;

	public void addTask(BaseTask<?> task) {
		addObserver(task);
	}

	public void cancelAll() {
		setChanged();
		notifyObservers(CANCEL_ALL);
	}

}
