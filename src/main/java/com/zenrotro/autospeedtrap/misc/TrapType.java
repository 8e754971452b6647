/*
 * Kinds of trap or restriction, one constant for each kind.
 */
package com.zenrotro.autospeedtrap.misc;

public enum TrapType {
    AUTOVELOX_FIXED,
    AUTOVELOX_MOBILE,
    BOX,
    OVERTAKING,
    TUTOR,
    TRAFFIC_LIGHT,
    ZTL
}
