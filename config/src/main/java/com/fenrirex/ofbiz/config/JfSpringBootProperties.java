/*
 * Holds the settings bound from jf.spring-boot.* for the auto-configuration: the OFBiz datasource
 * name, the delegator name and the OFBiz home. Keys left unset keep the defaults localmysql,
 * default and the current directory.
 */
package com.fenrirex.ofbiz.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * JF Spring Boot 配置属性类
 */
@ConfigurationProperties(prefix = "jf.spring-boot")
public class JfSpringBootProperties {

    /**
     * 数据源名称
     */
    private String datasourceName = "localmysql";

    /**
     * Delegator 名称
     */
    private String delegatorName = "default";

    /**
     * OFBiz 主目录
     */
    private String ofbizHome = ".";

    public String getDatasourceName() {
        return datasourceName;
    }

    public void setDatasourceName(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public String getDelegatorName() {
        return delegatorName;
    }

    public void setDelegatorName(String delegatorName) {
        this.delegatorName = delegatorName;
    }

    /**
     * May be relative; the auto-configuration turns it into an absolute, normalized path.
     */
    public String getOfbizHome() {
        return ofbizHome;
    }

    public void setOfbizHome(String ofbizHome) {
        this.ofbizHome = ofbizHome;
    }
}
