/*
 * Made by PushFactory.createUpdater; update takes no arguments and returns nothing.
 */
package ru.pelraro.util.push;

public interface PushUpdater {
    void update();
}
