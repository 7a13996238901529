/*
 * A publish/subscribe hub shared by the whole process, built on one PublishRelay. post delivers an
 * object only to current subscribers, with nothing replayed, and subscribeFor filters the stream
 * to instances of a given type.
 */
package com.cynovik.guide.util;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

public class EventBus {
    private static final EventBus ourInstance = new EventBus();
    private Relay<Object> mRelay;

    public static EventBus getInstance() {
        return ourInstance;
    }

    private EventBus() {
        mRelay = PublishRelay.create();
    }

    public void post(Object object) {
        mRelay.accept(object);
    }

    public <T> Observable<T> subscribeFor(final Class<T> classType) {
        return mRelay.ofType(classType);
    }
}
