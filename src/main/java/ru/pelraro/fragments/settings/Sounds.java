/*
 * Single-constant enum whose constant name is the sound's name.
 */
package ru.pelraro.fragments.settings;

/**
 * Notification sounds by their raw resource names; "empty" is the choice of no sound.
 */
public enum Sounds {
	empty
}
