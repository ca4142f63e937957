/*
 * Declares a class with no fields or methods of its own.
 */
package com.evtaro.ipfs.lib_netty_sdk.service;

public class SystemInfoCallback {
}
