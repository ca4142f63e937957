/*
 * Contract through which each parsed log report is handed to application code.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

import com.evtaro.ipfs.lib_netty_sdk.entity.Protocal4001PacketEntity;

public interface ILogReportProduce {

    void processMsg(final Protocal4001PacketEntity logReportFrame);
}
