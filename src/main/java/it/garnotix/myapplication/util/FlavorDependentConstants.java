/*
 * Values fixed per build flavor: source flavor name and app namespace.
 */
package it.garnotix.myapplication.util;

public class FlavorDependentConstants {

    public static final String SOURCE_FLAVOR = "selfblue";
    public static final String APP_NAMESPACE = "it.garnotix.selfblue2";


}
