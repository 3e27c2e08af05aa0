// Stand-in for the Paper server API: sounds.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    UI_TOAST_CHALLENGE_COMPLETE,
    BLOCK_NOTE_BLOCK_HAT
}
