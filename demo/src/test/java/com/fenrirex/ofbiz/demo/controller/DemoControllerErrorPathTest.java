/*
 * Tests DemoController's failure paths with two nested Spring Boot contexts, each started on its
 * own random port. One context excludes the auto-configuration, so no Delegator bean exists. The
 * other points spring.datasource.url at a port where connecting fails; the application still
 * starts, and the failure appears only when an endpoint queries the database.
 */
package com.fenrirex.ofbiz.demo.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * DemoController 检查的出错路径：没有 Delegator，以及数据库无法连接
 */
class DemoControllerErrorPathTest {

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = "spring.autoconfigure.exclude=com.fenrirex.ofbiz.config.JfSpringBootAutoConfiguration")
    class WithoutDelegator {

        @Autowired
        private TestRestTemplate rest;

        @Test
        void everyEndpointReportsMissingDelegator() {
            // The health endpoint still answers, but with "未注入" and no delegatorName key.
            assertThat(rest.getForObject("/api/demo/health", Map.class)).containsEntry("delegator", "未注入")
                    .doesNotContainKey("delegatorName");
            assertThat(rest.getForObject("/api/demo/delegator", Map.class)).containsEntry("success", false);
            assertThat(rest.getForObject("/api/demo/entities", Map.class)).containsEntry("success", false);
        }
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = "spring.datasource.url=jdbc:mysql://localhost:1/test")
    class DatabaseUnreachable {

        @Autowired
        private TestRestTemplate rest;

        @Test
        void delegatorFailsAndEntitiesReportsError() {
            // /api/demo/delegator lets the connection error escape as HTTP 500. In contrast,
            // /api/demo/entities catches the error and returns success false with a message.
            assertThat(rest.getForEntity("/api/demo/delegator", Map.class).getStatusCode())
                    .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            Map body = rest.getForObject("/api/demo/entities", Map.class);
            assertThat(body).containsEntry("success", false);
            assertThat((String) body.get("message")).startsWith("获取实体列表时发生错误");
        }
    }
}
