/*
 * Names the spawn points and the config key each one is stored under.
 */
package me.syvivex.raylogin.spawn;

public enum SpawnType {
    AUTH("auth"),
    REGISTER("register"),
    LOGIN("login"),
    FIRSTJOIN("firstjoin");

    private final String key;

    SpawnType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Matches keys ignoring case; unknown input, null included, returns null.
     */
    public static SpawnType fromInput(String input) {
        for (SpawnType type : values()) {
            if (type.key.equalsIgnoreCase(input)) {
                return type;
            }
        }
        return null;
    }
}
