/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 按调用这一刻的 ofbiz.datasource.jdbc.* 系统属性创建 Delegator；此处不打开连接。
 */
package org.apache.ofbiz.entity;

public final class DelegatorFactory {

    private DelegatorFactory() {
    }

    public static Delegator getDelegator(String delegatorName) {
        // Each call returns a new instance, unlike OFBiz, which caches delegators by name.
        return new JdbcDelegator(delegatorName,
                System.getProperty("ofbiz.datasource.jdbc.name"),
                System.getProperty("ofbiz.datasource.jdbc.url"),
                System.getProperty("ofbiz.datasource.jdbc.username"),
                System.getProperty("ofbiz.datasource.jdbc.password"),
                System.getProperty("ofbiz.datasource.jdbc.driver"));
    }
}
