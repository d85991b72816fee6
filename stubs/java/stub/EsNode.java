// Stand-in for the Elasticsearch cluster the module searches: the real 7.10.2 node, in-process on 127.0.0.1.
package stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode extends Node {

    private final Path home;
    private final int httpPort;
    private final int transportPort;

    private EsNode(Settings settings, Path home, int httpPort, int transportPort) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "ais-es"),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
        this.home = home;
        this.httpPort = httpPort;
        this.transportPort = transportPort;
    }

    /** Starts a node on free ports (Node's own start() is the instance method it calls). */
    public static EsNode launch() throws Exception {
        quietLogging();
        // Netty takes its processor count from the JVM; a node must not set it (it may be set once a JVM).
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        Path home = Files.createTempDirectory("ais-es");
        int httpPort = freePort();
        int transportPort = freePort();
        // Elasticsearch by default stops allocating shards once disk use passes its watermarks;
        // this node turns that check off.
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "elasticsearch")
                .put("node.name", "ais-es")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", transportPort)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        EsNode node = new EsNode(settings, home, httpPort, transportPort);
        node.start();
        // One node has no room for replicas: new indices get none unless they ask, so they go green.
        node.client().admin().indices().preparePutTemplate("stub_no_replicas").setPatterns(Collections.singletonList("*"))
                .setOrder(Integer.MIN_VALUE).setSettings(Settings.builder().put("index.number_of_replicas", 0)).get();
        return node;
    }

    public int httpPort() {
        return httpPort;
    }

    public int transportPort() {
        return transportPort;
    }

    /** The log converter of node and cluster id can be set once a JVM; the logs here don't show them. */
    @Override
    protected void configureNodeAndClusterIdStateListener(ClusterService clusterService) {
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
        try {
            awaitClose(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Warnings and errors to stderr; does nothing when log4j is already configured. */
    private static void quietLogging() {
        ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
        b.setStatusLevel(Level.ERROR);
        b.add(b.newAppender("err", "Console").addAttribute("target", "SYSTEM_ERR")
                .add(b.newLayout("PatternLayout").addAttribute("pattern", "%d{HH:mm:ss} %-5p [%c{1}] %m%n")));
        b.add(b.newRootLogger(Level.WARN).add(b.newAppenderRef("err")));
        // Warns on every start that dangling indices are not imported, which is what a test node wants.
        b.add(b.newLogger("org.elasticsearch.gateway.DanglingIndicesState", Level.ERROR));
        Configurator.initialize(b.build());
    }
}
