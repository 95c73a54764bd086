/*
 * Shows a tabbed settings panel for the health bar client config, with edits going into a draft
 * copy rather than the config itself. The constructor builds one Option per setting and seeds the
 * draft from the live values. m_7856_ computes the layout fields that rendering and every mouse
 * handler read, so it must run before either. Clicks, drags, wheel and key input change the draft
 * through put, which recomputes the dirty flag. Only save writes changed draft values back into
 * the ForgeConfigSpec values and saves the spec; the reset dialog just loads factory defaults into
 * the draft.
 */
package com.telrerex.healthbars.client.gui;

import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/** Compact, validated settings screen without external screen dependencies. */
public final class HealthBarSettingsScreen extends Screen {
    /**
     * ARGB panel colours; the 0xff top byte makes each fully opaque.
     */
    private static final int BG = 0xff08090b, PANEL = 0xff101214, SIDE = 0xff0b0d10;
    private static final int LINE = 0xff252a2d, TEXT = 0xffe5e8ea, MUTED = 0xff98a3a6;
    private static final int GREEN = 0xff8dc8a8, HOVER = 0xff202527, ACTIVE = 0xff1c2924;
    /**
     * Row height bounds; 31 is also the height that row content is centred within, via (rowH - 31)
     * / 2.
     */
    private static final int MIN_ROW = 31, MAX_ROW = 64;
    /**
     * Tab keys in Option.tab order: an option's tab number indexes this array for both the sidebar
     * label and the header.
     */
    private static final String[] TABS = {"general", "appearance", "animations", "colors", "advanced"};
    /**
     * Declaration order sets the row order and also the numeric part of each option's translation
     * key.
     */
    private final List<Option> options = new ArrayList<>();
    /**
     * Holds every pending value keyed by its Option, until save copies changed entries into the
     * config or defaults overwrites them all.
     */
    private final Map<Option, Object> draft = new LinkedHashMap<>();
    /**
     * scroll is the index, within the current tab's option list, of the first visible row.
     */
    private int tab, scroll;
    /**
     * Layout values, all set in m_7856_ and zero until it runs.
     */
    private int x, y, w, h, sidebar, preview, rows, rowH, footerH;
    /**
     * dragging is set when a slider is pressed and cleared on release; editing is the option whose
     * text is held in editBuffer.
     */
    private Option dragging, editing;
    private String editBuffer = "";
    /**
     * While true, the next typed character or deletion replaces the whole pre-filled buffer
     * instead of extending it.
     */
    private boolean replaceEdit;
    /**
     * invalid turns the footer help red, dirty switches the save label, and confirmReset makes the
     * reset dialog take all input.
     */
    private boolean invalid, dirty, confirmReset;

    public HealthBarSettingsScreen() {
        super(Component.m_237113_("Health Bars"));
        defineOptions();
        // Seeding from the live values means the screen opens with no difference, so dirty starts
        // false.
        for (Option option : options) draft.put(option, option.setting.get());
    }

    private void add(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?>
            setting, Object def, char kind, double min, double max, double step) {
        // def is boxed by the calling helper's parameter type: integer gives Integer, num gives
        // Double and bool gives Boolean. These match what dragSlider and finishEdit later store,
        // which matters because updateDirty compares with equals.
        options.add(new Option(tab, label, desc, setting, def, kind, min, max, step));
    }
    private void bool(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?> setting, boolean def) {
        add(tab, label, desc, setting, def, 'B', 0, 1, 1);
    }
    private void num(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?> setting, double def, double min, double max, double step) {
        add(tab, label, desc, setting, def, 'D', min, max, step);
    }
    private void integer(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?> setting, int def, int min, int max, int step) {
        add(tab, label, desc, setting, def, 'I', min, max, step);
    }
    private void en(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?> setting, Enum<?> def) {
        // Enum and colour options keep zero for min, max and step, since neither slider nor
        // numeric validation applies to them.
        add(tab, label, desc, setting, def, 'E', 0, 0, 0);
    }
    private void color(int tab, String label, String desc, ForgeConfigSpec.ConfigValue<?> setting, String def) {
        add(tab, label, desc, setting, def, 'C', 0, 0, 0);
    }

