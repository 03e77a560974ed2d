package ru.ixdaza.mdm.utils

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Service responsible for collecting profile execution results
 */
@Singleton
class ProfileResultCollector @Inject constructor() {
    
    // State tracking for profile logging
    @Volatile
    var isApplyingProfile = false
    
    /**
     * Lists keep insertion order and duplicates. Adding the same id twice records it twice.
     */
    private val profileSettingsSuccessIds = mutableListOf<Int>()
    private val profileSettingsErrorIds = mutableListOf<Int>()
    private val profilePermissionsSuccessIds = mutableListOf<Int>()
    private val profilePermissionsErrorIds = mutableListOf<Int>()
    private val profileActionsSuccessIds = mutableListOf<Int>()
    private val profileActionsErrorIds = mutableListOf<Int>()
    
    /**
     * Add a successful setting ID
     */
    fun addSettingsSuccess(id: Int) = synchronized(this) { profileSettingsSuccessIds.add(id) }
    
    /**
     * Remove a successful setting ID
     */
    fun removeSettingsSuccess(id: Int) = synchronized(this) { profileSettingsSuccessIds.remove(id) }
    
    /**
     * Add an error setting ID
     */
    fun addSettingsError(id: Int) = synchronized(this) { profileSettingsErrorIds.add(id) }
    
    /**
     * Remove an error setting ID
     */
    fun removeSettingsError(id: Int) = synchronized(this) { profileSettingsErrorIds.remove(id) }
    
    /**
     * Add a successful permission ID
     */
    fun addPermissionsSuccess(id: Int) = synchronized(this) { profilePermissionsSuccessIds.add(id) }
    
    /**
     * Remove a successful permission ID
     */
    fun removePermissionsSuccess(id: Int) = synchronized(this) { profilePermissionsSuccessIds.remove(id) }
    
    /**
     * Add an error permission ID
     */
    fun addPermissionsError(id: Int) = synchronized(this) { profilePermissionsErrorIds.add(id) }
    
    /**
     * Remove an error permission ID
     */
    fun removePermissionsError(id: Int) = synchronized(this) { profilePermissionsErrorIds.remove(id) }
    
    /**
     * Add a successful action ID
     */
    fun addActionsSuccess(id: Int) = synchronized(this) { profileActionsSuccessIds.add(id) }
    
    /**
     * Remove a successful action ID
     */
    fun removeActionsSuccess(id: Int) = synchronized(this) { profileActionsSuccessIds.remove(id) }
    
    /**
     * Add an error action ID
     */
    fun addActionsError(id: Int) = synchronized(this) { profileActionsErrorIds.add(id) }
    
    /**
     * Remove an error action ID
     */
    fun removeActionsError(id: Int) = synchronized(this) { profileActionsErrorIds.remove(id) }
    
    /**
     * Get a snapshot of successful setting IDs
     */
    fun getSettingsSuccessIds(): List<Int> = synchronized(this) { profileSettingsSuccessIds.toList() }
    
    /**
     * Get a snapshot of failed setting IDs
     */
    fun getSettingsErrorIds(): List<Int> = synchronized(this) { profileSettingsErrorIds.toList() }
    
    /**
     * Get a snapshot of successful permission IDs
     */
    fun getPermissionsSuccessIds(): List<Int> = synchronized(this) { profilePermissionsSuccessIds.toList() }
    
    /**
     * Get a snapshot of failed permission IDs
     */
    fun getPermissionsErrorIds(): List<Int> = synchronized(this) { profilePermissionsErrorIds.toList() }
    
    /**
     * Get a snapshot of successful action IDs
     */
    fun getActionsSuccessIds(): List<Int> = synchronized(this) { profileActionsSuccessIds.toList() }
    
    /**
     * Get a snapshot of failed action IDs
     */
    fun getActionsErrorIds(): List<Int> = synchronized(this) { profileActionsErrorIds.toList() }
    
    /**
     * Check if there were any errors during profile application
     */
    fun hasErrors(): Boolean = synchronized(this) {
        // Only the error lists are checked. A profile with no recorded results at all counts as
        // error-free.
        profileSettingsErrorIds.isNotEmpty() ||
                profilePermissionsErrorIds.isNotEmpty() ||
                profileActionsErrorIds.isNotEmpty()
    }
    
    /**
     * Clear all result lists
     */
    fun clearAll() {
        // All six lists are cleared under one lock, so a concurrent reader sees them either all
        // before or all after the reset.
        synchronized(this) {
            profileSettingsSuccessIds.clear()
            profileSettingsErrorIds.clear()
            profilePermissionsSuccessIds.clear()
            profilePermissionsErrorIds.clear()
            profileActionsSuccessIds.clear()
            profileActionsErrorIds.clear()
        }
    }
}
