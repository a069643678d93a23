package org.zentavio.emulator

/** Compatibility grade of a title, from best to worst. */
enum class Grade {
    /**
     * Declaration order is the ranking: lower ordinal means better.
     */
    Platinum,
    Gold,
    Silver,
    Bronze,
}