    /**
     * The first argument must be a valid index into TABS. Labels double as lookup keys for search
     * in the preview, so renaming one used there makes search return null. The on-screen label and
     * help come from translation keys by list position instead.
     */
    private void defineOptions() {
        // General
        bool(0, "Exibir barras", "Ativa ou desativa todas as barras de vida.", ClientConfig.ENABLED, true);
        num(0, "Distância maxima", "Alcance de exibição das barras no mundo, em blocos.", ClientConfig.MAX_DISTANCE, 32, 4, 256, 1);
        num(0, "Distância do fade", "Distância usada na transição suave de opacidade.", ClientConfig.FADE_LENGTH, 8, 0, 128, 1);
        num(0, "Alcance sob a mira", "Distância limite do mob que está sendo mirado.", ClientConfig.TARGETED_MAX_DISTANCE, 32, 4, 256, 1);
        bool(0, "Iluminação completa", "Mantem as barras visiveis mesmo em lugares escuros.", ClientConfig.FULL_BRIGHT, true);
        // Appearance
        en(1, "Tema de cor", "Selecione um tema predefinido ou use cores personalizadas.", ClientConfig.COLOR_THEME, HealthBarEnums.ColorTheme.CLASSIC);
        en(1, "Números da vida", "Escolha como exibir os pontos de vida.", ClientConfig.HP_TEXT, HealthBarEnums.HpTextMode.CURRENT_MAX);
        en(1, "Formato dos números", "Compacto (1,2K) ou completo (1200).", ClientConfig.NUMBER_FORMAT, HealthBarEnums.NumberFormatMode.COMPACT);
        integer(1, "Largura da barra", "Largura da barra de vida em pixels.", ClientConfig.BAR_WIDTH, 62, 32, 180, 1);
        integer(1, "Altura da barra", "Altura da barra de vida em pixels.", ClientConfig.BAR_HEIGHT, 11, 6, 30, 1);
        num(1, "Escala geral", "Tamanho da barra sobre as entidades.", ClientConfig.SCALE, 1.0, .4, 3, .05);
        num(1, "Escala dos números", "Tamanho do texto que exibe a vida.", ClientConfig.TEXT_SCALE, .8, .25, 1.25, .05);
        num(1, "Altura adicional", "Deslocamento vertical para todos os modelos.", ClientConfig.VERTICAL_OFFSET, 0, -3, 6, .05);
        num(1, "Altura do nome", "Espaço extra reservado para nomes de entidades.", ClientConfig.NAMED_ENTITY_EXTRA_OFFSET, .28, 0, 2, .02);
        // Animations
        bool(2, "Rastro de dano", "Exibe a barra residual apos receber dano.", ClientConfig.DAMAGE_TRAIL, true);
        integer(2, "Atraso do rastro", "Tempo antes de o rastro de dano comecar a diminuir, em ms.", ClientConfig.TRAIL_DELAY_MS, 140, 0, 1500, 10);
        num(2, "Velocidade do rastro", "Velocidade da animação de perda de vida.", ClientConfig.TRAIL_SPEED, 3, .25, 20, .25);
        num(2, "Minimo do rastro", "Largura mínima do rastro de dano em pixels.", ClientConfig.MINIMUM_TRAIL_PIXELS, 1, 0, 8, .25);
        bool(2, "Animação de cura", "Anima o aumento dos pontos de vida.", ClientConfig.HEALING_ANIMATION, true);
        bool(2, "Flash ao receber dano", "Destaca a barra quando a entidade sofre dano.", ClientConfig.HIT_FLASH, true);
        bool(2, "Pulso de grandes impactos", "Realca danos elevados na barra.", ClientConfig.LARGE_HIT_PULSE, true);
        // Colors
        color(3, "Cor principal", "Usada pelo tema Personalizado (CUSTOM).", ClientConfig.CUSTOM_PRIMARY, "#63C878");
        color(3, "Rastro de dano", "Cor da animação de dano.", ClientConfig.DAMAGE_COLOR, "#E7D7A0");
        color(3, "Animação de cura", "Cor do efeito de recuperação de vida.", ClientConfig.HEAL_COLOR, "#72E18F");
        color(3, "Fundo", "Cor de fundo das barras.", ClientConfig.BACKGROUND_COLOR, "#1A1A1A");
        color(3, "Contorno", "Cor das bordas das barras.", ClientConfig.BORDER_COLOR, "#101010");
        color(3, "Texto", "Cor de nomes e números.", ClientConfig.TEXT_COLOR, "#FFFFFF");
        // Advanced
        bool(4, "Mostrar através de blocos", "Permite ver as barras atras de paredes.", ClientConfig.RENDER_THROUGH_WALLS, false);
        // With Integer.MAX_VALUE as max the slider is too coarse to be useful, but typed values
        // are range-checked before the int cast in finishEdit, so they cannot overflow.
        integer(4, "Vida considerada alta", "Limite a partir do qual a formatacao considera vida alta.", ClientConfig.LARGE_HEALTH_THRESHOLD, 200, 1, Integer.MAX_VALUE, 10);
        integer(4, "Vida considerada enorme", "Limite a partir do qual a formatacao considera vida muito alta.", ClientConfig.HUGE_HEALTH_THRESHOLD, 1000, 1, Integer.MAX_VALUE, 10);
    }

