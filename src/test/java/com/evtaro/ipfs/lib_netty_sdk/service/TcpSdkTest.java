/*
 * Tests TcpSdk against a local ServerSocket that plays the switch. The tests check the exact bytes
 * of the registration frame sent on connect and the error printed when nothing is listening. They
 * also check that log-report frames (seqno 4001_*) reach the callback, whether several arrive in
 * one write or one is split across two, and that delivery stops after stopLogReportWorker. frame
 * builds the switch-to-SDK frames and is also used by the application test. The callback feeds a
 * shared queue that the tests poll with timeouts.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class TcpSdkTest {

    /**
     * The callback fills this with "method|body" strings, and tests poll it with timeouts because
     * reports arrive asynchronously.
     */
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    // 交换机发来的帧：长度、18字节头、seqno；4001 再带 method、4字节、body（大端）
    public static byte[] frame(String seqno, String method, String body) {
        // Position 22 leaves room for the 4-byte length and an 18-byte header of zeros; each
        // string is a 2-byte length followed by its bytes.
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.position(22);
        b.putShort((short) seqno.length()).put(seqno.getBytes());
        if (method != null) {
            b.putShort((short) method.length()).put(method.getBytes()).putInt(0);
            b.putShort((short) body.length()).put(body.getBytes());
        }
        // The length excludes its own 4 bytes and is big-endian, the ByteBuffer default:
        // frame("10_8802", null, null) ends at 22 + 2 + 7 = 31, so it stores 27 and returns 31
        // bytes.
        b.putInt(0, b.position() - 4);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    private static TcpSdk connect(int port) {
        TcpSdk sdk = new TcpSdk();
        sdk.initSdk();
        // 110 and 8802 reappear as srcType and srcId in the register frame asserted in
        // registerFrameIsSentOnConnect.
        sdk.connect2Switch("127.0.0.1", port, (short) 110, (short) 8802, 0);
        return sdk;
    }

    // 执行 action，收集 System.err 直到出现 expected（最多5秒）
    private static String errOf(Runnable action, String expected) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            action.run();
            // If expected never appears, this gives up after about 5 seconds and the caller's
            // contains check fails.
            for (int i = 0; i < 100 && !err.toString().contains(expected); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Restored in finally so that a failing action does not leave System.err redirected
            // for later tests.
            System.setErr(old);
        }
        return err.toString();
    }

    private void startWorkers(TcpSdk sdk) {
        sdk.setLogReportCallback(f -> reports.add(f.getMethod() + "|" + f.getMsgBody()));
        sdk.startLogReportWorker();
    }

    @Test
    public void registerFrameIsSentOnConnect() throws Exception {
        try (ServerSocket server = listen()) {
            connect(server.getLocalPort());
            try (Socket s = server.accept()) {
                byte[] frame = new byte[22];
                // readFully blocks until all 22 bytes arrive, so the comparison sees the whole
                // register frame.
                new DataInputStream(s.getInputStream()).readFully(frame);
                // 长度18小端；destType, destId, srcType 110, srcId 8802, destCnt 小端；协议10大端；srcId, switchExt, srcType 大端
                assertArrayEquals(new byte[] { 18, 0, 0, 0, 0, 0, 0, 0, 110, 0, 0x62, 0x22, 0, 0, 0, 10,
                        0x22, 0x62, 0, 0, 0, 110 }, frame);
            }
        }
    }

    @Test
    public void connectToMissingSwitchFails() throws Exception {
        // The server is closed before connecting, so the port normally has no listener and the
        // connection is refused.
        int port;
        try (ServerSocket server = listen()) {
            port = server.getLocalPort();
        }
        String failed = "connect to switch failed";
        assertTrue(errOf(() -> connect(port), failed).contains(failed));
    }

    @Test
    public void logReportsReachTheCallback() throws Exception {
        try (ServerSocket server = listen()) {
            TcpSdk sdk = connect(server.getLocalPort());
            // 未设置回调：报错，不启动任何线程
            String noCallback = "业务数据处理回调函数未指定";
            // No callback is set yet, so this call must only print the error.
            assertTrue(errOf(sdk::startLogReportWorker, noCallback).contains(noCallback));
            startWorkers(sdk);
            try (Socket s = server.accept()) {
                // 注册应答和两条日志上报一次写出
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                out.write(frame("10_8802", null, null));
                out.write(frame("4001_1", "disk", "80% used"));
                out.write(frame("4001_2", "cpu", "high"));
                out.flush();
                assertEquals("disk|80% used", reports.poll(5, TimeUnit.SECONDS));
                assertEquals("cpu|high", reports.poll(5, TimeUnit.SECONDS));

                // 一条日志上报分两次写出
                byte[] f = frame("4001_3", "mem", "low");
                // This frame is 44 bytes (seqno 30, method 35, int 39, body 44), and the first 27
                // end three characters into the seqno, so the SDK must hold a partial frame until
                // the rest arrives.
                out.write(f, 0, 27);
                out.flush();
                // The pause makes the two halves arrive separately.
                Thread.sleep(300);
                out.write(f, 27, f.length - 27);
                out.flush();
                assertEquals("mem|low", reports.poll(5, TimeUnit.SECONDS));
            }
            // Stops the worker so it does not outlive this test.
            sdk.stopLogReportWorker();
        }
    }

    @Test
    public void stoppedWorkersNoLongerReport() throws Exception {
        try (ServerSocket server = listen()) {
            TcpSdk sdk = connect(server.getLocalPort());
            startWorkers(sdk);
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // No registration reply is sent here, yet this report is still expected to reach
                // the callback.
                out.write(frame("4001_1", "disk", "80% used"));
                assertEquals("disk|80% used", reports.poll(5, TimeUnit.SECONDS));
                sdk.stopLogReportWorker();
                // Gives the worker time to stop before the next frame is written.
                Thread.sleep(300);
                out.write(frame("4001_2", "cpu", "high"));
                // A null after 4 seconds shows the second report never reached the callback.
                assertNull(reports.poll(4, TimeUnit.SECONDS));
            }
        }
    }
}
