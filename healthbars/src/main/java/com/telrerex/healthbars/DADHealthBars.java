/*
 * Registers two client-side configuration specs, each saved to its own file named after MOD_ID,
 * and supplies the factory that opens the health bar settings screen from the mod list.
 */
package com.telrerex.healthbars;

import com.telrerex.healthbars.client.gui.HealthBarSettingsScreen;
import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.RuleConfig;
import com.mojang.logging.LogUtils;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(DADHealthBars.MOD_ID)
public final class DADHealthBars {
	public static final String MOD_ID = "dadhealthbars";
	public static final Logger LOGGER = LogUtils.getLogger();

	public DADHealthBars(FMLJavaModLoadingContext context) {
		context.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, MOD_ID + "-client.toml");
		context.registerConfig(ModConfig.Type.CLIENT, RuleConfig.SPEC, MOD_ID + "-rules.toml");
		// The factory ignores both the minecraft and parent arguments, so the settings screen is
		// built without a reference to the screen it was opened from.
		context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new HealthBarSettingsScreen()));
	}
}
