/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 只有本项目调用的成员，日志写到以 module 命名的 SLF4J logger。
 */
package org.apache.ofbiz.base.util;

import org.slf4j.LoggerFactory;

public final class Debug {

    private Debug() {
    }

    public static void logInfo(String msg, String module) {
        LoggerFactory.getLogger(module).info(msg);
    }

    public static void logWarning(String msg, String module) {
        LoggerFactory.getLogger(module).warn(msg);
    }

    public static void logError(Throwable t, String msg, String module) {
        LoggerFactory.getLogger(module).error(msg, t);
    }
}
