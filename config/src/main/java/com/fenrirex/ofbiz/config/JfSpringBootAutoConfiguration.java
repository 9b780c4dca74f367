/*
 * Builds the OFBiz Delegator bean when Delegator and DataSource are on the classpath and no other
 * Delegator bean exists. delegator() takes JDBC settings from the first source that gives a
 * non-empty URL: DataSourceProperties, then a HikariDataSource bean, then spring.datasource.* in
 * the Environment. It copies those settings, the datasource name and the absolute OFBiz home into
 * system properties. Only after that does it ask DelegatorFactory for the delegator named in
 * JfSpringBootProperties, so every property is written before the factory call.
 */
package com.fenrirex.ofbiz.config;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sql.DataSource;

import org.apache.ofbiz.base.util.Debug;
import org.apache.ofbiz.entity.Delegator;
import org.apache.ofbiz.entity.DelegatorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * JF Spring Boot 自动配置类
 * <p>
 * 当检测到 Delegator 类和 DataSource 类存在时自动启用配置。
 */
@Configuration
@ConditionalOnClass({Delegator.class, DataSource.class})
@EnableConfigurationProperties(JfSpringBootProperties.class)
public class JfSpringBootAutoConfiguration {

    // Source tag passed to every Debug log call in this class.
    @SuppressWarnings("PMD.FieldNamingConventions")
    private static final String MODULE = JfSpringBootAutoConfiguration.class.getName();

    // Spring 配置属性键
    private static final String PROP_DATASOURCE_URL = "spring.datasource.url";
    // Read only by extractFromEnvironment, the last fallback.
    private static final String PROP_DATASOURCE_USERNAME = "spring.datasource.username";
    private static final String PROP_DATASOURCE_PASSWORD = "spring.datasource.password";
    private static final String PROP_DATASOURCE_DRIVER = "spring.datasource.driver-class-name";

    // 系统属性键
    private static final String SYS_PROP_DATASOURCE_NAME = "ofbiz.datasource.jdbc.name";
    // These four are written only when the resolved value is non-null and non-empty, so a value
    // already set in the JVM survives when the chosen source leaves it blank.
    private static final String SYS_PROP_DATASOURCE_URL = "ofbiz.datasource.jdbc.url";
    private static final String SYS_PROP_DATASOURCE_USERNAME = "ofbiz.datasource.jdbc.username";
    private static final String SYS_PROP_DATASOURCE_PASSWORD = "ofbiz.datasource.jdbc.password";
    private static final String SYS_PROP_DATASOURCE_DRIVER = "ofbiz.datasource.jdbc.driver";
    private static final String SYS_PROP_OFBIZ_HOME = "ofbiz.home";

    // Supplies the datasource name, the delegator name and the OFBiz home, each with a default
    // when unset.
    private final JfSpringBootProperties properties;

    // Optional; when absent, the first resolution step yields an empty config and falls through.
    @Autowired(required = false)
    private DataSourceProperties dataSourceProperties;

    // Optional; only a HikariDataSource instance is read, other pool types fall through to the
    // Environment.
    @Autowired(required = false)
    private DataSource dataSource;

    // Required, so the Environment fallback is always available.
    @Autowired
    private Environment environment;

    public JfSpringBootAutoConfiguration(JfSpringBootProperties properties) {
        this.properties = properties;
    }

    /**
     * 创建 Delegator Bean
     * <p>
     * 从 Spring Boot 的数据源配置中获取连接信息，并设置到系统属性中。
     * 其中 ofbiz.datasource.jdbc.url 为 spring.datasource.url 值。
     */
    @Bean
    @ConditionalOnMissingBean
    public Delegator delegator() {
        // 获取数据源配置
        DataSourceConfig dataSourceConfig = resolveDataSourceConfig();

        // 设置 OFBiz 数据源相关的系统属性
        configureSystemProperties(dataSourceConfig);

        // Uses "default" unless jf.spring-boot.delegator-name overrides it.
        return DelegatorFactory.getDelegator(properties.getDelegatorName());
    }

    /**
     * 解析数据源配置
     * <p>
     * 按优先级从以下来源获取配置：
     * 1. Spring Boot 的 DataSourceProperties
     * 2. Spring 容器中的 DataSource Bean
     * 3. Environment 中的配置属性
     */
    private DataSourceConfig resolveDataSourceConfig() {
        // Each step is judged by isValid, which looks only at the URL. A URL with a null password
        // therefore still wins, and the password property is simply not written.
        DataSourceConfig config;

        // 优先从 DataSourceProperties 获取
        config = extractFromDataSourceProperties();
        if (config.isValid()) {
            Debug.logInfo("从 DataSourceProperties 中获取数据源配置", MODULE);
            return config;
        }

        // 从 DataSource Bean 获取
        config = extractFromDataSourceBean();
        if (config.isValid()) {
            Debug.logInfo("从 DataSource Bean 中获取数据源配置", MODULE);
            return config;
        }

        // 从 Environment 获取
        config = extractFromEnvironment();
        if (config.isValid()) {
            Debug.logInfo("从 Environment 中获取数据源配置", MODULE);
            return config;
        }

        // Propagates out of delegator(), so creation of the bean fails when no source gives a URL.
        throw new IllegalStateException(
                "无法获取数据源配置：DataSource bean 不存在，且配置文件中也没有数据源配置。"
                        + "请确保已添加 spring-boot-starter-jdbc 依赖，或在配置文件中配置 spring.datasource.* 属性");
    }

