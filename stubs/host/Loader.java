// The stand-in host's mod loading, as FML does it: each mod on the class path is known by its
// META-INF/neoforge.mods.toml; its @Mod and @EventBusSubscriber classes are found from the class
// files without loading them, the @Mod class is constructed with the mod bus, each subscriber for
// the client side joins the game bus, and RegisterPayloadHandlersEvent goes out on the mod bus.
package host;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Loader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static IEventBus modBus;

    private Loader() {
    }

    public static synchronized void load() throws Exception {
        if (modBus != null) {
            return;
        }
        modBus = BusBuilder.builder().build();
        // Unlike FML, which reads mod jars, each mod's classes are walked from the folder two
        // levels above its mods.toml, so this needs mods on the class path as unpacked
        // directories.
        for (URL toml : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            List<String> mods = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            try (Stream<Path> files = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    scan(Files.readAllBytes(file), mods, subscribers);
                }
            }
            for (String mod : mods) {
                // Unlike FML, which can also pass the mod container and the dist to a @Mod
                // constructor, this looks only for a public constructor that takes the mod bus
                // alone.
                Class.forName(mod).getConstructor(IEventBus.class).newInstance(modBus);
            }
            for (String subscriber : subscribers) {
                NeoForge.EVENT_BUS.register(Class.forName(subscriber));
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** The mixin configs named under [[mixins]] in the mods' tomls. */
    static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL toml : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            boolean mixins = false;
            for (String line : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip).toList()) {
                if (line.startsWith("[")) {
                    mixins = line.equals("[[mixins]]");
                } else if (mixins && line.startsWith("config")) {
                    configs.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
            }
        }
        return configs;
    }

    private static void scan(byte[] classFile, List<String> mods, List<String> subscribers) {
        String name = new ClassReader(classFile).getClassName().replace('/', '.');
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                    mods.add(name);
                }
                if (!descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    private boolean client = true;

                    @Override
                    public AnnotationVisitor visitArray(String attribute) {
                        if (!attribute.equals("value")) {
                            return null;
                        }
                        client = false;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String unnamed, String enumDescriptor, String value) {
                                client |= value.equals("CLIENT");
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (client) {
                            subscribers.add(name);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }
}
