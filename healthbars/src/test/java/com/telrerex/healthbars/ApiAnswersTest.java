/*
 * Checks that the public API calls answer from live entity and render state. It covers effect
 * lookups on a zombie, the short-lived icon cache, routing a living render pass to the bar
 * renderer, flush counting inside a crowd frame, and reflective method lookup with null parameter
 * types. One test method drives a single client session, so each later step sees the entities,
 * effects and recorder contents left by the steps before it.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrerex.healthbars.api.CrowdBatchAccelerator;
import com.telrerex.healthbars.api.DadEffectIconApi;
import com.telrerex.healthbars.api.EffectAccelerator;
import com.telrerex.healthbars.api.EffectSyncApi;
import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.api.ShaderSafeRenderApi;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class ApiAnswersTest {
    @TempDir
    Path dir;

    @Test
    void publicCallsAnswerFromRealState() throws Exception {
        Session s = new Session(dir, Session.ALWAYS);
        StandinClient client = s.client;
        // z receives the effects below; plain never gets any, so it gives the empty case here and
        // is later the target of the routed render pass.
        client.run("spawn z minecraft:zombie 20 20 0 0 6");
        client.run("spawn plain minecraft:zombie 20 20 2 0 6");
        LivingEntity zombie = client.entity("z");
        client.run("effect z minecraft:speed 0 200");
        client.run("effect z minecraft:poison 0 200");
        MobEffectInstance poisoned = zombie.m_21124_(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft:poison")));
        MobEffectInstance fast = zombie.m_21124_(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft:speed")));
        // Both sides are turned into sets, so only which two instances come back is checked, not
        // their order.
        assertEquals(Set.of(poisoned, fast), Set.copyOf(EffectSyncApi.resolveInstances(zombie)));
        assertTrue(EffectSyncApi.resolveInstances(client.entity("plain")).isEmpty());
        List<DadEffectIconApi.Resolved> icons = DadEffectIconApi.resolveActive(zombie, true);
        // Speed was applied before poison, yet poison comes first, so the icons are sorted by key
        // rather than by the order they were applied.
        assertEquals(List.of("minecraft:poison", "minecraft:speed"), icons.stream().map(r -> r.key).toList());
        assertSame(poisoned, icons.get(0).instance);
        // The answer is kept in EffectAccelerator's icon channel for 50 ms.
        assertSame(icons, EffectAccelerator.get(zombie, EffectAccelerator.ICONS_SHOW));
        // 60 ms is past the 50 ms lifetime, so the icon channel has nothing left for this entity.
        client.run("wait 60");
        assertNull(EffectAccelerator.get(zombie, EffectAccelerator.ICONS_SHOW));

        // No shader pack: a living pass routed through the API is drawn by the bar renderer.
        s.shown();
        // Clearing first means the single batch asserted below can only come from the routed pass.
        Recorder.clear();
        ShaderSafeRenderApi.routeLivingPass(new RenderLivingEvent.Post<>(client.entity("plain"), null, 1.0F, new PoseStack(), new MultiBufferSource.BufferSource(), 15728880));
        assertEquals(1, Recorder.BATCHES.size());

        // Inside a crowd frame batch a flush is counted, not made.
        int[] flushes = {0};
        // The override counts each flush that actually reaches the buffer, so a flush that was
        // made can be told apart from one that was skipped.
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource() {
            @Override
            public void m_109911_() { flushes[0]++; }
        };
        CrowdBatchAccelerator.beginFrame();
        // This flush falls between beginFrame and endFrame, so it is only counted as skipped; the
        // one after endFrame reaches the buffer, giving one real flush and one skipped.
        CrowdBatchAccelerator.flushBuffer(buffer);
        CrowdBatchAccelerator.endFrame();
        CrowdBatchAccelerator.flushBuffer(buffer);
        assertEquals(1, flushes[0]);
        assertEquals(1, CrowdBatchAccelerator.skippedBufferFlushes());

        // Null parameter types look up the no-argument method, as an empty array does.
        assertEquals(0, RenderAccelerator.getDeclaredMethod(LivingEntity.class, "m_21223_", (Class<?>[]) null).getParameterCount());
        assertEquals(0, RenderAccelerator.getMethod(LivingEntity.class, "m_21223_", (Class<?>[]) null).getParameterCount());
    }
}
