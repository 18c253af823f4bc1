/*
 * Names three upgrade kinds as enum constants with no extra data or behaviour.
 */
package com.seltanix.item;

public enum UpgradeKind {
    STORAGE, EXPANSION,
    ABILITY
}