    // Maps the bound spring.datasource.* values one to one; any of them may be null.
    private DataSourceConfig extractFromDataSourceProperties() {
        if (dataSourceProperties == null) {
            return DataSourceConfig.empty();
        }
        return new DataSourceConfig(
                dataSourceProperties.getUrl(),
                dataSourceProperties.getUsername(),
                dataSourceProperties.getPassword(),
                dataSourceProperties.getDriverClassName()
        );
    }

    private DataSourceConfig extractFromDataSourceBean() {
        // Non-Hikari pools expose no common getters for URL or credentials, so they count as
        // empty.
        if (dataSource == null || !(dataSource instanceof HikariDataSource)) {
            return DataSourceConfig.empty();
        }
        HikariDataSource hikariDataSource = (HikariDataSource) dataSource;
        return new DataSourceConfig(
                hikariDataSource.getJdbcUrl(),
                hikariDataSource.getUsername(),
                hikariDataSource.getPassword(),
                hikariDataSource.getDriverClassName()
        );
    }

    // getProperty returns null for a missing key, which makes the config invalid when the URL key
    // is absent.
    private DataSourceConfig extractFromEnvironment() {
        return new DataSourceConfig(
                environment.getProperty(PROP_DATASOURCE_URL),
                environment.getProperty(PROP_DATASOURCE_USERNAME),
                environment.getProperty(PROP_DATASOURCE_PASSWORD),
                environment.getProperty(PROP_DATASOURCE_DRIVER)
        );
    }

    /**
     * 配置 OFBiz 系统属性
     */
    private void configureSystemProperties(DataSourceConfig config) {
        // 数据源名称
        System.setProperty(SYS_PROP_DATASOURCE_NAME, properties.getDatasourceName());

        // 数据源连接信息
        setSystemPropertyIfNotEmpty(SYS_PROP_DATASOURCE_URL, config.getJdbcUrl());
        // Blank username, password or driver values are skipped rather than cleared.
        setSystemPropertyIfNotEmpty(SYS_PROP_DATASOURCE_USERNAME, config.getUsername());
        setSystemPropertyIfNotEmpty(SYS_PROP_DATASOURCE_PASSWORD, config.getPassword());
        setSystemPropertyIfNotEmpty(SYS_PROP_DATASOURCE_DRIVER, config.getDriverClassName());

        // OFBiz 主目录
        Path ofbizHome = Paths.get(properties.getOfbizHome()).toAbsolutePath().normalize();
        // The configured home, "." by default, is made absolute against the working directory and
        // normalized; started from /srv/app, "." gives /srv/app.
        System.setProperty(SYS_PROP_OFBIZ_HOME, ofbizHome.toString());
        Debug.logInfo("ofbiz.home: " + ofbizHome.toString(), MODULE);
    }

    // System.setProperty throws NullPointerException on a null value, so nulls are filtered here,
    // and empty strings are skipped as well.
    private void setSystemPropertyIfNotEmpty(String key, String value) {
        if (value != null && !value.isEmpty()) {
            System.setProperty(key, value);
        }
    }

    /**
     * 内部数据结构：数据源配置
     */
    private static class DataSourceConfig {
        /**
         * Immutable holder passing one resolved source from resolveDataSourceConfig to
         * configureSystemProperties.
         */
        private final String jdbcUrl;
        private final String username;
        private final String password;
        private final String driverClassName;

        private DataSourceConfig(String jdbcUrl, String username, String password, String driverClassName) {
            this.jdbcUrl = jdbcUrl;
            this.username = username;
            this.password = password;
            this.driverClassName = driverClassName;
        }

        /**
         * All fields are null, so isValid is false and resolution moves to the next source.
         */
        static DataSourceConfig empty() {
            return new DataSourceConfig(null, null, null, null);
        }

        /**
         * The username, password and driver do not affect validity.
         */
        boolean isValid() {
            return isNotEmpty(jdbcUrl);
        }

        String getJdbcUrl() {
            return jdbcUrl;
        }

        String getUsername() {
            return username;
        }

        String getPassword() {
            return password;
        }

        String getDriverClassName() {
            return driverClassName;
        }
    }

    // Shared by isValid; null and "" both count as empty.
    private static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
