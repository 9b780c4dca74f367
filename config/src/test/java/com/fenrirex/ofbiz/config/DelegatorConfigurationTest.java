/*
 * Checks that JfSpringBootAutoConfiguration and OfbizConfig turn a Spring datasource into the
 * ofbiz.datasource.jdbc.* and ofbiz.home system properties and register one named Delegator. Each
 * test builds a throwaway context with ApplicationContextRunner and then reads the system
 * properties the configuration wrote. Those properties are global to the JVM, so the fixtures save
 * and clear the six keys before each test and restore them after it. The tests cover which
 * datasource source is used first, startup failure when no URL exists anywhere, and OfbizConfig's
 * handling of Hikari and other DataSource types.
 */
package com.fenrirex.ofbiz.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ofbiz.entity.Delegator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * JfSpringBootAutoConfiguration 与 OfbizConfig 的测试，不需要数据库：Delegator 只在查询时才连接
 */
@ExtendWith(OutputCaptureExtension.class)
class DelegatorConfigurationTest {

    /**
     * These are the six system properties the configurations write, listed so the fixtures can
     * isolate exactly these around each test.
     */
    private static final String[] KEYS = {"ofbiz.datasource.jdbc.name", "ofbiz.datasource.jdbc.url",
            "ofbiz.datasource.jdbc.username", "ofbiz.datasource.jdbc.password", "ofbiz.datasource.jdbc.driver",
            "ofbiz.home"};

    /**
     * Holds each key's value from before the test, with null for an unset key; a HashMap keeps
     * those null entries so they can be restored as cleared.
     */
    private final Map<String, String> saved = new HashMap<>();

