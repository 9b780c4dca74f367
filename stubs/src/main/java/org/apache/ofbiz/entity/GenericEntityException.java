/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 实体层所有失败都以它抛出，并带上原因。
 */
package org.apache.ofbiz.entity;

public class GenericEntityException extends Exception {

    public GenericEntityException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
