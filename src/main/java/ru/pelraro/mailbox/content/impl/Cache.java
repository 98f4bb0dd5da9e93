package ru.pelraro.mailbox.content.impl;

/**
 * Key-value store whose observers can be held back during bulk changes.
 */
public interface Cache<T, ID> {
    /**
     * add value to cache store by key id
     */
    void put(ID id, T value);

    /**
     * get value from cache by key id
     *
     * @param id key element
     * @return value
     */
    T get(ID id);


    /**
     * update value
     */
    void update(T value);

    /**
     * remove value from cache by key id
     *
     * @param id key element
     */
    void remove(ID id);

    /**
     * current  cache size
     *
     * @return size
     */
    int size();


    /**
     * clear cache
     */
    void clear();

    /**
     * lock changes in cache that can trigger observer. Can be used for collection modification
     */
    void lockNotification();

    /*
    * unlock changes in cache and notify observers. Can be used for collection modification
    */
    void unLockNotification();
}
