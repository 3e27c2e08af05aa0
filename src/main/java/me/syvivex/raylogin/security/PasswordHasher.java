/*
 * Hashes passwords with BCrypt, a new salt each time at settings.bcryptCost, and checks a password
 * against a stored hash using that hash's own salt and cost.
 */
package me.syvivex.raylogin.security;

import me.syvivex.raylogin.config.Settings;

import org.mindrot.jbcrypt.BCrypt;

public final class PasswordHasher {
    private final Settings settings;

    public PasswordHasher(Settings settings) {
        this.settings = settings;
    }

    public String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt(settings.bcryptCost));
    }

    public boolean verify(String password, String hash) {
        return BCrypt.checkpw(password, hash);
    }
}
