/*
 * Lists the abstract navigation actions that UiInput maps raw key codes onto and the UI reacts to.
 */
package org.zentavio.emulator.ui

/** Semantic controller key — what the UI actually reacts to. */
enum class NavKey {
    Up, Down, Left, Right,
    Confirm,     // A (south)
    Back,        // B (east)
    Menu,        // Start / Mode / Menu
    Secondary,   // Y face button
    TabLeft,     // L1 / page left
    TabRight,    // R1 / page right
}
