// Stand-in for the Paper server: a small host that loads the plugin, ticks its tasks, fires events and reads typed lines.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final AtomicLong TASK_ORDER = new AtomicLong();

    private final File root;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final PriorityBlockingQueue<Task> tasks = new PriorityBlockingQueue<>();
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private final World world = new StandInWorld();
    private volatile long tick;
    private volatile boolean running;
    private volatile boolean enabled;
    private volatile Thread thread;
    private JavaPlugin plugin;
    private String pluginName;

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        server.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
            server.input(line);
        }
        server.stop();
    }

    /** Loads the plugin named by plugin.yml and returns once it is enabled on the main thread. */
    public void start() {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = map(new Yaml().load(in));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        pluginName = String.valueOf(description.get("name"));
        map(description.get("commands")).forEach((name, value) -> {
            PluginCommand command = new PluginCommand(name);
            Object usage = map(value).get("usage");
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            commands.put(key(name), command);
        });
        map(description.get("permissions")).forEach((name, value) ->
                permissionDefaults.put(key(name), key(String.valueOf(map(value).get("default")))));

        running = true;
        thread = new Thread(this::loop, "Server thread");
        thread.start();
        CompletableFuture<Void> enabling = new CompletableFuture<>();
        inbox.add(() -> {
            try {
                plugin = Class.forName(String.valueOf(description.get("main")))
                        .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                plugin.init(this, pluginName, new File(root, "plugins/" + pluginName));
                enabled = true;
                plugin.onEnable();
                enabling.complete(null);
            } catch (Throwable failure) {
                disable();
                running = false;
                enabling.completeExceptionally(failure);
            }
        });
        try {
            enabling.join();
        } catch (CompletionException failure) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + pluginName, failure.getCause());
            throw new IllegalStateException("Could not enable " + pluginName, failure.getCause());
        }
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Queues a typed line; it runs on the main thread. */
    public void input(String line) {
        inbox.add(() -> handle(line));
    }

    /** Disables the plugin on the main thread and ends the loop. */
    public void stop() {
        Thread loop = thread;
        if (loop == null) {
            return;
        }
        inbox.add(this::shutdown);
        if (Thread.currentThread() != loop) {
            try {
                loop.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                tick++;
                next += TICK_NANOS;
                Task task;
                while (running && (task = tasks.peek()) != null && task.due <= tick) {
                    task = tasks.poll();
                    if (!task.cancelled) {
                        guard(task.runnable);
                        if (task.period > 0 && !task.cancelled) {
                            tasks.add(task.next(tick + task.period));
                        }
                    }
                }
                continue;
            }
            try {
                Runnable job = inbox.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    guard(job);
                }
            } catch (InterruptedException exception) {
                running = false;
            }
        }
    }

    private void guard(Runnable job) {
        try {
            job.run();
        } catch (Throwable failure) {
            logger.log(Level.WARNING, "Exception on the main thread", failure);
        }
    }

    private void shutdown() {
        if (running) {
            disable();
            running = false;
            out.accept("Server stopped");
        }
    }

    private void disable() {
        if (enabled) {
            enabled = false;
            guard(plugin::onDisable);
        }
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +");
        String[] parts = line.stripLeading().split(" +", 3);
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> shutdown();
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "op" -> {
                    ops.add(key(words[1]));
                    out.accept("Made " + words[1] + " a server operator");
                }
                case "quit", "chat", "move", "tp", "tab" -> {
                    StandInPlayer player = players.get(key(words[1]));
                    if (player == null) {
                        out.accept("No player named " + words[1]);
                        return;
                    }
                    switch (words[0]) {
                        case "quit" -> quit(player);
                        case "chat" -> chat(player, parts[2]);
                        case "move" -> move(player, player.getLocation().add(
                                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])), false);
                        case "tp" -> move(player, new Location(player.location.getWorld(), Double.parseDouble(words[2]),
                                Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                                player.location.getYaw(), player.location.getPitch()), true);
                        default -> tab(player, parts[2]);
                    }
                }
                default -> dispatch(console, line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException | UnknownHostException exception) {
            out.accept("Cannot read the line: " + line);
        }
    }

    private void join(String name, String ip) throws UnknownHostException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        StandInPlayer old = players.get(key(name));
        if (old != null) {
            old.kick(Component.text("You logged in from another location"));
        }
        StandInPlayer player = new StandInPlayer(name, address);
        players.put(key(name), player);
        out.accept(name + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        fire(new PlayerQuitEvent(player));
        players.remove(key(player.name), player);
        player.online = false;
        out.accept(player.name + " left the game");
    }

    private void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            fire(event);
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
        } else {
            // Fired synchronously on the main thread here, while Paper fires this chat event
            // asynchronously.
            AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
            fire(event);
            if (!event.isCancelled()) {
                out.accept("<" + player.name + "> " + text);
            }
        }
    }

    private boolean move(StandInPlayer player, Location to, boolean teleport) {
        PlayerMoveEvent event = teleport ? new PlayerTeleportEvent(player, to) : new PlayerMoveEvent(player, to);
        fire(event);
        String at = position(to);
        if (event.isCancelled()) {
            player.say(teleport ? "teleport to " + at + " refused" : "move to " + at + " stopped");
            return false;
        }
        player.location = to.clone();
        player.say((teleport ? "teleported to " : "moved to ") + at);
        return true;
    }

    private void tab(StandInPlayer player, String text) {
        String[] words = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        PluginCommand command = commands.get(key(words[0]));
        List<String> result = command == null || words.length < 2 ? List.of()
                : command.tabComplete(player, key(words[0]), Arrays.copyOfRange(words, 1, words.length));
        player.say("tab: " + String.join(", ", result));
    }

    private boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        String label = key(args[0]);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + pluginName, exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    private void fire(Event event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0] == event.getClass()) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + pluginName,
                            exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private boolean permits(StandInPlayer player, String permission) {
        // Any default other than true or false, including not op, grants only to operators here;
        // Bukkit gives a not op permission to non-operators.
        return switch (permissionDefaults.getOrDefault(key(permission), "op")) {
            case "true" -> true;
            case "false" -> false;
            default -> ops.contains(key(player.name));
        };
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> map(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, item) -> result.put(String.valueOf(key), item));
        }
        return result;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String position(Location location) {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", location.getX(), location.getY(), location.getZ());
    }

    @Override
    public String getVersion() {
        // A fixed string rather than the version of a running build.
        return "stand-in (MC: 1.21.1)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(key(name));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        // Only the one world named world exists; any other name gives null.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(key(name));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // EventHandler priority and ignoreCancelled are not read: handlers run in registration
        // order and still see cancelled events, unlike Bukkit.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled && name.equals(pluginName);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return schedule(task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return schedule(task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1L, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period).next(tick + Math.max(1L, delay));
        tasks.add(task);
        return task;
    }

    private record Handler(Listener listener, Method method) {
    }

    private final class Task implements BukkitTask, Comparable<Task> {
        private final Runnable runnable;
        private final long period;
        private long due;
        private long order;
        private volatile boolean cancelled;

        Task(Runnable runnable, long period) {
            this.runnable = runnable;
            this.period = period;
        }

        Task next(long due) {
            this.due = due;
            this.order = TASK_ORDER.incrementAndGet();
            return this;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    private final class Console implements ConsoleCommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission, even one whose default is false, which the real console, as
            // an operator, would lack.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.accept("[console] " + plain(message));
        }
    }

    private final class StandInWorld implements World {

        @Override
        public String getName() {
            return "world";
        }

        @Override
        public void spawnParticle(Particle particle, Location location, int count,
                double offsetX, double offsetY, double offsetZ, double extra) {
            out.accept("[world] particle " + particle + " at " + position(location));
        }

        @Override
        public Entity spawnEntity(Location location, EntityType type) {
            // The entity type is not read; every call logs and returns a firework.
            out.accept("[world] firework at " + position(location));
            return new StandInFirework(location.clone());
        }
    }

    /** A firework rocket; it is its own (ignored) meta. */
    private final class StandInFirework implements Firework, FireworkMeta {
        private final UUID id = UUID.randomUUID();
        private final Location location;
        private boolean detonated;

        StandInFirework(Location location) {
            this.location = location;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            // Returns the rocket itself, and setFireworkMeta, addEffect and setPower do nothing,
            // so effects and power never apply; Bukkit hands out a copy of the meta.
            return this;
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
        }

        @Override
        public void addEffect(FireworkEffect effect) {
        }

        @Override
        public void setPower(int power) {
        }

        @Override
        public void detonate() {
            if (!detonated) {
                detonated = true;
                out.accept("[world] firework detonated");
            }
        }
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID id;
        private final InetSocketAddress address;
        private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
        private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
        private final Set<BossBar> bars = ConcurrentHashMap.newKeySet();
        private volatile Location location = new Location(world, 0.5, 64.0, 0.5, 0.0f, 0.0f);
        private volatile boolean online = true;

        StandInPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        void say(String text) {
            out.accept("[" + name + "] " + text);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permits(this, permission);
        }

        @Override
        public void sendMessage(Component message) {
            say(plain(message));
        }

        @Override
        public void showTitle(Title title) {
            say("title: " + plain(title.title()) + " / " + plain(title.subtitle()));
        }

        @Override
        public void showBossBar(BossBar bar) {
            if (bars.add(bar)) {
                say("boss bar shown: " + plain(bar.name()));
            }
        }

        @Override
        public void hideBossBar(BossBar bar) {
            if (bars.remove(bar)) {
                say("boss bar hidden");
            }
        }

        @Override
        public void kick(Component message) {
            // Goes straight to quit without a kick event, unlike a real server.
            if (online) {
                say("kicked: " + plain(message));
                quit(this);
            }
        }

        @Override
        public CompletableFuture<Boolean> teleportAsync(Location target) {
            // Completes at once with the result of the move, while Paper may finish the teleport
            // later, after chunks load.
            return CompletableFuture.completedFuture(move(this, target, true));
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            effects.put(effect.getType(), effect);
            say("effect " + effect.getType().getName() + " added");
            return true;
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
            if (effects.remove(type) != null) {
                say("effect " + type.getName() + " removed");
            }
        }

        @Override
        public void playSound(Location at, Sound sound, float volume, float pitch) {
            // Location, volume and pitch are ignored; only the sound's name is printed.
            say("sound " + sound);
        }

        @Override
        public void hidePlayer(Plugin owner, Player other) {
            if (hidden.add(other.getUniqueId())) {
                say("cannot see " + other.getName());
            }
        }

        @Override
        public void showPlayer(Plugin owner, Player other) {
            if (hidden.remove(other.getUniqueId())) {
                say("can see " + other.getName());
            }
        }

        @Override
        public boolean performCommand(String command) {
            return dispatch(this, command);
        }
    }
}
