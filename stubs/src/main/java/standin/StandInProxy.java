// Stand-in for the Velocity proxy, not Velocity's code: a plain host that loads one plug-in the way the
// proxy does (Guice, @DataDirectory, ProxyInitializeEvent), keeps its commands and listeners, and
// reads console lines: "join NAME SERVER [PERMISSION...]", "chat NAME TEXT...", "cmd NAME COMMAND...",
// or a console command. Each message a source receives is printed as "[to NAME] plain text".
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager, EventManager, PluginManager {
    private final Path pluginsDirectory;
    private final Console console = new Console();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private String pluginPackage;

    public StandInProxy(Path pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("plugins"));
        proxy.load(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                proxy.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        proxy.awaitPending();
    }

    /** Creates the plug-in with Guice, registers it as a listener and fires ProxyInitializeEvent. */
    public void load(String mainClass) throws ClassNotFoundException {
        Class<?> type = Class.forName(mainClass);
        Plugin plugin = type.getAnnotation(Plugin.class);
        pluginPackage = type.getPackageName() + ".";
        Object instance = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(plugin.id()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(plugin.id()));
        }).getInstance(type);
        PluginDescription description = new PluginDescription() {
            public Optional<String> getName() { return Optional.of(plugin.name()); }
            public Optional<String> getVersion() { return Optional.of(plugin.version()); }
        };
        plugins.put(plugin.id(), () -> description);
        register(instance, instance);
        fire(new ProxyInitializeEvent());
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                String[] rest = words[2].split("\\s+");
                join(words[1], rest[0], Arrays.copyOfRange(rest, 1, rest.length));
            }
            case "chat" -> chat(words[1], words[2]);
            case "cmd" -> run(words[1], words[2]);
            default -> run(console, line.trim());
        }
    }

    public void join(String name, String server, String... permissions) {
        players.put(name, new StandInPlayer(name, server, Set.of(permissions)));
    }

    /** Fires PlayerChatEvent and returns (and prints) what the proxy passes on. */
    public String chat(String name, String text) {
        StandInPlayer player = players.get(name);
        PlayerChatEvent event = new PlayerChatEvent(player, text);
        fire(event);
        String passed = "[" + player.server + "] <" + name + "> " + event.getResult().getMessage();
        System.out.println(passed);
        return passed;
    }

    /** Runs a command line as the named player, or as the console for "console". */
    public void run(String name, String commandLine) {
        run(name.equals("console") ? console : players.get(name), commandLine);
    }

    private void run(CommandSource source, String commandLine) {
        String[] words = commandLine.split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        command.execute(new Invocation(source, arguments));
    }

    /** The plain text of each message the named source ("console" or a player) has received. */
    public List<String> received(String name) {
        return name.equals("console") ? console.received : players.get(name).received;
    }

    /**
     * Waits, at most ten seconds, until the common pool is quiescent and no other thread runs the
     * plug-in's code (a task blocked on I/O does not count as active in the pool).
     */
    public void awaitPending() {
        awaitUntil(() -> ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS) && pluginIdle());
    }

    /** Waits, at most ten seconds, until the named source has received at least count messages. */
    public List<String> awaitReceived(String name, int count) {
        awaitUntil(() -> received(name).size() >= count);
        return received(name);
    }

    private static void awaitUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    private boolean pluginIdle() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> entry.getKey() != Thread.currentThread())
                .flatMap(entry -> Arrays.stream(entry.getValue()))
                .noneMatch(frame -> frame.getClassName().startsWith(pluginPackage));
    }

    /**
     * Handlers run synchronously on the calling thread, in registration order, so chat sees the
     * changed result at once; Velocity's event manager fires events asynchronously and returns a
     * future.
     */
    private void fire(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Event handler " + method + " failed", e);
                }
            }
        }
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private abstract static class Source implements CommandSource {
        final String name;
        final List<String> received = new CopyOnWriteArrayList<>();

        Source(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(Component message) {
            String text = PlainTextComponentSerializer.plainText().serialize(message);
            received.add(text);
            System.out.println("[to " + name + "] " + text);
        }
    }

    private static final class Console extends Source implements ConsoleCommandSource {
        Console() {
            super("console");
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    private static final class StandInPlayer extends Source implements Player {
        final String server;
        final Set<String> permissions;

        StandInPlayer(String name, String server, Set<String> permissions) {
            super(name);
            this.server = server;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.of(() -> new ServerInfo(server));
        }
    }
}
