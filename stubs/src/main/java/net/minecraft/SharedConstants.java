// Stand-in of the game's constants: the protocol number this stand-in game speaks.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}
    @Deprecated public static int getProtocolVersion() { return 773; }
}
