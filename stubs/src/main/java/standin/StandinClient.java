// Stand-in client: plays the host's part for the mod. It loads the mod through the stand-in Host, keeps a
// small world (level, local player, camera at the origin looking along +Z, crosshair hit result), runs
// frames that post the render events the mod listens to, prints what was drawn, and takes script lines.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import examplemod.Golem;
import examplemod.GolemRenderer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class StandinClient {
    private static final long TICK_MS = 50L;

    public final Host host;
    public final Minecraft minecraft = Minecraft.m_91087_();
    public final Map<String, LivingEntity> named = new LinkedHashMap<>();
    public final List<LivingEntity> noRenderEvent = new ArrayList<>();
    public CommandSourceStack lastCommandSource;
    private long lastTickMs = System.currentTimeMillis();
    private int frames;
    private double mouseX, mouseY;
    private boolean quiet;

    public StandinClient(Path gameDir) throws Exception {
        // The game's bootstrap: the vanilla effects register themselves in ForgeRegistries.MOB_EFFECTS.
        Class.forName("net.minecraft.world.effect.MobEffects");
        host = new Host(gameDir);
        ClientLevel level = new ClientLevel();
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = new LocalPlayer(cast(type("minecraft:player", 0.6F, 1.8F)), level);
        level.entities.add(minecraft.f_91074_);
        // Looking at nothing is kept as null here, whereas the game's per-frame pick stores a miss
        // result.
        minecraft.f_91077_ = null;
        type("minecraft:wither", 0.9F, 3.5F, WitherBoss::new);
        type("minecraft:ender_dragon", 16.0F, 8.0F, EnderDragon::new);
        minecraft.getEntityRenderDispatcher().register(type("examplemod:golem", 1.4F, 2.0F, Golem::new), new GolemRenderer());
        host.load();
        lastTickMs = System.currentTimeMillis();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> cast(EntityType<?> type) { return (EntityType<T>) type; }

    /** The registered type for an id, registered with the given size on first use. */
    public static EntityType<?> type(String id, float width, float height) {
        return type(id, width, height, null);
    }

    /** The same, for a type whose entities are made by the factory (their own class) rather than as a Mob. */
    public static <T extends Entity> EntityType<?> type(String id, float width, float height, EntityType.Factory<T> factory) {
        ResourceLocation key = new ResourceLocation(id);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) {
            type = new EntityType<>(width, height, factory);
            ForgeRegistries.ENTITY_TYPES.register(key, type);
        }
        return type;
    }

    public void setQuiet(boolean quiet) { this.quiet = quiet; }

    public LivingEntity entity(String name) {
        LivingEntity entity = named.get(name);
        if (entity == null) throw new IllegalArgumentException("no entity named " + name);
        return entity;
    }

    /** Runs one script line; returns false on quit. */
    public boolean run(String line) throws Exception {
        host.checkConfigs();
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "quit", "exit" -> { return false; }
            case "spawn" -> spawn(w);
            case "hurt" -> entity(w[1]).hurt(Float.parseFloat(w[2]));
            case "heal" -> entity(w[1]).m_5634_(Float.parseFloat(w[2]));
            // Health is set straight to 0, whereas the game's kill damages the entity so that its
            // death handling runs.
            case "kill" -> entity(w[1]).m_21153_(0.0F);
            case "bossbar" -> bossBar(w);
            case "camera" -> minecraft.f_91066_.cameraType = switch (w[1]) {
                case "back" -> CameraType.THIRD_PERSON_BACK;
                case "front" -> CameraType.THIRD_PERSON_FRONT;
                case "first" -> CameraType.FIRST_PERSON;
                default -> throw new IllegalArgumentException("camera first|back|front");
            };
            case "look" -> minecraft.f_91077_ = w[1].equals("nothing") ? null : new EntityHitResult(entity(w[1]));
            case "wait" -> { Thread.sleep(Long.parseLong(w[1])); tick(); }
            case "shaders" -> IrisApi.getInstance().shaderPackInUse = w[1].equals("on");
            case "effect" -> effect(w);
            case "swirl" -> entity(w[1]).m_20088_().m_135381_(LivingEntity.f_20962_, Integer.parseInt(w[2], 16));
            case "cleareffects" -> entity(w[1]).removeAllEffects();
            case "fire" -> entity(w[1]).onFire = w[2].equals("on");
            case "absorption" -> entity(w[1]).f_20955_ = Float.parseFloat(w[2]);
            case "freeze" -> entity(w[1]).frozenTicks = Integer.parseInt(w[2]);
            case "armor" -> entity(w[1]).armor = Integer.parseInt(w[2]);
            case "aggressive" -> ((Mob) entity(w[1])).aggressive = w[2].equals("on");
            case "target" -> ((Mob) entity(w[1])).target = w[2].equals("none") ? null : entity(w[2]);
            case "frame" -> {
                int count = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < count; i++) frame();
            }
            case "config" -> openConfig(w[1]);
            case "click" -> { mouseX = Double.parseDouble(w[1]); mouseY = Double.parseDouble(w[2]); screen().m_6375_(mouseX, mouseY, 0); }
            case "drag" -> {
                double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
                screen().m_7979_(x, y, 0, x - mouseX, y - mouseY);
                mouseX = x; mouseY = y;
            }
            case "release" -> screen().m_6348_(mouseX, mouseY, 0);
            case "scroll" -> screen().m_6050_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "type" -> { for (char c : line.substring(4).trim().toCharArray()) screen().m_5534_(c, 0); }
            case "key" -> screen().m_7933_(Integer.parseInt(w[1]), 0, w.length > 2 ? Integer.parseInt(w[2]) : 0);
            case "render" -> {
                Recorder.clear();
                Recorder.phase = "screen";
                screen().m_88315_(new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_()), (int) mouseX, (int) mouseY, 1.0F);
                Recorder.phase = "";
                if (!quiet) for (String text : Recorder.texts()) System.out.println("  " + text);
            }
            case "close" -> screen().m_7379_();
            default -> System.out.println("Unknown word: " + w[0]);
        }
        return true;
    }

    /** spawn NAME TYPE HEALTH MAX X Y Z [player] [invisible] [named=Custom_Name] [norender] [w=W] [h=H] */
    private void spawn(String[] w) {
        float health = Float.parseFloat(w[3]);
        float max = Float.parseFloat(w[4]);
        boolean player = false;
        float width = 0.6F;
        float height = 1.95F;
        String customName = null;
        boolean invisible = false;
        boolean noEvent = false;
        for (int i = 8; i < w.length; i++) {
            String flag = w[i];
            if (flag.equals("player")) { player = true; height = 1.8F; }
            else if (flag.equals("invisible")) invisible = true;
            else if (flag.equals("norender")) noEvent = true;
            else if (flag.startsWith("named=")) customName = flag.substring(6).replace('_', ' ');
            else if (flag.startsWith("w=")) width = Float.parseFloat(flag.substring(2));
            else if (flag.startsWith("h=")) height = Float.parseFloat(flag.substring(2));
        }
        EntityType<?> type = type(w[2], width, height);
        ClientLevel level = minecraft.f_91073_;
        LivingEntity entity = player ? new Player(cast(type), level, health, max)
            : type.create(level, health, max) instanceof LivingEntity made ? made : new Mob(cast(type), level, health, max);
        entity.setPos(Double.parseDouble(w[5]), Double.parseDouble(w[6]), Double.parseDouble(w[7]));
        entity.invisible = invisible;
        if (customName != null) {
            entity.customName = Component.m_237113_(customName);
            entity.customNameVisible = true;
        }
        if (noEvent) noRenderEvent.add(entity);
        level.entities.add(entity);
        named.put(w[1], entity);
    }

    /** The Mods list's "Config" button: asks the host for the mod's config-screen factory and opens its screen. */
    public void openConfig(String modId) {
        var context = host.mods().get(modId);
        Object factory = context == null ? null : context.getExtension(ConfigScreenHandler.ConfigScreenFactory.class);
        if (!(factory instanceof ConfigScreenHandler.ConfigScreenFactory f)) throw new IllegalArgumentException("no config screen for " + modId);
        minecraft.m_91152_(f.screenFunction().apply(minecraft, minecraft.f_91080_));
    }

    private Screen screen() {
        if (minecraft.f_91080_ == null) throw new IllegalStateException("no screen is open");
        return minecraft.f_91080_;
    }

    /** bossbar show NAME (`_` for spaces) | bossbar clear: the events the GUI's boss-bar overlay holds. */
    private void bossBar(String[] w) {
        Map<UUID, LerpingBossEvent> events = minecraft.f_91065_.f_93009_.f_93699_;
        if (w[1].equals("clear")) {
            events.clear();
        } else if (w[1].equals("show")) {
            events.put(UUID.randomUUID(), new LerpingBossEvent(Component.m_237113_(w[2].replace('_', ' '))));
        }
    }

    /** effect NAME EFFECT_ID AMPLIFIER TICKS [ambient] [noicon]; TICKS -1 is infinite */
    private void effect(String[] w) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(w[2]));
        if (effect == null) throw new IllegalArgumentException("no effect " + w[2]);
        List<String> flags = List.of(w).subList(5, w.length);
        entity(w[1]).addEffect(new MobEffectInstance(effect, Integer.parseInt(w[4]), Integer.parseInt(w[3]), flags.contains("ambient"), !flags.contains("noicon")));
    }

    /** Runs a typed client command through the dispatcher the mod registered on. */
    public void command(String input) {
        lastCommandSource = new CommandSourceStack();
        try {
            host.dispatcher.execute(input, lastCommandSource);
        } catch (CommandSyntaxException e) {
            lastCommandSource.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** Game ticks for the time that passed: hurt time counts down, the dead are removed after 20 ticks. */
    private void tick() {
        long now = System.currentTimeMillis();
        // Each elapsed 50 ms becomes one tick with no upper bound, whereas the game runs at most
        // ten catch-up ticks per frame.
        while (now - lastTickMs >= TICK_MS) {
            lastTickMs += TICK_MS;
            for (Entity entity : new ArrayList<>(minecraft.f_91073_.entities)) {
                entity.tick();
                if (entity instanceof LivingEntity living && living.m_21223_() <= 0.0F && ++living.deathTime >= 20) {
                    living.removed = true;
                    minecraft.f_91073_.entities.remove(living);
                    if (minecraft.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() == living) minecraft.f_91077_ = null;
                }
            }
        }
    }

    /** One frame: entity render events, the level stages, the GUI; then what was drawn is printed. */
    public void frame() {
        host.checkConfigs();
        tick();
        Recorder.clear();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        var buffers = minecraft.m_91269_().m_110104_();
        for (Entity entity : new ArrayList<>(minecraft.f_91073_.entities)) {
            if (!(entity instanceof LivingEntity living) || noRenderEvent.contains(living)) continue;
            // The local player is rendered only by a third-person camera, which sees it 4 blocks ahead.
            boolean self = living == minecraft.f_91074_;
            if (self && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            // The 4-block offset is along +Z for the front and back views alike, whereas the
            // game's front view turns the camera round to face the player.
            double dx = living.m_20185_() - eye.f_82479_, dy = living.m_20186_() - eye.f_82480_, dz = living.m_20189_() - eye.f_82481_ + (self ? 4.0 : 0.0);
            var look = camera.m_253058_();
            // Only entities behind the camera plane are skipped, whereas the game culls against
            // the view frustum and the render distance.
            if (dx * look.x() + dy * look.y() + dz * look.z() <= 0.0) continue;
            PoseStack pose = new PoseStack();
            pose.m_85837_(dx, dy, dz);
            Recorder.phase = "entity " + nameOf(living);
            // The light is always the full-bright packed value and the renderer is null, whereas
            // the game passes the entity's renderer and the light at its position.
            host.post(new RenderLivingEvent.Post<>(living, null, 1.0F, pose, buffers, 15728640));
        }
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            Recorder.phase = String.valueOf(stage);
            host.post(new RenderLevelStageEvent(stage, new PoseStack(), 1.0F, camera));
        }
        Recorder.phase = "gui";
        GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
        // Posted without the GuiGraphics, window or partial tick that Forge's RenderGuiEvent
        // carries.
        host.post(new RenderGuiEvent.Post());
        if (minecraft.f_91080_ != null) {
            Recorder.phase = "screen";
            minecraft.f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, 1.0F);
        }
        Recorder.phase = "";
        frames++;
        if (!quiet) System.out.print("frame " + frames + ":\n" + Recorder.summary());
    }

    public String nameOf(LivingEntity entity) {
        for (Map.Entry<String, LivingEntity> e : named.entrySet()) if (e.getValue() == entity) return e.getKey();
        return entity == minecraft.f_91074_ ? "player" : String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
    }

    public static void main(String[] args) throws Exception {
        StandinClient client = new StandinClient(Paths.get("").toAbsolutePath());
        BufferedReader in = args.length > 0
            ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (in) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank() && !line.trim().startsWith("#")) System.out.println("> " + line.trim());
                try {
                    if (!client.run(line)) break;
                } catch (RuntimeException | IOException e) {
                    System.out.println("Error: " + e);
                }
            }
        }
    }
}
