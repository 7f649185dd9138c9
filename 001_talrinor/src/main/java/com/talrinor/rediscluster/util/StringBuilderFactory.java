package com.talrinor.rediscluster.util;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Pool factory for the builders of RandomUtil. A returned builder is emptied, so the next borrower
 * starts from an empty one.
 */
public class StringBuilderFactory extends BasePooledObjectFactory<StringBuilder> {

	@Override
	public StringBuilder create() {
		return new StringBuilder();
	}

	@Override
	public PooledObject<StringBuilder> wrap(StringBuilder sb) {
		return new DefaultPooledObject<StringBuilder>(sb);
	}

	@Override
	public void passivateObject(PooledObject<StringBuilder> p) {
		p.getObject().setLength(0);
	}
}
