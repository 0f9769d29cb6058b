/*
 * Spring configuration that builds the server's shared infrastructure beans: a scheduler and two
 * thread pools, an HTTP connection manager for UPnP traffic, the security filter chain for device
 * REST calls, the DNS server and the Infinispan cache. Placeholders in the bean methods are read
 * from settings.properties, and the value after the colon is used when a key is absent. The UPnP
 * HTTP beans form a small graph. Two socket factories feed two schemes, and two method-invoking
 * factory beans register those schemes in one registry, the same registry instance handed to the
 * thread-safe connection manager.
 */
package com.weldenor.gdserver.config;

import com.weldenor.gdserver.rest.RestFilter;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.util.SharedCacheInfinispan;

import belrabex.HTTPClient.SSLSocketFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;


import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.log4j.Logger;
import org.infinispan.spring.support.embedded.InfinispanEmbeddedCacheManagerFactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.MethodInvokingFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import se.unlogic.eagledns.GDServerEagleDNS;

/**
 * Describes configuration class for Spring IoC container
 */
@Configuration
@PropertySources({
    // Supplies the values for every @Value placeholder in this class; @EnableAsync and
    // @EnableScheduling make @Async and @Scheduled methods on scanned beans run on the executor
    // and scheduler defined below.
    @PropertySource("classpath:/settings.properties")
})
@ComponentScan(basePackages={"com.weldenor","belrabex"})
@EnableAsync
@EnableScheduling
public class CommServerConfig {
    private static final Logger log = Logger.getLogger(CommServerConfig.class);
           
    // Runs @Scheduled methods, such as the log4j reload job; with the default pool size of 10, at
    // most 10 scheduled jobs run at the same moment.
    @Bean
    public ThreadPoolTaskScheduler taskScheduler(@Value("${taskScheduler.poolSize:10}") int poolSize) {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(poolSize);
        return taskScheduler;
    }

    // Only the core size is set, so the executor keeps its default unbounded queue: once 100
    // threads are busy, further tasks wait in the queue rather than adding threads. Because two
    // ThreadPoolTaskExecutor beans exist, @Async picks this one by its bean name taskExecutor.
    @Bean
    public ThreadPoolTaskExecutor taskExecutor(
         @Value("${taskExecutor.corePoolSize:100}") int corePoolSize,
         @Value("${taskExecutor.allowCoreThreadTimeOut:true}") boolean allowCoreThreadTimeOut
    ) {
         ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
         threadPoolTaskExecutor.setCorePoolSize(corePoolSize);
         threadPoolTaskExecutor.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
         return threadPoolTaskExecutor;
    }
    
