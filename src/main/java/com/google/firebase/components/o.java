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

import com.google.android.gms.common.internal.q;
import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;

/**
 * Events posted before a() are queued. a() drains the queue once and sets it to null, after which
 * events go straight to subscribers.
 */
class o implements com.google.firebase.a.c, com.google.firebase.a.d {
    private final Executor c;
    private final Map<Class<?>, ConcurrentHashMap<b_2<Object>, Executor>> a = new HashMap();
    private Queue<a_2<?>> b = new ArrayDeque();

    o(Executor defaultExecutor) {
        this.c = defaultExecutor;
    }

    public void a(a_2<?> event) {
        q.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // Dispatch happens outside the lock, so subscribers can register while this runs.
        for (Map.Entry<b_2<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(() -> ((b_2) entry.getKey()).a(event));
        }
    }

    /**
     * Returns the live entry set of a ConcurrentHashMap; iterating it tolerates concurrent
     * registration.
     */
    private synchronized Set<Map.Entry<b_2<Object>, Executor>> b(a_2<?> event) {
        Map map;
        map = (Map) this.a.get(event.a());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, b_2<? super T> subscriber) {
        q.a(type);
        q.a(subscriber);
        q.a(executor);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.a.get(type)).put(subscriber, executor);
    }

    @Override
    public <T> void a(Class<T> type, b_2<? super T> subscriber) {
        a(type, this.c, subscriber);
    }

    final void a() {
        Queue queue;
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        // Events posted while this loop runs see a null queue and are dispatched directly.
        if (queue != null) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                a((a_2) it.next());
            }
        }
    }
}
