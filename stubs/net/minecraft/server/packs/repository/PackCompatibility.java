// Stand-in for Minecraft's PackCompatibility, judged against the game's own pack format.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    COMPATIBLE;

    public static final int GAME_FORMAT = 84;

    public static PackCompatibility forFormats(int minFormat, int maxFormat) {
        if (maxFormat < GAME_FORMAT) {
            return TOO_OLD;
        }
        return minFormat > GAME_FORMAT ? TOO_NEW : COMPATIBLE;
    }
}
