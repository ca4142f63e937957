/*
 * Singleton client that owns the Netty bootstrap, the connection to the switch and two bounded
 * queues. Raw frames flow from the channel handler into incomeFrameQueue, the parse thread turns
 * log reports into entities on logReportFrameQueue, and the log worker thread passes them to the
 * callback. initSdk must precede connect2Switch, and setLogReportCallback must precede
 * startLogReportWorker; connecting and registering happen asynchronously on Netty threads.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.entity.Protocal4001PacketEntity;
import com.evtaro.ipfs.lib_netty_sdk.utils.CommonUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.LinkedBlockingQueue;

public class TcpSdk {
    private ILogReportProduce logReportCallback;

    private Bootstrap bootstrap;
    private EventLoopGroup group;

    /**
     * Set by the connect listener on a Netty thread only after the connection succeeds; null until
     * then.
     */
    public Channel socketChannel = null;

    /**
     * Both queues hold at most 1024 items, and a full queue blocks its producer.
     */
    private LinkedBlockingQueue<ByteBuf> incomeFrameQueue = new LinkedBlockingQueue<ByteBuf>(1024);
    private LinkedBlockingQueue<Protocal4001PacketEntity> logReportFrameQueue = new LinkedBlockingQueue<Protocal4001PacketEntity>(1024);

    public short srcType = 110;
    public short srcId = 8802;

    public static TcpSdk sdk = new TcpSdk();

    public void setLogReportCallback(ILogReportProduce logReportCallback) {
        this.logReportCallback = logReportCallback;
    }

    /**
     * Must run before connect2Switch, which uses the bootstrap built here.
     */
    public void initSdk() {
        initBootstrap();
    }

    private void initBootstrap() {
        MyHandlerInitializer channelHandlerInitialzer = new MyHandlerInitializer();
        channelHandlerInitialzer.config(this.incomeFrameQueue);
        bootstrap = new Bootstrap();
        group = new NioEventLoopGroup();
        bootstrap.group(group).channel(NioSocketChannel.class).handler(channelHandlerInitialzer);
    }

    /**
     * Returns at once; success and registration, or a printed failure, follow later in the
     * listener. The srcType and srcId parameters, not the fields, go into the registration.
     */
    public void connect2Switch(String switchIp, int port, short srcType, short srcId, int switchExt) {
        ChannelFuture future = bootstrap.connect(switchIp, port);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    // 连接成功之后，发送注册报文
                    TcpSdk.this.socketChannel = future.channel();
                    System.out.println("connect to switch success");
                    register2Switch(srcType, srcId, switchExt);
                } else {
                    System.err.println(" ---------------- connect to switch failed");
                    future.cause().printStackTrace();
                }
            }
        });
    }

    /**
     * The 6-byte payload is srcId, then switchExt cut to 16 bits, then srcType, two bytes each.
     */
    private void register2Switch(short srcType, short srcId, int switchExt) {
        byte[] thirdProtocalBytes = new byte[6];
        byte[] srcIdBytes = CommonUtils.shortToByteArray(srcId);
        thirdProtocalBytes[0] = srcIdBytes[0];
        thirdProtocalBytes[1] = srcIdBytes[1];

        byte[] switchExtBytes = CommonUtils.shortToByteArray((short) switchExt);
        thirdProtocalBytes[2] = switchExtBytes[0];
        thirdProtocalBytes[3] = switchExtBytes[1];

        byte[] srcTypeBytes = CommonUtils.shortToByteArray(srcType);
        thirdProtocalBytes[4] = srcTypeBytes[0];
        thirdProtocalBytes[5] = srcTypeBytes[1];


        // Sent as protocol 10 to destination type and id 0; the parse thread reports a reply whose
        // sequence starts with 10_ as a successful registration. The length prefix here is 12 + 6
        // = 18, giving a 22-byte frame.
        byte[] sendBytes = formateMsgFrame((short) 0, (short) 0, srcType, srcId, (short) switchExt, (short) 0, (short) 10, thirdProtocalBytes, 6);
        ByteBuf sendByteBuf = Unpooled.copiedBuffer(sendBytes);

        socketChannel.writeAndFlush(sendByteBuf).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    System.out.println("send register to switch,wait for response ...");
                } else {
                    future.cause().printStackTrace();
                }
            }
        });
    }

    /**
     * Writes six 16-bit header fields after a 4-byte length, then the payload; the length counts
     * everything after the prefix, which is 12 plus msgBytesLen.
     */
    public byte[] formateMsgFrame(short destType, short destId, short srcType, short srcId, short extId,
            short destCnt, short protocalId, byte[] msgBytes, int msgBytesLen) {
        int idx = 4;

        int msgFrameBodyLen = 0;

        // Default buffer of 256 bytes; set calls don't grow it, so the payload must fit in the 240
        // bytes after the 16-byte header.
        ByteBuf msgFrameByteBuf = Unpooled.buffer();

        // destType
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArraySmallEndian(destType));
        idx += 2;
        msgFrameBodyLen += 2;

        // destId
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArraySmallEndian(destId));
        idx += 2;
        msgFrameBodyLen += 2;

        // srcType
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArraySmallEndian(srcType));
        idx += 2;
        msgFrameBodyLen += 2;

        // srcId
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArraySmallEndian(srcId));
        idx += 2;
        msgFrameBodyLen += 2;

        // destCnt
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArraySmallEndian(destCnt));
        idx += 2;
        msgFrameBodyLen += 2;

        // protocalId
        msgFrameByteBuf.setBytes(idx, CommonUtils.shortToByteArray(protocalId));
        idx += 2;
        msgFrameBodyLen += 2;

        // The whole array is written, but only msgBytesLen bytes are counted and copied out, so
        // the two are expected to match.
        msgFrameByteBuf.setBytes(idx, msgBytes);
        idx += msgBytesLen;
        msgFrameBodyLen += msgBytesLen;

        msgFrameByteBuf.setBytes(0, CommonUtils.intToByteArraySmallEndian(msgFrameBodyLen));

        byte[] bytes = new byte[idx];
        msgFrameByteBuf.getBytes(0, bytes);

        return bytes;
    }

    private Thread logReportWorkerThread = null;

    /**
     * Returns without starting anything if no callback is set. A second call throws, because the
     * saved thread has already been started.
     */
    public void startLogReportWorker() {
        if (logReportCallback == null) {
            System.err.println("业务数据处理回调函数未指定");
            return;
        }

        if (this.logReportWorkerThread == null) {
            this.logReportWorkerThread = new Thread(new LogReportWorker(this.logReportFrameQueue, this.logReportCallback));
        }

        this.logReportWorkerThread.start();


        // The parse thread starts only here, so received frames wait in the queue until this runs.
        startThread();
    }

    /**
     * Interrupts both worker threads, each of which ends its loop once it sees the interrupt.
     */
    public void stopLogReportWorker() {
        if(this.logReportWorkerThread != null) {
            this.logReportWorkerThread.interrupt();
        }
        if (this.parseWorkerThread != null) {
            this.parseWorkerThread.interrupt();
        }
    }


    private Thread parseWorkerThread = null;

    private void startThread() {

        // Each call creates a fresh parse thread and replaces the reference to any earlier one.
        this.parseWorkerThread = new Thread(new ProtocalParseWorker(this.incomeFrameQueue, this.logReportFrameQueue));

        this.parseWorkerThread.start();

    }
}
