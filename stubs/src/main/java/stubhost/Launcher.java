// Stand-in for the host (NeoForge's loader and a dedicated server console): starts the mod, then runs console lines.
package stubhost;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * java -cp MOD:STUBS:DEPS stubhost.Launcher [worldFolder]
 * Properties: stubhost.mod (mod class folder or jar; default: the classpath entry holding
 * remoteoutput/RemoteOutputtingMachineMod.class), stubhost.world (default ./run/world), stubhost.dist
 * (server | client, default server), stubhost.player (default Player), stubhost.cobblemon (Cobblemon
 * version, default 1.6.1), stubhost.echo (print each input line back, for piped sessions).
 * Console lines are commands run as the player (permission 4); lines starting with '!' are what the
 * player or the host does: !use [block], !click id, !send Payload args..., !pc, !quit. A CompoundTag
 * argument of !send is {} (empty) or the path of a gzip NBT file.
 */
public final class Launcher {
    private static final String MOD_CLASS = "remoteoutput/RemoteOutputtingMachineMod.class";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private final ClassLoader loader = Launcher.class.getClassLoader();
    private final List<String> classNames = new ArrayList<>();
    private final List<String> annotated = new ArrayList<>();
    private final List<Class<?>> modClasses = new ArrayList<>();
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private int seenSent;
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        // Quiet start-up: the bus logs through log4j-api (no backend here); netty need not warn about Unsafe.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (System.getProperty("io.netty.noUnsafe") == null) System.setProperty("io.netty.noUnsafe", "true");
        new Launcher().run(args);
    }

    private void run(String[] args) throws Exception {
        Dist dist = "client".equalsIgnoreCase(System.getProperty("stubhost.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;
        Path world = Path.of(args.length > 0 ? args[0] : System.getProperty("stubhost.world", "run/world")).toAbsolutePath();
        FMLPaths.GAMEDIR.set(world.getParent());
        // These versions are fixed, whereas the real loader reads each from its mod file; only
        // cobblemon's can be set, by stubhost.cobblemon.
        ModList.get().addMod("minecraft", "1.21.1");
        ModList.get().addMod("neoforge", "21.1.0");
        ModList.get().addMod("cobblemon", System.getProperty("stubhost.cobblemon", "1.6.1"));

        Path root = modRoot();
        scan(root);
        say("mod classes: " + root + " (" + classNames.size() + " classes), dist " + dist);
        for (String name : annotated) {
            Class<?> c = Class.forName(name, false, loader);
            if (c.isAnnotationPresent(Mod.class)) construct(c, dist);
        }
        for (String name : annotated) {
            Class<?> c = Class.forName(name, false, loader);
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null) subscribe(c, s, dist);
        }
        fillRegistries();
        for (IEventBus bus : modBuses.values()) bus.post(new RegisterPayloadHandlersEvent());
        say(PayloadRegistrar.REGISTERED.size() + " payload types registered");
        if (dist.isClient()) for (IEventBus bus : modBuses.values()) bus.post(new RegisterMenuScreensEvent());

        // The server and its world: one player, whose Cobblemon stores and the level data live in the world folder.
        server = new MinecraftServer(world.getParent(), world, world.getFileName().toString(), 0L, !dist.isClient());
        String name = System.getProperty("stubhost.player", "Player");
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (dist.isClient()) server.setSingleplayerProfile(profile);
        PokemonStoreManager.setSaveRoot(world.resolve("pokemon"));
        player = new ServerPlayer(server, server.overworld(), profile);
        if (dist.isClient()) {
            // The owner's client in the same process: its player, level and connection.
            Minecraft mc = Minecraft.getInstance();
            mc.level = new ClientLevel(server.registryAccess());
            mc.player = new LocalPlayer(mc.level, profile);
            mc.connection = new ClientPacketListener();
        }
        player.setPos(0.5, 64, 0.5);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        say("world " + world + ", player " + name + " (" + profile.getId() + ")");
        say("ready: type a command, or !use [block], !click <id>, !send <Payload> <args...>, !pc, !quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.getProperty("stubhost.echo") != null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("/")) line = line.substring(1).trim();
            if (line.isEmpty()) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("!quit")) break;
            try {
                if (line.startsWith("!")) host(line.substring(1));
                else command(line);
            } catch (Throwable t) {
                System.out.println("Error: " + t);
                t.printStackTrace();
            } finally {
                showSent();
                // Saving after every line differs from the host, which saves on its autosave
                // interval and at shutdown, so the world folder reflects each step.
                save();
            }
        }
        stop();
        // System.exit runs the shutdown hook, which calls stop again; the stopped flag keeps that
        // from posting a second logout event or save.
        System.exit(0);
    }

    private static void say(String text) {
        System.out.println("[host] " + text);
    }

    /** The folder or jar of the mod's classes. */
    private Path modRoot() throws Exception {
        String given = System.getProperty("stubhost.mod");
        if (given != null) return Path.of(given).toAbsolutePath();
        URL url = loader.getResource(MOD_CLASS);
        if (url == null) throw new IllegalStateException("No " + MOD_CLASS + " on the classpath; set -Dstubhost.mod");
        String s = url.toString();
        if (s.startsWith("jar:")) return Path.of(URI.create(s.substring(4, s.indexOf("!/"))));
        return Path.of(URI.create(s.substring(0, s.length() - MOD_CLASS.length())));
    }

    /** Lists the classes; those naming @Mod or @EventBusSubscriber are kept to look at (like FML's scan, unloaded). */
    private void scan(Path root) throws IOException {
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                    if (p.toString().endsWith(".class")) note(root.relativize(p).toString(), Files.readAllBytes(p));
                }
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                    if (e.getName().endsWith(".class")) note(e.getName(), jar.getInputStream(e).readAllBytes());
                }
            }
        }
    }

    private void note(String file, byte[] bytes) {
        String name = file.replace('\\', '/').replace('/', '.').substring(0, file.length() - ".class".length());
        if (name.endsWith("module-info") || name.endsWith("package-info")) return;
        classNames.add(name);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Unlike FML's scan, which reads annotations from the class file's structure, this
        // searches the raw bytes for the descriptor text, so a class that only mentions it is also
        // kept; the two loops in run then check the real annotations.
        if (text.contains(MOD_DESC) || text.contains(SUBSCRIBER_DESC)) annotated.add(name);
    }

    /** A mod bus per mod, then the constructor whose parameters are all ones the loader supplies. */
    private void construct(Class<?> c, Dist dist) throws Exception {
        String id = c.getAnnotation(Mod.class).value();
        // Every @Mod class gets version 1.0.0, whatever its own metadata declares.
        ModList.get().addMod(id, "1.0.0");
        ModContainer container = ModList.get().getModContainerById(id).orElseThrow();
        IEventBus bus = BusBuilder.builder().build();
        modBuses.put(id, bus);
        for (Constructor<?> ctor : c.getDeclaredConstructors()) {
            Object[] values = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < types.length && values != null; i++) {
                if (types[i] == IEventBus.class) values[i] = bus;
                else if (types[i] == ModContainer.class) values[i] = container;
                else if (types[i] == Dist.class) values[i] = dist;
                else values = null;
            }
            if (values == null) continue;
            ctor.setAccessible(true);
            ctor.newInstance(values);
            modClasses.add(c);
            say("constructed mod " + id + " (" + c.getName() + ")");
            return;
        }
        throw new IllegalStateException(c + " has no constructor taking only IEventBus, ModContainer or Dist");
    }

    /** Registers the class on the bus it names, when its dists include this one and its modid is a loaded mod. */
    private void subscribe(Class<?> c, EventBusSubscriber s, Dist dist) {
        // With no modid, the bus of the first constructed mod is taken, and if none was
        // constructed this throws; FML uses the mod of the class's own file.
        String modid = s.modid().isEmpty() ? modBuses.keySet().iterator().next() : s.modid();
        if (!modBuses.containsKey(modid)) {
            say("skipped subscriber " + c.getName() + ": no mod " + modid);
            return;
        }
        if (!Arrays.asList(s.value()).contains(dist)) return;
        if (s.bus() != EventBusSubscriber.Bus.GAME) modBuses.get(modid).register(c);
        if (s.bus() != EventBusSubscriber.Bus.MOD) NeoForge.EVENT_BUS.register(c);
        say("subscribed " + c.getName() + " on the " + s.bus().name().toLowerCase(Locale.ROOT) + " bus");
    }

    /** What NeoForge's RegisterEvent does: creates each entry of the registers handed a mod bus, blocks first, then items. */
    private void fillRegistries() {
        List<DeferredRegister<?>> registers = new ArrayList<>(DeferredRegister.REGISTERED);
        registers.sort(Comparator.comparingInt(r -> r instanceof DeferredRegister.Blocks ? 0 : r instanceof DeferredRegister.Items ? 1 : 2));
        for (DeferredRegister<?> register : registers) {
            for (DeferredHolder<?, ?> holder : register.getEntries()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(register.getNamespace(), holder.getName());
                Object value = holder.get();
                String what = value.getClass().getSimpleName();
                if (value instanceof Block block) {
                    Registry.register(BuiltInRegistries.BLOCK, id, block);
                    what = "block (" + what + ")";
                } else if (value instanceof Item item) {
                    Registry.register(BuiltInRegistries.ITEM, id, item);
                    what = "item (" + what + ")";
                } else if (value instanceof CreativeModeTab tab) {
                    List<ResourceLocation> items = new ArrayList<>();
                    for (ItemStack stack : tab.getDisplayItems()) items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                    what = "creative tab, icon " + BuiltInRegistries.ITEM.getKey(tab.getIconItem().getItem()) + ", items " + items;
                }
                say("registered " + id + ": " + what);
            }
        }
    }

    private void command(String line) {
        // Every console command runs as the player at permission level 4, whatever operator status
        // the world grants.
        CommandSourceStack source = CommandSourceStack.forPlayer(player, 4);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    private void host(String line) throws Exception {
        List<String> words = words(line);
        String verb = words.isEmpty() ? "" : words.get(0);
        switch (verb) {
            case "use" -> use(words.size() > 1 ? words.get(1) : null);
            case "click" -> {
                AbstractContainerMenu menu = player.containerMenu;
                int id = (int) (long) Long.decode(words.get(1));
                // Unlike the server's button-click handling, the menu's containerId is not
                // compared, and broadcastChanges is not called after a true result.
                if (!menu.stillValid(player)) say("the open menu is no longer valid; click ignored");
                else say(menu.getClass().getSimpleName() + ".clickMenuButton(" + id + ") -> " + menu.clickMenuButton(player, id));
            }
            case "send" -> send(words.get(1), words.subList(2, words.size()));
            case "pc" -> pc();
            default -> say("unknown: !" + line + " (!use [block], !click <id>, !send <Payload> <args...>, !pc, !quit)");
        }
    }

    /** Places the mod's block next to the player and right-clicks it empty-handed. */
    private void use(String wanted) throws Exception {
        for (Class<?> c : modClasses) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || !DeferredRegister.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                if (!(f.get(null) instanceof DeferredRegister.Blocks blocks)) continue;
                for (DeferredHolder<Block, ? extends Block> holder : blocks.getEntries()) {
                    if (wanted != null && !holder.getName().equals(wanted)) continue;
                    Block block = holder.get();
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(blocks.getNamespace(), holder.getName());
                    Level level = player.level();
                    BlockPos pos = player.blockPosition().offset(1, 0, 0);
                    if (level.getBlockState(pos).getBlock() != block) level.setBlock(pos, block.defaultBlockState(), 3);
                    // What BlockState.useWithoutItem does in the host: the block's own (protected) method.
                    Method use = BlockBehaviour.class.getDeclaredMethod("useWithoutItem", BlockState.class, Level.class,
                            BlockPos.class, Player.class, BlockHitResult.class);
                    use.setAccessible(true);
                    // The block is placed directly and its useWithoutItem called, skipping what
                    // the host's interaction path does first, such as the right-click event and
                    // the reach check.
                    Object result = use.invoke(block, level.getBlockState(pos), level, pos, player, new BlockHitResult());
                    say("used " + id + " at " + pos + ": " + result + "; open menu: "
                            + (player.containerMenu == player.inventoryMenu ? "none" : player.containerMenu.getClass().getSimpleName()
                            + " #" + player.containerMenu.containerId));
                    return;
                }
            }
        }
        say("no registered block" + (wanted == null ? "" : " named " + wanted));
    }

    /** Builds the payload record from the words and hands it to the registered handler, as the server receives it. */
    private void send(String simpleName, List<String> args) throws Exception {
        Class<?> type = null;
        for (String n : classNames) {
            if (!n.endsWith("." + simpleName) && !n.endsWith("$" + simpleName)) continue;
            Class<?> c = Class.forName(n, false, loader);
            if (c.isRecord() && CustomPacketPayload.class.isAssignableFrom(c)) type = c;
        }
        if (type == null) {
            say("no payload record named " + simpleName);
            return;
        }
        RecordComponent[] parts = type.getRecordComponents();
        if (parts.length != args.size()) {
            say("usage: !send " + simpleName + " " + Arrays.toString(parts));
            return;
        }
        Object[] values = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].getType();
            values[i] = value(types[i], args.get(i));
        }
        Constructor<?> ctor = type.getDeclaredConstructor(types);
        ctor.setAccessible(true);
        CustomPacketPayload payload = (CustomPacketPayload) ctor.newInstance(values);
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.find(payload.type());
        if (r == null || !r.toServer()) {
            say(payload.type().id() + " is not registered to the server");
            return;
        }
        // A dedicated server gets it over the network, so it goes through the codec; an integrated one does not.
        if (!FMLEnvironment.dist.isClient()) payload = wire(r, payload);
        // The handler runs at once on this thread, and any work it enqueues runs inline too, not
        // on a later server tick.
        PayloadRegistrar.dispatch(payload, new DirectPayloadContext(player));
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> T wire(PayloadRegistrar.Registration<T> r, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        r.codec().encode(buf, (T) payload);
        return r.codec().decode(buf);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String s) throws IOException {
        if (type == String.class) return s;
        if (type == int.class || type == Integer.class) return (int) (long) Long.decode(s);
        if (type == long.class || type == Long.class) return Long.decode(s);
        if (type == short.class || type == Short.class) return Short.decode(s);
        if (type == byte.class || type == Byte.class) return Byte.decode(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (type == UUID.class) return UUID.fromString(s);
        if (type == ResourceLocation.class) return ResourceLocation.parse(s);
        if (type == CompoundTag.class) return s.equals("{}") ? new CompoundTag() : NbtIo.readCompressed(Path.of(s), NbtAccounter.unlimitedHeap());
        if (type.isEnum()) return Enum.valueOf((Class) type, s);
        throw new IllegalArgumentException("cannot make a " + type.getSimpleName() + " from a console word");
    }

    /** Splits on spaces; "double quotes" keep spaces inside a word. */
    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (ch == ' ' && !quoted) {
                if (word != null) out.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(ch);
            }
        }
        if (word != null) out.add(word.toString());
        return out;
    }

    private void pc() {
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        int count = 0;
        for (int b = 0; b < pc.getBoxes().size(); b++) {
            for (int s = 0; s < PCStore.SLOTS; s++) {
                Pokemon p = pc.get(new PCPosition(b, s));
                if (p == null) continue;
                count++;
                System.out.println(b + "/" + s + ": " + (p.getSpecies() == null ? "?" : p.getSpecies().getName()) + ", level "
                        + p.getLevel() + (p.getNickname() == null ? "" : ", nickname " + p.getNickname().getString()));
            }
        }
        System.out.println(count == 0 ? "The PC is empty." : count + " Pokemon in the PC.");
    }

    /**
     * What was sent since the last line. With the client side in this process (singleplayer), each payload is
     * handed to the other side's registered handler, as the in-memory connection does (no codec), until none is left.
     */
    private void showSent() {
        List<PacketDistributor.Sent> sent = PacketDistributor.SENT;
        while (true) {
            PacketDistributor.Sent s;
            synchronized (sent) {
                if (seenSent >= sent.size()) return;
                s = sent.get(seenSent++);
            }
            String text = String.valueOf(s.payload());
            say("sent to " + (s.target() == null ? "the server" : s.target() == player ? player.getGameProfile().getName()
                    : "players tracking chunk " + s.target()) + ": " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
            if (!FMLEnvironment.dist.isClient()) continue;
            PayloadRegistrar.Registration<?> r = PayloadRegistrar.find(s.payload().type());
            if (r == null) continue;
            if (s.target() == null ? r.toServer() : r.toClient()) {
                // A payload sent by a handler is appended to SENT and handled in this same loop
                // before the next console line, where a real connection delivers it on later
                // ticks.
                PayloadRegistrar.dispatch(s.payload(), new DirectPayloadContext(s.target() == null ? player : Minecraft.getInstance().player));
            }
        }
    }

    private void save() {
        Cobblemon.INSTANCE.getStorage().saveAll(server.registryAccess());
        server.overworld().getDataStorage().save();
    }

    /** The player leaves and the world is saved (once, at the end or on an interrupt). */
    private synchronized void stop() {
        if (stopped || player == null) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save();
        say("saved and stopped");
    }
}
