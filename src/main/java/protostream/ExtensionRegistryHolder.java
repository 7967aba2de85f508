/*
 * Keeps one shared reference to protobuf's empty extension registry, assigned once when the class
 * loads.
 */
package protostream;

import com.google.protobuf.ExtensionRegistryLite;

public abstract class ExtensionRegistryHolder {
    public static volatile ExtensionRegistryLite emptyRegistry;

    static {
        ExtensionRegistryHolder.emptyRegistry = ExtensionRegistryLite.getEmptyRegistry();
    }
}
