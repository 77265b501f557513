/*
 * Runnable task that, whenever it runs, prints the current process information through
 * PerformanceUtil.printProcessInfo.
 */
package com.veldano.webrtc.plugin;

import com.veldano.server.util.PerformanceUtil;

class ProcessInfoTask implements Runnable {

        final WebRTCPlugin plugin;

        ProcessInfoTask(WebRTCPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void run() {
            PerformanceUtil.printProcessInfo();
        }

    }
