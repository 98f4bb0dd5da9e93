/*
 * An ORMLite object cache that can also take an updated object for its class.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.ObjectCache;

public interface UpdatableObjectsCache extends ObjectCache {
	public <T> void update(Class<T> clazz, T data);
}
