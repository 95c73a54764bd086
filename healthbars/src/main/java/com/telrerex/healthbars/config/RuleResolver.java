/*
 * Turns the raw override strings from RuleConfig into parsed rules and answers, per entity type,
 * which override applies. Loading or reloading the rule spec calls reload. It parses the namespace
 * list and then the entity list into fresh maps, publishes immutable copies through volatile
 * fields and empties the per-type cache. resolve then computes each type's rule once, layering the
 * exact-id rule over the namespace rule, and keeps it until the next reload.
 */
package com.telrerex.healthbars.config;

import com.telrerex.healthbars.DADHealthBars;
import com.telrerex.healthbars.config.HealthBarEnums.ColorTheme;
import com.telrerex.healthbars.config.HealthBarEnums.HpTextMode;
import com.telrerex.healthbars.config.HealthBarEnums.VisibilityMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dadhealthbars", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RuleResolver {
    private static volatile Map<String, RuleOverride> namespaces = Map.of();
    private static volatile Map<ResourceLocation, RuleOverride> entities = Map.of();
    /**
     * Holds results from resolveUncached, each tied to the maps that were current when it was
     * computed, which is why reload clears it.
     */
    private static final Map<EntityType<?>, RuleOverride> CACHE = new ConcurrentHashMap<>();

    private RuleResolver() {
    }

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // The mod bus sends these events for every config of the mod, so only events for
        // RuleConfig.SPEC start a parse.
        if (event.getConfig().getSpec() == RuleConfig.SPEC) reload();
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == RuleConfig.SPEC) reload();
    }

    /**
     * synchronized keeps two reloads from interleaving their publish and clear steps.
     */
    public static synchronized void reload() {
        Map<String, RuleOverride> namespaceRules = new HashMap<>();
        Map<ResourceLocation, RuleOverride> entityRules = new HashMap<>();

        // Namespace-list entries are parsed before entity-list entries, so a 'mod:*' entry in the
        // entity list merges over a rule for the same namespace from the first list.
        for (String entry : RuleConfig.NAMESPACE_OVERRIDES.get()) {
            parse(entry, true, namespaceRules, entityRules);
        }
        for (String entry : RuleConfig.ENTITY_OVERRIDES.get()) {
            parse(entry, false, namespaceRules, entityRules);
        }

        namespaces = Map.copyOf(namespaceRules);
        entities = Map.copyOf(entityRules);
        CACHE.clear();
        DADHealthBars.LOGGER.info(
                "Loaded {} namespace and {} entity health-bar overrides",
                namespaces.size(), entities.size()
        );
    }

    public static RuleOverride resolve(EntityType<?> type) {
        return CACHE.computeIfAbsent(type, RuleResolver::resolveUncached);
    }

    /**
     * Types with no registry key all share the id minecraft:unknown and so get whatever rules
     * match that id.
     */
    public static ResourceLocation entityId(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return id == null ? new ResourceLocation("minecraft", "unknown") : id;
    }

    private static RuleOverride resolveUncached(EntityType<?> type) {
        ResourceLocation id = entityId(type);
        // Starts from the namespaces entry keyed by id.m_135827_(), or EMPTY, then merges the
        // exact-id rule on top so that its non-null fields win.
        RuleOverride result = namespaces.getOrDefault(id.m_135827_(), RuleOverride.EMPTY);
        return result.merge(entities.get(id));
    }

    private static void parse(
            String raw,
            boolean namespaceOnly,
            Map<String, RuleOverride> namespaceRules,
            Map<ResourceLocation, RuleOverride> entityRules
    ) {
        if (raw == null || raw.isBlank()) return;

        String[] parts = raw.split(";");
        // An entry of only semicolons splits into no parts and is read as one with an empty target.
        String target = parts.length == 0 ? "" : parts[0].trim().toLowerCase(Locale.ROOT);
        // "namespace:*" targets a whole mod, even in the entity list
        if (target.endsWith(":*")) {
            // For example, 'examplemod:*;theme=OCEAN' becomes target 'examplemod' and is stored as
            // a namespace rule.
            target = target.substring(0, target.length() - 2);
            namespaceOnly = true;
        }

        RuleOverride rule = RuleOverride.EMPTY;
        try {
            // Split with limit 2 keeps any further '=' inside the value, and a part with no '='
            // aborts the whole entry.
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                if (pair.length != 2) throw new IllegalArgumentException("missing '=' in '" + parts[i] + "'");
                String key = pair[0].trim().toLowerCase(Locale.ROOT);
                // Keys are lowercased and values uppercased, so 'Visibility=on_hit' matches
                // ON_HIT, while numbers such as '1.5' parse as before.
                String value = pair[1].trim().toUpperCase(Locale.ROOT);
                rule = apply(rule, key, value);
            }

            if (namespaceOnly) {
                if (target.isEmpty() || target.indexOf(':') >= 0) {
                    throw new IllegalArgumentException("invalid namespace '" + target + "'");
                }
                // Map.merge passes the earlier rule first, so a repeated target keeps earlier
                // values unless the later entry sets them.
                namespaceRules.merge(target, rule, RuleOverride::merge);
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(target);
                if (id == null) throw new IllegalArgumentException("invalid entity id '" + target + "'");
                entityRules.merge(id, rule, RuleOverride::merge);
            }
        } catch (RuntimeException ex) {
            // Catches IllegalArgumentException from bad keys, enum names or targets, and
            // NumberFormatException from parseFloat. It drops the entire entry, including pairs
            // that parsed before the error.
            DADHealthBars.LOGGER.warn("Ignoring invalid health-bar rule '{}': {}", raw, ex.getMessage());
        }
    }

    private static RuleOverride apply(RuleOverride old, String key, String value) {
        return switch (key) {
            case "visibility" -> old.merge(new RuleOverride(VisibilityMode.valueOf(value), null, null, null, null));
            case "theme" -> old.merge(new RuleOverride(null, ColorTheme.valueOf(value), null, null, null));
            case "text" -> old.merge(new RuleOverride(null, null, HpTextMode.valueOf(value), null, null));
            // These are the same bounds as the client config's scale and verticalOffset, so
            // 'scale=5' stores 3.0 and 'offset=-4' stores -3.0.
            case "scale" -> old.merge(new RuleOverride(null, null, null, clamp(Float.parseFloat(value), 0.4F, 3.0F), null));
            case "offset" -> old.merge(new RuleOverride(null, null, null, null, clamp(Float.parseFloat(value), -3.0F, 6.0F)));
            // accepted but ignored keys
            case "style", "frame" -> old;
            default -> throw new IllegalArgumentException("unknown key '" + key + "'");
        };
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
