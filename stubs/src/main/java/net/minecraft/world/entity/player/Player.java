// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

/** Messages to the player are kept in {@link #messages} and printed as "[name] text". */
public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public final List<String> messages = new ArrayList<>();

    protected Player() {
        this(null, new GameProfile(UUID.randomUUID(), "Player"));
    }

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println("[" + gameProfile.getName() + "] " + text);
    }

    /**
     * The overlay flag is ignored, so action-bar text lands in messages like chat.
     */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }
}
