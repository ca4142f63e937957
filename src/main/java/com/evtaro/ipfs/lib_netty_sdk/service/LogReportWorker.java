/*
 * Consumer loop that takes parsed log reports from the shared queue and hands each to the callback
 * on this thread until the thread is interrupted.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.entity.Protocal4001PacketEntity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogReportWorker implements Runnable {

    private LinkedBlockingQueue<Protocal4001PacketEntity> logReportFrameQueue = null;

    private ILogReportProduce logReportCallback;

    public LogReportWorker(LinkedBlockingQueue<Protocal4001PacketEntity> logReportFrameQueue,
            ILogReportProduce logReportCallback) {
        this.logReportFrameQueue = logReportFrameQueue;
        this.logReportCallback = logReportCallback;
    }

    @Override
    public void run() {
        if (this.logReportFrameQueue == null) {
            System.err.println("日志缓存队列不能为null");
            return;
        }

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The 3-second timeout lets the loop recheck the interrupt flag when idle; reports
                // taken while the callback is null are dropped.
                Protocal4001PacketEntity logReportFrame = this.logReportFrameQueue.poll(3, TimeUnit.SECONDS);
                if (this.logReportCallback != null && logReportFrame != null) {
                    this.logReportCallback.processMsg(logReportFrame);
                }
            } catch (InterruptedException e) {
                // poll clears the interrupt status when it throws, which is why the flag is set
                // again.
                e.printStackTrace();
                // 恢复中断标志，使循环退出
                Thread.currentThread().interrupt();
            }
        }

    }
}
