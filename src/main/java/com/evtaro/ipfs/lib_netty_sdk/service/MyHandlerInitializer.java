/*
 * Sets up each new channel's pipeline so that the stream is cut into frames by a 4-byte length
 * field at offset 0, and whole frames go onto the queue given to config.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.LinkedBlockingQueue;

public class MyHandlerInitializer extends ChannelInitializer<Channel> {

    private LinkedBlockingQueue<ByteBuf> incomeFrameQueue = null;

    public void config(LinkedBlockingQueue<ByteBuf> incomeFrameQueue) {
        this.incomeFrameQueue = incomeFrameQueue;
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {
        // All-zero timeouts turn off every idle check, so this handler raises no idle events.
        ch.pipeline().addLast(new IdleStateHandler(0, 0, 0));
        if (this.incomeFrameQueue == null) {
            this.incomeFrameQueue = new LinkedBlockingQueue<ByteBuf>(1024);
        }
        // 按帧头4字节长度切分，每次读到一整帧
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(64 * 1024 * 1024, 0, 4));
        // A new handler per channel, since it holds per-connection reassembly state.
        ch.pipeline().addLast(new IncomeMsgHandler(this.incomeFrameQueue));
    }

}
