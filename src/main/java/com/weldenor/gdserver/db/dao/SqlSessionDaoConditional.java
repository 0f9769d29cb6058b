/*
 * A Spring condition that enables SqlSessionDao only when the bean factory already holds a bean
 * named "dataSource".
 */
package com.weldenor.gdserver.db.dao;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class SqlSessionDaoConditional implements Condition
{
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata)
	{
		return context.getBeanFactory().containsBean("dataSource");
	}
}
