package it.ralvara.apps.utils;

import it.ralvara.apps.task.OnApiResponse;

/** The answer handler of GenereicPostResponseTask: the callbacks of OnApiResponse. */
public abstract class OnNotificationInfoResponse extends OnApiResponse {
}
