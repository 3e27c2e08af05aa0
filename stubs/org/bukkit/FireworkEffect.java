// Stand-in for the Paper server API: a firework effect (the stand-in shows no colours).
package org.bukkit;

public final class FireworkEffect {

    private FireworkEffect() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        /**
         * Ignores its arguments, unlike Bukkit's builder, which records the colours.
         */
        public Builder withColor(Color... colors) {
            return this;
        }

        public Builder withFade(Color... colors) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        public Builder flicker(boolean flicker) {
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect();
        }
    }
}
