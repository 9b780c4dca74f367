package com.fenrirex.ofbiz.demo.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ofbiz.base.util.Debug;
import org.apache.ofbiz.entity.Delegator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 演示控制器
 * 
 * 提供 REST API 接口用于测试 Spring Boot 环境和 Delegator 注入
 */
@RestController
@RequestMapping("/api/demo")
public class DemoController {
    public static final String module = DemoController.class.getName();

    /**
     * 注入实体层 Delegator
     * 如果注入成功，说明 Spring Context 配置正确
     * 注意：使用 required = false，如果注入失败不会抛出异常
     */
    @Autowired(required = false)
    private Delegator delegator;

    /**
     * 健康检查接口
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> health() {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "UP");
        // The status stays UP whether or not the Delegator is present; only the delegator field
        // reports the injection state.
        result.put("delegator", delegator != null ? "已注入" : "未注入");
        if (delegator != null) {
            result.put("delegatorName", delegator.getDelegatorName());
        }
        return ResponseEntity.ok(result);
    }

    /**
     * 测试 Delegator 注入
     * 这个接口证明了在 Spring Boot 中成功注入 Delegator Bean
     */
    @GetMapping("/delegator")
    public ResponseEntity<Map<String, Object>> testDelegator() {
        Map<String, Object> result = new HashMap<>();

        // Without a Delegator this returns HTTP 200 with success set to false rather than an error
        // status.
        if (delegator == null) {
            result.put("success", false);
            result.put("message", "Delegator Bean 未注入，请检查配置");
            return ResponseEntity.ok(result);
        }

        // This call sits outside the try block, so any exception it throws propagates out of the
        // request instead of being put in the message.
        String groupName = delegator.getGroupHelperName(delegator.getDefaultEntityGroupName());
        result.put("groupName", groupName);

        try {
            // 验证 Delegator 功能
            result.put("success", true);
            result.put("delegatorName", delegator.getDelegatorName());
            result.put("delegatorClass", delegator.getClass().getName());
            result.put("message", "Delegator 功能正常");
            
            Debug.logInfo("Delegator 测试成功", module);
        } catch (Exception e) {
            Debug.logError(e, "测试 Delegator 时发生错误", module);
            result.put("success", false);
            result.put("message", "测试 Delegator 时发生错误: " + e.getMessage());
        }
        // Any failure in the column query is wrapped in a RuntimeException, so the request fails
        // even if the earlier block set success to true.
        try {
            getTableColumns(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ResponseEntity.ok(result);
    }

    /**
     * 获取数据库实体列表（示例）
     * 展示如何使用 Delegator 查询数据
     */
    @GetMapping("/entities")
    public ResponseEntity<Map<String, Object>> getEntities() {
        Map<String, Object> result = new HashMap<>();

        if (delegator == null) {
            result.put("success", false);
            result.put("message", "Delegator Bean 未注入，请检查配置");
            return ResponseEntity.ok(result);
        }

        try {
            // 获取实体名称列表（示例）
            Set<String> entityNames = delegator.getModelReader().getEntityNames();

            result.put("success", true);
            // A null name set is reported as a count of 0 rather than failing.
            result.put("entityCount", entityNames != null ? entityNames.size() : 0);
            result.put("message", "成功获取实体列表");

            // 返回所有实体的名称、标题和数据条数
            List info = new ArrayList<>();
            if (entityNames != null && entityNames.size() > 0) {
                // Each entity costs one title lookup and one count query, so response time grows
                // with the number of entities in the model.
                for (String entityName : entityNames) {
                    Map entityInfo = new HashMap();
                    entityInfo.put("entityName", entityName);
                    entityInfo.put("entityZhName",delegator.getModelEntity(entityName).getModelInfo().getTitle());
                    // 获取实体数据条数
                    long count = delegator.findCountByCondition(entityName, null, null, null, null);
                    entityInfo.put("entityCount", count);
                    info.add(entityInfo);
                }
            }
            result.put("sampleEntities", info);

        } catch (Exception e) {
            Debug.logError(e, "获取实体列表时发生错误", module);
            result.put("success", false);
            result.put("message", "获取实体列表时发生错误: " + e.getMessage());
        }

        return ResponseEntity.ok(result);
    }

    private void getTableColumns(String tableName) throws Exception {
        Map<String, String> columnDetailsList = new HashMap<>();
        try {
            // The argument is always replaced here, so the value the caller passes has no effect
            // on the query.
            tableName = "sys_source_collect";
            // 从 information_schema 查询该表的列信息
            String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?";
            // The table name is bound as a parameter. TABLE_SCHEMA = DATABASE() restricts rows to
            // the schema of the current connection.
            List<Map<String, Object>> rs = delegator.findBySQL(sql, new Object[] { tableName });
            System.out.println(rs.size());
        } catch (Exception e) {
            // Every failure, including a query error, is rethrown under the same
            // connection-failure message, with the original exception kept as the cause.
            throw new Exception("获取数据库连接失败", e);
        }
    }


    // 列信息类，用于存储从 information_schema.columns 查询出来的信息
    private static class ColumnInfo {
        private final String name;
        private final String type;
        private final boolean nullable;

        public ColumnInfo(String name, String type, boolean nullable) {
            this.name = name;
            this.type = type;
            this.nullable = nullable;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isNullable() {
            return nullable;
        }
    }

}
