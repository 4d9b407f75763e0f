/*
 * Callback contract for receiving a JSON array of web view logs whenever they change.
 */
package com.solvimex.devwrapper.interfaces;

import org.json.JSONArray;

public interface WebviewLogsListener {
    void onLogsChanged(JSONArray logs);
}
