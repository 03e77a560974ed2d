/*
 * Declares UpdateExecutor, a class with no members, state or behavior.
 */
package ru.ixdaza.mdm.utils

class UpdateExecutor