    /**
     * This runner loads only the auto-configuration; withBean and withPropertyValues return new
     * runners, so every test starts from this same base.
     */
    private final ApplicationContextRunner autoConfigured = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JfSpringBootAutoConfiguration.class));

    @BeforeEach
    void saveSystemProperties() {
        // Clearing after saving means each assertion sees only what the context under test wrote,
        // not JVM flags or an earlier test's leftovers.
        for (String key : KEYS) {
            saved.put(key, System.getProperty(key));
            System.clearProperty(key);
        }
    }

    @AfterEach
    void restoreSystemProperties() {
        saved.forEach((key, value) -> {
            // A null entry must be cleared rather than set, because System.setProperty throws
            // NullPointerException on a null value.
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Test
    void autoConfigurationCreatesNamedDelegatorFromSpringDatasource() {
        // DataSourceAutoConfiguration binds spring.datasource.* and builds the datasource as a
        // real application would, and the jf.spring-boot.* values rename the datasource and the
        // delegator.
        autoConfigured.withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class))
                .withPropertyValues("spring.datasource.url=jdbc:mysql://localhost:3306/shop",
                        "spring.datasource.username=shop", "spring.datasource.password=secret",
                        "spring.datasource.driver-class-name=com.mysql.cj.jdbc.Driver",
                        "jf.spring-boot.datasource-name=shopdb", "jf.spring-boot.delegator-name=shop",
                        "jf.spring-boot.ofbiz-home=target/../ofbiz")
                .run(context -> {
                    assertThat(context).hasSingleBean(Delegator.class);
                    assertThat(context.getBean(Delegator.class).getDelegatorName()).isEqualTo("shop");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.name")).isEqualTo("shopdb");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.url"))
                            .isEqualTo("jdbc:mysql://localhost:3306/shop");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.username")).isEqualTo("shop");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.password")).isEqualTo("secret");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.driver")).isEqualTo("com.mysql.cj.jdbc.Driver");
                    // The configured home must be normalised as well as made absolute; with
                    // working directory W, "target/../ofbiz" must become W/ofbiz, not
                    // W/target/../ofbiz.
                    assertThat(System.getProperty("ofbiz.home"))
                            .isEqualTo(Paths.get("ofbiz").toAbsolutePath().toString());
                });
    }

    @Test
    void firstSourceWithUrlWinsAndEmptyValuesKeepEarlierProperties() {
        // DataSourceProperties 优先于 Hikari 数据源和 Environment：它绑定 spring.datasource.*，用户名只有它有
        autoConfigured.withBean(DataSourceProperties.class, () -> {
            // Only the username is set by hand, so a username of propertiesUser in the result can
            // only have come from this bean.
            DataSourceProperties properties = new DataSourceProperties();
            properties.setUsername("propertiesUser");
            return properties;
        })
                .withBean(HikariDataSource.class, () -> hikari("jdbc:mysql://localhost/hikari"))
                .withPropertyValues("spring.datasource.url=jdbc:mysql://localhost/environment")
                .run(context -> {
                    // Both values come through DataSourceProperties, so the Hikari bean's URL
                    // ending in /hikari is never used even though it is present.
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.url"))
                            .isEqualTo("jdbc:mysql://localhost/environment");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.username")).isEqualTo("propertiesUser");
                });

        // 没有 DataSourceProperties 时，Hikari 数据源优先于 Environment
        autoConfigured.withBean(HikariDataSource.class, () -> hikari("jdbc:mysql://localhost/hikari"))
                .withPropertyValues("spring.datasource.url=jdbc:mysql://localhost/environment")
                .run(context -> assertThat(System.getProperty("ofbiz.datasource.jdbc.url"))
                        .isEqualTo("jdbc:mysql://localhost/hikari"));

        // 其他类型的数据源被跳过，取 Environment；空密码不覆盖之前的值
        System.setProperty("ofbiz.datasource.jdbc.password", "earlier");
        // SimpleDriverDataSource is neither Hikari nor DataSourceProperties, so values come from
        // the Environment. The empty password is skipped, which leaves the "earlier" value that
        // was set just before this run.
        autoConfigured.withBean(DataSource.class, SimpleDriverDataSource::new)
                .withPropertyValues("spring.datasource.url=jdbc:mysql://localhost/environment",
                        "spring.datasource.username=env", "spring.datasource.password=")
                .run(context -> {
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.url"))
                            .isEqualTo("jdbc:mysql://localhost/environment");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.username")).isEqualTo("env");
                    assertThat(System.getProperty("ofbiz.datasource.jdbc.password")).isEqualTo("earlier");
                });
    }

    @Test
    void noUrlAnywhereFailsStartup() {
        autoConfigured.run(context -> {
            // With no datasource bean and no spring.datasource.url, the context must not start.
            // The IllegalStateException is checked as the root cause because Spring wraps bean
            // creation failures.
            assertThat(context).hasFailed();
            assertThat(context.getStartupFailure()).rootCause().isInstanceOf(IllegalStateException.class);
        });
    }

    @Test
    void ofbizConfigTakesHikariSettingsAndBlanksOtherDataSources(CapturedOutput output) {
        // OfbizConfig is loaded on its own without properties, so the asserted names and home are
        // its defaults: delegator "default", datasource "localmysql", and the working directory as
        // ofbiz.home.
        ApplicationContextRunner basic = new ApplicationContextRunner().withUserConfiguration(OfbizConfig.class);
        basic.withBean(HikariDataSource.class, () -> {
            HikariDataSource hikari = hikari("jdbc:mysql://localhost:3306/basic");
            hikari.setUsername("basic");
            hikari.setPassword("secret");
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            return hikari;
        }).run(context -> {
            assertThat(context.getBean(Delegator.class).getDelegatorName()).isEqualTo("default");
            assertThat(System.getProperty("ofbiz.datasource.jdbc.name")).isEqualTo("localmysql");
            assertThat(System.getProperty("ofbiz.datasource.jdbc.url")).isEqualTo("jdbc:mysql://localhost:3306/basic");
            assertThat(System.getProperty("ofbiz.datasource.jdbc.username")).isEqualTo("basic");
            assertThat(System.getProperty("ofbiz.datasource.jdbc.password")).isEqualTo("secret");
            assertThat(System.getProperty("ofbiz.datasource.jdbc.driver")).isEqualTo("com.mysql.cj.jdbc.Driver");
            assertThat(System.getProperty("ofbiz.home")).isEqualTo(Paths.get("").toAbsolutePath().toString());
        });

        // For a DataSource type it cannot read, OfbizConfig still registers the delegator but sets
        // the four connection properties to empty strings. AssertJ's isEmpty also fails on null,
        // so these properties must actually be set to "".
        basic.withBean(DataSource.class, SimpleDriverDataSource::new).run(context -> {
            assertThat(context.getBean(Delegator.class).getDelegatorName()).isEqualTo("default");
            for (String key : new String[] {"url", "username", "password", "driver"}) {
                assertThat(System.getProperty("ofbiz.datasource.jdbc." + key)).isEmpty();
            }
            // CapturedOutput collects everything printed during the test, so this log line only
            // shows that the unsupported type was reported at some point.
            assertThat(output).contains("数据源类型不支持: " + SimpleDriverDataSource.class.getName());
        });

        // 只设置了 URL 的 Hikari 数据源：未设置的用户、密码和驱动按空值设置，启动不失败
        basic.withBean(HikariDataSource.class, () -> hikari("jdbc:mysql://localhost:3306/basic")).run(context -> {
            // This case checks that a missing username, password or driver on the Hikari bean
            // yields empty properties rather than a startup failure.
            assertThat(context).hasNotFailed();
            for (String key : new String[] {"username", "password", "driver"}) {
                assertThat(System.getProperty("ofbiz.datasource.jdbc." + key)).isEmpty();
            }
        });
    }

    /**
     * The no-argument HikariDataSource constructor opens no pool until a connection is requested,
     * which lets these tests run without a database.
     */
    private static HikariDataSource hikari(String url) {
        HikariDataSource hikari = new HikariDataSource();
        hikari.setJdbcUrl(url);
        return hikari;
    }
}
