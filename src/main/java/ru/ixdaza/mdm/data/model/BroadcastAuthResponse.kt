/*
 * Empty model class; it declares no properties or methods.
 */
package ru.ixdaza.mdm.data.model

class BroadcastAuthResponse
