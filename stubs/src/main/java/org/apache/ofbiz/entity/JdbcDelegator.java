/*
 * 替身（stand-in）：代替 Apache OFBiz 实体引擎的 Delegator 实现，没有注册中心提供 OFBiz。
 * 经 JDBC 直接访问所配置的数据库，每次调用时才打开连接，用完即关。
 */
package org.apache.ofbiz.entity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ofbiz.entity.model.ModelEntity;
import org.apache.ofbiz.entity.model.ModelReader;

public class JdbcDelegator implements Delegator {

    private static final String DEFAULT_GROUP_NAME = "default";

    private final String delegatorName;
    private final String datasourceName;
    private final String url;
    private final String username;
    private final String password;
    private final String driver;
    private final ModelReader modelReader = new ModelReader(this);

    public JdbcDelegator(String delegatorName, String datasourceName, String url, String username,
            String password, String driver) {
        this.delegatorName = delegatorName;
        this.datasourceName = datasourceName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.driver = driver;
    }

    /**
     * 打开一个新连接，由调用者关闭
     */
    public Connection getConnection() throws GenericEntityException {
        try {
            if (driver != null && !driver.isEmpty()) {
                Class.forName(driver);
            }
            Properties info = new Properties();
            if (username != null) {
                info.setProperty("user", username);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            // MySQL 驱动默认不在表元数据的 REMARKS 中给出表注释，改由 information_schema 读取
            info.setProperty("useInformationSchema", "true");
            return DriverManager.getConnection(url, info);
        } catch (ClassNotFoundException | SQLException e) {
            throw new GenericEntityException("无法连接数据源 " + datasourceName, e);
        }
    }

    @Override
    public String getDelegatorName() {
        return delegatorName;
    }

    @Override
    public String getDefaultEntityGroupName() {
        return DEFAULT_GROUP_NAME;
    }

    @Override
    public String getGroupHelperName(String groupName) {
        // Here only the group named default maps to a helper, unlike OFBiz, which reads each
        // group's helper from its entity engine configuration.
        return DEFAULT_GROUP_NAME.equals(groupName) ? datasourceName : null;
    }

    @Override
    public ModelReader getModelReader() {
        return modelReader;
    }

    @Override
    public ModelEntity getModelEntity(String entityName) throws GenericEntityException {
        return modelReader.getModelEntity(entityName);
    }

    @Override
    public long findCountByCondition(String entityName, Object whereEntityCondition, Object havingEntityCondition,
            Object fieldsToSelect, Object findOptions) throws GenericEntityException {
        // Here any non-null condition, field list or option throws, unlike OFBiz, which applies
        // them to the count.
        if (whereEntityCondition != null || havingEntityCondition != null || fieldsToSelect != null
                || findOptions != null) {
            throw new UnsupportedOperationException("替身只支持不带条件的计数");
        }
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // 表名是标识符，不能作为参数绑定，按数据库的引号规则转义
            String quote = connection.getMetaData().getIdentifierQuoteString().trim();
            String table = quote + entityName.replace(quote, quote + quote) + quote;
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new GenericEntityException("统计实体 " + entityName + " 的记录数失败", e);
        }
    }

    @Override
    public List<Map<String, Object>> findBySQL(String sql, Object[] params) throws GenericEntityException {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        row.put(meta.getColumnLabel(column), rs.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new GenericEntityException("执行 SQL 失败: " + sql, e);
        }
    }
}
