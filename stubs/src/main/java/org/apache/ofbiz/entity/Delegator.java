/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名接口，没有注册中心提供 OFBiz。
 * 只有本项目调用的成员；实现见 JdbcDelegator。
 */
package org.apache.ofbiz.entity;

import java.util.List;
import java.util.Map;

import org.apache.ofbiz.entity.model.ModelEntity;
import org.apache.ofbiz.entity.model.ModelReader;

public interface Delegator {

    String getDelegatorName();

    String getDefaultEntityGroupName();

    /**
     * 实体组的 helper 名称，即其数据源名称；未知的组返回 null
     */
    String getGroupHelperName(String groupName);

    ModelReader getModelReader();

    /**
     * 实体的模型；没有这个实体时返回 null
     */
    ModelEntity getModelEntity(String entityName) throws GenericEntityException;

    /**
     * 实体的记录数；替身只支持全部为 null 的条件，即统计全部记录
     */
    long findCountByCondition(String entityName, Object whereEntityCondition, Object havingEntityCondition,
            Object fieldsToSelect, Object findOptions) throws GenericEntityException;

    /**
     * 以预编译语句执行 SQL，params 按顺序绑定为参数；每行一个以列标签为键的 Map
     */
    List<Map<String, Object>> findBySQL(String sql, Object[] params) throws GenericEntityException;
}
