package com.zalrebex.zangi.core.dataaccess.dao

/** The writes of a DAO over rows of type T (GiphyDao's). */
abstract class BaseDao<T> {
    abstract fun deleteGiphy(giphy: T?)
    abstract fun saveOrUpdateGiphy(giphy: T?)
    abstract fun updateGiphy(giphy: T?, isDelete: Boolean)
}
