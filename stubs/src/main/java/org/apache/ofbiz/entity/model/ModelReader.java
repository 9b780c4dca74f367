/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的同名类，没有注册中心提供 OFBiz。
 * 模型即所连数据库当前 catalog 中的表：每张表一个实体，标题为表注释，经 JDBC 元数据读取。
 */
package org.apache.ofbiz.entity.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.ofbiz.entity.GenericEntityException;
import org.apache.ofbiz.entity.JdbcDelegator;

public class ModelReader {

    private final JdbcDelegator delegator;

    public ModelReader(JdbcDelegator delegator) {
        this.delegator = delegator;
    }

    public Set<String> getEntityNames() throws GenericEntityException {
        return readTitles("%").keySet();
    }

    /**
     * 实体的模型；没有这张表时返回 null
     */
    public ModelEntity getModelEntity(String entityName) throws GenericEntityException {
        Map<String, String> titles = readTitles(entityName);
        // In this stub an unknown table gives null, unlike OFBiz's ModelReader, which throws for
        // an undefined entity.
        return titles.containsKey(entityName) ? new ModelEntity(new ModelInfo(titles.get(entityName))) : null;
    }

    // 表名 → 表注释；名称模式中的 _ 和 % 是通配符，调用者按完整表名取值
    private Map<String, String> readTitles(String tableNamePattern) throws GenericEntityException {
        Map<String, String> titles = new TreeMap<>();
        try (Connection connection = delegator.getConnection();
                ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(),
                        connection.getSchema(), tableNamePattern, new String[] {"TABLE"})) {
            while (tables.next()) {
                titles.put(tables.getString("TABLE_NAME"), tables.getString("REMARKS"));
            }
        } catch (SQLException e) {
            throw new GenericEntityException("读取表的元数据失败", e);
        }
        return titles;
    }
}
