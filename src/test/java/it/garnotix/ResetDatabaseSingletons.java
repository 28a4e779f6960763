package it.garnotix;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.dao.Database;

/**
 * Every test gets a new application with its own files, but the database singletons would still
 * point at the previous test's database: Robolectric drops them before each test.
 */
public class ResetDatabaseSingletons implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(DBManager.class, "dbManager", null);
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
    }
}
