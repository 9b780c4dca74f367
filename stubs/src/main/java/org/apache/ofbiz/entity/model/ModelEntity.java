/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 一张表的实体模型，由 ModelReader 创建。
 */
package org.apache.ofbiz.entity.model;

public class ModelEntity {

    private final ModelInfo modelInfo;

    ModelEntity(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }
}
