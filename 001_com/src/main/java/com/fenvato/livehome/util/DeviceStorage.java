package com.fenvato.livehome.util;

/**
 * Per-device storage that LocalJsonConfig and RuleService hold; no member of it is called yet.
 */
public class DeviceStorage {
}
