/*
 * Turns browser DOM event details (mouse button numbers, KeyboardEvent key and code strings, and
 * modifier flags) into the integer Glass values used downstream. Every method is static and keeps
 * no state. Input that no rule recognises maps to 0, the same value as an absent key. The modifier
 * bits from buildModifierMask and the held-button bits from buttonDownBit never overlap, so both
 * can share one mask.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

/**
 * Mappers from DOM event details to Glass type values, written as plain
 * integers.
 */
public class JavaFXBridgeEventRouter {

    private JavaFXBridgeEventRouter() {
    }

    /**
     * DOM numbers 0, 1 and 2 are the primary, auxiliary and secondary buttons, which is why 1 maps
     * to MIDDLE and 2 to RIGHT; any other number, such as 3 or 4, falls to NONE.
     */
    public static int mapDomButtonToGlass(int domButton) {
        return switch (domButton) {
        case 0 -> 212; // LEFT
        case 1 -> 214; // MIDDLE
        case 2 -> 213; // RIGHT
        default -> 211; // NONE
        };
    }

    /**
     * The key string carries the produced character, so single characters are mapped by their
     * value and longer names by the switch further down.
     */
    public static int mapDomKeyToGlass(String domKey) {
        if (domKey == null || domKey.isEmpty()) {
            return 0; // UNDEFINED
        }
        if (domKey.length() == 1) {
            final var c = domKey.charAt(0);
            // Lower and upper case share one code, so 'c' and 'C' both give 0x41 + 2 = 0x43.
            if (c >= 'a' && c <= 'z') {
                return 0x41 + (c - 'a');
            }
            if (c >= 'A' && c <= 'Z') {
                return 0x41 + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return 0x30 + (c - '0');
            }
            // Punctuation and other single characters fall through to 0, and both line-break
            // characters give the same value as Enter.
            return switch (c) {
            case ' ' -> 32;
            case '\b' -> 8;
            case '\t' -> 9;
            case '\n', '\r' -> 10;
            default -> 0;
            };
        }
        // Names are matched exactly, so case matters: "enter" gives 0.
        return switch (domKey) {
        case "Enter" -> 10;
        case "Tab" -> 9;
        case "Backspace" -> 8;
        case "Delete" -> 127;
        case "Escape" -> 27;
        case "ArrowLeft" -> 37;
        case "ArrowRight" -> 39;
        case "ArrowUp" -> 38;
        case "ArrowDown" -> 40;
        case "Home" -> 36;
        case "End" -> 35;
        case "PageUp" -> 33;
        case "PageDown" -> 34;
        case "Shift" -> 16;
        case "Control" -> 17;
        case "Alt" -> 18;
        case "Meta" -> 0x300;
        case "F1" -> 112;
        case "F2" -> 113;
        case "F3" -> 114;
        case "F4" -> 115;
        case "F5" -> 116;
        case "F6" -> 117;
        case "F7" -> 118;
        case "F8" -> 119;
        case "F9" -> 120;
        case "F10" -> 121;
        case "F11" -> 122;
        case "F12" -> 123;
        case "Insert" -> 155;
        case "CapsLock" -> 20;
        case "ContextMenu" -> 0x20D;
        default -> 0;
        };
    }

