package com.zalrebex.zangi.core.dataaccess.dao

/** The numbers table is kept by ContactNumberFactory; its callers also name it ContactNumberDao. */
typealias ContactNumberDao = ContactNumberFactory
