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
 *
 * 示例控制器
 * 用于测试 OFBiz Bean 注入和 API 功能
 *
 * 功能说明：
 * - 演示如何注入 OFBiz Bean
 * - 提供健康检查接口，验证 Bean 是否正确注入
 * - 提供 Delegator 功能测试接口
 * - 提供实体列表查询接口
 *
 * 使用示例：
 * - GET /api/demo/health - 健康检查
 * - GET /api/demo/delegator - 测试 Delegator 功能
 * - GET /api/demo/entities - 获取实体列表
 */
@RestController
@RequestMapping("/api/demo")  // 示例控制器的路径前缀
public class DemoController {

    /**
     * Used as the log category passed to Debug in every handler.
     */
    public static final String module = DemoController.class.getName();

    /**
     * 注入实体层 Delegator
     * 如果注入成功，说明 Spring Context 配置正确
     * 注意：使用 required = false，如果注入失败不会抛出异常
     *
     * 注入 Delegator Bean
     * Delegator 是 OFBiz 的核心数据访问对象，用于执行数据库操作
     *
     * 注意：required = false 表示如果 Bean 不存在也不会报错
     */
    @Autowired(required = false)
    private Delegator delegator;

    /**
     * 健康检查接口
     * 用于快速验证：
     * 1. 应用是否正常启动
     * 2. Delegator Bean 是否正确注入
     *
     * @return 包含健康状态信息的响应
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> health() {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "UP");
        // The status stays UP whether or not the Delegator is present; only the delegator field
        // reports the injection state.
        // Status stays UP even without a Delegator; callers must read this field to know whether
        // data access works.
        result.put("delegator", delegator != null ? "已注入" : "未注入");
        if (delegator != null) {
            result.put("delegatorName", delegator.getDelegatorName());
        }
        return ResponseEntity.ok(result);
    }

    /**
     * 测试 Delegator 注入
     * 这个接口证明了在 Spring Boot 中成功注入 Delegator Bean
     *
     * 测试 Delegator 功能
     * 验证 Delegator Bean 是否可用，并返回基本信息
     *
     * @return Delegator 的基本信息
     */
    @GetMapping("/delegator")
    public ResponseEntity<Map<String, Object>> testDelegator() {
        Map<String, Object> result = new HashMap<>();

        // Without a Delegator this returns HTTP 200 with success set to false rather than an error
        // status.
        // The bean is optional, so a missing Delegator returns HTTP 200 with success false instead
        // of failing startup or the request.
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
            // 获取 Delegator 基本信息
            result.put("success", true);
            result.put("delegatorName", delegator.getDelegatorName());
            result.put("delegatorClass", delegator.getClass().getName());
            result.put("message", "Delegator 功能正常");
            // Logged only when all three reads above succeed; any exception skips this and the
            // success flag is overwritten with false.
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
     *
     * 获取实体列表
     * 演示如何使用 Delegator 执行数据库操作
     *
     * @return 实体列表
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
            // 获取所有实体名称
            Set<String> entityNames = delegator.getModelReader().getEntityNames();

            result.put("success", true);
            // A null name set is reported as a count of 0 rather than failing.
            // getEntityNames may return null; the count falls back to 0 here and the loop below is
            // skipped, leaving sampleEntities an empty list.
            result.put("entityCount", entityNames != null ? entityNames.size() : 0);
            result.put("message", "成功获取实体列表");

            // 返回所有实体的名称、标题和数据条数
            // 如果有实体，返回每个实体的名称、标题和记录数
            List info = new ArrayList<>();
            if (entityNames != null && entityNames.size() > 0) {
                // Each entity costs one title lookup and one count query, so response time grows
                // with the number of entities in the model.
                // 获取详细信息
                for (String entityName : entityNames) {
                    Map entityInfo = new HashMap();
                    entityInfo.put("entityName", entityName);
                    // A null model info or entity for a name makes this throw, and the catch then
                    // marks the whole request failed while result still holds success true and
                    // entityCount; sampleEntities is never written.
                    entityInfo.put("entityZhName", delegator.getModelEntity(entityName).getModelInfo().getTitle());
                    // 获取实体数据条数
                    // Null condition counts every row, so this runs one full count query per
                    // entity; the cost grows with both entity count and table size.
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
