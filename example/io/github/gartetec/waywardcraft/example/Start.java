package io.github.gartetec.waywardcraft.example;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.akosevilskilltree.AkosEvilSkillTree;
import io.github.gartetec.supernaturalcore.SupernaturalCore;
import io.github.gartetec.waywardcraft.WaywardCraft;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * The host's part, as the loader and a single-player server do it: builds the mod bus, constructs
 * NeoForge, the maker's two other mods and WaywardCraft, posts the loader's mod-bus events, starts a
 * server with its levels and logs in one player, "Player". Then each input line is that player's
 * command ("/..."), "tick N", or chat, and what the player is sent comes back as lines.
 *
 * Usage: {@code java -javaagent:AGENT[=--client] ...Start [--op] [--client] [--gameDir DIR] [--with patchouli] < lines}, where AGENT is the jar
 * of {@link MixinAgent} (the loader's part that applies the mod's mixins). Tests call {@link #boot} (once per JVM) and {@link #run}.
 */
public final class Start {
    /** The dimension file the mod copies at run time for each inner world: a template, not a level. */
    private static final ResourceLocation INNER_WORLD_TEMPLATE = ResourceLocation.fromNamespaceAndPath("waywardcraft", "inner_world");
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);
    private static Start booted;

    public final IEventBus modBus;
    public final MinecraftServer server;
    private ServerGamePacketListenerImpl connection;
    @Nullable private final Client client;

    /**
     * Boots once per JVM (the registries and buses are global) and returns that boot. Args as for
     * main: "--op" makes the player an operator (also on a later call); "--client" makes this
     * process the player's client too (only on the first call: the side can't change); "--with patchouli"
     * installs that optional mod's stand-in too (only on the first call), else the mod's fallbacks run.
     */
    public static synchronized Start boot(String... args) {
        List<String> flags = List.of(args);
        // The loader applied the mixins before any game class loaded (MixinAgent), for one side.
        if (MixinAgent.side == null || (MixinAgent.side == MixinEnvironment.Side.CLIENT) != flags.contains("--client")) {
            throw new IllegalStateException("Start this JVM with -javaagent:target/waywardcraft-1.0.0-agent.jar"
                    + (flags.contains("--client") ? "=--client" : "") + " (mixins applied: " + MixinAgent.side + ")");
        }
        // "--gameDir DIR": the game folder, as the launcher's flag (else the working directory).
        int gameDirFlag = flags.indexOf("--gameDir");
        if (booted == null && gameDirFlag >= 0) net.neoforged.fml.loading.FMLPaths.loadAbsolutePaths(Path.of(flags.get(gameDirFlag + 1)));
        int withFlag = flags.indexOf("--with");
        if (booted == null) booted = new Start(flags.contains("--op"), flags.contains("--client"), withFlag >= 0 ? flags.get(withFlag + 1) : "");
        if (flags.contains("--client") != (booted.client != null)) throw new IllegalStateException("Already booted as the other side");
        if (flags.contains("--op")) booted.server.getPlayerList().op(booted.player().getGameProfile());
        return booted;
    }

    public static void main(String[] args) throws IOException {
        Start start = boot(args);
        start.take().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            start.run(line).forEach(System.out::println);
        }
        System.out.flush();
    }

    private Start(boolean op, boolean withClient, String with) {
        // 1. The mod bus and the mods, in the loader's order; a client exists (and says so) before them.
        if (withClient) FMLEnvironment.dist = Dist.CLIENT;
        client = withClient ? new Client() : null;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new NeoForgeMod(modBus, new ModContainer("neoforge"));
        new SupernaturalCore(modBus, new ModContainer(SupernaturalCore.MOD_ID));
        new AkosEvilSkillTree(modBus, new ModContainer(AkosEvilSkillTree.MOD_ID));
        if (with.equals("patchouli")) new vazkii.patchouli.Patchouli(modBus, new ModContainer(vazkii.patchouli.Patchouli.MOD_ID));
        new WaywardCraft(modBus, new ModContainer(WaywardCraft.MOD_ID));
        // 2. The loader's mod-bus events.
        postRegistryEvents();
        postAttributeEvents();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterTicketControllersEvent());
        modBus.post(new RegisterSpawnPlacementsEvent());
        Map<ResourceKey<?>, Map<ResourceLocation, DataMapType<?, ?>>> dataMapTypes = new HashMap<>();
        modBus.post(new RegisterDataMapTypesEvent(dataMapTypes));
        modBus.post(new FMLCommonSetupEvent());
        if (client != null) client.postRegistrationEvents(modBus);
        // 3. The server (dedicated when there is no client), its commands, levels and start events,
        //    in the host's order: commands are built with the server's resources, before it starts.
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess();
        DataRegistries.load(registries);
        DataRegistries.dataMaps(registries, dataMapTypes);
        PrimaryLevelData worldData = new PrimaryLevelData("world", false, Difficulty.NORMAL, new GameRules());
        worldData.setSpawn(SPAWN, 0.0F);
        // The saves folder (made only if the mod writes something): this process's own, under the temp dir.
        LevelStorageSource.LevelStorageAccess storage = new LevelStorageSource(Path.of(System.getProperty("java.io.tmpdir"),
                "waywardcraft-saves-" + ProcessHandle.current().pid())).createAccess("world");
        server = new MinecraftServer(storage, worldData, registries, client == null);
        DataRegistries.recipes(server.getRecipeManager()); // with the server's resources: the data's crafting recipes
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Map<ResourceLocation, LevelStem> stems = Dimensions.load(registries);
        for (Map.Entry<ResourceLocation, LevelStem> e : stems.entrySet()) {
            if (e.getKey().equals(INNER_WORLD_TEMPLATE)) continue;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, e.getKey());
            ServerLevel level = new ServerLevel(server, key == Level.OVERWORLD ? worldData
                    : new DerivedLevelData(worldData, worldData.overworldData()), key, e.getValue().type(), 0L, null);
            floor(level);
            server.addLevel(level);
        }
        // The server's data: NeoForge's global loot modifiers, applied whenever a loot table rolls.
        net.neoforged.neoforge.common.loot.LootModifierManager.load(Start.class.getClassLoader());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // 4. The player joins.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        if (op) server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.moveTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5, 0.0F, 0.0F); // on the floor, as the host's spawn placement does
        logIn(player);
        if (client != null) client.receive(connection); // the client's first frame after the login
    }

    /** The client's Minecraft when this process is the player's client too, else null. */
    @Nullable
    public Minecraft minecraft() {
        return client == null ? null : client.minecraft;
    }

    /** The player as it is now (a respawn replaces the entity, not the connection). */
    public ServerPlayer player() {
        return connection.player;
    }

    /**
     * Runs one input line and returns what it printed: each message the player was sent meanwhile,
     * then (with a client) the shown screen when it changed. "relog" is the player's disconnect and rejoin. With a client, "press NAME" and
     * "click LABEL" are the player's key press and click.
     */
    public List<String> run(String line) {
        String text = line.strip();
        List<String> out = new ArrayList<>();
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player().createCommandSourceStack(), text);
        } else if (text.matches("tick \\d+")) {
            for (int i = Integer.parseInt(text.substring(5)); i > 0; i--) tick();
        } else if (text.equals("relog")) {
            relog();
        } else if (client != null && text.startsWith("press ")) {
            if (!client.press(text.substring(6), this::tick)) out.add("No key mapping " + text.substring(6));
        } else if (client != null && text.startsWith("click ")) {
            if (!client.click(text.substring(6))) out.add("No widget " + text.substring(6));
        } else if (!text.isEmpty()) {
            connection.handleChat(text);
        }
        out.addAll(take());
        return out;
    }

    /** The player disconnects and joins again: its data saved at the logout and loaded at the login, a new entity. */
    private void relog() {
        ServerPlayer old = player();
        if (client != null) client.leave();
        server.getPlayerList().remove(old);
        logIn(new ServerPlayer(server, server.overworld(), old.getGameProfile(), ClientInformation.createDefault()));
    }

    /** The login: the client joins first, then the server places the player (its saved data read back). */
    private void logIn(ServerPlayer player) {
        if (client != null) client.join(player);
        server.getPlayerList().placeNewPlayer(player);
        connection = player.connection;
    }

    /** One tick: the server's with its tick events, then the client's. */
    private void tick() {
        server.tickServer(() -> true);
        if (client != null) client.tick(connection);
    }

    /** What the player was sent since the last call, oldest first, then (with a client) the shown screen if it changed. */
    public List<String> take() {
        List<String> out = new ArrayList<>();
        for (Component message : connection.takeSystemMessages()) out.add(message.getString());
        if (client != null) {
            client.receive(connection);
            String screen = client.screenChange();
            if (screen != null) out.add(screen);
        }
        return out;
    }

    /**
     * One RegisterEvent per built-in registry: first in vanilla's order (sounds, fluids, effects,
     * data components and blocks before items), then the rest as they were created.
     */
    private void postRegistryEvents() {
        // The vanilla content that registers itself, as Minecraft's bootstrap does before the loader.
        Objects.requireNonNull(SoundEvents.AMETHYST_BLOCK_CHIME);
        Objects.requireNonNull(Fluids.EMPTY);
        Objects.requireNonNull(MobEffects.MOVEMENT_SLOWDOWN);
        Objects.requireNonNull(DataComponents.CUSTOM_DATA);
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(EntityType.PLAYER);
        Objects.requireNonNull(Items.AIR);
        Objects.requireNonNull(Potions.WATER);
        Objects.requireNonNull(ParticleTypes.ASH);
        Objects.requireNonNull(Attributes.ARMOR);
        Objects.requireNonNull(net.minecraft.world.entity.npc.VillagerProfession.NONE);
        Objects.requireNonNull(net.minecraft.world.entity.ai.village.poi.PoiTypes.LIBRARIAN);
        Set<ResourceLocation> order = new LinkedHashSet<>();
        for (ResourceKey<?> key : List.of(Registries.SOUND_EVENT, Registries.FLUID, Registries.MOB_EFFECT,
                Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM, Registries.POTION,
                Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.ATTRIBUTE,
                Registries.VILLAGER_PROFESSION, Registries.STRUCTURE_TYPE, Registries.STRUCTURE_PIECE, Registries.CREATIVE_MODE_TAB)) {
            order.add(key.location());
        }
        order.retainAll(BuiltInRegistries.REGISTRY.keySet());
        order.addAll(BuiltInRegistries.REGISTRY.keySet());
        for (ResourceLocation id : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) ((MappedRegistry<?>) registry).freeze();
    }

    /** Attribute sets: the mods' new types, then every living type's set as the mods modify it. */
    @SuppressWarnings("unchecked")
    private void postAttributeEvents() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(created));
        created.forEach(DefaultAttributes::put);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> modified = new LinkedHashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Vanilla's living types are those with a default attribute set; a mod's are the ones it created.
            boolean vanillaLiving = EntityType.getKey(type).getNamespace().equals("minecraft")
                    && DefaultAttributes.hasSupplier(type);
            if (vanillaLiving || created.containsKey(type)) {
                EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
                modified.put(living, new AttributeSupplier.Builder(DefaultAttributes.getSupplier(living)));
            }
        }
        modBus.post(new EntityAttributeModificationEvent(modified));
        modified.forEach((type, builder) -> DefaultAttributes.put(type, builder.build()));
    }

    /**
     * The host's world generation here: a stone floor under the spawn, wide enough (96x96) that what
     * spawns around a player there (the mod's realm folk come 20 to 40 blocks off) stands on it.
     */
    private static void floor(ServerLevel level) {
        for (int x = -48; x < 48; x++) {
            for (int z = -48; z < 48; z++) {
                level.setBlock(new BlockPos(SPAWN.getX() + x, SPAWN.getY() - 1, SPAWN.getZ() + z),
                        Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
