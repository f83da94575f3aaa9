// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    public File gameDirectory = new File(".");
    // Set by tests: what getConnection / getCurrentServer / getSingleplayerServer report.
    public ClientPacketListener connection;
    public ServerData currentServer;
    public IntegratedServer singleplayerServer;
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window();

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Runs the task at once on the calling thread, where the real client queues calls from other
     * threads.
     */
    public void execute(Runnable task) { task.run(); }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public TextureManager getTextureManager() { return textureManager; }

    /**
     * Every location looks up to an empty Optional, so no resource is found.
     */
    public ResourceManager getResourceManager() { return location -> Optional.empty(); }
}
