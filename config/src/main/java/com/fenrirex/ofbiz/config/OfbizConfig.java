/*
 * Defines a Delegator bean, unless one already exists, by copying the injected DataSource's JDBC
 * URL, username, password and driver into ofbiz.datasource.jdbc.* system properties. It fixes the
 * datasource name to localmysql and ofbiz.home to the absolute working directory, then fetches the
 * delegator named default. Only a HikariDataSource is read; any other type logs a warning and
 * leaves all four connection properties blank.
 */
package com.fenrirex.ofbiz.config;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.ofbiz.base.util.Debug;
import org.apache.ofbiz.entity.Delegator;
import org.apache.ofbiz.entity.DelegatorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Basic configuration of OFBiz.
 */
@Configuration
public class OfbizConfig {

    public static final String module = OfbizConfig.class.getName();

    /**
     * Required injection, so the context fails to start when no DataSource bean exists.
     */
    @Autowired
    private DataSource dataSource;

    @Bean
    @ConditionalOnMissingBean(Delegator.class)
    public Delegator delegator() {
        String jdbcUrl = "";
        String userName = "";
        String password = "";
        String driverClassName = "";

        if (dataSource instanceof HikariDataSource) {
            HikariDataSource hikariDataSource = (HikariDataSource) dataSource;
            jdbcUrl = hikariDataSource.getJdbcUrl();
            userName = hikariDataSource.getUsername();
            password = hikariDataSource.getPassword();
            driverClassName = hikariDataSource.getDriverClassName();
        } else {
            // Non-Hikari sources keep the empty-string defaults for every connection setting.
            Debug.logWarning("数据源类型不支持: " + dataSource.getClass().getName()
                    + "，仅支持 HikariDataSource", module);
        }
        // Hikari returns null for settings it was not given; System.setProperty rejects null, so
        // those are set blank like the non-Hikari case.
        jdbcUrl = Objects.toString(jdbcUrl, "");
        userName = Objects.toString(userName, "");
        password = Objects.toString(password, "");
        driverClassName = Objects.toString(driverClassName, "");

        // These fixed values equal the defaults in JfSpringBootProperties but cannot be changed by
        // configuration.
        System.setProperty("ofbiz.datasource.jdbc.name", "localmysql");
        // Blank values are still written, overwriting any earlier system property, unlike the
        // auto-configuration, which skips empties.
        System.setProperty("ofbiz.datasource.jdbc.url", jdbcUrl);
        System.setProperty("ofbiz.datasource.jdbc.username", userName);
        System.setProperty("ofbiz.datasource.jdbc.password", password);
        System.setProperty("ofbiz.datasource.jdbc.driver", driverClassName);

        // "." resolves against the process working directory, so the result depends on where the
        // JVM was started.
        Path ofbizHome = Paths.get(".").toAbsolutePath().normalize();
        System.setProperty("ofbiz.home", ofbizHome.toString());
        Debug.logInfo("ofbiz.home: " + ofbizHome.toString(), module);

        return DelegatorFactory.getDelegator("default");
    }
}
