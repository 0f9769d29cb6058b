/*
 * Chooses which SessionDao implementation to hand out, based on the dao.persistanceEngine
 * property. Spring injects the application context and the property value. The value is parsed
 * once into an engine kind, and each getSessionDao call looks up the matching bean by name in the
 * context.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.gdserver.util.Utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
/**
 * Used to plug in any DAO implementation into any component that needs it.
 */
public class DaoFactory implements ApplicationContextAware
{
	private ApplicationContext applicationContext;
	
	private enum PersistanceEngine
	{
		SQL, 
		DATAGRID;
		
		/**
		 * Matching ignores case and surrounding whitespace: "sql" gives SQL, "hazelcast" or
		 * "datagrid" give DATAGRID, and blank or any other text gives null. For example, "
		 * HazelCast " trims to "HazelCast" and yields DATAGRID.
		 */
		public static PersistanceEngine parse(String engine)
		{
			if (Utils.isBlank(engine)) {
				return null;
			}
			
			try {
				if (isSql(engine)) {
					return SQL;
				}
				else if (isDatagrid(engine)) {
					return DATAGRID;
				}
				else {
					return null;
				}
			}
			catch (IllegalArgumentException ex) {
				return null;
			}
		}

		private static boolean isSql(String engine)
		{
			return engine.trim().equalsIgnoreCase("sql");
		}

		private static boolean isDatagrid(String engine)
		{
			engine = engine.trim();
			return engine.equalsIgnoreCase("hazelcast") || engine.equalsIgnoreCase("datagrid");
		}
	}
	
	private PersistanceEngine persistanceEngine;
	
	@Value("${dao.persistanceEngine}")
	/**
	 * Fails with a NullPointerException if the configured engine is not recognised.
	 */
	public void setPersistanceEngine(String persistanceEngine)
	{
		// A null result makes this setter throw, so an unrecognised engine stops startup instead
		// of surfacing later in getSessionDao.
		this.persistanceEngine = PersistanceEngine.parse(persistanceEngine);
		ExceptionsTrigger.throwIfNull(this.persistanceEngine, new NullPointerException("persistanceEngine"));
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	/**
	 * Returns the SessionDao depending on the persistance mode configured.
	 */
	public SessionDao getSessionDao()
	{
		switch (persistanceEngine)
		{
			case SQL:
				// The sqlSessionDao bean is only registered when a dataSource bean exists, so the
				// SQL engine needs one configured.
				return (SqlSessionDao) applicationContext.getBean("sqlSessionDao");
			case DATAGRID:
				return (SharedSessionDao) applicationContext.getBean("sharedSessionDao");
			default:
				throw new IllegalArgumentException("Unsupported persistance engine: " + persistanceEngine);
		}
	}
}
