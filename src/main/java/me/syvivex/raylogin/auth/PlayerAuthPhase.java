/*
 * Authentication phases a player's state moves through, ending in AUTHENTICATED.
 */
package me.syvivex.raylogin.auth;

public enum PlayerAuthPhase {
    LOADING,
    NEED_REGISTER,
    NEED_LOGIN,
    PENDING_CONFIRM,
    AUTHENTICATED
}
