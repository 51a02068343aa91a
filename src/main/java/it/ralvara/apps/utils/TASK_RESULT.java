/*
 * Three outcomes a task can report: success, failure or cancellation.
 */
package it.ralvara.apps.utils;

public enum TASK_RESULT {
	SUCCESS, FAILURE, CANCELLED
}
