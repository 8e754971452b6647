/*
 * Bundle actions, stored by ordinal, so the constant order matters.
 */
package com.zenrotro.autospeedtrap.misc;

public enum ActionType {
    START_STOP, UPDATE, ADD_POINT, QUERY_UPDATE
}
