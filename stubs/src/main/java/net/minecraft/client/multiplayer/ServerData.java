// Stand-in of the game's server record, also read from a servers.dat compound.
package net.minecraft.client.multiplayer;

import net.minecraft.nbt.CompoundTag;

public class ServerData {
    public enum Type { LAN, REALM, OTHER }
    public String name, ip, icon;
    public Boolean acceptTextures;
    public final Type type;

    public ServerData(String name, String ip, Type type) { this.name = name; this.ip = ip; this.type = type; }
    public static ServerData read(CompoundTag tag) {
        ServerData data = new ServerData(tag.getStringOr("name", ""), tag.getStringOr("ip", ""), Type.OTHER);
        // The icon keeps its Base64 text in this stub, while the game's ServerData decodes it to
        // bytes.
        data.icon = tag.getString("icon").orElse(null);
        data.acceptTextures = tag.getBoolean("acceptTextures").orElse(null);
        return data;
    }
}
