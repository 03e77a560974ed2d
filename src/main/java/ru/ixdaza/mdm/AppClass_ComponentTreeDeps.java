/*
 * An empty final class with no members, state or behavior.
 */
package ru.ixdaza.mdm;

public final class AppClass_ComponentTreeDeps {
}
