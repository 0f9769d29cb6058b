/*
 * Spring component that, once injected, registers a JVM shutdown hook which closes the application
 * context while a monitor thread polls every 50 ms; if closing runs past shutdownTimeout
 * milliseconds, the monitor halts the JVM with status 1. The monitor starts before close and is
 * notified right after it.
 */
package com.weldenor.gdserver;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ShutdownHandlerComponent {

    private static final Logger log = Logger.getLogger(ShutdownHandlerComponent.class);

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    private ShutdownThread shutdownThread = new ShutdownThread();

    /**
     * Defaults to 10000 ms when the property is absent.
     */
    @Value("${ShutdownHandlerComponent.shutdownTimeout:10000}")
    private long shutdownTimeout;

    @PostConstruct
    private void init(){
        // Registered only after injection, so applicationContext is set when the hook runs.
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }

    private class ShutdownThread extends Thread{

        ShutdownTimeoutMonitor timeoutMonitor = new ShutdownTimeoutMonitor();

        @Override
        public void run() {
            log.info("Shutdown initialized");
            timeoutMonitor.start();
            applicationContext.close();
            timeoutMonitor.notifyShutdownFinished();
            log.info("Shutdown finished");
        }
    }

    private class ShutdownTimeoutMonitor extends Thread {

        private long shutdownStart;

        /**
         * Volatile because the hook thread writes it and the monitor thread polls it.
         */
        private volatile boolean shutdownFinished = false;

        void notifyShutdownFinished() {
            shutdownFinished = true;
        }

        private void sleep(){
            try {
                // sleep is static, so this pauses the monitor thread; an interruption is only
                // logged and polling continues.
                Thread.currentThread().sleep(50);
            } catch (InterruptedException e) {
                log.warn("Interrupted ShutdownTimeoutMonitor");
            }
        }

        private boolean timeoutReached() {
            return (System.currentTimeMillis()- shutdownStart > shutdownTimeout);
        }

        public void run() {
            // Timed from when the monitor thread starts running; with the default 10000 ms it
            // halts no sooner than 10 s later.
            shutdownStart = System.currentTimeMillis();
            while(!shutdownFinished && !timeoutReached()) {
                sleep();
            }
            if(!shutdownFinished) {
                log.warn("Server shutdown timeout exceeded. Exiting...");
                // Interrupts the shutdown thread first, then halts with status 1: exit would wait
                // for the running shutdown hooks forever.
                shutdownThread.interrupt();
                Runtime.getRuntime().halt(1);
            }
        }
    }
}
