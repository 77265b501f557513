package com.veldano.server.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs figures of this process: memory, threads and CPU.
 */
public class PerformanceUtil {

    private static final Logger log = LoggerFactory.getLogger(PerformanceUtil.class);

    private static final long MB = 1024 * 1024;

    /**
     * Logs heap and non-heap memory, thread counts, CPU load and uptime of the process.
     */
    public static void printProcessInfo() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // the process CPU load is only known to the JDK's own bean; negative when not available
        double processCpu = (os instanceof com.sun.management.OperatingSystemMXBean) ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() : -1;
        log.info("Heap used/committed/max: {}/{}/{} MB, non-heap used: {} MB", heap.getUsed() / MB, heap.getCommitted() / MB, heap.getMax() / MB, nonHeap.getUsed() / MB);
        log.info("Threads: {} (peak {}, daemon {})", threads.getThreadCount(), threads.getPeakThreadCount(), threads.getDaemonThreadCount());
        log.info("CPU: process load {}%, system load average {} on {} processors, uptime {} s", Math.round(processCpu * 100), os.getSystemLoadAverage(), os.getAvailableProcessors(),
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
    }

}
