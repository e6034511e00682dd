package com.esri.arcgis.discovery.admin;

/**
 * Binds threads to the admin operation they work for: a thread attached to a context finds it with
 * {@link #getContext()} until it is detached.
 */
public class AdminOperationContextManager {

    private static final ThreadLocal<AdminOperationContext> context = new ThreadLocal<AdminOperationContext>();

    /** The context of the current thread's operation, or null when the thread works for none. */
    public static AdminOperationContext getContext() {
        return context.get();
    }

    public static void attachCurrentThreadToContext(AdminOperationContext operationContext) {
        context.set(operationContext);
    }

    public static void detachCurrentThreadFromContext() {
        context.remove();
    }
}
