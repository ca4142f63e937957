/*
 * Parsing thread that drains raw frames from the receive queue and reads the sequence number
 * string in each. It logs registration replies and turns log-report frames into entities on the
 * log queue for the callback worker. Frames with any other sequence prefix are dropped.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.entity.Protocal4001PacketEntity;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProtocalParseWorker implements Runnable {

    /**
     * Only an interrupted poll clears this, which is what ends the loop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    private LinkedBlockingQueue<ByteBuf> incomeFrameQueue = null;

    private LinkedBlockingQueue<Protocal4001PacketEntity> logReportFrameQueue = null;

    public ProtocalParseWorker(LinkedBlockingQueue<ByteBuf> incomeFrameQueue,
            LinkedBlockingQueue<Protocal4001PacketEntity> logReportFrameQueue) {
        this.incomeFrameQueue = incomeFrameQueue;
        this.logReportFrameQueue = logReportFrameQueue;
    }


    @Override
    public void run() {
        ByteBuf incomeFrameByteBuf = null;


        while (this.isRunning.get()) {
            if (this.incomeFrameQueue == null) {
                try {
                    // Waits for a queue to appear; an interrupt during this sleep is printed and
                    // the loop goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                incomeFrameByteBuf = this.incomeFrameQueue.poll(3, TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                // 被中断时停止解析，不再处理上一帧
                this.isRunning.set(false);
                continue;
            }

            if (incomeFrameByteBuf == null) {
                continue;
            }

            // Offset 22 holds the big-endian 16-bit length of the sequence number, whose bytes
            // start at 24 and are decoded with the platform charset.
            int seqnoLen = incomeFrameByteBuf.getShort(22);
            byte[] seqnoBytes = new byte[seqnoLen];
            incomeFrameByteBuf.getBytes(24, seqnoBytes);
            String seqnoStr = new String(seqnoBytes);

            if (seqnoStr.startsWith("10_")) {
                // 注册交换机成功
                System.out.println("register to switch successfully");
                continue;
            }

            if (seqnoStr.startsWith("4001_")) {
                // 日志上报
                Protocal4001PacketEntity logReportFrameEntity = new Protocal4001PacketEntity();

                try {
                    // With a 6-byte sequence and a 5-byte method, the method length is at 30, the
                    // method at 32 to 36, the body length at 41 and the body from 43.
                    short methodLen = incomeFrameByteBuf.getShort(24 + seqnoLen);
                    byte[] methodBytes = new byte[methodLen];
                    incomeFrameByteBuf.getBytes(24 + seqnoLen + 2, methodBytes, 0, methodLen);
                    logReportFrameEntity.setMethod(new String(methodBytes));

                    // Four bytes after the method are skipped before the body length is read.
                    int msgBodyLen = incomeFrameByteBuf.getShort(24 + seqnoLen + 2 + methodLen + 4);
                    byte[] msgBodyBytes = new byte[msgBodyLen];
                    incomeFrameByteBuf.getBytes(24 + seqnoLen + 2 + methodLen + 2 + 4, msgBodyBytes);
                    logReportFrameEntity.setMsgBody(new String(msgBodyBytes));

                    // 将日志上报存放到日志缓存队列
                    if (this.logReportFrameQueue != null) {
                        // Blocks while the log queue is full.
                        this.logReportFrameQueue.put(logReportFrameEntity);
                    }
                } catch (Exception e) {
                    // Reading past the frame end drops just this frame; the loop continues with
                    // the next.
                    e.printStackTrace();
                }
            }

        }

    }

}