    @Override protected void m_7856_() {
        // The panel is the window size minus 20, clamped to 180..780 wide and 160..440 high. For
        // example, at 854 by 480 this gives w 780 and h 440, with x 37 and y 20.
        w = Math.min(780, Math.max(180, this.f_96543_ - 20));
        h = Math.min(440, Math.max(160, this.f_96544_ - 20));
        x = (this.f_96543_ - w) / 2;
        y = (this.f_96544_ - h) / 2;
        // Narrow panels get a slimmer sidebar, and the preview column is dropped entirely below
        // 640 wide.
        sidebar = w >= 480 ? 132 : 99;
        preview = w >= 640 ? 175 : 0;
        footerH = h >= 320 ? 98 : h >= 250 ? 78 : 70;
        // 69 is the header height above the first row (see contentY), and 8 is a gap before the
        // footer. With h 440 and footerH 98, available is 265, rowH is min(64, 66) = 64 and rows
        // is 265 / 64 = 4.
        int available = Math.max(0, h - 69 - footerH - 8);
        rowH = Math.max(MIN_ROW, Math.min(MAX_ROW, available / 4));
        rows = Math.min(4, Math.max(1, available / rowH));
        // Clamps a scroll kept from an earlier layout, so resizing to show more rows cannot leave
        // blank rows at the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int contentX() { return x + sidebar + 14; }
    private String tr(String key) {
        return I18n.m_118938_("gui.dadhealthbars." + key);
    }
    /**
     * The key uses the option's position in the list, so inserting an option shifts the
     * translation keys of every later one.
     */
    private String optionLabel(Option option) { return tr("option." + options.indexOf(option) + ".label"); }
    private String optionHelp(Option option) { return tr("option." + options.indexOf(option) + ".help"); }
    private int contentW() { return Math.max(55, w - sidebar - preview - 28); }
    private int contentY() { return y + 69; }
    /**
     * For example, 9 options in a tab with 4 visible rows allow scroll values 0..5.
     */
    private int maxScroll() { return Math.max(0, tabOptions().size() - rows); }
    private List<Option> tabOptions() {
        List<Option> result = new ArrayList<>();
        for (Option option : options) if (option.tab == tab) result.add(option);
        return result;
    }
    private Object val(Option option) { return draft.get(option); }
    private int uiText() { return TEXT; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // Dims the whole window first, then draws the panel, sidebar and header strips over it.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xd9000000);
        rect(g, x, y, w, h, PANEL); rect(g, x, y, sidebar, h, SIDE);
        rect(g, x, y, w, 43, 0xff080a0c); rect(g, x, y, w, 2, GREEN);
        rect(g, x, y + 42, w, 1, LINE);
        text(g, fit(tr("title"), w - 44), x + 18, y + 7, 0xfff4f5f6);
        text(g, fit(tr("subtitle"), w - 44), x + 18, y + 22, MUTED);

        for (int i = 0; i < TABS.length; i++) {
            // Tab rows start 58 or 65 below the panel top and sit 29 or 38 apart depending on
            // height. The click test in m_6375_ uses the same numbers (shifted by the 5 px
            // highlight inset) and must change with them.
            int ty = y + (h < 360 ? 58 : 65) + i * (h < 360 ? 29 : 38);
            int tabW = Math.max(20, sidebar - 18);
            // The active tab gets a fill plus a green edge strip; other tabs only highlight while
            // hovered.
            if (i == tab) { rect(g, x + 10, ty - 5, tabW, 29, ACTIVE); rect(g, x + 10, ty - 5, 3, 29, GREEN); }
            else if (mx >= x + 10 && mx < x + sidebar - 8 && my >= ty - 5 && my < ty + 24) rect(g, x + 10, ty - 5, tabW, 29, HOVER);
            text(g, fit(tr("tab." + TABS[i]), sidebar - 34), x + 20, ty + 4, i == tab ? TEXT : MUTED);
        }
        if (h >= 370) text(g, fit(tr("close_hint"), sidebar - 32), x + 18, y + h - 35, MUTED);

        int cx = contentX(), cw = contentW(), cy = contentY();
        text(g, fit(tr("tab." + TABS[tab]), cw / 2), cx, y + 49, TEXT);
        String count = tabOptions().size() + " " + tr("settings_count");
        // Right-aligns the settings count against the content column.
        text(g, fit(count, cw / 2 - 4), cx + Math.max(0, cw - this.f_96547_.m_92895_(count)), y + 49, MUTED);

        List<Option> inTab = tabOptions(); Option hovered = null;
        for (int row = 0; row < rows && row + scroll < inTab.size(); row++) {
            Option option = inTab.get(row + scroll); int ry = cy + row * rowH;
            // Stops drawing rows that would run into the footer, even if rows allows more.
            if (ry + rowH > y + h - footerH - 7) break;
            boolean hover = mx >= cx && mx < cx + cw && my >= ry && my < ry + rowH;
            if (hover) hovered = option;
            // Even rows get a darker stripe, and the hover fill is drawn over it.
            if ((row & 1) == 0) rect(g, cx, ry, cw, rowH - 1, 0xff16191b); if (hover) rect(g, cx, ry, cw, rowH - 1, HOVER);
            // Centres the 31 px control block in taller rows: a 64 px row gives an offset of 16.
            int contentOffset = (rowH - 31) / 2;
            text(g, fit(optionLabel(option), Math.max(25, cw - 119)), cx + 8, ry + 10 + contentOffset, TEXT);
            renderControl(g, option, cx, ry + contentOffset, cw); rect(g, cx, ry + rowH - 1, cw, 1, LINE);
        }
        if (inTab.size() > rows) {
            int trackH = rows * rowH; rect(g, cx + cw + 4, cy, 2, trackH, LINE);
            // Thumb height is proportional to visible over total rows, with a 14 px minimum. With
            // rows 4, rowH 64 (track 256) and 9 options, it is 4 * 256 / 9 = 113.
            int thumbH = Math.max(14, rows * trackH / Math.max(rows, inTab.size()));
            // The thumb travels the track minus its own height: at scroll 5 of max 5 it sits 143
            // px down.
            rect(g, cx + cw + 3, cy + (trackH - thumbH) * scroll / Math.max(1, maxScroll()), 4, thumbH, GREEN);
        }

        if (preview > 0 && h >= 340) renderPreview(g, x + w - preview + 10, y + 53, preview - 21, h - footerH - 69);
        int footerY = y + h - footerH;
        rect(g, x + sidebar + 10, footerY, w - sidebar - 20, 1, LINE);
        // An open edit shows the edit hint first; otherwise the hovered option's help, otherwise
        // the generic hint.
        String help = editing != null ? tr("edit_hint") : hovered != null ? optionHelp(hovered) : tr("help_hint");
        List<String> helpLines = wrap(help, w - sidebar - 36);
        int helpY = footerY + 9;
        for (int i = 0; i < helpLines.size() && i < (footerH >= 100 ? 3 : 2); i++)
            text(g, helpLines.get(i), x + sidebar + 14, helpY + i * 12, invalid ? 0xfff1937d : MUTED);
        int buttonY = y + h - 38, saveW = 78, resetW = 118, discardW = 86, gap = 8;
        // Buttons are laid out right to left from the panel edge: save, then reset, then discard.
        int discardX = x + w - 12 - saveW - gap - resetW - gap - discardW;
        // Below 580 wide, the discard button is not drawn, and m_6375_ ignores clicks in its area
        // by the same width test.
        if (w < 580) {
            discardW = 0;
            discardX = x + w - 12 - saveW - gap - resetW;
        }
        if (discardW > 0) button(g, discardX, buttonY, discardW, 26, tr("discard"), 0xff343a3b, mx, my);
        button(g, x + w - 12 - saveW - gap - resetW, buttonY, resetW, 26, tr("reset"), 0xff343a3b, mx, my);
        button(g, x + w - 12 - saveW, buttonY, saveW, 26, dirty ? tr("save_dirty") : tr("save"), GREEN, mx, my);
        // Drawn last so the dialog covers everything else.
        if (confirmReset) renderResetConfirmation(g, mx, my);
    }

    private List<String> wrap(String source, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on whitespace runs means repeated spaces never produce empty words.
        for (String word : source.split("\\s+")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            // A word moves to a new line only when the line already has text. A single word wider
            // than maxWidth therefore stays whole on its own line.
            if (line.length() > 0 && this.f_96547_.m_92895_(candidate) > maxWidth) { lines.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    private void renderResetConfirmation(GuiGraphics g, int mx, int my) {
        rect(g, x, y, w, h, 0xde000000);
        // The dialog is centred in the panel and at most 360 px wide. m_6375_ repeats this
        // geometry for its button hit tests.
        int dialogW = Math.min(360, w - 26), dialogH = 136, ox = x + (w - dialogW) / 2, oy = y + (h - dialogH) / 2;
        rect(g, ox, oy, dialogW, dialogH, 0xff141719); rect(g, ox, oy, dialogW, 2, GREEN);
        rect(g, ox, oy + 37, dialogW, 1, LINE);
        text(g, fit(tr("reset_title"), dialogW - 24), ox + 12, oy + 15, TEXT);
        List<String> lines = wrap(tr("reset_message"), dialogW - 24);
        for (int i = 0; i < lines.size() && i < 3; i++) text(g, lines.get(i), ox + 12, oy + 49 + i * 12, MUTED);
        button(g, ox + dialogW - 212, oy + dialogH - 36, 94, 25, tr("cancel"), 0xff363b3d, mx, my);
        button(g, ox + dialogW - 108, oy + dialogH - 36, 96, 25, tr("confirm_reset"), GREEN, mx, my);
    }

    private void renderControl(GuiGraphics g, Option option, int cx, int ry, int cw) {
        int ex = cx + cw - 8; Object value = val(option);
        if (option.kind == 'B') {
            boolean on = Boolean.TRUE.equals(value);
            rect(g, ex - 42, ry + 8, 39, 14, on ? 0xff34644d : 0xff383c3f);
            // The knob sits at the right end when on and at the left end when off.
            rect(g, ex - (on ? 19 : 41), ry + 10, 16, 10, on ? 0xffa0e2b8 : 0xffadb9b5);
        } else if (option.kind == 'E') {
            String name = enumLabel((Enum<?>) value);
            // The enum pill is sized to its translated text plus 18 px of padding.
            int pillW = this.f_96547_.m_92895_(name) + 18;
            rect(g, ex - pillW, ry + 5, pillW, 21, 0xff292f30);
            text(g, name, ex - pillW + 8, ry + 11, GREEN);
        } else if (option.kind == 'C') {
            // While editing, the swatch previews the typed buffer. An unparsable partial entry
            // shows the grey fallback colour.
            String draftColor = option == editing ? editBuffer : String.valueOf(value);
            int swatch = parseColor(draftColor, 0xff3f4749);
            rect(g, ex - 100, ry + 7, 18, 16, swatch);
            rect(g, ex - 78, ry + 4, 78, 23, option == editing ? 0xff395647 : 0xff292e30);
            text(g, fit(draftColor, 73), ex - 74, ry + 11, option == editing ? 0xffffffff : TEXT);
            // The underline turns green only once the buffer is a full six-digit hex colour.
            if (option == editing) rect(g, ex - 77, ry + 25, 74, 2, validDraft(option, editBuffer) ? GREEN : 0xffd77d7d);
        } else {
            double v = ((Number) value).doubleValue();
            int trackW = Math.max(30, Math.min(110, cw / 3)), trackX = ex - trackW;
            rect(g, trackX, ry + 23, trackW, 3, 0xff3f4545);
            // The knob sits at the value's fraction of the range. With a 110 px track, 32 in
            // 4..256 gives 28 / 252 * 110, which rounds to 12 px.
            int knob = trackX + (int) Math.round(trackW * ((v - option.min) / (option.max - option.min)));
            rect(g, trackX, ry + 23, Math.max(1, knob - trackX), 3, GREEN);
            rect(g, knob - 2, ry + 19, 5, 11, 0xffb4d9c7);
            // While editing, the raw buffer is shown with a trailing cursor mark instead of the
            // formatted value.
            String valueText = editing == option ? editBuffer + "_" : format(v, option.kind);
            // The value text is right-aligned and capped at 85 px, or a third of the column plus 6
            // if that is smaller.
            text(g, fit(valueText, Math.min(85, cw / 3 + 6)), ex - Math.min(this.f_96547_.m_92895_(valueText), Math.min(85, cw / 3 + 6)), ry + 7, editing == option ? 0xffffffff : GREEN);
        }
    }

    private void renderPreview(GuiGraphics g, int px, int py, int pw, int ph) {
        rect(g, px, py, pw, ph, 0xff0b0e10); rect(g, px, py, pw, 1, LINE);
        text(g, fit(tr("preview"), pw - 18), px + 9, py + 13, MUTED);
        int barX = px + 12, barY = py + 70;
        text(g, fit(tr("preview_entity"), pw - 24), barX + 6, barY - 25, 0xffe1e5e3);
        // The preview reads draft values, so it reflects unsaved edits.
        double previewScale = ((Number) search("Escala geral")).doubleValue();
        // Bar width is the draft width times the draft scale, clamped between 28 and the preview
        // width minus 24. For example, 62 * 1.0 = 62 fits as is.
        int width = Math.min(pw - 24, Math.max(28, (int) Math.round(((Number) search("Largura da barra")).intValue() * previewScale)));
        int height = Math.max(4, Math.min(30, (int) Math.round(((Number) search("Altura da barra")).intValue() * previewScale)));
        int accent = themeColor();
        rect(g, barX - 1, barY - 1, width + 2, height + 2, parseColor((String) search("Contorno"), 0xff101010));
        rect(g, barX, barY, width, height, parseColor((String) search("Fundo"), 0xff1a1a1a));
        // The fill covers a fixed 72% of the bar, drawn in grey when bars are switched off.
        rect(g, barX, barY, Math.max(1, (int)(width * 0.72)), height, Boolean.TRUE.equals(search("Exibir barras")) ? accent : 0xff45524c);
        // Sample text for the draft number mode; any name not listed, such as CURRENT_MAX, falls
        // to "72 / 100".
        String hp = switch (((Enum<?>) search("Números da vida")).name()) { case "NONE" -> ""; case "CURRENT" -> "72"; case "PERCENT" -> "72%"; default -> "72 / 100"; };
        if (!Boolean.TRUE.equals(search("Exibir barras"))) hp = tr("preview_disabled");
        text(g, hp, barX + 5, barY + height + 9, parseColor((String) search("Texto"), TEXT));
        rect(g, barX, barY + 54, pw - 24, 1, LINE);
        text(g, tr("theme"), barX, barY + 66, MUTED); text(g, enumLabel((Enum<?>) search("Tema de cor")), barX, barY + 81, GREEN);
        text(g, fit(tr("preview_tip1"), pw - 18), barX, py + ph - 31, MUTED);
        text(g, fit(tr("preview_tip2"), pw - 18), barX, py + ph - 18, MUTED);
    }
    /**
     * Linear search by the internal label, returning the draft value, or null when no label
     * matches.
     */
    private Object search(String label) { for (Option option : options) if (option.label.equals(label)) return val(option); return null; }
    private int themeColor() {
        // CUSTOM uses the draft primary colour, falling back to GREEN if it does not parse. Any
        // other unlisted theme gets the default green.
        return switch (((Enum<?>) search("Tema de cor")).name()) { case "ARCANE" -> 0xffab7fe5; case "INFERNO" -> 0xffff8e51; case "OCEAN" -> 0xff4dbbdb; case "CUSTOM" -> parseColor((String) search("Cor principal"), GREEN); default -> 0xff63c878; };
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 is handled here; other buttons go straight to the superclass.
        if (button != 0) return super.m_6375_(mx, my, button);
        if (confirmReset) {
            // While the dialog is open it takes every click: cancel closes it, confirm also loads
            // defaults, and anything else is swallowed.
            int dw = Math.min(360, w - 26), dh = 136, ox = x + (w - dw) / 2, oy = y + (h - dh) / 2;
            if (mx >= ox + dw - 212 && mx < ox + dw - 118 && my >= oy + dh - 36 && my < oy + dh - 11) { confirmReset = false; return true; }
            if (mx >= ox + dw - 108 && mx < ox + dw - 12 && my >= oy + dh - 36 && my < oy + dh - 11) { confirmReset = false; defaults(); return true; }
            return true;
        }
        // A click elsewhere first closes any open edit, keeping a valid draft and dropping an
        // invalid one, and is then handled as usual. A click on Save leaves the edit to save(),
        // which keeps an invalid draft open.
        int saveX = x + w - 90;
        // Save area from the layout: the 78 px save button sits 12 px from the right edge, in the
        // button row.
        boolean onSave = mx >= saveX && mx < saveX + 78 && my >= y + h - 38 && my < y + h - 12;
        if (editing != null && !onSave && !finishEdit(false)) return true;
        int tabY = y + (h < 360 ? 53 : 60), tabH = h < 360 ? 29 : 38;
        if (mx >= x + 10 && mx < x + sidebar && my >= tabY && my < tabY + TABS.length * tabH) {
            // Tab index from click height. For example, with h at least 360, a click 80 px below
            // tabY gives 80 / 38 = tab 2.
            int nextTab = (int)(my - tabY) / tabH;
            // Switching tabs resets scroll and clears drag and error state.
            if (nextTab >= 0 && nextTab < TABS.length) { tab = nextTab; scroll = 0; dragging = null; invalid = false; return true; }
        }
        if (my >= y + h - 38 && my < y + h - 12) {
            int resetX = x + w - 12 - 78 - 8 - 118;
            int discardX = resetX - 8 - 86;
            // Calls m_7379_; the draft is not written to the config here.
            if (w >= 580 && mx >= discardX && mx < discardX + 86) { m_7379_(); return true; }
            // Opening the dialog drops any edit and error state; defaults run only after
            // confirmation.
            if (mx >= resetX && mx < resetX + 118) { confirmReset = true; editing = null; invalid = false; return true; }
            if (onSave) { save(); return true; }
        }
        int cx = contentX(), cw = contentW(), cy = contentY();
        if (mx >= cx && mx < cx + cw && my >= cy && my < cy + rows * rowH) {
            // The row index adds scroll, so it points into the full tab list and not just the
            // visible rows.
            int index = (int)(my - cy) / rowH + scroll; List<Option> inTab = tabOptions();
            if (index >= 0 && index < inTab.size()) {
                Option option = inTab.get(index);
                // The toggle flips with !TRUE.equals, so a null draft value would become true.
                if (option.kind == 'B') put(option, !Boolean.TRUE.equals(val(option)));
                else if (option.kind == 'E') cycleEnum(option);
                else if (option.kind == 'C') { editing = option; editBuffer = (String) val(option); replaceEdit = true; invalid = false; }
                else {
                    int valueW = Math.max(60, Math.min(110, cw / 3)), sliderX = cx + cw - valueW;
                    // A click in the value area above the slider track (upper 18 px of the control
                    // block) opens text entry. Any other click starts dragging and moves the value
                    // at once.
                    if (mx >= sliderX && my < cy + (index - scroll) * rowH + (rowH - 31) / 2 + 18) {
                        editing = option; editBuffer = format(((Number) val(option)).doubleValue(), option.kind); replaceEdit = true; invalid = false;
                    }
                    else { dragging = option; dragSlider(option, mx, cx, cw); }
                }
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }
    /**
     * Dragging follows only the x position; dragSlider clamps it to the track.
     */
    @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) { if (button == 0 && dragging != null) { dragSlider(dragging, mx, contentX(), contentW()); return true; } return super.m_7979_(mx, my, button, dx, dy); }
    @Override public boolean m_6348_(double mx, double my, int button) { if (button == 0 && dragging != null) { dragging = null; return true; } return super.m_6348_(mx, my, button); }
    /**
     * The wheel moves exactly one row per event whatever the delta size. The hit area includes the
     * 9 px scrollbar strip.
     */
    @Override public boolean m_6050_(double mx, double my, double delta) { if (mx >= contentX() && mx < contentX() + contentW() + 9) { scroll = Math.max(0, Math.min(maxScroll(), scroll - (delta > 0 ? 1 : -1))); return true; } return super.m_6050_(mx, my, delta); }

    @Override public boolean m_5534_(char codePoint, int keyCode) {
        if (editing != null) {
            boolean color = editing.kind == 'C';
            // Colours accept hex digits and '#'; numbers accept digits, '-', '.' and ','.
            // Placement is not checked here; validDraft judges the whole buffer afterwards.
            boolean valid = color ? codePoint >= '0' && codePoint <= '9' || codePoint >= 'a' && codePoint <= 'f' || codePoint >= 'A' && codePoint <= 'F' || codePoint == '#' : codePoint >= '0' && codePoint <= '9' || codePoint == '-' || codePoint == '.' || codePoint == ',';
            if (valid) {
                if (replaceEdit) { editBuffer = ""; replaceEdit = false; }
                // Caps length at 7 for colours and 15 for numbers. Hex is upper-cased and ',' is
                // turned into '.', so "1,5" becomes "1.5".
                if (editBuffer.length() < (color ? 7 : 15)) editBuffer += color ? Character.toUpperCase(codePoint) : (codePoint == ',' ? '.' : codePoint);
                invalid = !validDraft(editing, editBuffer);
            }
            // While editing, every character is consumed so it cannot reach other handlers.
            return true;
        }
        return super.m_5534_(codePoint, keyCode);
    }

    @Override public boolean m_7933_(int code, int scan, int mods) {
        // While the dialog is open every key is swallowed, and only code 256 closes it.
        if (confirmReset) { if (code == 256) confirmReset = false; return true; }
        if (editing != null) {
            // Code 65 with mods bit 2 clears the buffer. An empty buffer never parses, so it is
            // marked invalid.
            if (code == 65 && (mods & 2) != 0) { editBuffer = ""; replaceEdit = false; invalid = true; return true; }
            // Deletes the last character, or the whole pre-filled text if nothing has been typed
            // yet.
            if (code == 259) { if (replaceEdit) { editBuffer = ""; replaceEdit = false; } else if (!editBuffer.isEmpty()) editBuffer = editBuffer.substring(0, editBuffer.length() - 1); invalid = !validDraft(editing, editBuffer); return true; }
            // Commits through finishEdit; an invalid buffer stays open with the error shown.
            if (code == 257 || code == 335) { finishEdit(true); return true; }
            // Code 256 leaves the edit without writing, keeping the old draft value.
            if (code == 256) { editing = null; invalid = false; return true; }
            return true;
        }
        return super.m_7933_(code, scan, mods);
    }

    private boolean validDraft(Option option, String raw) {
        if (option.kind == 'C') return validColor(raw);
        try { double value = Double.parseDouble(raw); return Double.isFinite(value) && value >= option.min && value <= option.max && (option.kind != 'I' || value == Math.floor(value)); }
        catch (NumberFormatException ignored) { return false; }
    }

    private boolean finishEdit(boolean commit) {
        if (editing == null) return true;
        if (validDraft(editing, editBuffer)) {
            // Stores colours with a leading '#', so "63C878" is saved as "#63C878".
            if (editing.kind == 'C') put(editing, editBuffer.startsWith("#") ? editBuffer : "#" + editBuffer);
            // Whole-number text such as "10.0" is valid for integer options, so parse as double first
            else if (editing.kind == 'I') put(editing, (int) Double.parseDouble(editBuffer));
            else put(editing, Double.parseDouble(editBuffer));
            editing = null; invalid = false; return true;
        }
        // Without commit, an invalid buffer is simply discarded and the call still reports
        // success. Only a failed commit returns false and leaves the edit open.
        if (!commit) { editing = null; invalid = false; return true; }
        invalid = true; return false;
    }

    private void dragSlider(Option option, double mouseX, int cx, int cw) {
        // Must mirror the track geometry in renderControl, or the knob would not follow the mouse.
        int trackW = Math.max(30, Math.min(110, cw / 3)), trackX = cx + cw - 8 - trackW;
        double fraction = Math.max(0, Math.min(1, (mouseX - trackX) / trackW));
        // Maps the x position to the range, then snaps to step. For a scale of .4..3 step .05 at
        // fraction 0.3: 1.18 / .05 = 23.6, rounding to 24 gives 1.2.
        double raw = option.min + (option.max - option.min) * fraction; raw = Math.round(raw / option.step) * option.step;
        raw = Math.max(option.min, Math.min(option.max, raw));
        // Rounding to four decimals removes float noise such as 1.2000000000000002, so equals
        // against a saved 1.2 still matches in updateDirty.
        if (option.kind == 'I') put(option, (int) raw); else put(option, Math.round(raw * 10000d) / 10000d);
    }

    /**
     * Steps to the next constant of the value's own enum, wrapping from the last back to the
     * first.
     */
    private void cycleEnum(Option option) { Enum<?> current = (Enum<?>) val(option); Object[] values = current.getDeclaringClass().getEnumConstants(); put(option, values[(current.ordinal() + 1) % values.length]); }
    private void put(Option option, Object value) { draft.put(option, value); updateDirty(); }
    /**
     * dirty is true as soon as one draft value differs from its live setting by equals, so a boxed
     * Integer never equals a Double of the same number.
     */
    private void updateDirty() { dirty = false; for (Option option : options) if (!draft.get(option).equals(option.setting.get())) { dirty = true; return; } }

    private void defaults() {
        // Only the draft changes; the config keeps its values until save.
        for (Option option : options) draft.put(option, option.factoryDefault);
        editing = null; invalid = false; updateDirty();
    }

    private void save() {
        // An invalid open edit keeps the screen open and blocks the save.
        if (editing != null) { finishEdit(true); if (editing != null) return; }
        for (Option option : options) {
            Object value = val(option);
            // Any unparsable colour switches to the colours tab and aborts before anything is
            // written.
            if (option.kind == 'C' && !validColor((String) value)) { tab = 3; scroll = 0; invalid = true; return; }
        }
        try {
            // Only values that differ are set, so unchanged settings are not rewritten.
            for (Option option : options) { Object value = val(option); if (!value.equals(option.setting.get())) ((ForgeConfigSpec.ConfigValue) option.setting).set(value); }
            ClientConfig.SPEC.save(); this.m_7379_();
        } catch (RuntimeException ignored) { invalid = true; }
    }

    @Override public boolean m_7043_() { return true; }

    /**
     * Accepts exactly six hex digits with an optional leading '#'; null fails.
     */
    private static boolean validColor(String raw) { return raw != null && raw.matches("#?[0-9a-fA-F]{6}"); }
    private static int parseColor(String raw, int fallback) {
        // Forces full alpha: "#63C878" becomes 0xff63c878. Invalid or null input returns the
        // fallback.
        try { if (!validColor(raw)) return fallback; return 0xff000000 | Integer.parseInt(raw.replace("#", ""), 16); } catch (RuntimeException e) { return fallback; }
    }
    private static String format(double value, char kind) {
        if (kind == 'I') return String.valueOf((int) value);
        // Values within 1e-5 of a whole number print without decimals, so 3.0 shows as "3".
        if (Math.abs(value - Math.round(value)) < 1.0e-5) return String.valueOf(Math.round(value));
        // Otherwise prints two decimals with Locale.ROOT, so the separator is always '.'. It then
        // trims trailing zeros and a bare point, so 1.20 shows as "1.2".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    private String enumLabel(Enum<?> value) { return tr("enum." + value.name().toLowerCase(Locale.ROOT)); }

    /**
     * Converts width and height to corner coordinates, and skips empty or negative sizes.
     */
    private void rect(GuiGraphics g, int x, int y, int w, int h, int color) { if (w > 0 && h > 0) g.m_280509_(x, y, x + w, y + h, color); }
    private void text(GuiGraphics g, String value, int tx, int ty, int color) { g.m_280056_(this.f_96547_, value, tx, ty, color, false); }
    private String fit(String value, int maxWidth) {
        // Text is shortened one character at a time until it plus "..." fits. If nothing fits,
        // only "..." remains.
        if (maxWidth <= 0) return "";
        if (this.f_96547_.m_92895_(value) <= maxWidth) return value;
        String suffix = "...";
        String result = value;
        while (result.length() > 0 && this.f_96547_.m_92895_(result + suffix) > maxWidth) result = result.substring(0, result.length() - 1);
        return result + suffix;
    }
    private void button(GuiGraphics g, int bx, int by, int bw, int bh, String label, int fill, int mx, int my) {
        // Hover lightens the fill, so the highlight appears without extra state.
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh; rect(g, bx, by, bw, bh, hover ? lighten(fill) : fill);
        // Labels on the green button use dark text; every other fill uses the light text colour.
        String fitted = fit(label, bw - 10); text(g, fitted, bx + (bw - this.f_96547_.m_92895_(fitted)) / 2, by + (bh - 8) / 2, fill == GREEN ? 0xff0d2117 : TEXT);
    }
    /**
     * Adds 16 to each colour channel, capped at 255, and keeps alpha. For example, 0xff343a3b
     * becomes 0xff444a4b.
     */
    private static int lighten(int color) { return (color & 0xff000000) | Math.min(255, ((color >> 16) & 255) + 16) << 16 | Math.min(255, ((color >> 8) & 255) + 16) << 8 | Math.min(255, (color & 255) + 16); }

    /**
     * Immutable description of one setting: its tab, lookup label, bound config value, reset
     * default, control kind, and the numeric range and step used by sliders and validation.
     */
    private static final class Option {
        final int tab; final String label, help; final ForgeConfigSpec.ConfigValue<?> setting; final Object factoryDefault;
        final char kind; final double min, max, step;
        Option(int tab, String label, String help, ForgeConfigSpec.ConfigValue<?> setting, Object factoryDefault, char kind, double min, double max, double step) {
            this.tab = tab; this.label = label; this.help = help; this.setting = setting; this.factoryDefault = factoryDefault; this.kind = kind; this.min = min; this.max = max; this.step = step;
        }
    }
}
