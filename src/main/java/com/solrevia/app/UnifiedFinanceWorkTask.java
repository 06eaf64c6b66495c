/*
 * Carries everything one start of UnifiedFinanceService needs, so that work can run on a worker
 * thread as a Runnable. Each field is public, final and set once by the constructor.
 */
package com.solrevia.app;

import android.os.ResultReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/* Executa o trabalho de onStartCommand do UnifiedFinanceService na thread de trabalho. */
public final class UnifiedFinanceWorkTask implements Runnable {
    public final UnifiedFinanceService service;
    public final String configJson;
    public final String payloadJson;
    public final String action;
    public final AtomicBoolean delivered;
    public final Runnable timeout;
    public final ResultReceiver receiver;
    public final int startId;
    public UnifiedFinanceWorkTask(UnifiedFinanceService service, String configJson, String payloadJson, String action, AtomicBoolean delivered, Runnable timeout, ResultReceiver receiver, int startId) {
        this.service = service;
        this.configJson = configJson;
        this.payloadJson = payloadJson;
        this.action = action;
        this.delivered = delivered;
        this.timeout = timeout;
        this.receiver = receiver;
        this.startId = startId;

    }
    @Override public final void run() {
        // Forwards every captured value to processCommand unchanged and adds no logic or error
        // handling of its own.
        service.processCommand(configJson, payloadJson, action, delivered, timeout, receiver, startId);
    }
}
