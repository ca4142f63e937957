package com.evtaro.ipfs.lib_netty_sdk.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class TcpSdkTest {

    @Test
    public void registerFrameIsSentOnConnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TcpSdk sdk = new TcpSdk();
            sdk.initSdk();
            sdk.connect2Switch("127.0.0.1", server.getLocalPort(), (short) 110, (short) 8802, 0);
            try (Socket s = server.accept()) {
                byte[] frame = new byte[22];
                new DataInputStream(s.getInputStream()).readFully(frame);
                // 长度18小端；destType, destId, srcType 110, srcId 8802, destCnt 小端；协议10大端；srcId, switchExt, srcType 大端
                assertArrayEquals(new byte[] { 18, 0, 0, 0, 0, 0, 0, 0, 110, 0, 0x62, 0x22, 0, 0, 0, 10,
                        0x22, 0x62, 0, 0, 0, 110 }, frame);
            }
        }
    }
}
