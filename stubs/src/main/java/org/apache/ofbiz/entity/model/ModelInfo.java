/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 实体的描述信息，标题即表注释。
 */
package org.apache.ofbiz.entity.model;

public class ModelInfo {

    private final String title;

    ModelInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
