/*
 * Every permission check reduces to one rule: the role string must equal exactly "ADMIN", so any
 * other value, including empty, is denied.
 */
package com.ralnolix.pdv.auth

object PermissionManager {
    fun isAdmin(role: String): Boolean = role == "ADMIN"
    fun canManageProducts(role: String): Boolean = isAdmin(role)
    fun canManageUsers(role: String): Boolean = isAdmin(role)
    fun canAdjustStock(role: String): Boolean = isAdmin(role)
    fun canChangePrice(role: String): Boolean = isAdmin(role)
    fun canDeleteProduct(role: String): Boolean = isAdmin(role)
}
