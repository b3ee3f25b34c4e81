package com.evvirex.cloudlarkxrkit;

/**
 * Handed to the native core at registration; Java calls nothing on it.
 */
public class SurfaceViewWraper {
}
