package com.fenrato.testingextension;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the agent's parts that subscribed through ctrl.subscribe.
 */
public enum TestStudio {
    INSTANCE;

    private final Set<String> mSubscribers = Collections.synchronizedSet(new HashSet<String>());

    /**
     * @return false where the id had already subscribed.
     */
    public boolean subscribe(String id) {
        return mSubscribers.add(id);
    }

    /**
     * @return false where the id had not subscribed.
     */
    public boolean unsubscribe(String id) {
        return mSubscribers.remove(id);
    }
}
