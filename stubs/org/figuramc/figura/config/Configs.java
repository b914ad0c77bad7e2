// Stand-in for Figura's Configs: the one config read here.
package org.figuramc.figura.config;

public class Configs {
    public static final ConfigType.BoolConfig ALLOW_UPLOADING_ERRORED_AVATARS = new ConfigType.BoolConfig(false);
}
