/*
 * Last inbound handler on each channel: it collects the bytes of one length-prefixed frame. Once
 * the 4-byte length plus that many bytes have arrived, it puts a copy of the gathered bytes on the
 * shared queue and resets for the next frame.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.utils.CommonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.LinkedBlockingQueue;

public class IncomeMsgHandler extends ChannelInboundHandlerAdapter {

    /**
     * Payload length from the current frame's prefix; zero means no frame is in progress, so the
     * next chunk's first four bytes are read as a new length.
     */
    private long msgFrameLen = 0;

    private ByteBuf incomePacket = Unpooled.buffer(4096, 64 * 1024 * 1024);
    private long incomePacketLen = 0;

    public LinkedBlockingQueue<ByteBuf> incomeByteBufQueue = null;

    public IncomeMsgHandler(LinkedBlockingQueue<ByteBuf> incomeByteBufQueue) {
        this.incomeByteBufQueue = incomeByteBufQueue;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        ctx.read();
        System.out.println("channel actived");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf msgBody = (ByteBuf) msg;

        // For example, a prefix of 18 needs 22 bytes in total: chunks of 10 and 12 bytes return
        // after the first and queue the frame after the second.
        if (this.msgFrameLen == 0) {
            byte[] bs = new byte[4];
            msgBody.getBytes(0, bs);
            this.msgFrameLen = CommonUtils.byteArrayToIntBigEndian(bs);
        }

        // TCP 可能拆包 , 合并数据
        if (this.incomePacketLen < 4 + msgFrameLen) {
            byte[] packageBytes = new byte[msgBody.readableBytes()];
            msgBody.getBytes(0, packageBytes);
            this.incomePacket.writeBytes(packageBytes);
            this.incomePacketLen += msgBody.readableBytes();
        }
        // 数据已复制，释放读缓冲区
        msgBody.release();

        // 报文没收完 ，继续等
        if (this.incomePacketLen < 4 + msgFrameLen) {
            return;
        }

        // 入队副本，接收缓冲区会被清空复用
        if (this.incomeByteBufQueue != null) {
            // put blocks this event-loop thread while the queue is full.
            this.incomeByteBufQueue.put(this.incomePacket.copy());
        }

        this.msgFrameLen = 0;
        this.incomePacketLen = 0;
        this.incomePacket.clear();
    }

}
