/*
 * Holds the method name and body text of one parsed log-report frame for the callback.
 */
package com.evtaro.ipfs.lib_netty_sdk.entity;

public class Protocal4001PacketEntity {

    private StringBuilder method = new StringBuilder(64);
    private StringBuilder msgBody = new StringBuilder(4096);

    public String getMethod() {
        return method.substring(0);
    }

    /**
     * Appends rather than replaces, so a second call concatenates onto the first value.
     */
    public void setMethod(String methodStr) {
        this.method.append(methodStr);
    }

    public String getMsgBody() {
        return msgBody.substring(0);
    }

    public void setMsgBody(String msgBodyStr) {
        this.msgBody.append(msgBodyStr);
    }
}
