/*
 * Forge client event subscriber that wires rendering events into the health bar pipeline and
 * registers the dadhealthbars client command. Living-entity renders go to FallbackEntityBars.mark
 * and then HealthBarRenderManager.capture. Level render stages call ShaderRenderGuard,
 * FallbackEntityBars.scan and HealthBarRenderManager.flush in that order, and the post-GUI render
 * hands off to ShaderRenderGuard again. The command has toggle, reload and inspect branches.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;
import com.telrerex.healthbars.config.RuleResolver;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dadhealthbars", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {}

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        // mark is called before capture for the same entity.
        FallbackEntityBars.mark(event.getEntity());
        HealthBarRenderManager.capture(event);
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // Builds a "dadhealthbars" root with three branches; each branch returns 1 when it has
        // handled the command.
        dispatcher.register(Commands.m_82127_("dadhealthbars")
            .then(Commands.m_82127_("toggle").executes(context -> {
                // Flips the session flag and reports the new state in green when enabled and red
                // when disabled.
                boolean enabled = ClientRuntime.toggle();
                context.getSource().m_288197_(() -> Component.m_237113_("DAD Health Bars: " + (enabled ? "enabled" : "disabled"))
                    .m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.RED), false);
                return 1;
            }))
            .then(Commands.m_82127_("reload").executes(context -> {
                // Rules are reloaded before ClientRuntime.clear drops the per-entity animation
                // states and resets the tracked level.
                RuleResolver.reload();
                ClientRuntime.clear();
                context.getSource().m_288197_(() -> Component.m_237113_("DAD Health Bars rules and render cache refreshed.").m_130940_(ChatFormatting.GREEN), false);
                return 1;
            }))
            .then(Commands.m_82127_("inspect").executes(context -> inspect(context.getSource())))
        );
    }

    private static int inspect(CommandSourceStack source) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Requires the field read from the client to be an EntityHitResult whose entity is a
        // LivingEntity; otherwise the command sends an error and returns 0.
        if (!(minecraft.f_91077_ instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof LivingEntity living)) {
            source.m_81352_(Component.m_237113_("Look directly at a living entity first."));
            return 0;
        }
        BarOptions options = BarOptions.resolve(living);
        String id = RuleResolver.entityId(living.m_6095_()).toString();
        // HP is always formatted as current/max with the configured number format, whatever text
        // mode the resolved options hold.
        String hp = HealthFormatter.format(HealthBarEnums.HpTextMode.CURRENT_MAX, ClientConfig.NUMBER_FORMAT.get(), living.m_21223_(), living.m_21233_());
        source.m_288197_(() -> Component.m_237113_(id).m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_(" | HP " + hp).m_130940_(ChatFormatting.WHITE)), false);
        source.m_288197_(() -> Component.m_237113_("visibility=" + options.visibility() + ", theme=" + options.theme() + ", text=" + options.text() + ", scale=" + options.scale() + ", offset=" + options.offset())
            .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs ShaderRenderGuard first, then the fallback scan, and flushes the render manager
        // last.
        ShaderRenderGuard.captureAndSkipWorld(event);
        FallbackEntityBars.scan(event);
        HealthBarRenderManager.flush(event);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        ShaderRenderGuard.renderPostShader(event);
    }
}
