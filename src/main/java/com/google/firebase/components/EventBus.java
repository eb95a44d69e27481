/*
 * Routes events by their exact class to registered handlers, each stored with the executor it
 * should run on. Registration and the swap of the pending queue happen under the object's monitor,
 * while handlers are dispatched outside it. Because lookup uses event.getType() directly, a
 * handler subscribed to a supertype does not receive events of a subclass.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

/**
 * Events posted before enablePublishingAndFlushPending() are queued. That call drains the queue
 * once and sets it to null, after which events go straight to subscribers.
 */
class EventBus implements Publisher, Subscriber {
    /**
     * Used by the two-argument subscribe.
     */
    private final Executor defaultExecutor;
    /**
     * The outer HashMap is touched only inside synchronized methods. The inner maps are concurrent
     * because publish iterates them after the lock is released. Handlers are the keys, so
     * subscribing the same handler twice for one type keeps a single entry with the most recent
     * executor.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // The check and the add share the lock with the queue swap, so an event is either
            // queued before the drain or dispatched after it, never lost between the two.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Dispatch happens outside the lock, so subscribers can register while this runs.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // Each handler gets its own execute call. Handlers run in the inner map's iteration
            // order, not in the order they subscribed.
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    /**
     * Returns the live entry set of a ConcurrentHashMap; iterating it tolerates concurrent
     * registration.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> map = this.handlerMap.get(event.getType());
        // An event type with no subscribers yields an empty set, so publishing it does nothing.
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> subscriber) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        // The first subscription for a type creates that type's handler map.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.handlerMap.get(type)).put(subscriber, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> subscriber) {
        subscribe(type, this.defaultExecutor, subscriber);
    }

    final void enablePublishingAndFlushPending() {
        Queue queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                // The queue is taken and nulled under the lock but drained outside it. A second
                // call finds null and does nothing.
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        // Events posted while this loop runs see a null queue and are dispatched directly.
        if (queue != null) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                // Each queued event goes back through publish, which now sees the null queue and
                // dispatches it. The ArrayDeque keeps the order in which events were posted.
                publish((Event) it.next());
            }
        }
    }
}
