package com.weldenor.gdserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Helper bean to reload log4j settings from configuration file automatically
 */
@Component
public class Log4jResourceReloader {
	private Logger log = Logger.getLogger(Log4jResourceReloader.class);
	private long log4jLastModified;

	@Value("${resourceReloader.log4j.config:src/log4j.properties}")
    private String log4jConf;

    private static final String DEFAULT_LOG4J_PATH = "log4j.properties";

    @PostConstruct
	public void init() {
		final File log4jConfig = getLog4jFile();
		if (log4jConfig != null) {
			this.log4jLastModified = log4jConfig.lastModified();
		}
	}

	/**
	 * get log4j configuration file
	 * @return File instance - if configuration file doesn't exist - then default one will be taken.
	 * In case if default also doesn't exist then will return null and error will be logged
	 */
	private File getLog4jFile(){
		File log4jConfig = new File(log4jConf);
		if (!log4jConfig.exists()) {
			log4jConfig = new File(DEFAULT_LOG4J_PATH);
		}
		if (log4jConfig.exists()) {
			return log4jConfig;
		}
		log.error("Log4j config file not found");
		return null;
	}
	/**
	 * Re-read log4j configuration in case if configuration file has been changed
	 */
	@Scheduled(fixedDelayString = "${resourceReloader.log4j.sleep[ms]:300000}")
	public void reloadLog4j() {
		log.trace("ResourceReloader.reloadLog4j start");
		final File log4jConfig = getLog4jFile();
		if(log4jConfig == null){
			return;
		}
		final long lm = log4jConfig.lastModified();
		if (lm <= this.log4jLastModified) {
			log.trace("No changes in log4j configuration found");
			return;
		}
		log.info("Log4j properties has changed. Loading new configuration");
		this.log4jLastModified = lm;
		try(FileInputStream input = new FileInputStream(log4jConfig)) {
			final Properties properties = new Properties();
			properties.load(input);
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(properties);
			log.info("Log4j configuration has been loaded");
		} catch (IOException e) {
			log.error("Can't reload log4j " + e.getMessage(), e);
		}
	}
}
