/*
 * Starts the Spring Boot application and, once the context is ready, logs a startup banner and
 * whether an OFBiz Delegator bean was injected. Spring calls run after startup because the class
 * is a CommandLineRunner, and the Delegator field is optional, so a missing bean produces a
 * warning instead of a failed startup.
 */
package com.fenrirex.ofbiz.demo;

import org.apache.ofbiz.base.util.Debug;
import org.apache.ofbiz.entity.Delegator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot 演示应用启动类
 */
@SpringBootApplication
public class JfSpringBootDemoApplication implements CommandLineRunner {
    
    /**
     * Logging category passed to every Debug call in this class.
     */
    public static final String module = JfSpringBootDemoApplication.class.getName();

    /**
     * 注入实体层 Delegator
     * 如果注入成功，说明配置正确
     * 注意：使用 required = false，如果注入失败不会抛出异常
     */
    @Autowired(required = false)
    private Delegator delegator;

    public static void main(String[] args) {
        // Builds the Spring context; Spring invokes run below once startup finishes.
        SpringApplication.run(JfSpringBootDemoApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        Debug.logInfo("========================================", module);
        Debug.logInfo("jf-spring-boot 演示应用启动成功！", module);
        Debug.logInfo("========================================", module);
        
        // 验证 Delegator 是否成功注入
        if (delegator != null) {
            // Reached only when the optional bean resolved; logs its concrete class and name.
            Debug.logInfo("Delegator Bean 已成功注入: " + delegator.getClass().getName(), module);
            Debug.logInfo("Delegator 名称: " + delegator.getDelegatorName(), module);
        } else {
            // A missing Delegator is only logged as a warning, and startup still completes.
            Debug.logWarning("Delegator Bean 未注入，请检查配置", module);
        }
        
        Debug.logInfo("应用已启动，可以访问 http://localhost:8080 进行测试", module);
    }
}
