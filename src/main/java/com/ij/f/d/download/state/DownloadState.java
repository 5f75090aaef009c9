/*
 * Lists the states a download moves through and builds, once when the enum loads, a name-to-state
 * map, so fromString turns a stored name back into a state, with UNKNOWN for any unknown name.
 */
package com.ij.f.d.download.state;

import java.util.HashMap;
import java.util.Map;

public enum DownloadState {

    NEW, INITIALIZED, STARTED, STOPPED, SUCCEED, FAILED, UNKNOWN;

    private static final Map<String, DownloadState> stateByName = new HashMap<>();

    static {
        DownloadState[] states = DownloadState.values();
        for (DownloadState state : states) {
            stateByName.put(state.toString(), state);
        }
    }

    private static DownloadState fromString(String stateStr) {
        if (stateByName.containsKey(stateStr)) {
            return stateByName.get(stateStr);
        } else {
            return UNKNOWN;
        }
    }
}
