/*
 * Starts the whole demo application on a random port and calls its /api/demo endpoints over HTTP,
 * checking the JSON bodies and console output. Before each test it rebuilds sys_source_collect
 * with a table comment and two rows, and it drops the table afterwards. The JdbcTemplate and the
 * Delegator read the same database, so the table set up here is what the endpoints see.
 */
package com.fenrirex.ofbiz.demo;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 以程序自己的 application.properties 启动，连接本机 MariaDB 的 test 库
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class JfSpringBootDemoApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void createTable() {
        // Dropping first lets CREATE succeed even if an interrupted run left the table behind.
        jdbc.execute("DROP TABLE IF EXISTS sys_source_collect");
        // The table comment is what /api/demo/entities must return as entityZhName, and the three
        // columns match the "3" the delegator endpoint prints.
        jdbc.execute("CREATE TABLE sys_source_collect (id INT PRIMARY KEY, source VARCHAR(50), collected_at DATETIME)"
                + " COMMENT '数据源采集'");
        // Two rows are inserted, so the expected entityCount is 2; collected_at stays null.
        jdbc.update("INSERT INTO sys_source_collect (id, source) VALUES (?, ?), (?, ?)", 1, "a", 2, "b");
    }

    @AfterEach
    void dropTable() {
        jdbc.execute("DROP TABLE sys_source_collect");
    }

    @Test
    void startLogsInjectedDelegator(CapturedOutput output) {
        assertThat(output).contains("Delegator Bean 已成功注入", "Delegator 名称: default");
    }

    @Test
    void healthReportsInjectedDelegator() {
        Map body = rest.getForObject("/api/demo/health", Map.class);
        assertThat(body).containsEntry("status", "UP").containsEntry("delegator", "已注入")
                .containsEntry("delegatorName", "default");
    }

    @Test
    void delegatorGivesGroupHelperAndPrintsColumnCount(CapturedOutput output) {
        Map body = rest.getForObject("/api/demo/delegator", Map.class);
        assertThat(body).containsEntry("success", true).containsEntry("groupName", "localmysql")
                .containsEntry("delegatorName", "default");
        // At least one whole line of stdout must be exactly "3", which is the column count of
        // sys_source_collect.
        assertThat(output.getOut().lines()).contains("3");
    }

    @Test
    void entitiesListsTablesWithCommentAndRowCount() {
        Map body = rest.getForObject("/api/demo/entities", Map.class);
        assertThat(body).containsEntry("success", true);
        // Jackson reads small JSON integers as Integer, so a count of 2 equals the Integer 2 in
        // Map.of.
        assertThat((List<Object>) body.get("sampleEntities")).contains(
                Map.of("entityName", "sys_source_collect", "entityZhName", "数据源采集", "entityCount", 2));
    }
}
