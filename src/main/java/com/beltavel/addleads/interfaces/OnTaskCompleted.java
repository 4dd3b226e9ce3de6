package com.beltavel.addleads.interfaces;

import com.beltavel.addleads.utils.SessionHandler;

/**
 * Receives the outcome of a request. The message starts with "returnCode = N" for an answer the
 * server sent, or with R.string.failed for a failed request; the extra object depends on the
 * request type and may be null.
 */
public interface OnTaskCompleted {
	void onTaskCompleted(SessionHandler.RequestType requestType, String result, Object extra);
}
