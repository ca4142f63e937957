// 交换机替身（stand-in for the message switch）：真正的交换机在此不可得，这里只做 SDK 用到的部分。
// 监听 127.0.0.1，读 SDK 发来的帧并打印；收到注册帧（协议10）回 seqno 为 10_<srcId> 的帧；
// 之后标准输入的每一行 "METHOD BODY" 作为日志上报帧（seqno 4001_<n>）发给 SDK。
// 启动：java stubs/SwitchStub.java [port]，默认端口 2468

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

public class SwitchStub {

    private static DataOutputStream out;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2468;
        Socket sdk;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("switch stand-in listening on 127.0.0.1:" + port);
            sdk = server.accept();
        }
        out = new DataOutputStream(sdk.getOutputStream());
        DataInputStream in = new DataInputStream(sdk.getInputStream());
        CountDownLatch registered = new CountDownLatch(1);

        // 读 SDK 发来的帧：长度（小端），destType, destId, srcType, srcId, destCnt（小端），protocalId（大端），载荷
        new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(frame);
                    ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                    short srcType = b.getShort(4);
                    short srcId = b.getShort(6);
                    short protocal = b.order(ByteOrder.BIG_ENDIAN).getShort(10);
                    System.out.println("got protocol " + protocal + " from srcType " + srcType + " srcId " + srcId);
                    if (protocal == 10) {
                        send("10_" + srcId, null, null);
                        registered.countDown();
                    }
                }
            } catch (IOException e) {
                System.out.println("sdk disconnected");
                System.exit(0);
            }
        }).start();

        // 注册后，标准输入每行作为一条日志上报
        registered.await();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        int n = 0;
        String line;
        while ((line = stdin.readLine()) != null) {
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String body = space < 0 ? "" : line.substring(space + 1);
            send("4001_" + (++n), method, body);
        }
    }

    // 发往 SDK 的帧（大端）：长度、18字节头、seqno；日志上报再带 method、4字节、body
    private static synchronized void send(String seqno, String method, String body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.write(new byte[18]);
        writeString(d, seqno);
        if (method != null) {
            writeString(d, method);
            d.writeInt(0);
            writeString(d, body);
        }
        out.writeInt(buf.size());
        buf.writeTo(out);
        out.flush();
    }

    private static void writeString(DataOutputStream d, String s) throws IOException {
        byte[] bs = s.getBytes();
        d.writeShort(bs.length);
        d.write(bs);
    }
}
