// Stand-in for Figura's ConfigType: a config entry and its value.
package org.figuramc.figura.config;

public abstract class ConfigType<T> {
    public T value;

    public static class BoolConfig extends ConfigType<Boolean> {
        public BoolConfig(boolean value) {
            this.value = value;
        }
    }
}
