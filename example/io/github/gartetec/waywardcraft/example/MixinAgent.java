/*
 * Runs as a JVM agent that turns Mixin on before game classes load and then weaves classes as they
 * are defined. premain points Mixin at the nested Service through a system property, boots Mixin,
 * sets the side, adds the config, takes a transformer from the service, starts MixinExtras,
 * registers itself with the JVM, advances Mixin to its default phase and finally records the side.
 * transform then sees each class the JVM defines, skips bootstrap classes, redefinitions and the
 * packages of Mixin, ASM and MixinExtras, and passes the rest to the transformer. Service serves
 * class lookups and raw bytecode from the system class loader, and Properties keeps Mixin's global
 * properties in a HashMap.
 */
package io.github.gartetec.waywardcraft.example;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The loader's part that applies the mod's mixins: a java agent, run before any game class loads
 * (premain), that starts Mixin on a plain service and weaves each class as the JVM loads it.
 * Options: the start's flags; "--client" applies the config's "client" list too, as the loader
 * does on the client dist. The JVM is one side: {@link Start#boot} checks it is the side asked for.
 */
public final class MixinAgent implements ClassFileTransformer {
    /**
     * The config is read as a class-path resource through the service's getResourceAsStream.
     */
    private static final String CONFIG = "waywardcraft.mixins.json";
    /** The side the mixins were applied for, or null when the JVM was started without this agent. */
    static volatile MixinEnvironment.Side side;
    /**
     * Created once in premain and used for every class this agent sees.
     */
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * The order matters: the service property is set before MixinBootstrap.init so Mixin builds
     * Service, and the side is set before the config is added.
     */
    public static void premain(String options, Instrumentation instrumentation) {
        // Options split on whitespace or commas, so "--client,--x" yields "--client" and "--x" and
        // turns the client side on; null options, as from a -javaagent without "=", mean the
        // server side.
        boolean client = options != null && List.of(options.split("[\\s,]+")).contains("--client");
        System.setProperty("mixin.service", Service.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Mixins.addConfiguration(CONFIG);
        // Mixin built its service from the property set above, so the returned service is a
        // Service and the cast holds.
        Service service = (Service) MixinService.getService();
        MixinAgent agent = new MixinAgent(service.transformer());
        MixinExtrasBootstrap.init(); // after the transformer: it registers itself with it
        // Registering only now means no class is offered to transform before the transformer and
        // MixinExtras are ready.
        instrumentation.addTransformer(agent);
        // phases is the consumer captured in Service.wire; it is null until Mixin has called wire,
        // so this step relies on the bootstrap above.
        service.phases.accept(Phase.DEFAULT);
        // The side is recorded last, so a non-null value also shows that premain finished.
        side = MixinEnvironment.getDefaultEnvironment().getSide();
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the JVM to keep the class unchanged. A null loader means a
        // bootstrap class, and a non-null class means a redefinition. The weaving libraries' own
        // packages are excluded so their classes are never passed to the transformer.
        if (loader == null || name == null || redefined != null || name.startsWith("org/spongepowered/")
                || name.startsWith("org/objectweb/") || name.startsWith("com/llamalad7/")) return null;
        try {
            String dotted = name.replace('/', '.');
            MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
            if (!transformer.couldTransformClass(environment, dotted)) return null; // no mixin targets it
            byte[] woven = transformer.transformClass(environment, dotted, bytes);
            // An identical array means nothing was woven, so null is returned for an unchanged
            // class.
            return woven == bytes ? null : woven;
        } catch (Throwable t) {
            // The JVM would drop the error and load the class unwoven; a required mixin that fails
            // stops the game, as it does under the loader.
            System.err.println("Mixin failed on " + name + ":");
            t.printStackTrace();
            System.err.flush();
            // halt ends the JVM at once and skips shutdown hooks, so no code runs after the class
            // that failed.
            Runtime.getRuntime().halt(1);
            return null;
        }
    }

    /** The Mixin service of this host: classes, their bytecode and resources come from the class path. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        /**
         * Every lookup, resource and bytecode read goes through the system class loader.
         */
        private final ClassLoader loader = ClassLoader.getSystemClassLoader();
        /**
         * Set by wire and read once in premain.
         */
        private IConsumer<Phase> phases;

        @Override public String getName() { return "WaywardCraft start"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public java.util.Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterJava(name); }
        @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_21; }

        /**
         * The factory comes from Mixin's internal registry; premain calls this only once, so one
         * transformer serves the whole run.
         */
        IMixinTransformer transformer() {
            return getInternal(IMixinTransformerFactory.class).createTransformer();
        }

        @Override
        public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
            // Mixin's own wiring runs first, then the phase consumer is kept for premain.
            super.wire(phase, phaseConsumer);
            phases = phaseConsumer;
        }

        /**
         * An empty array: classes are found through the loader, not through listed URLs.
         */
        @Override public URL[] getClassPath() { return new URL[0]; }
        /**
         * This overload always initializes the class; the other two pass the caller's flag on to
         * Class.forName.
         */
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }

        /**
         * Both shorter overloads call the full one with reader flags 0.
         */
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            // The dotted name becomes a .class resource path; a missing resource is reported as
            // ClassNotFoundException.
            try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                // The node holds the bytes as stored on the class path; runTransformers is not
                // consulted, so no transformer output is ever included.
                new ClassReader(in.readAllBytes()).accept(node, readerFlags);
                return node;
            }
        }
    }

    /** Mixin's global properties (the blackboard a launcher keeps): a plain map. */
    public static final class Properties implements IGlobalPropertyService {
        /**
         * Records compare by name, so two resolveKey calls with the same name give equal keys and
         * find the same value.
         */
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            // An absent key and a key stored with null both give the default; any other value is
            // returned as its toString.
            return value == null ? defaultValue : value.toString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
    }
}
