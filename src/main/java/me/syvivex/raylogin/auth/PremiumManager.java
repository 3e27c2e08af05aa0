/*
 * Enables or disables premium auto-login by passing the request straight to the account repository
 * and returning its future.
 */
package me.syvivex.raylogin.auth;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.syvivex.raylogin.storage.AccountRepository;

public final class PremiumManager {

    private final AccountRepository repository;

    public PremiumManager(AccountRepository repository) {
        this.repository = repository;
    }

    /**
     * The returned future completes when the repository's update does.
     */
    public CompletableFuture<Void> setPremiumAutoLogin(UUID uuid, boolean enabled) {
        return repository.updatePremium(uuid, enabled);
    }
}
