/*
 * Sample callback that prints each log report's method name, then its body, to standard output.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.entity.Protocal4001PacketEntity;

public class LogReportCallback implements ILogReportProduce {
    @Override
    public void processMsg(final Protocal4001PacketEntity logReportFrame) {
        System.out.println(logReportFrame.getMethod());
        System.out.println(logReportFrame.getMsgBody());
    }
}
