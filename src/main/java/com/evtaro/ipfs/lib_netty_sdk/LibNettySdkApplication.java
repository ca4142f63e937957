/*
 * Command-line entry that builds the Netty client, starts an asynchronous connect-and-register
 * with the switch, then installs a console log callback and starts the worker threads.
 */
package com.evtaro.ipfs.lib_netty_sdk;

import com.evtaro.ipfs.lib_netty_sdk.service.LogReportCallback;
import com.evtaro.ipfs.lib_netty_sdk.service.TcpSdk;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LibNettySdkApplication {

    /**
     * The callback is set before the workers start because startLogReportWorker starts nothing
     * when no callback is present.
     */
    public static void main(String[] args) throws Exception {
        // 初始化sdk
        TcpSdk.sdk.initSdk();

        // 连接交换机，地址可由 -Dswitch.ip / -Dswitch.port 指定
        TcpSdk.sdk.connect2Switch(System.getProperty("switch.ip", "203.0.113.10"), Integer.getInteger("switch.port", 2468), TcpSdk.sdk.srcType, TcpSdk.sdk.srcId, 0);

        // 设置日志信息上报回调方法
        TcpSdk.sdk.setLogReportCallback(new LogReportCallback());

        // 启动日志上报定时处理
        TcpSdk.sdk.startLogReportWorker();

    }
}
