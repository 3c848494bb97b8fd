/*
 * Holds the names of four cache managers as compile-time string constants, and its private
 * constructor blocks instantiation.
 */
package ch.dunes.util;

public final class CacheManagerConstants {

    public static final String LDAP_CACHE_MANAGER_NAME = "ldapCacheManager";

    public static final String SCRIPT_LAUNCHER_CACHE_MANAGER_NAME = "scriptLauncherCacheManager";

    public static final String ACCESS_RIGHTS_CACHE_MANAGER_NAME = "accessRightsCacheManager";

    public static final String ASYNC_ACTION_EXECUTION_CACHE_MANAGER_NAME = "asyncActionExecutionCacheManager";

    private CacheManagerConstants(){}
}
