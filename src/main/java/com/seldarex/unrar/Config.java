/*
 * Holds one compile-time DEBUG flag, fixed at false.
 */
package com.seldarex.unrar;

public class Config {
public static final boolean DEBUG = false;
}
