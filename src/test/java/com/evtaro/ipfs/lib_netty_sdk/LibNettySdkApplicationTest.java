/*
 * Runs the application's main against a local server socket acting as the switch. The test reads
 * the registration frame and replies to it, then sends two log-report frames. It then checks that
 * stdout shows the registration message and each report's method and body on separate lines.
 * System.out is redirected for the whole run and restored afterwards.
 */
package com.evtaro.ipfs.lib_netty_sdk;

import static com.evtaro.ipfs.lib_netty_sdk.service.TcpSdkTest.frame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtaro.ipfs.lib_netty_sdk.service.TcpSdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class LibNettySdkApplicationTest {

    @Test
    public void mainRegistersAndPrintsLogReports() throws Exception {
        String nl = System.lineSeparator();
        String expected = "disk" + nl + "80% used" + nl + "cpu" + nl + "high" + nl;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(printed, true));
        // Port 0 lets the OS pick a free port, and a backlog of 1 is enough because only the SDK
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // These are set before main runs, so the SDK connects to this socket instead of a real
            // switch.
            System.setProperty("switch.ip", "127.0.0.1");
            System.setProperty("switch.port", String.valueOf(server.getLocalPort()));
            LibNettySdkApplication.main(new String[0]);
            try (Socket s = server.accept()) {
                // 读注册帧后应答，再发两条日志上报
                new DataInputStream(s.getInputStream()).readFully(new byte[22]);
                OutputStream out = s.getOutputStream();
                out.write(frame("10_8802", null, null));
                out.write(frame("4001_1", "disk", "80% used"));
                out.write(frame("4001_2", "cpu", "high"));
                // Reports are printed off the test thread, so this polls up to 100 times at 50 ms,
                // about 5 seconds, before asserting.
                for (int i = 0; i < 100 && !printed.toString().contains(expected); i++) {
                    Thread.sleep(50);
                }
            }
        } finally {
            System.setOut(old);
            // Stops the worker that main started on the shared TcpSdk.sdk instance, so it does not
            // run on after this test.
            TcpSdk.sdk.stopLogReportWorker();
        }
        assertTrue(printed.toString().contains("register to switch successfully"), printed.toString());
        assertTrue(printed.toString().contains(expected), printed.toString());
    }
}
