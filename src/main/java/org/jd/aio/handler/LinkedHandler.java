package org.jd.aio.handler;

import org.jd.aio.config.Configuration;

public abstract class LinkedHandler<I, O> {
    public LinkedHandler<?, I> prev;
    public LinkedHandler<O, ?> next;
    public Executor executor;

    public abstract void handle(I input) throws Exception;

    public void setNext(LinkedHandler<O, ?> handler) {
        handler.prev = this;
        // A handler receives the executor only when it is linked, so before that the field is
        // null.
        handler.executor = executor;
        next = handler;
    }

    public void onFinish(Throwable cause) {
        if (next != null)
            next.onFinish(cause);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static class Executor {
        public final Configuration configuration;
        public final ChannelReader head;
        // A raw type, because the tail's generic types change as stages are appended.
        private LinkedHandler tail;

        public Executor(Configuration configuration, ChannelReader head) {
            this.configuration = configuration;
            this.head = head;
            this.tail = head;
        }

        public Executor setLast(LinkedHandler<?, ?> handler) {
            tail.setNext(handler);
            tail = handler;
            return this;
        }

        public void start() {
            head.read();
        }
    }
}
