/*
 * Draws a short string, such as a health value, onto a bar with a built-in 7-row pixel font, where
 * each lit pixel is one reflective fill call on a GUI graphics object. draw builds that graphics
 * object through DadEffectIconApi, copies the target's current pose matrix into it, then fits,
 * scales and centers the text before drawText walks each character's Pattern bitmap. The fill,
 * pose push/pop, translate and scale methods are found by name and argument compatibility through
 * call, find and convert. Text scale and color are read from the config class by reflection, and
 * each falls back to 1.0 or white on failure.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.DadEffectIconApi;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PixelHpFont {
    /**
     * The fill method found on the first draw, shared across threads through volatile and reused
     * later without checking the graphics object's class again.
     */
    private static volatile Method FILL;

    private PixelHpFont() {}

    /**
     * Alpha follows ratio, so a ratio at or below 0.001 is skipped. Any Throwable is swallowed, so
     * a failed reflective lookup only drops the text for that call.
     */
    public static void draw(Object target, Object guiGraphics, Object bar, String value, int barWidth, int barHeight, double ratio, int yOffset) {
        if (target == null || guiGraphics == null || value == null || value.isEmpty() || ratio <= 0.001) return;
        try {
            Object graphics = DadEffectIconApi.newGuiGraphics(DadEffectIconApi.minecraft(), guiGraphics);
            if (graphics == null) return;
            Object pose = DadEffectIconApi.pose(graphics);
            Object target4f = DadEffectIconApi.currentPoseMatrix(target);
            // The new graphics pose must take the target's matrix so the text lands on the bar. If
            // the copy fails, the draw stops here.
            if (pose == null || target4f == null || !DadEffectIconApi.setGuiPoseToMatrix(pose, target4f)) return;

            int glyphHeight = 7;
            int textWidth = textWidth(value);
            if (textWidth <= 0) return;
            // Leaves a horizontal margin of 7 and a vertical margin of 3, never below 1. Example:
            // "100%" has textWidth 23; with barWidth 40 and barHeight 10, available is 33 and
            // availableH is 7, so scale = min(33/23 ≈ 1.43, 7/7) = 1.0 before the config cap and
            // the 0.25 floor.
            float available = Math.max(1.0F, barWidth - 7.0F);
            float availableH = Math.max(1.0F, barHeight - 3.0F);
            float scale = Math.min(available / textWidth, availableH / glyphHeight);
            scale = Math.min(scale, textScaleConfig());
            scale = Math.max(0.25F, scale);

            // Example: ratio 0.5 gives alpha round(127.5) = 128, so the top byte becomes 0x80.
            int color = argb(textColor(), (float) Math.max(0.0, Math.min(1.0, ratio)));
            // The pop sits in finally, so the pose stack stays balanced even when a fill throws.
            push(pose);
            try {
                // Small depth offset for the text before scaling.
                translate(pose, 0.0F, 0.25F, -0.035F);
                // Scaling comes after the translate, so the offset is in unscaled units while
                // every glyph coordinate below is multiplied by scale.
                scale(pose, scale, scale, 1.0F);
                // Centers the string on the pose origin. Math.round(-4.5F) is -4, so the 7 glyph
                // rows span y = -4 to 2.
                int drawX = Math.round(-textWidth * 0.5F);
                int drawY = Math.round(-4.5F);
                drawText(graphics, drawX, drawY, value, color);
                // The flush runs while the pushed pose is still in place.
                DadEffectIconApi.flushGui(graphics);
            } finally {
                pop(pose);
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Moves a cursor by glyph width plus a one-pixel gap and emits one 1x1 fill per set bit.
     * Characters with no Pattern advance 4, matching the 3 + 1 that textWidth counts for them, and
     * the space glyph only advances.
     */
    private static void drawText(Object graphics, int x, int y, String value, int color) throws Throwable {
        int cursorX = x;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            Pattern pattern = pattern(current);
            if (pattern == null) {
                cursorX += 4;
                continue;
            }
            if (current == ' ') {
                cursorX += pattern.width + 1;
                continue;
            }
            for (int row = 0; row < 7; row++) {
                int bits = pattern.rows[row];
                for (int col = 0; col < pattern.width; col++) {
                    // Column 0 is the highest of the width bits, so a width-5 row tests bits 4
                    // down to 0 from left to right, which matches how p packed the row strings.
                    if ((bits & (1 << (pattern.width - 1 - col))) != 0) {
                        fill(graphics, cursorX + col, y + row, cursorX + col + 1, y + row + 1, color);
                    }
                }
            }
            cursorX += pattern.width + 1;
        }
    }

    /**
     * Adds width + 1 per character, drops the trailing gap and returns at least 1. Example: "100%"
     * gives 6 * 4 = 24, minus 1 = 23.
     */
    private static int textWidth(String value) {
        int width = 0;
        for (int index = 0; index < value.length(); index++) {
            Pattern pattern = pattern(value.charAt(index));
            width += (pattern == null ? 3 : pattern.width) + 1;
        }
        return Math.max(1, width - 1);
    }

    private static Pattern pattern(char value) {
        // The lookup ignores case through toUpperCase. Any other character returns null and is
        // treated as a blank 3 wide.
        return switch (Character.toUpperCase(value)) {
            case '0' -> p(5, "11111", "11011", "11011", "11011", "11011", "11011", "11111");
            case '1' -> p(5, "00110", "01110", "00110", "00110", "00110", "00110", "11111");
            case '2' -> p(5, "11110", "00011", "00011", "11110", "11000", "11000", "11111");
            case '3' -> p(5, "11110", "00011", "00011", "01110", "00011", "00011", "11110");
            case '4' -> p(5, "11011", "11011", "11011", "11111", "00011", "00011", "00011");
            case '5' -> p(5, "11111", "11000", "11000", "11110", "00011", "00011", "11110");
            case '6' -> p(5, "01111", "11000", "11000", "11110", "11011", "11011", "01110");
            case '7' -> p(5, "11111", "00011", "00110", "00110", "01100", "01100", "01100");
            case '8' -> p(5, "01110", "11011", "11011", "01110", "11011", "11011", "01110");
            case '9' -> p(5, "01110", "11011", "11011", "01111", "00011", "00011", "11110");
            case '.' -> p(2, "00", "00", "00", "00", "00", "11", "11");
            case '%' -> p(5, "11001", "11010", "00100", "00100", "01011", "10011", "00000");
            case ' ' -> p(2, "00", "00", "00", "00", "00", "00", "00");
            case '/' -> p(5, "00011", "00011", "00110", "00110", "01100", "11000", "11000");
            case '-' -> p(4, "0000", "0000", "0000", "1111", "0000", "0000", "0000");
            case 'A' -> p(5, "01110", "11011", "11011", "11111", "11011", "11011", "11011");
            case 'B' -> p(5, "11110", "11011", "11011", "11110", "11011", "11011", "11110");
            case 'C' -> p(5, "01111", "11000", "11000", "11000", "11000", "11000", "01111");
            case 'D' -> p(5, "11110", "11011", "11011", "11011", "11011", "11011", "11110");
            case 'E' -> p(5, "11111", "11000", "11000", "11110", "11000", "11000", "11111");
            case 'I' -> p(3, "111", "010", "010", "010", "010", "010", "111");
            case 'K' -> p(5, "11011", "11110", "11100", "11100", "11110", "11011", "11011");
            case 'M' -> p(5, "11011", "11111", "11111", "11011", "11011", "11011", "11011");
            case 'N' -> p(5, "11011", "11111", "11111", "11111", "11111", "11011", "11011");
            case 'O' -> p(5, "01110", "11011", "11011", "11011", "11011", "11011", "01110");
            case 'P' -> p(5, "11110", "11011", "11011", "11110", "11000", "11000", "11000");
            case 'Q' -> p(5, "01110", "11011", "11011", "11011", "11111", "01110", "00011");
            case 'T' -> p(5, "11111", "00110", "00110", "00110", "00110", "00110", "00110");
            case 'S' -> p(5, "01111", "11000", "11000", "01110", "00011", "00011", "11110");
            case 'X' -> p(5, "11011", "11011", "01110", "00100", "01110", "11011", "11011");
            default -> null;
        };
    }

    /**
     * Packs each row string into an int with the first character as the highest bit. It needs
     * exactly 7 rows, each at least width characters long, and it builds a new Pattern on every
     * lookup.
     */
    private static Pattern p(int width, String... rows) {
        int[] bits = new int[7];
        for (int row = 0; row < 7; row++) {
            int value = 0;
            for (int col = 0; col < width; col++) {
                value = (value << 1) | (rows[row].charAt(col) == '1' ? 1 : 0);
            }
            bits[row] = value;
        }
        return new Pattern(width, bits);
    }

    /**
     * Boxes the rectangle as Integers, so convert can match a five-parameter overload of int,
     * float or double. With no match, the NoSuchMethodException ends up in draw's catch.
     */
    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) throws Throwable {
        Object[] args = new Object[]{x1, y1, x2, y2, color};
        Method method = FILL;
        if (method == null) {
            method = find(graphics.getClass(), args);
            if (method == null) throw new NoSuchMethodException("fill");
            method.setAccessible(true);
            FILL = method;
        }
        method.invoke(graphics, convert(method.getParameterTypes(), args));
    }

    /**
     * Searches the methods RenderAccelerator.publicMethods returns, then the class's own declared
     * methods. It accepts either name with five parameters that convert can satisfy.
     */
    private static Method find(Class<?> type, Object[] args) {
        for (Method method : RenderAccelerator.publicMethods(type)) {
            if ((method.getName().equals("fill") || method.getName().equals("m_280509_"))
                    && method.getParameterCount() == 5 && convert(method.getParameterTypes(), args) != null) return method;
        }
        for (Method method : type.getDeclaredMethods()) {
            if ((method.getName().equals("fill") || method.getName().equals("m_280509_"))
                    && method.getParameterCount() == 5 && convert(method.getParameterTypes(), args) != null) return method;
        }
        return null;
    }

    /**
     * Calls get() on ClientConfig.TEXT_SCALE. A missing class or field, a non-numeric result or
     * any exception gives 1.0, and since draw takes the minimum, the text then never grows past
     * its natural size.
     */
    private static float textScaleConfig() {
        try {
            Class<?> config = Class.forName("com.telrerex.healthbars.config.ClientConfig");
            Field field = RenderAccelerator.getDeclaredField(config, "TEXT_SCALE");
            field.setAccessible(true);
            Object spec = field.get(null);
            Object value = spec.getClass().getMethod("get").invoke(spec);
            return value instanceof Number number ? number.floatValue() : 1.0F;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    /**
     * Passes TEXT_COLOR to a two-argument ClientConfig.parseRgb with white as its default. A
     * result of 0xF5E8C6 is replaced by white, and every failure path also returns white.
     */
    private static int textColor() {
        try {
            Class<?> config = Class.forName("com.telrerex.healthbars.config.ClientConfig");
            Field field = RenderAccelerator.getDeclaredField(config, "TEXT_COLOR");
            field.setAccessible(true);
            Object spec = field.get(null);
            for (Method method : config.getDeclaredMethods()) {
                if (method.getName().equals("parseRgb") && method.getParameterCount() == 2) {
                    method.setAccessible(true);
                    Object value = method.invoke(null, spec, 0xFFFFFF);
                    if (value instanceof Number number) {
                        int color = number.intValue();
                        return color == 0xF5E8C6 ? 0xFFFFFF : color;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return 0xFFFFFF;
    }

    /**
     * Clamps alpha to 0..255 and drops the color's own top byte before putting the new alpha
     * there.
     */
    private static int argb(int color, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private static void push(Object pose) throws Throwable { call(pose, new String[]{"pushPose", "m_85836_"}); }
    private static void pop(Object pose) throws Throwable { call(pose, new String[]{"popPose", "m_85849_"}); }
    private static void translate(Object pose, float x, float y, float z) throws Throwable { call(pose, new String[]{"translate", "m_252880_"}, x, y, z); }
    private static void scale(Object pose, float x, float y, float z) throws Throwable { call(pose, new String[]{"scale", "m_85841_"}, x, y, z); }

    /**
     * Looks the method up again on every call, with no cache, and invokes the first match on name
     * and arity whose parameters convert accepts. The exception names only the first candidate.
     */
    private static Object call(Object target, String[] names, Object... args) throws Throwable {
        Class<?> type = target.getClass();
        for (Method method : RenderAccelerator.publicMethods(type)) {
            boolean nameMatch = false;
            for (String name : names) if (name.equals(method.getName())) nameMatch = true;
            if (!nameMatch || method.getParameterCount() != args.length) continue;
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted != null) return method.invoke(target, converted);
        }
        throw new NoSuchMethodException(names[0]);
    }

    /**
     * Returns null on any mismatch so callers can try the next method. Values already of the
     * wrapped type pass through, other Numbers become Integer, Float or Double, and anything else
     * rejects the method.
     */
    private static Object[] convert(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return null;
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            Class<?> type = wrap(types[i]);
            if (type.isInstance(value)) {
                out[i] = value;
            } else if (value instanceof Number number) {
                if (type == Integer.class) out[i] = number.intValue();
                else if (type == Float.class) out[i] = number.floatValue();
                else if (type == Double.class) out[i] = number.doubleValue();
                else return null;
            } else return null;
        }
        return out;
    }

    /**
     * Only int, float and double are boxed. Other primitives come back unchanged, so isInstance
     * fails and convert rejects those parameters.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return type;
    }

    private static final class Pattern {
        final int width;
        final int[] rows;
        Pattern(int width, int[] rows) {
            this.width = width;
            this.rows = rows;
        }
    }
}
