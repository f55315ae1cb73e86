/*
 * Pins the numbers the event router gives for DOM mouse buttons, key names, physical key codes and
 * modifier flags, the same values ExampleHost passes to VaadinView.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.buildModifierMask;
import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.buttonDownBit;
import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.mapDomButtonToGlass;
import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.mapDomCodeToGlass;
import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.mapDomKeyToGlass;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventRouterTest {

    @Test
    void buttonsAndTheirDownBits() {
        // DOM buttons 0, 1, 2 and 3 map to 212, 214, 213 and 211, so DOM 1 and DOM 2 swap places
        // on the Glass side.
        assertEquals(212, mapDomButtonToGlass(0));
        assertEquals(214, mapDomButtonToGlass(1));
        assertEquals(213, mapDomButtonToGlass(2));
        assertEquals(211, mapDomButtonToGlass(3));
        assertEquals(32, buttonDownBit(212));
        assertEquals(64, buttonDownBit(213));
        assertEquals(128, buttonDownBit(214));
        assertEquals(512, buttonDownBit(216));
        // 211 has no down bit, so it never enters a held-button mask.
        assertEquals(0, buttonDownBit(211));
    }

    @Test
    void keysByTheirCharacterOrName() {
        assertEquals(0x41, mapDomKeyToGlass("a"));
        assertEquals(0x5A, mapDomKeyToGlass("Z"));
        assertEquals(0x37, mapDomKeyToGlass("7"));
        assertEquals(10, mapDomKeyToGlass("\n"));
        // "é" gives 0, the same value as an unknown name or null.
        assertEquals(0, mapDomKeyToGlass("é"));
        assertEquals(37, mapDomKeyToGlass("ArrowLeft"));
        assertEquals(123, mapDomKeyToGlass("F12"));
        // Lowercase "enter" gives 0, just as "Keyq" does among the codes.
        assertEquals(0, mapDomKeyToGlass("enter"));
        assertEquals(0, mapDomKeyToGlass(null));
    }

    @Test
    void codesOfPhysicalKeys() {
        assertEquals(0x51, mapDomCodeToGlass("KeyQ"));
        assertEquals(0, mapDomCodeToGlass("Keyq"));
        assertEquals(0x35, mapDomCodeToGlass("Digit5"));
        assertEquals(0x67, mapDomCodeToGlass("Numpad7"));
        assertEquals(112, mapDomCodeToGlass("F1"));
        assertEquals(123, mapDomCodeToGlass("F12"));
        // F13 to F24 map to the twelve values 0xF000 to 0xF00B, while F1 to F12 map to 112 to 123,
        // and F25 gives 0.
        assertEquals(0xF000, mapDomCodeToGlass("F13"));
        assertEquals(0xF00B, mapDomCodeToGlass("F24"));
        assertEquals(0, mapDomCodeToGlass("F25"));
        assertEquals(10, mapDomCodeToGlass("NumpadEnter"));
        assertEquals(16, mapDomCodeToGlass("ShiftRight"));
        assertEquals(0x300, mapDomCodeToGlass("MetaLeft"));
        assertEquals(0, mapDomCodeToGlass("Unknown"));
        assertEquals(0, mapDomCodeToGlass(""));
    }

    @Test
    void modifierMask() {
        assertEquals(0, buildModifierMask(false, false, false, false));
        // Shift and ctrl together give 5, and alt and meta give 8 and 0x10.
        assertEquals(5, buildModifierMask(true, true, false, false));
        assertEquals(8 | 0x10, buildModifierMask(false, false, true, true));
    }
}
