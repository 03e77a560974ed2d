/*
 * Marker interface with no members, implemented by PermissionChecker.
 */
package ru.ixdaza.mdm.domain

interface IPermissionChecker
