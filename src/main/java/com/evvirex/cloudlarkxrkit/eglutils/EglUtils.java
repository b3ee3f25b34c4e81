package com.evvirex.cloudlarkxrkit.eglutils;

/**
 * Handed to the native core at registration; Java calls nothing on it.
 */
public class EglUtils {
}