    /**
     * Maps a DOM {@code KeyboardEvent.code} value to the Glass key code. The
     * code identifies the physical key, so unlike {@code key} it is not affected
     * by shift or active modifiers. Returns {@code UNDEFINED} for unknown codes.
     */
    public static int mapDomCodeToGlass(String code) {
        if (code == null || code.isEmpty()) {
            return 0;
        }
        // The length check admits only "KeyA" to "KeyZ"; for example "KeyQ" gives 0x41 + 16 =
        // 0x51.
        if (code.length() == 4 && code.startsWith("Key")) {
            final var c = code.charAt(3);
            if (c >= 'A' && c <= 'Z') {
                return 0x41 + (c - 'A');
            }
        }
        // "Digit7" gives 0x30 + 7 = 0x37, the same value as the key "7".
        if (code.length() == 6 && code.startsWith("Digit")) {
            final var c = code.charAt(5);
            if (c >= '0' && c <= '9') {
                return 0x30 + (c - '0');
            }
        }
        // Numpad digits use their own range from 0x60, so "Numpad3" gives 0x63 and stays distinct
        // from "Digit3".
        if (code.length() == 7 && code.startsWith("Numpad")) {
            final var c = code.charAt(6);
            if (c >= '0' && c <= '9') {
                return 0x60 + (c - '0');
            }
        }
        // Any code starting with F is tried as a function key: "F5" gives 112 + 4 = 116 and "F15"
        // gives 0xF000 + 2. A non-numeric rest, as in "Fn", throws and is ignored, and numbers
        // outside 1 to 24 fall through to the switch.
        if (code.length() >= 2 && code.charAt(0) == 'F') {
            try {
                final var n = Integer.parseInt(code.substring(1));
                if (n >= 1 && n <= 12) {
                    return 112 + (n - 1);
                }
                if (n >= 13 && n <= 24) {
                    return 0xF000 + (n - 13);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Left and right variants of each modifier map to one shared value.
        return switch (code) {
        case "Space" -> 32;
        case "Minus" -> 45;
        case "Equal" -> 61;
        case "BracketLeft" -> 91;
        case "BracketRight" -> 93;
        case "Backslash", "IntlBackslash" -> 92;
        case "Semicolon" -> 59;
        case "Quote" -> 222;
        case "Backquote" -> 192;
        case "Comma" -> 44;
        case "Period" -> 46;
        case "Slash" -> 47;
        case "Enter", "NumpadEnter" -> 10;
        case "Tab" -> 9;
        case "Backspace" -> 8;
        case "Delete" -> 127;
        case "Insert" -> 155;
        case "Escape" -> 27;
        case "Home" -> 36;
        case "End" -> 35;
        case "PageUp" -> 33;
        case "PageDown" -> 34;
        case "ArrowLeft" -> 37;
        case "ArrowRight" -> 39;
        case "ArrowUp" -> 38;
        case "ArrowDown" -> 40;
        case "NumpadAdd" -> 107;
        case "NumpadSubtract" -> 109;
        case "NumpadMultiply" -> 106;
        case "NumpadDivide" -> 111;
        case "NumpadDecimal" -> 110;
        case "NumpadComma" -> 108;
        case "ShiftLeft", "ShiftRight" -> 16;
        case "ControlLeft", "ControlRight" -> 17;
        case "AltLeft", "AltRight" -> 18;
        case "MetaLeft", "MetaRight" -> 0x300;
        case "CapsLock" -> 20;
        case "NumLock" -> 144;
        case "ScrollLock" -> 145;
        case "Pause" -> 19;
        case "PrintScreen" -> 154;
        case "ContextMenu" -> 0x20D;
        default -> 0;
        };
    }

    /**
     * Each flag sets its own bit, so shift with alt gives 1 | 8 = 9 and no flags give 0.
     */
    public static int buildModifierMask(boolean shift, boolean ctrl, boolean alt, boolean meta) {
        var m = 0;
        if (shift) {
            m |= 1;
        }
        if (ctrl) {
            m |= 4;
        }
        if (alt) {
            m |= 8;
        }
        if (meta) {
            m |= 0x10;
        }
        return m;
    }

    /**
     * Unknown buttons, NONE included, give 0, so adding the result to a mask with OR leaves the
     * mask unchanged.
     */
    public static int buttonDownBit(int glassButton) {
        return switch (glassButton) {
        case 212 -> 32;  // LEFT
        case 213 -> 64;  // RIGHT
        case 214 -> 128; // MIDDLE
        case 215 -> 256; // BACK
        case 216 -> 512; // FORWARD
        default -> 0;
        };
    }
}
