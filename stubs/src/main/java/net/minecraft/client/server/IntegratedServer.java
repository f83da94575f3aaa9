// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {}
