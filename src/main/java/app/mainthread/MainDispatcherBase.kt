package app.mainthread

import u6.m0_2
import u6.t1_2

/**
 * Sealed, so every main dispatcher variant is declared in this module.
 */
sealed class MainDispatcherBase : t1_2(), m0_2