    // Threads grow past the core size only when the queue is full. With the defaults, 20 threads
    // serve tasks and the next 10000 tasks queue. Only then does the pool grow, up to 100 threads.
    // A task that arrives while 100 threads are busy and 10000 tasks wait is rejected.
    @Bean
    public ThreadPoolTaskExecutor upnpPortForwardingTaskExecutor(
         @Value("${upnpTaskExecutor.corePoolSize:20}") int corePoolSize,
         @Value("${upnpTaskExecutor.maxPoolSize:100}") int maxPoolSize,
         @Value("${upnpTaskExecutor.queueCapacity:10000}") int queueCapacity,
         @Value("${upnpTaskExecutor.allowCoreThreadTimeOut:true}") boolean allowCoreThreadTimeOut
    ) {
         ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
         threadPoolTaskExecutor.setCorePoolSize(corePoolSize);
         threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize);
         threadPoolTaskExecutor.setQueueCapacity(queueCapacity);
         threadPoolTaskExecutor.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
         return threadPoolTaskExecutor;
    }

    @Bean
    public SchemeSocketFactory upnpPlainSocketFactory() {   return PlainSocketFactory.getSocketFactory(); }

    // Two SchemeSocketFactory beans exist, so Spring matches this parameter's name to select
    // upnpPlainSocketFactory; renaming the parameter breaks that match. Port 80 is the default
    // used for http URIs that give no port.
    @Bean
    public Scheme upnpHttpScheme(final SchemeSocketFactory upnpPlainSocketFactory) {
        return new Scheme("http", 80, upnpPlainSocketFactory);
    }

    @Bean
    public SchemeSocketFactory upnpSSLSocketFactory() {
        return new SSLSocketFactory("TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
    }

    // The parameter name selects upnpSSLSocketFactory; 443 is the default port for https URIs that
    // give none.
    @Bean
    public Scheme upnpHttpsScheme(final SchemeSocketFactory upnpSSLSocketFactory) {
        return new Scheme("https", 443, upnpSSLSocketFactory);
    }
    
    // Starts empty; the two MethodInvokingFactoryBean beans below fill it with the http and https
    // schemes.
    @Bean
    public SchemeRegistry upnpSchemeRegistry() {
        return new SchemeRegistry();
    }

    // Builds a factory bean that calls schemeRegistry.register(scheme) when Spring initialises it,
    // so registration happens as part of context startup rather than inside a bean method.
    private MethodInvokingFactoryBean methodInvokingFactoryBean(SchemeRegistry schemeRegistry, Scheme scheme) {
        MethodInvokingFactoryBean methodInvokingFactoryBean = new MethodInvokingFactoryBean();
        methodInvokingFactoryBean.setTargetObject(schemeRegistry);
        methodInvokingFactoryBean.setTargetMethod("register");
        methodInvokingFactoryBean.setArguments(scheme);
        return methodInvokingFactoryBean;
    }
    
    // Both registration beans receive the same upnpSchemeRegistry instance, so once both are
    // initialised it holds http and https.
    @Bean
    public MethodInvokingFactoryBean upnpHttpMethodInvokingFactoryBean(SchemeRegistry upnpSchemeRegistry, Scheme upnpHttpScheme) {
        return methodInvokingFactoryBean(upnpSchemeRegistry, upnpHttpScheme);
    }
    
    @Bean
    public MethodInvokingFactoryBean upnpHttpsMethodInvokingFactoryBean(SchemeRegistry upnpSchemeRegistry, Scheme upnpHttpsScheme) {
        return methodInvokingFactoryBean(upnpSchemeRegistry, upnpHttpsScheme);
    }
        
    // Pooled connection manager over the shared UPnP registry; HTTP clients built on it can use
    // the schemes registered above.
    @Bean
    public ClientConnectionManager upnpConnectionManager(SchemeRegistry upnpSchemeRegistry) {
        return new ThreadSafeClientConnManager(upnpSchemeRegistry);
    }

    @Bean
    public FilterChainProxy filterChainProxy(RestFilter restFilter) {
        List<SecurityFilterChain> filterChains = new ArrayList<>();
        RequestMatcher restDeviceMatcher = new AntPathRequestMatcher("/rest/device/**");
        filterChains.add(new DefaultSecurityFilterChain(restDeviceMatcher, restFilter));
        return new FilterChainProxy(filterChains);
    }

    // Spring calls start() only after this method returns, so the domain name service and the
    // config path must both be set here first.
    @Bean(initMethod = "start")
    public GDServerEagleDNS eagleDns(DomainNameService domainNameService) throws UnknownHostException{
        GDServerEagleDNS eagleDNS = new GDServerEagleDNS();
        eagleDNS.setDomainNameService(domainNameService);
        eagleDNS.setConfigFilePath("eagledns.xml");
        return eagleDNS;
    }

    // The factory bean reads infinispan.xml from the classpath and exposes the embedded cache
    // manager it builds as the bean.
    @Bean
    public InfinispanEmbeddedCacheManagerFactoryBean infinispanCacheManager(){
        InfinispanEmbeddedCacheManagerFactoryBean infinispanCacheManager = new InfinispanEmbeddedCacheManagerFactoryBean();
        infinispanCacheManager.setConfigurationFileLocation(new ClassPathResource("infinispan.xml"));
        return infinispanCacheManager;
    }

    @Bean
    public SharedCacheInfinispan sharedCache() {
        return new SharedCacheInfinispan();
    }
}
