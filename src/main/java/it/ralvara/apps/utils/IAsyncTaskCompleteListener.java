/*
 * A callback for a finished task, given an operation code and a result.
 */
package it.ralvara.apps.utils;

public interface IAsyncTaskCompleteListener<T> {
	void onTaskComplete(int op, T status);
}
