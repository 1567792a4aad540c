/*
 * Command-line tool and chat bot that drive and grade a lunch exercise coordinated through
 * ZooKeeper. Nodes live under one lunch znode: readyforlunch, lunchtime, leader, zk-* lunchers,
 * and employee/zk-* nodes whose data is each participant's host:port. Subcommands and bot messages
 * create or delete these nodes, and reach participants over gRPC through a cache of stubs keyed by
 * host:port. Every path shares one ZooKeeper handle, opened by the required --zk option during
 * parsing and so before any subcommand body runs. Children and their data are read with async
 * calls, joined by a Phaser before results are read.
 */
package edu.tallavex.cs185c.zoolunch;

import com.google.protobuf.ProtocolStringList;

import discord4j.core.DiscordClient;
import discord4j.core.GatewayDiscordClient;
import discord4j.core.event.domain.Event;
import discord4j.core.event.domain.guild.GuildCreateEvent;
import discord4j.core.event.domain.lifecycle.ReadyEvent;
import discord4j.core.event.domain.message.MessageCreateEvent;
import discord4j.core.object.entity.Message;
import discord4j.core.object.entity.channel.TextChannel;
import discord4j.core.object.reaction.ReactionEmoji;
import discord4j.core.spec.MessageCreateSpec;
import discord4j.discordjson.Id;

import edu.tallavex.cs249.zooleader.GrpcZoolunch;
import edu.tallavex.cs249.zooleader.ZooLunchGrpc;

import io.grpc.Deadline;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.common.StringUtils;
import org.apache.zookeeper.data.Stat;

import picocli.CommandLine;

import reactor.core.publisher.Mono;

import static org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE;

/**
 * Holds the logging helpers, the entry point and the picocli command class that does all the work.
 */
public class Main {
    /**
     * Formats the message with MessageFormat, so format strings follow its syntax, where a single
     * quote starts a quoted section and braces mark arguments. It then wraps the message in
     * picocli's @|color text|@ markup behind a timestamp.
     */
    private static void coloredOut(String color, String format, Object... objs) {
        String rawMessage = MessageFormat.format(format, objs);
        // Ansi.AUTO turns the markup into escape codes only when picocli detects a terminal that
        // supports ANSI, and otherwise strips it, so plain text reaches redirected output.
        String stylizedMessage = CommandLine.Help.Ansi.AUTO.string(MessageFormat.format("{0} @|{1} {2}|@", new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()), color, rawMessage));
        System.out.println(stylizedMessage);
    }

    private static void error(String format, Object... objs) {
        coloredOut("red", format, objs);
    }

    /**
     * Exits with status 1 at once. Callers inside try blocks therefore skip their own finally
     * cleanup whenever this is reached.
     */
    private static void errorAndExit(String format, Object... objs) {
        error(format, objs);
        System.exit(1);
    }

    private static void warn(String format, Object... objs) {
        coloredOut("yellow", format, objs);
    }

    private static void info(String format, Object... objs) {
        coloredOut("blue", format, objs);
    }

    /**
     * The process exit status is the one picocli's execute returns for the chosen subcommand,
     * normally 0 on success.
     */
    public static void main(String[] args) {
        System.exit(new CommandLine(new Cli()).execute(args));
    }

    /**
     * Outcome of one grading check: success plus a "; "-joined list of error texts, empty when the
     * check passed.
     */
    record Result(boolean success, String message) {
    }

    private static final Pattern hostPortPattern = Pattern.compile("[^:]+:[0-9]{1,5}");

    /**
     * Option fields and option setters are filled by picocli before the chosen subcommand method
     * runs. The subcommands, the bot handlers and the supervisor threads all share this one
     * instance's state.
     */
    @CommandLine.Command(name = "zoolunch", mixinStandardHelpOptions = true, description = "zoolunch utilites.")
    static class Cli {
        /**
         * Data written into the lunch, employee, pastlunches and supervisor znodes this tool
         * creates.
         */
        public static final byte[] MYDATA = "discord-lunch".getBytes();
        /**
         * Session opened by setupZooKeeper. Every subcommand, handler and SupervisorThread uses
         * this handle.
         */
        ZooKeeper zk;

        /**
         * Every subcommand except watch, discord-lunch and the bot checks this and exits with
         * status 1 when it is absent. The bot takes its paths from message text instead.
         */
        @CommandLine.Option(names = "--znode", description = "path to the lunch znode.")
        String lunchZnode;

        /**
         * Number of participants the grading checks expect, and also the number of days a leader
         * must wait before it may lead again.
         */
        @CommandLine.Option(names = "--no-of-zookeepers", description = "number of expected zookeepers to show up for lunch")
        int numberOfExpectedZookeepers = 5;

        /**
         * Read only by initZnodesForTest. When true, an existing supervisor node is tolerated
         * instead of ending the run.
         */
        @CommandLine.Option(names = "--force-supervision", description = "ignore any existing supervisor, if any, and start supervising this lunch znode")
        boolean forceSupervision = false;

        /**
         * Concurrent set: discordGuildCreateHandler adds channels to it on gateway events, while
         * SupervisorThreads walk it from their own threads to post results.
         */
        Set<TextChannel> channels = ConcurrentHashMap.newKeySet();
        /**
         * Bot's own user id, set when the gateway reports ready. The message handler uses it to
         * skip the bot's own posts and to detect mentions of the bot.
         */
        Id myId;

        GatewayDiscordClient gw;

        /**
         * Each command pattern is matched with find(), case-insensitively, anywhere in the
         * message. Paths are a slash followed by one run of word characters, so only single-level
         * znodes such as /lunch can be named.
         */
        Pattern startSupervising = Pattern.compile("start supervising (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern stopSupervising = Pattern.compile("stop supervising (/\\w+)", Pattern.CASE_INSENSITIVE);
        /**
         * Group 1 is the luncher name, which may contain hyphens, underscores and word characters.
         * Group 2 is the lunch path.
         */
        Pattern addNonLeader = Pattern.compile("add non leader luncher ([-_\\w]+) in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern removeNonLeader = Pattern.compile("remove non leader luncher ([-_\\w]+) in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern sendHome = Pattern.compile("send home ([-_\\w]+) in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern skipLunch = Pattern.compile("no lunch for ([-_\\w]+) in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern stateOf = Pattern.compile("what's up with (/\\w+)", Pattern.CASE_INSENSITIVE);
        /**
         * Word boundaries keep greetings from firing inside words such as "this" or "which".
         */
        Pattern hello = Pattern.compile("\\b(hello|hi)\\b", Pattern.CASE_INSENSITIVE);
        Pattern startLunch = Pattern.compile("start lunch in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern goLunch = Pattern.compile("go to lunch in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern finishLunch = Pattern.compile("finish lunch in (/\\w+)", Pattern.CASE_INSENSITIVE);
        Pattern audit = Pattern.compile("audit (/\\w+)", Pattern.CASE_INSENSITIVE);

        /**
         * Maps a lunch path to the thread supervising it. Bot messages add entries, and each
         * thread removes its own entry when it ends.
         */
        Map<String, SupervisorThread> supervisors = new ConcurrentHashMap<>();
        /**
         * Plain HashMap cache with one gRPC stub per host:port string, and so one channel per
         * participant address for the life of the process.
         */
        private final HashMap<String, ZooLunchGrpc.ZooLunchBlockingStub> stubs = new HashMap<>();

        /**
         * Returns one line per entry, "czxidHex ownerHex name data", with "(early)" or "(late)"
         * appended straight onto the data with no space. An entry is early when its czxid is below
         * readyCzxid and late when it is above lunchCzxid. Passing -1 and Long.MAX_VALUE turns
         * both tags off.
         */
        private static ArrayList<String> sortAndFormatDataStatList(HashMap<String, DataStat> employees, long readyCzxid, long lunchCzxid) {
            ArrayList<String> e = new ArrayList<>(employees.size());
            for (Map.Entry<String, DataStat> em : employees.entrySet()) {
                String timing = "";
                if (em.getValue().stat().getCzxid() < readyCzxid)
                    timing = "(early)";
                else if (em.getValue().stat().getCzxid() > lunchCzxid)
                    timing = "(late)";
                // For example, czxid 0x1a, owner session 0 (a persistent node), key zk-a and data
                // "h:1" give "1a 0 zk-a h:1".
                e.add(MessageFormat.format("{0} {1} {2} {3}{4}",
                        Long.toHexString(em.getValue().stat().getCzxid()),
                        Long.toHexString(em.getValue().stat().getEphemeralOwner()),
                        em.getKey(),
                        new String(em.getValue().data()),
                        timing));
            }
            // Sorts by whole string, so lines order by the hex text of the czxid and not its
            // numeric value: "10 ..." comes before "f ...".
            e.sort(String::compareTo);
            return e;
        }

        /**
         * picocli calls this setter while parsing --zk, so the session exists before any
         * subcommand runs. The value is a ZooKeeper connect string, and the session timeout is
         * 10000 ms.
         */
        @CommandLine.Option(names = "--zk", required = true, description = "hostPorts for zookeeper.")
        void setupZooKeeper(String hostPort) {
            try {
                // The default watcher only logs connection and watch events as warnings. Callbacks
                // for the async calls elsewhere are passed separately.
                zk = new ZooKeeper(hostPort, 10000, e1 -> warn("ZooKeeper watch event {0}", e1));
                // The constructor connects in the background. This synchronous call forces a round
                // trip, so a bad connect string or an unreachable ensemble fails here and exits
                // with status 2.
                zk.getChildren("/", false);
            } catch (IOException | KeeperException | InterruptedException e) {
                error("{0} using {1}", e.getMessage(), hostPort);
                System.exit(2);
            }
        }

        /**
         * Stores the bot's id before any message can be handled, and logs each guild it belongs
         * to.
         */
        private Mono<Void> discordReadyHandler(ReadyEvent event) {
            info("Bot is ready");
            myId = event.getSelf().getUserData().id();
            for (ReadyEvent.Guild guild : event.getGuilds()) {
                info("in {0}\n", guild.toString());
            }
            return Mono.empty();
        }

        /**
         * Logs every change under the lunch znode until the process is killed. lunchZnode must be
         * set here, because no null check comes first.
         */
        @CommandLine.Command
        public void watch() {
            // One Stat is reused by every callback. ZooKeeper delivers watch events one at a time
            // on its event thread, so the callbacks do not overlap.
            Stat stat = new Stat();
            try {
                // PERSISTENT_RECURSIVE keeps the watch registered after each event and fires it
                // for the node and all its descendants, so it never has to be re-armed.
                zk.addWatch(lunchZnode, watchedEvent -> {
                    try {
                        switch (watchedEvent.getType()) {
                            // Type None carries connection state changes, such as disconnects,
                            // rather than changes to a node.
                            case None:
                                warn(watchedEvent.getState().toString());
                                break;
                            case NodeCreated: {
                                byte[] data;
                                try {
                                    // The node may be deleted between the event and this read. The
                                    // read then fails, and a placeholder text is logged in place
                                    // of the data.
                                    data = zk.getData(watchedEvent.getPath(), false, stat);
                                    if (data == null) data = new byte[0];
                                } catch (KeeperException | InterruptedException ex) {
                                    data = "error getting data".getBytes();
                                }
                                // The "e" marker shows an ephemeral node, one with a nonzero owner
                                // session.
                                info("created {0}:{1} zxid = {2} data = {3}",
                                        watchedEvent.getPath(),
                                        stat.getEphemeralOwner() == 0 ? "" : "e",
                                        Long.toHexString(stat.getCzxid()), new String(data));
                            }
                            break;
                            case NodeDeleted:
                                info("{0} deleted", watchedEvent.getPath());
                                break;
                            case NodeDataChanged: {
                                byte[] data;
                                try {
                                    data = zk.getData(watchedEvent.getPath(), false, stat);
                                    if (data == null) data = new byte[0];
                                } catch (KeeperException | InterruptedException ex) {
                                    data = "error getting data".getBytes();
                                }
                                info("changed {0}: zxid = {1} data = {2}", watchedEvent.getPath(), Long.toHexString(stat.getCzxid()), new String(data));
                            }
                            break;
                            case NodeChildrenChanged:
                                info("children changed {0}", watchedEvent.getPath());
                                break;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }, AddWatchMode.PERSISTENT_RECURSIVE);
                // Keeps the command from returning. All the work happens in watch callbacks on
                // ZooKeeper's thread, so this loop only holds the process open.
                while (true) {
                    Thread.sleep(10_000L);
                }
            } catch (Exception e) {
                error(e.getMessage());
            }
        }

        /**
         * Prints the employees sorted, with no early or late tags, followed by any errors from the
         * async reads.
         */
        @CommandLine.Command
        public void list() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            ArrayList<String> errors = new ArrayList<>();
            sortAndFormatDataStatList(getEmployees(lunchZnode, errors), -1, Long.MAX_VALUE).forEach(System.out::println);
            errors.forEach(System.out::println);
        }

        /**
         * Reads the person's host:port from employee/<person> and asks that participant over gRPC
         * to exit.
         */
        @CommandLine.Command(name = "send-home")
        public void sendHome(@CommandLine.Parameters(paramLabel = "person", description = "the name as it appears in the employee directory.") String person) {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(sendEmployeeHome(person, lunchZnode));
        }

        @CommandLine.Command(name = "skip-lunch")
        public void skipLunch(@CommandLine.Parameters(paramLabel = "person", description = "the name as it appears in the employee directory.") String person) {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(skipLunch(person, lunchZnode));
        }

        /**
         * Asks every employee, over gRPC, for the lunches they attended, and cross-checks what
         * leaders and followers report for each lunch.
         */
        @CommandLine.Command(name = "full-audit", description = "do a full audit of the lunch histories of the participants")
        public void full_audit() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(fullAudit(lunchZnode));
        }

        @CommandLine.Command
        public void status() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            // collectStateResponse builds a chat message spec. The command prints only its text
            // content, taken from the Optional by get().
            System.out.println(collectStateResponse(lunchZnode).content().get());
        }

        /**
         * With --early, zk-earl is created before readyforlunch, so its czxid is lower and later
         * checks count it as early.
         */
        @CommandLine.Command(name = "start-lunch")
        public void startLunch(@CommandLine.Option(names = "--early", defaultValue = "false", description = "create an zk-earl attendee") boolean early) {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(startLunch(lunchZnode, early));
        }

        /**
         * With --late, zk-lacy is created after lunchtime, so its czxid is higher and later checks
         * count it as late.
         */
        @CommandLine.Command(name = "go-lunch")
        public void goLunch(@CommandLine.Option(names = "--late", defaultValue = "false", description = "create an zk-lacy attendee") boolean late) {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(goLunch(lunchZnode, late));
        }

        @CommandLine.Command(name = "finish-lunch")
        public void finishLunch() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }
            System.out.println(finishLunch(lunchZnode));
        }

        /**
         * Runs the chat bot until the gateway connection ends. All bot commands and supervision go
         * through the handlers below.
         */
        @CommandLine.Command(name = "discord-lunch")
        public void discordLunch(@CommandLine.Option(names = "--discord-token", required = true, description = "discord config file.") String discordToken) throws InterruptedException {
            // withGateway logs in, hands the connected gateway to the lambda, and completes when
            // the Publisher the lambda returns completes, which for an event stream means at
            // disconnect.
            Mono<Void> dclient = DiscordClient.create(discordToken)
                    .withGateway(g -> {
                        gw = g;
                        // Every event is routed by its runtime type to one of three handlers.
                        // flatMap subscribes to each handler's Mono without waiting for earlier
                        // ones, so handlers for different events may run concurrently.
                        return g.on(Event.class).flatMap(event -> {
                            if (event instanceof ReadyEvent)
                                return discordReadyHandler((ReadyEvent) event);
                            if (event instanceof GuildCreateEvent)
                                return discordGuildCreateHandler((GuildCreateEvent) event);
                            if (event instanceof MessageCreateEvent)
                                return discordMessageCreateHandler((MessageCreateEvent) event);

                            warn("unhandled event {0}", event.getClass());
                            return Mono.empty();
                        });
                    });

            // Blocking on a separate thread and joining it holds the command open until the
            // gateway closes.
            Thread discordThread = new Thread(dclient::block);
            discordThread.start();
            discordThread.join();
        }

        /**
         * Plays numberOfExpectedZookeepers * 2 lunch days, for example 10 when 5 are expected, so
         * each participant can be tested on leading twice under the rotation rule.
         */
        @CommandLine.Command(name="1-test-best-case", description = "Test base cases with no faults in between")
        public void testBestCase() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }

            // Takes the supervisor node and clears readyforlunch, lunchtime and leader left from
            // earlier runs, so the first day starts clean.
            initZnodesForTest();
            boolean passed = true;
            String message = "";
            // Maps a leader's name to the day index it last led, and carries that across days for
            // the re-election rule in checkEveryoneIsReadyForLunch.
            Map<String, Integer> pastLeaderZookeepers = new HashMap<>();

            try {
                for(var count = 0; count < numberOfExpectedZookeepers * 2; count++) {
                    info("Day #" + (count+1) + ": Waiting 3 seconds for zookeepers to come to the zoo..");
                    // Gives participants time to register employee nodes and to drop out of the
                    // last day before the checks read the tree.
                    Thread.sleep(3000);
                    // Any failed check ends the process through errorAndExit, skipping the finally
                    // block. Ephemeral nodes from this session then stay until the session ends.
                    var result = checkEveryoneIsAtTheZoo();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }
                    result = checkNoOneIsReadyForLunch();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }

                    // The signal nodes are ephemeral, so they vanish if this tester's session
                    // ends. Their creation zxids are the reference points for the early and late
                    // checks.
                    zk.create(lunchZnode + "/readyforlunch", "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    info("Ready for lunch announced! Waiting 1 second to let leader get elected");
                    Thread.sleep(1000);
                    // Passes the day index so that a leader seen today can be compared with the
                    // day it last led.
                    result = checkEveryoneIsReadyForLunch(pastLeaderZookeepers, count);
                    if (!result.success) {
                        errorAndExit(result.message);
                    }

                    zk.create(lunchZnode + "/lunchtime", "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    info("Let's go to lunch! Waiting 1 second to finish lunch");
                    Thread.sleep(1000);
                    result = checkEveryoneWentToLunch();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }

                    // Deleting both signals ends the day. The next day's checkNoOneIsReadyForLunch
                    // then expects participants to have removed their own lunch and leader nodes.
                    zk.delete(lunchZnode + "/readyforlunch", -1);
                    zk.delete(lunchZnode + "/lunchtime", -1);
                    info("Finished lunch! Hope everyone has left... <Burrrrp>");
                }
                message += "Finished testing " + lunchZnode;
            } catch (Exception e) {
                // Only exceptions, such as ZooKeeper failures or a missing signal node, reach
                // here. Check failures have already exited the process.
                e.printStackTrace();
                message += "\nFailed Test: " + e.getMessage();
                passed = false;
            } finally {
                cleanZnodesAfterTest();
                if (!passed) {
                    errorAndExit(message);
                } else {
                    info(message);
                }
            }
        }

        /**
         * Plays numberOfExpectedZookeepers days. Each day a planted luncher arrives before
         * readyforlunch and another after lunchtime, and the leader's gRPC view of the lunch must
         * include neither.
         */
        @CommandLine.Command(name="2-outliers-test", description = "Test with employees who are early and late. Also tests getLunch(current lunch zxid)")
        public void testOutliers() {
            if (lunchZnode == null) {
                errorAndExit("lunch znode not given");
            }

            initZnodesForTest();
            boolean passed = true;
            String message = "";
            Map<String, Integer> pastLeaderZookeepers = new HashMap<>();

            try {
                for(var count = 0; count < numberOfExpectedZookeepers; count++) {
                    info("Day #" + (count+1) + ": Waiting 3 seconds for zookeepers to come to the zoo..");
                    Thread.sleep(3000);
                    var result = checkEveryoneIsAtTheZoo();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }
                    result = checkNoOneIsReadyForLunch();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }

                    // EARLY LUNCHER: one that announces attending lunch before /readyforlunch
                    // is created
                    zk.create(lunchZnode + "/zk-early-luncher", "0.0.0.0:12000".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    // ZK LEADER NODE: here's when leader is eligible to be elected

                    zk.create(lunchZnode + "/readyforlunch", "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    // The early luncher's czxid is below readyforlunch's, so a leader that
                    // compares zxids should leave it out.
                    info("Ready for lunch announced! A person sneaked in early for lunch, hope leader's gonna ignore. Waiting 1 second to let leader get elected");
                    Thread.sleep(1000);

                    // LATE LUNCHER: one that announces attending lunch after /lunchtime is
                    // created
                    zk.create(lunchZnode + "/lunchtime", "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    // Created after lunchtime, so its czxid is above the lunch zxid that the
                    // leader is queried with.
                    zk.create(lunchZnode + "/zk-late-luncher", "0.0.0.0:12001".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    info("It's lunchtime! Another person sneaked in late for lunch, hope leader's gonna ignore..");
                    Thread.sleep(1000);
                    // The check asks the current leader for the lunch identified by lunchtime's
                    // czxid.
                    result = checkLeaderIgnoredEarlyAndLateLunchers();
                    if (!result.success) {
                        errorAndExit(result.message);
                    }

                    // The planted lunchers are deleted too, so the next day's
                    // checkNoOneIsReadyForLunch does not count them as eager.
                    zk.delete(lunchZnode + "/readyforlunch", -1);
                    zk.delete(lunchZnode + "/lunchtime", -1);
                    zk.delete(lunchZnode + "/zk-early-luncher", -1);
                    zk.delete(lunchZnode + "/zk-late-luncher", -1);
                    info("The leader did well! Hope everyone has left... <Burrrrp>");
                }
                message += "Finished testing " + lunchZnode;
            } catch (Exception e) {
                e.printStackTrace();
                message += "\nFailed Test: " + e.getMessage();
                passed = false;
            } finally {
                cleanZnodesAfterTest();
                if (!passed) {
                    errorAndExit(message);
                } else {
                    info(message);
                }
            }
        }

        /**
         * Prepares the lunch znode for a test run. Any ZooKeeper error here other than the ignored
         * cases ends the process.
         */
        private void initZnodesForTest() {
            try {
                try {
                    // If the lunch znode already exists, the exception skips the /employee create
                    // as well, so an existing lunch znode is assumed to already have /employee.
                    zk.create(lunchZnode, MYDATA, OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    zk.create(lunchZnode + "/employee", MYDATA, OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException ignored) {
                } try {
                    // Ephemeral, so the claim lasts only while this session lives. A second tester
                    // on the same znode stops here unless --force-supervision is given.
                    zk.create(lunchZnode + "/supervisor", MYDATA, OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                } catch (KeeperException.NodeExistsException ignored) {
                    if (!forceSupervision)
                        errorAndExit(lunchZnode + " is already being supervised");
                } try {
                    // Version -1 matches any version. A missing node is fine, since only leftovers
                    // from earlier runs are being cleared.
                    zk.delete(lunchZnode + "/readyforlunch", -1);
                } catch (KeeperException.NoNodeException ignored) {
                } try {
                    zk.delete(lunchZnode + "/lunchtime", -1);
                } catch (KeeperException.NoNodeException ignored) {
                } try {
                    zk.delete(lunchZnode + "/leader", -1);
                } catch (KeeperException.NoNodeException ignored) {
                }
            } catch (KeeperException | InterruptedException e) {
                errorAndExit("Problem setting up " + lunchZnode + ": " + e.getMessage());
            }
        }

        /**
         * All three deletes share one try, so the first failure, for example a missing supervisor
         * node, skips the deletes after it.
         */
        private void cleanZnodesAfterTest() {
            try {
                zk.delete(lunchZnode + "/supervisor", -1);
                zk.delete(lunchZnode + "/readyforlunch", -1);
                zk.delete(lunchZnode + "/lunchtime", -1);
            } catch (Exception ignored) {
            }
        }

        /**
         * Checks that exactly the expected number of employee nodes exist, that each name starts
         * with "zk-", and that each node's data contains host:port.
         */
        private Result checkEveryoneIsAtTheZoo() {
            // Single-element array, so the forEach lambda below can change the flag.
            boolean[] success = { true };
            HashMap<String, DataStat> zookeepersData = new HashMap<>();
            Phaser phaser = new Phaser();
            ArrayList<String> errors = new ArrayList<>();

            // ensure both children and data stats are collected before we proceed
            phaser.register();
            // No filter, so every child of /employee is read, even those not starting with "zk-",
            // and the name rule below can then report them.
            getChildrenWithDataStats(lunchZnode + "/employee", zookeepersData, s -> true, phaser, errors);
            // and wait until every queued lookup has finished
            phaser.arriveAndAwaitAdvance();

            if (errors.size() > 0) {
                errorAndExit("Errors getting children of " + lunchZnode  + ": " + StringUtils.joinStrings(errors, "; "));
            }

            // A wrong count is recorded but the per-node checks still run, so one result lists
            // every problem found.
            if (zookeepersData.size() != numberOfExpectedZookeepers) {
                success[0] = false;
                errors.add("Expected " + numberOfExpectedZookeepers + " to show up. "
                        + zookeepersData.size() + " arrived in "
                        + lunchZnode + "/employee : "
                        + StringUtils.joinStrings(zookeepersData.keySet().stream().toList(), ", "));
            }

            // Collects names only for the greeting, which is printed just when every check passed.
            List<String> whoIsHere = new ArrayList<>();
            zookeepersData.forEach((key, value) -> {
                if (!key.startsWith("zk-")) {
                    success[0] = false;
                    errors.add("Invalid employee znode name: " + key);
                } else if (!hostPortPattern.matcher(new String(value.data)).find()) {
                    success[0] = false;
                    errors.add("Employee znode " + key + " has invalid content: '" + new String(value.data) + "'");
                } else {
                    whoIsHere.add(key);
                }
            });

            if (success[0]) {
                info("Nice to see " + StringUtils.joinStrings(whoIsHere, ", ") + "!");
            }

            // The message is empty when success is true.
            return new Result(success[0], StringUtils.joinStrings(errors, "; "));
        }

        /**
         * Before readyforlunch exists, the lunch znode should have no children besides employee
         * and supervisor. Any other child, whether leader, a zk-* luncher, a leftover signal or an
         * unknown name, fails the check.
         */
        private Result checkNoOneIsReadyForLunch() {
            boolean[] success = { true };
            HashMap<String, DataStat> zookeepersData = new HashMap<>();
            Phaser phaser = new Phaser();
            ArrayList<String> errors = new ArrayList<>();

            // ensure both children and data stats are collected before we proceed
            phaser.register();
            // This filter lets through every other child, including signal nodes and any
            // pastlunches node, and the size check below then counts them all.
            getChildrenWithDataStats(lunchZnode, zookeepersData,
                    s -> !s.equals("employee") && !s.equals("supervisor"), phaser, errors);
            // and wait until every queued lookup has finished
            phaser.arriveAndAwaitAdvance();

            if (errors.size() > 0) {
                errorAndExit("Errors getting children of " + lunchZnode
                        + ": " + StringUtils.joinStrings(errors, "; "));
            }

            if (zookeepersData.size() != 0) {
                success[0] = false;
                // The leader node's data is the name of whoever claimed leadership, so the message
                // names that claimant.
                if (zookeepersData.containsKey("leader")) {
                    errors.add(new String(zookeepersData.get("leader").data())
                            + " is eager to be a leader");
                }
                // Keys that are neither "zk-" nor leader, such as a leftover readyforlunch, are
                // reported as unknown people.
                zookeepersData.forEach((key, value) -> {
                    if (key.startsWith("zk-")) {
                        errors.add(key + " is eager");
                    } else if (!key.equals("leader")) {
                        errors.add("Unknown person '" + key + "' is eager for lunch");
                    }
                });
            }
            return new Result(success[0], StringUtils.joinStrings(errors, "; "));
        }

        /**
         * Checks the state one second after readyforlunch appears. Exactly the expected number of
         * zk-* lunchers must exist, none created before readyforlunch, with a leader elected after
         * readyforlunch and not too soon after its last turn. On success it records today's leader
         * in pastLunchLeaders.
         */
        private Result checkEveryoneIsReadyForLunch(Map<String, Integer> pastLunchLeaders, int lunchIndex) {
            boolean[] success = { true };
            HashMap<String, DataStat> zookeepersData = new HashMap<>();
            Phaser phaser = new Phaser();
            ArrayList<String> errors = new ArrayList<>();

            // ensure both children and data stats are collected before we proceed
            phaser.register();
            // lunchtime does not exist yet at this point, so a lunchtime child, if present, is
            // reported below as an unknown person.
            getChildrenWithDataStats(lunchZnode, zookeepersData,
                    s -> !s.equals("supervisor") && !s.equals("employee"), phaser, errors);
            // and wait until every queued lookup has finished
            phaser.arriveAndAwaitAdvance();

            if (errors.size() > 0) {
                errorAndExit("Errors getting children of " + lunchZnode
                        + ": " + StringUtils.joinStrings(errors, "; "));
            }

            // Only zk-* children count as lunchers. The leader and readyforlunch nodes are left
            // out here.
            List<String> lunchers = zookeepersData.keySet()
                    .stream()
                    .filter(k -> k.startsWith("zk-"))
                    .collect(Collectors.toList());
            if (lunchers.size() != numberOfExpectedZookeepers) {
                success[0] = false;
                errors.add("Expected " + numberOfExpectedZookeepers +  " lunchers to be ready, got "
                        + lunchers.size() + " instead: "
                        + StringUtils.joinStrings(lunchers, ", "));
            }

            // The caller has just created readyforlunch, so the key is expected. If it is missing,
            // get returns null and the NullPointerException reaches the test's catch block.
            long readyforlunchCZxid = zookeepersData.get("readyforlunch").stat.getCzxid();
            // ZooKeeper zxids rise with each change, so comparing creation zxids (czxid) orders
            // node creations. A node with a czxid below readyforlunch's was created before it.
            zookeepersData.forEach((key, value) -> {
                if (key.equals("readyforlunch")) {
                    return;
                } else if (key.equals("leader")) {
                    String leaderZookeeperName = new String(value.data());
                    // Empty data means the leader did not write its name into /leader.
                    if (leaderZookeeperName.length() == 0) {
                        success[0] = false;
                        errors.add("Leader doesn't want to tell his/her identity. /leader content is empty");
                    }
                    // a past leader may not be re-elected until as many lunches as there are zookeepers have passed
                    else if (pastLunchLeaders.containsKey(leaderZookeeperName) && (lunchIndex - pastLunchLeaders.get(leaderZookeeperName)) < numberOfExpectedZookeepers) {
                        success[0] = false;
                        errors.add("Leader "
                                + leaderZookeeperName + " is not waiting for his/her turn to get re-elected");
                    }
                    // ensure leader is not eager to be elected until /readyforlunch is created
                    else if (value.stat().getCzxid() < readyforlunchCZxid) {
                        success[0] = false;
                        errors.add(leaderZookeeperName
                                + " is eager to become leader, even before /readyforlunch is created");
                    } else {
                        // Records the day only when every leader check passed, so a rejected
                        // leader's earlier day stays as the reference.
                        pastLunchLeaders.put(leaderZookeeperName, lunchIndex);
                    }
                } else if (!key.startsWith("zk-")) {
                    success[0] = false;
                    errors.add("Unknown person '" + key + "' is ready for lunch");
                } else { // it's another luncher
                    // ensure person is not eager to join lunch until /readyforlunch is created
                    if (value.stat().getCzxid() < readyforlunchCZxid) {
                        // The luncher node was created before readyforlunch.
                        success[0] = false;
                        errors.add(key
                                + " is eager to join lunch, even before /readyforlunch is created");
                    }
                }
            });
            // after processing all currently present people, finally ensure there always is a leader
            if (!zookeepersData.containsKey("leader")) {
                // Runs after the loop, so a missing leader is added to whatever other errors were
                // found.
                success[0] = false;
                errors.add("No leader elected!");
            }

            // leader is known to exist here because success requires it.
            if (success[0]) {
                info(zookeepersData.keySet()
                        .stream()
                        .filter(key -> !key.equals("leader") && !key.equals("readyforlunch"))
                        .collect(Collectors.joining(", "))
                        + " are ready for lunch with leader "
                        + new String(zookeepersData.get("leader").data()));
            }
            return new Result(success[0], StringUtils.joinStrings(errors, "; "));
        }

        /**
         * Checks the state one second after lunchtime appears: the expected number of zk-*
         * lunchers, none created after lunchtime, and a leader still present.
         */
        private Result checkEveryoneWentToLunch() {
            boolean[] success = { true };
            HashMap<String, DataStat> zookeepersData = new HashMap<>();
            Phaser phaser = new Phaser();
            ArrayList<String> errors = new ArrayList<>();

            // ensure both children and data stats are collected before we proceed
            phaser.register();
            // This filter keeps employee and lunchtime. Both fail the "zk-" test below, so they
            // are neither counted nor reported.
            getChildrenWithDataStats(lunchZnode, zookeepersData,
                    s -> !s.equals("supervisor") && !s.equals("readyforlunch"), phaser, errors);
            // and wait until every queued lookup has finished
            phaser.arriveAndAwaitAdvance();

            if (errors.size() > 0) {
                errorAndExit("Errors getting children of " + lunchZnode
                        + ": " + StringUtils.joinStrings(errors, "; "));
            }

            // The test created lunchtime just before this call. A missing node would throw a
            // NullPointerException, which reaches the test's catch block.
            long lunchtimeCZxid = zookeepersData.get("lunchtime").stat.getCzxid();
            List<String> lunchers = new ArrayList<>();
            zookeepersData.forEach((key, value) -> {
                // if person is in lunch
                if (key.startsWith("zk-")) {
                    // Counted before the lateness test, so a late luncher counts toward the total
                    // and is also reported as late.
                    lunchers.add(key);

                    // Example: lunchtime czxid 0x200, luncher czxid 0x205, so the luncher is late.
                    // A czxid of 0x1f0 is on time.
                    if (value.stat().getCzxid() > lunchtimeCZxid) {
                        success[0] = false;
                        errors.add(key
                                + " is late to join lunch, after /lunchtime is created");
                    }
                }
            });
            if (lunchers.size() != numberOfExpectedZookeepers) {
                success[0] = false;
                errors.add("Expected " + numberOfExpectedZookeepers +  " lunchers to be at lunch, got "
                        + lunchers.size() + " instead: "
                        + StringUtils.joinStrings(lunchers, ", "));
            }

            // after processing all currently present people, finally ensure there always is a leader
            if (!zookeepersData.containsKey("leader")) {
                // The leader node was present before lunchtime, so its absence now means it was
                // deleted during lunch.
                success[0] = false;
                errors.add("Leader left during lunch!");
            }

            if (success[0]) {
                info(StringUtils.joinStrings(lunchers, ", ")
                        + " went to lunch with leader "
                        + new String(zookeepersData.get("leader").data()));
            }
            return new Result(success[0], StringUtils.joinStrings(errors, "; "));
        }

        /**
         * Finds the leader's address through /leader and /employee, asks it over gRPC for the
         * lunch whose id is lunchtime's czxid, and expects exactly the expected number of
         * attendees, with neither planted luncher among them.
         */
        private Result checkLeaderIgnoredEarlyAndLateLunchers() {
            boolean[] success = { true };
            ArrayList<String> errors = new ArrayList<>();
            // Initialized so the lambda-free code after the try can read them even when a lookup
            // failed.
            String leaderZkName = "";
            String leaderHostPort = "";
            long currentLunchZxid = 0L;

            try {
                // exists returns a Stat, whose czxid is the id the leader is asked about. A
                // missing lunchtime gives null here, and the NullPointerException is caught below.
                currentLunchZxid = zk.exists(lunchZnode + "/lunchtime", null).getCzxid();
                leaderZkName = new String(zk.getData(lunchZnode + "/leader", null, null)).trim();
                // Normalizes /leader's data into an employee child path: "3" becomes "/zk-3",
                // "zk-3" becomes "/zk-3", and "/zk-3" stays as it is.
                if (!leaderZkName.startsWith("/zk-") && !leaderZkName.startsWith("zk-")) {
                    leaderZkName = "/zk-" + leaderZkName;
                } else if (!leaderZkName.startsWith("/")) {
                    leaderZkName = "/" + leaderZkName;
                }
                // The employee node's data is the leader's gRPC host:port.
                leaderHostPort = new String(zk.getData(lunchZnode
                        + "/employee" + leaderZkName, null, null))
                        .trim();
            } catch (Exception e) {
                success[0] = false;
                errors.add("Problem getting leader details and current lunch zxid: " + e.getMessage());
            }

            if (success[0]) {
                // The blocking stub throws StatusRuntimeException on RPC failure or on the
                // 4-second deadline. That exception is not caught here, so it reaches
                // testOutliers' catch block.
                GrpcZoolunch.GetLunchResponse lunch = getStub(leaderHostPort).getLunch(
                        GrpcZoolunch.GetLunchRequest.newBuilder().setZxid(currentLunchZxid).build()
                );
                if (lunch == null) {
                    success[0] = false;
                    errors.add("Could not get current lunch details from leader " + leaderZkName);
                } else if (lunch.getLeader().isBlank() || !leaderZkName.contains(lunch.getLeader())) {
                    // The reported leader must be non-blank and a substring of the normalized
                    // path, so "3" or "zk-3" both match "/zk-3".
                    success[0] = false;
                    errors.add("Leader " + leaderZkName + " considers '" + lunch.getLeader() + "' as leader");
                } else {
                    // The planted lunchers are not under /employee, so a correct leader lists only
                    // the expected participants.
                    ProtocolStringList attendeesList = lunch.getAttendeesList();
                    if (attendeesList.size() != numberOfExpectedZookeepers) {
                        success[0] = false;
                        errors.add("Leader " + leaderZkName
                                + " says " + attendeesList.size()
                                + " zookeepers went to lunch. Expected " + numberOfExpectedZookeepers + ": "
                                + StringUtils.joinStrings(attendeesList, ", "));
                    } else {
                        // Matches by substring, so any attendee name containing "early-luncher" or
                        // "late-luncher" counts as a planted luncher.
                        List<String> earlyAndLateLunchers = attendeesList.stream()
                                .filter(a -> a.contains("early-luncher") || a.contains("late-luncher"))
                                .collect(Collectors.toList());
                        if (earlyAndLateLunchers.size() > 0) {
                            success[0] = false;
                            errors.add("Leader " + leaderZkName
                                    + " has welcomed "
                                    + StringUtils.joinStrings(earlyAndLateLunchers, ", ")
                                    + " to lunch");
                        }
                    }
                }
            }
            if (success[0]) {
                info(leaderZkName + " ignored the early and late lunchers!");
            }
            return new Result(success[0], StringUtils.joinStrings(errors, "; "));
        }

        /**
         * Reacts with a heart to each message that mentions the bot and was not written by it, and
         * replies in the same channel when parseMessage returns a response.
         */
        private Mono<Void> discordMessageCreateHandler(MessageCreateEvent event) {
            Message message = event.getMessage();

            // Skips the bot's own messages so that its replies never trigger it again. Messages
            // with no user author, such as webhooks, continue.
            if (message.getAuthor().isPresent() && message.getAuthor().get().getUserData().id().equals(myId))
                return Mono.empty();

            // Only messages that mention the bot are handled. All other traffic in the channel is
            // ignored.
            if (message.getUserMentions().stream().anyMatch(u -> u.getUserData().id().equals(myId))) {
                Mono<Void> reaction = message.addReaction(ReactionEmoji.unicode("\u2764"));
                // parseMessage does its ZooKeeper and gRPC work synchronously, on the thread
                // handling the event, before any reply is sent.
                MessageCreateSpec response = parseMessage(message);
                System.out.println(response);
                // The reply is sent after the reaction completes. If the reaction fails, then()
                // does not subscribe to the reply.
                return response == null ? reaction : reaction.then(message.getChannel()
                        .flatMap(c -> c.createMessage(response)).then());
            } else {
                return Mono.empty();
            }
        }

        /**
         * Creates only the given node, not its parents. ZooKeeper rejects a create whose parent is
         * missing, and the NoNodeException then propagates to the caller.
         */
        private void ensurePath(String path) throws InterruptedException, KeeperException {
            try {
                zk.create(path, "created by zooluncher".getBytes(), OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
            }
        }

        /**
         * Checks patterns in a fixed order and acts on the first that matches anywhere in the
         * text, so a message containing two commands runs only the earlier one in this order.
         * Unmatched text gets a help listing.
         */
        private MessageCreateSpec parseMessage(Message message) {
            MessageCreateSpec response;
            String text = message.getContent();
            Matcher matcher;
            if ((matcher = startSupervising.matcher(text)).find()) {
                String path = matcher.group(1);
                // Prefix match: a request for /lunch is refused while /lunch2 is supervised, and
                // the reverse as well for any path that starts with the requested one.
                String existing = supervisors.keySet().stream()
                        .filter(p -> p.startsWith(path))
                        .collect(Collectors.joining(", "));
                // Any non-empty result is at least two characters long, because every supervised
                // path is "/" plus a name, so this branch fires whenever a match exists.
                if (existing.length() > 1)
                    return MessageCreateSpec.builder().content("already supervising " + existing).build();
                // Sets up the lunch tree, then claims it with an ephemeral supervisor node, then
                // starts the thread. Each step depends on the one before it.
                try {
                    try {
                        // If the lunch node already exists, the exception skips the employee and
                        // pastlunches creates as well.
                        zk.create(path, MYDATA, OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                        zk.create(path + "/employee", MYDATA, OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                        zk.create(path + "/pastlunches", MYDATA, OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    } catch (KeeperException.NodeExistsException ignored) {
                    }
                    try {
                        // The ephemeral supervisor node is the claim across processes. A node held
                        // by any other session makes the bot refuse.
                        zk.create(path + "/supervisor", MYDATA, OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    } catch (KeeperException.NodeExistsException e1) {
                        return MessageCreateSpec.builder().content(path + " is already being supervised").build();
                    }
                    // The thread runs up to 10 lunch rounds on its own schedule and reports them
                    // to the stored channels.
                    SupervisorThread st = new SupervisorThread(path);
                    st.start();
                    // Registered after start(), and the thread removes its own entry only in its
                    // finally block, which follows at least a 10-second first sleep unless it is
                    // interrupted.
                    supervisors.put(path, st);

                    return MessageCreateSpec.builder().content("supervision started for " + path).build();

                } catch (KeeperException | InterruptedException e1) {
                    return MessageCreateSpec.builder().content("problem supervising " + path + e1.getMessage()).build();
                }
            } else if ((matcher = stopSupervising.matcher(text)).find()) {
                // The path must match a supervised key exactly.
                String path = matcher.group(1);
                SupervisorThread st = supervisors.get(path);
                if (st == null)
                    return MessageCreateSpec.builder().content(path + " not being supervised").build();

                // The thread stops asynchronously, so the reply says finishing. The map entry goes
                // when the thread's cleanup runs.
                st.finish();
                return MessageCreateSpec.builder().content("finishing supervising " + path).build();
            } else if ((matcher = addNonLeader.matcher(text)).find()) {
                // The luncher name is taken as it stands, with no "zk-" prefix added, and becomes
                // a direct child of the lunch path.
                String name = matcher.group(1);
                String path = matcher.group(2);
                String rsp = addNonCompetingLuncher(name, path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = removeNonLeader.matcher(text)).find()) {
                String name = matcher.group(1);
                String path = matcher.group(2);
                String rsp = removeNonCompetingLuncher(name, path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = startLunch.matcher(text)).find()) {
                String path = matcher.group(1);
                // Messages never request the early or late test participant, so those flags are
                // always false here.
                String rsp = startLunch(path, false);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = goLunch.matcher(text)).find()) {
                String path = matcher.group(1);
                String rsp = goLunch(path, false);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = finishLunch.matcher(text)).find()) {
                String path = matcher.group(1);
                String rsp = finishLunch(path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = sendHome.matcher(text)).find()) {
                String name = matcher.group(1);
                String path = matcher.group(2);
                String rsp = sendEmployeeHome(name, path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = audit.matcher(text)).find()) {
                String path = matcher.group(1);
                String rsp = fullAudit(path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = skipLunch.matcher(text)).find()) {
                String name = matcher.group(1);
                String path = matcher.group(2);
                String rsp = skipLunch(name, path);
                response = MessageCreateSpec.builder().content(rsp).build();
            } else if ((matcher = stateOf.matcher(text)).find()) {
                String path = matcher.group(1);
                response = collectStateResponse(path);
            } else if ((matcher = hello.matcher(text)).find()) {
                response = MessageCreateSpec.builder().content("Hello " + message.getAuthor().get().getMention()).build();
            } else {
                // The help text lists the raw regex patterns, except the greeting.
                text = "These are the messages I understand:\n" +
                        startSupervising.pattern() + "\n" +
                        stopSupervising.pattern() + "\n" +
                        audit.pattern() + "\n" +
                        addNonLeader.pattern() + "\n" +
                        removeNonLeader.pattern() + "\n" +
                        sendHome.pattern() + "\n" +
                        skipLunch.pattern() + "\n" +
                        stateOf.pattern() + "\n" +
                        startLunch.pattern() + "\n" +
                        goLunch.pattern() + "\n" +
                        finishLunch.pattern() + "\n";
                response = MessageCreateSpec.builder().content(text).build();
            }
            return response;
        }

        /**
         * Ends a lunch round: quietly removes any test participants zk-earl and zk-lacy, then
         * deletes readyforlunch and lunchtime if they exist, and reports each outcome.
         */
        private String finishLunch(String path) {
            String readyPath = path + "/readyforlunch";
            String lunchPath = path + "/lunchtime";
            // The same fixed names that startLunch and goLunch create for their early and late
            // options.
            String earlyPath = path + "/zk-earl";
            String latePath = path + "/zk-lacy";
            String rsp;
            try {
                // These deletes ignore every failure, including a missing node, because the test
                // participants are optional.
                try {
                    zk.delete(earlyPath, -1);
                } catch (Exception ignored) {
                }
                try {
                    zk.delete(latePath, -1);
                } catch (Exception ignored) {
                }
                // A node deleted by another client between this check and the delete below throws
                // NoNodeException, and its message becomes the reply.
                Stat readyStat = zk.exists(readyPath, false);
                Stat lunchStat = zk.exists(lunchPath, false);
                StringBuilder sb = new StringBuilder();
                // Both nodes are reported in one line, for example "/l/readyforlunch deleted.
                // /l/lunchtime does not exist."
                if (readyStat == null)
                    sb.append(readyPath).append(" does not exist.  ");
                else {
                    zk.delete(readyPath, -1);
                    sb.append(readyPath).append(" deleted.  ");
                }
                if (lunchStat == null)
                    sb.append(lunchPath).append(" does not exist.");
                else {
                    zk.delete(lunchPath, -1);
                    sb.append(lunchPath).append(" deleted.");
                }
                rsp = sb.toString();
            } catch (KeeperException | InterruptedException e) {
                rsp = e.getMessage();
            }
            return rsp;
        }

        /**
         * Signals lunchtime only when readyforlunch exists and lunchtime does not, so the order
         * ready, then lunch holds.
         */
        private String goLunch(String path, boolean late) {
            String readyPath = path + "/readyforlunch";
            String lunchPath = path + "/lunchtime";
            String latePath = path + "/zk-lacy";
            String rsp;
            try {
                // Both are checked before any change, so a refused request writes nothing.
                Stat readyStat = zk.exists(readyPath, false);
                Stat lunchStat = zk.exists(lunchPath, false);
                if (readyStat == null)
                    rsp = readyPath + " doesn't exist";
                else if (lunchStat != null)
                    rsp = lunchPath + " already exists";
                else {
                    // Persistent, unlike the ephemeral signals the supervisor and tests create, so
                    // it outlives this session until finishLunch deletes it.
                    zk.create(lunchPath, "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    // Created after lunchtime so that its czxid is greater, which marks it late.
                    if (late)
                        zk.create(latePath, "late".getBytes(), OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    rsp = lunchPath + " created";
                }
            } catch (KeeperException | InterruptedException e) {
                rsp = e.getMessage();
            }
            return rsp;
        }

        /**
         * Creates the lunch node if needed, then readyforlunch, optionally with an early test
         * participant created first. Nothing changes if readyforlunch already exists.
         */
        private String startLunch(String path, boolean early) {
            String earlyZnode = path + "/zk-earl";
            String readyForLunchPath = path + "/readyforlunch";
            String rsp;
            try {
                // Runs the whole setup only when readyforlunch is absent, so repeated requests are
                // harmless.
                if (zk.exists(readyForLunchPath, false) == null) {
                    // Only the lunch node itself is ensured. Its parent, the root for single-level
                    // paths, always exists.
                    ensurePath(path);
                    // zk-earl must precede readyforlunch to get the lower czxid that marks it
                    // early. If zk-earl already exists, the exception aborts before readyforlunch
                    // is created.
                    if (early)
                        zk.create(earlyZnode, "early".getBytes(), OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    zk.create(readyForLunchPath, "".getBytes(), OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    rsp = readyForLunchPath + " created";
                } else
                    rsp = readyForLunchPath + " already exists";
            } catch (KeeperException | InterruptedException e) {
                rsp = e.getMessage();
            }
            return rsp;
        }

        /**
         * Returns a stub for the host:port whose 4-second deadline starts now. Every call made
         * through the returned stub shares that window, so a caller making several calls should
         * fetch a fresh stub or finish within 4 seconds.
         */
        private ZooLunchGrpc.ZooLunchBlockingStub getStub(String hostPort) {
            // Cached stubs carry no deadline. The deadline is attached to a copy made on each
            // call, at the return below.
            ZooLunchGrpc.ZooLunchBlockingStub stub = stubs.get(hostPort);
            if (stub == null) {
                // Channels are plaintext and are created once per address. forTarget accepts the
                // stored "host:port" strings.
                stub = ZooLunchGrpc.newBlockingStub(ManagedChannelBuilder.forTarget(hostPort)
                                                                         .usePlaintext()
                                                                         .build());
                stubs.put(hostPort, stub);
            }
            ((ManagedChannel) stub.getChannel()).resetConnectBackoff();
            // resetConnectBackoff, just above, lets a channel that failed earlier retry now
            // instead of after its backoff delay.
            return stub.withDeadline(Deadline.after(4, TimeUnit.SECONDS));
        }

        /**
         * Adds a luncher that does not take part in leader election: an ephemeral node named as
         * given, directly under the lunch path, with data "discord-luncher". It lasts only as long
         * as this process's session.
         */
        private String addNonCompetingLuncher(String name, String path) {
            String luncherPath = path + "/" + name;
            String rsp;
            try {
                // The parent must exist first, because ZooKeeper refuses a child under a missing
                // node.
                if (zk.exists(path, false) == null) {
                    rsp = path + " doesn't exist";
                } else if (zk.exists(luncherPath, false) == null) {
                    zk.create(luncherPath, "discord-luncher".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                    rsp = luncherPath + " created";
                } else {
                    rsp = luncherPath + " already exists";
                }
            } catch (KeeperException | InterruptedException e) {
                rsp = e.getMessage();
            }
            return rsp;
        }

        /**
         * Deletes a luncher node that addNonCompetingLuncher created. It refuses when the lunch
         * path or the node is absent.
         */
        private String removeNonCompetingLuncher(String name, String path) {
            String luncherPath = path + "/" + name;
            String rsp;
            try {
                if (zk.exists(path, false) == null) {
                    rsp = path + " doesn't exist";
                } else if (zk.exists(luncherPath, false) == null) {
                    rsp = luncherPath + " doesn't exist";
                } else {
                    // The delete uses version -1, so it removes any version. Another session's
                    // ephemeral node can also be deleted here.
                    zk.delete(luncherPath, -1);
                    rsp = luncherPath + " removed";
                }
            } catch (KeeperException | InterruptedException e) {
                rsp = e.getMessage();
            }
            return rsp;
        }

        /**
         * The name must be the exact employee child name, for example zk-3. Its data is read as a
         * host:port, and that participant is called over gRPC.
         */
        private String sendEmployeeHome(String name, String path) {
            String employeePath = path + "/employee/" + name;
            String rsp;
            try {
                // A missing employee node, an unreachable host or a gRPC error all fall to the
                // catch block, and the reply names the path.
                byte[] data = zk.getData(employeePath, null, null);
                String hostPort = new String(data).trim();
                // An empty ExitRequest. The reply is built only after the call returns, so it is
                // sent only when the participant answered.
                getStub(hostPort).exitZoo(GrpcZoolunch.ExitRequest.newBuilder().build());
                rsp = name + " sent home from " + path;
            } catch (Exception e) {
                rsp = "Problem accessing " + employeePath + ": " + e.getMessage();
            }
            return rsp;
        }

        /**
         * Same lookup as sendEmployeeHome, with a SkipRequest instead, telling the participant to
         * miss its next lunch.
         */
        private String skipLunch(String name, String path) {
            String employeePath = path + "/employee/" + name;
            String rsp;
            try {
                byte[] data = zk.getData(employeePath, null, null);
                String hostPort = new String(data).trim();
                getStub(hostPort).skipLunch(GrpcZoolunch.SkipRequest.newBuilder().build());
                rsp = name + " told to skip the next lunch at " + path;
            } catch (Exception e) {
                rsp = "Problem accessing " + employeePath + ": " + e.getMessage();
            }
            return rsp;
        }

        /**
         * Per-lunch audit state. leaderAndFollowers maps each claimed leader to the names that
         * reported it. leaderList collects the attendees that any self-declared leader reported.
         * attendees holds every employee that says it attended.
         */
        record Lunch(HashMap<String, HashSet<String>> leaderAndFollowers, HashSet<String> leaderList,
                     HashSet<String> attendees) {
        }

        /**
         * Builds one report from every employee's own lunch history, queried over gRPC. Any
         * exception aborts it, and only the text built so far plus the error is returned.
         */
        private String fullAudit(String path) {
            StringBuilder sb = new StringBuilder();
            HashMap<Long, Lunch> history = new HashMap<>();
            ArrayList<String> errors = new ArrayList<>();

            try {
                // Only nodes under /employee whose names start with "zk-" are audited. Read errors
                // collected in errors are not added to this report.
                HashMap<String, DataStat> employees = getEmployees(path, errors);

                for (Map.Entry<String, DataStat> entry : employees.entrySet()) {
                    String name = entry.getKey();
                    String data = new String(entry.getValue().data);
                    // One stub, and so one 4-second deadline, covers this employee's
                    // lunchesAttended call and every getLunch call that follows, so a long history
                    // can run out of time.
                    ZooLunchGrpc.ZooLunchBlockingStub stub = getStub(data);

                    // lunchesAttended returns the zxids of the lunches this employee says it
                    // attended. Each zxid identifies one lunch across all employees.
                    for (Long zxid :
                            stub.lunchesAttended(GrpcZoolunch.LunchesAttendedRequest.newBuilder().build())
                                    .getZxidsList()) {
                        GrpcZoolunch.GetLunchResponse glrsp = stub.getLunch(
                                GrpcZoolunch.GetLunchRequest
                                        .newBuilder()
                                        .setZxid(zxid)
                                        .build());
                        // Lunches are grouped by zxid, so the reports of different employees about
                        // the same lunch merge into one Lunch.
                        Lunch lunch = history.computeIfAbsent(zxid, z -> new Lunch(new HashMap<>(), new HashSet<>(), new HashSet<>()));
                        lunch.attendees.add(name);
                        // rc 0 means this employee answered as that lunch's leader: its attendee
                        // list is merged in and it records itself as leader. rc 1 means it
                        // answered as a follower naming the leader. Other codes only count it as
                        // an attendee.
                        if (glrsp.getRc() == 0) {
                            lunch.leaderList.addAll(glrsp.getAttendeesList());
                            lunch.leaderAndFollowers.computeIfAbsent(name, n -> new HashSet<>()).add(name);
                        } else if (glrsp.getRc() == 1) {
                            String leader = glrsp.getLeader();
                            if (leader == null) {
                                sb.append(MessageFormat.format("{0} attended lunch {1} but leader was null\n", name, zxid));
                            } else {
                                // The key is the leader string as the follower reports it. It is
                                // merged with the leader's own entry only when that string equals
                                // the leader's employee name.
                                HashSet<String> followers = lunch.leaderAndFollowers.computeIfAbsent(leader, n -> new HashSet<>());
                                followers.add(name);
                            }
                        }
                    }
                }

                // Lunches are reported in ascending zxid order, which is the order they happened
                // in.
                history.keySet().stream().sorted().forEach(zxid -> {
                    Lunch lunch = history.get(zxid);
                    // Copies are taken so that the set differences below leave the Lunch sets
                    // unchanged.
                    Set<String> extras = (Set<String>) lunch.attendees.clone();
                    extras.removeAll(lunch.leaderList);
                    // Example: attendees {zk-a, zk-b} and leaderList {zk-a, zk-c} give extras
                    // {zk-b}, and missing {zk-c} if zk-c is still an employee.
                    Set<String> missing = (Set<String>) lunch.leaderList.clone();
                    missing.removeAll(lunch.attendees);
                    // Names the leader listed that are no longer employees are not counted as
                    // missing, since they cannot be asked.
                    missing.retainAll(employees.keySet());
                    boolean ok = true;
                    // Extras and missing are only reported when exactly one leader key exists.
                    // With zero or several leaders, just that problem is written.
                    if (lunch.leaderAndFollowers.size() == 0) {
                        ok = false;
                        sb.append(MessageFormat.format("No leader at {0}\n", zxid));
                    } else if (lunch.leaderAndFollowers.size() > 1) {
                        ok = false;
                        sb.append(MessageFormat.format("Multiple leaders at {0}: {1}\n", zxid, String.join(",", lunch.leaderAndFollowers.keySet())));
                    } else {
                        // The single key is the only leader name. get() cannot fail because the
                        // size is exactly 1.
                        String leader = lunch.leaderAndFollowers.keySet().stream().findFirst().get();
                        if (!extras.isEmpty()) {
                            ok = false;
                            sb.append(MessageFormat.format("Found lunchers unknown to {0} at {1}: {2}\n", leader, zxid, String.join(",", extras)));
                        }

                        if (!missing.isEmpty()) {
                            ok = false;
                            sb.append(MessageFormat.format("Missing lunchers known to {0} at {1}: {2}\n", leader, zxid, String.join(",", missing)));
                        }
                    }

                    if (ok)
                        sb.append("Audit of ").append(zxid).append(" successful\n");
                });
            } catch (Exception e) {
                // Ends the report after any failure, such as a gRPC error or deadline from one
                // employee, so later lunches are not audited.
                sb.append("Problem accessing " + path + ": " + e.getMessage());
            }
            return sb.toString();
        }

        /**
         * Reads the zk-* lunchers and the two signal nodes directly under the lunch path, keyed by
         * child name, waiting until every async read is done.
         */
        private HashMap<String, DataStat> getLunchers(String path, ArrayList<String> errors) {
            HashMap<String, DataStat> lunchers = new HashMap<>();
            Phaser phaser = new Phaser();
            phaser.register();
            // The caller's party registered above is only arrived at after this call returns, so
            // the phase cannot advance until the async reads finish.
            getChildrenWithDataStats(path, lunchers,
                    s -> s.startsWith("zk-") || s.equals("readyforlunch") || s.equals("lunchtime"), phaser, errors);
            phaser.arriveAndAwaitAdvance();
            return lunchers;
        }

        /**
         * Builds a status report with signal states, leader details and timing, employees,
         * lunchers tagged early or late, and the latest past lunch, followed by any read errors.
         */
        private MessageCreateSpec collectStateResponse(String path) {
            StringBuilder rspText = new StringBuilder();
            String leader;
            // -1 means no leader node was read, and turns off the leader timing remarks below.
            long leaderCzxid = -1;
            try {
                Stat stat = new Stat();
                // The leader node's Stat supplies the owning session and the creation zxid for the
                // report and the timing check.
                byte[] data = zk.getData(path + "/leader", false, stat);
                leaderCzxid = stat.getCzxid();
                leader = "leader from session " + Long.toHexString(stat.getEphemeralOwner())
                        + " at " + Long.toHexString(stat.getCzxid())
                        + " contains " + new String(data);
            } catch (KeeperException.NoNodeException e) {
                // A missing leader is a normal state, not an error.
                leader = "no leader";
            } catch (KeeperException | InterruptedException e) {
                leader = "problem getting leader for " + path + ": " + e.getMessage();
            }

            ArrayList<String> errors = new ArrayList<>();
            // Both reads share one errors list, so their failures are listed together at the end
            // of the report.
            HashMap<String, DataStat> lunchers = getLunchers(path, errors);
            HashMap<String, DataStat> employees = getEmployees(path, errors);

            // -1 marks a missing signal node in the comparisons below.
            long readyCzxid = -1;
            DataStat readyforlunchDataStat = lunchers.get("readyforlunch");
            if (readyforlunchDataStat != null)
                readyCzxid = readyforlunchDataStat.stat.getCzxid();

            long lunchCzxid = -1;
            DataStat lunchDataStat = lunchers.get("lunchtime");
            if (lunchDataStat != null)
                lunchCzxid = lunchDataStat.stat.getCzxid();

            rspText.append("Summary of ").append(path).append(":\n");
            // Presence of each signal node is reported separately, so a lunchtime without
            // readyforlunch shows as "not ready for lunch" and "lunch time!".
            rspText.append(lunchers.containsKey("readyforlunch") ? "ready for lunch\n" : "not ready for lunch\n");
            rspText.append(lunchers.containsKey("lunchtime") ? "lunch time!\n" : "not lunch time\n");
            rspText.append("leader: ").append(leader).append("\n");

            // Without readyforlunch, any existing leader counts as early. A leader created after
            // lunchtime counts as late, but only when lunchtime exists.
            if (leaderCzxid != -1) {
                if (readyCzxid == -1 || leaderCzxid < readyCzxid){
                    rspText.append("leader is early!\n");
                } else if (lunchCzxid != -1 && leaderCzxid > lunchCzxid){
                    rspText.append("leader is late!\n");
                }
            }


            rspText.append("employees:\n");
            {
                // Employees are listed with no early or late tags.
                ArrayList<String> e = sortAndFormatDataStatList(employees, -1, Long.MAX_VALUE);
                for (String s : e) rspText.append("\t").append(s).append("\n");
            }

            rspText.append("lunchers:\n");
            {
                // A missing signal becomes Long.MAX_VALUE. With no readyforlunch, every luncher's
                // czxid is below it and so every luncher is tagged early. With no lunchtime, no
                // luncher can be late.
                ArrayList<String> ls = sortAndFormatDataStatList(lunchers, readyCzxid == -1 ? Long.MAX_VALUE : readyCzxid, lunchCzxid == -1 ? Long.MAX_VALUE : lunchCzxid);
                for (String s : ls) rspText.append("\t").append(s).append("\n");
            }
            try {
                // Names are sorted as strings, so the last one is the latest only when the numeric
                // suffixes have equal width. A missing pastlunches node falls to the catch block
                // below.
                List<String> pastList = zk.getChildren(path + "/pastlunches", false).stream().filter(s -> s.startsWith("lunch-")).sorted().toList();
                if (pastList.size() > 0) {
                    // Only the newest past lunch is shown, with its creation zxid in decimal,
                    // unlike the hex used elsewhere, followed by its raw data.
                    String lastPast = pastList.get(pastList.size() - 1);
                    Stat stat = new Stat();
                    byte[] data = zk.getData(path + "/pastlunches/" + lastPast, false, stat);
                    rspText.append(path).append("/pastlunches/").append(lastPast).append(" ").append(stat.getCzxid()).append("\n");
                    rspText.append(new String(data));
                }
            } catch (Exception e) {
                rspText.append("Couldn't get past lunch for ").append(path).append("\n");
            }

            // Read errors are listed last, after all sections.
            errors.forEach(e -> rspText.append(e).append("\n"));
            return MessageCreateSpec.builder().content(rspText.toString()).build();
        }

        /**
         * Reads the zk-* children of path/employee and their data. Each value's data is the
         * employee's host:port string.
         */
        private HashMap<String, DataStat> getEmployees(String path, ArrayList<String> errors) {
            HashMap<String, DataStat> employees = new HashMap<>();
            Phaser phaser = new Phaser();

            // ensure both children and data stats are collected before we proceed
            phaser.register();
            // The caller's party stays unarrived until this returns, so no phase advance can
            // happen before the async reads start.
            getChildrenWithDataStats(path + "/employee", employees, s -> s.startsWith("zk-"), phaser, errors);
            // and wait until every queued lookup has finished
            phaser.arriveAndAwaitAdvance();
            return employees;
        }

        /**
         * One child's data, never null after reading, with the Stat it was read with, which gives
         * czxid and the ephemeral owner.
         */
        record DataStat(byte[] data, Stat stat) {
        }

        /**
         * Fills lunchers with child name to DataStat for each child passing filter, and appends
         * failures to errors. Callers register one party first and then wait with
         * arriveAndAwaitAdvance. The phase advances only when the getChildren callback and every
         * getData callback it started have arrived.
         */
        private void getChildrenWithDataStats(String path, HashMap<String, DataStat> lunchers,
                                              Predicate<String> filter,
                                              Phaser phaser, ArrayList<String> errors) {
            // account for future async zk call
            phaser.register();
            // Async getChildren returns at once. The callback runs later on ZooKeeper's event
            // thread, which also runs every getData callback below, so the map and list are not
            // written by two threads at once.
            zk.getChildren(path, false, (rc, s, o, list) -> {
                // On failure, such as NONODE for a missing path, no child reads are started and
                // only the error is recorded.
                if (rc == KeeperException.Code.OK.intValue()) {
                    for (String child : list) {
                        // Filtered-out children are never read and never appear in the map.
                        if (filter.test(child)) {
                            // account for future async zk call
                            phaser.register();
                            // Each getData party is registered before the getChildren party
                            // arrives, so the count of unarrived parties never drops to zero while
                            // reads are pending.
                            zk.getData(path + "/" + child, false, (rc2, s1, o1, data, stat) -> {
                                if (rc2 == KeeperException.Code.OK.intValue()) {
                                    // An empty node may be returned as null data. It is stored as
                                    // an empty array so callers can always build a String from it.
                                    data = data == null ? new byte[0] : data;
                                    lunchers.put(child, new DataStat(data, stat));
                                } else {
                                    errors.add("Error " + rc2 + " getting data for " + path + "/" + child);
                                }
                                // Arrives on success and on failure alike. A missed arrival would
                                // leave the caller waiting forever.
                                phaser.arrive();
                            }, null);
                        }
                    }
                } else {
                    // Recorded before the arrive just below, so the error is visible once the
                    // caller's wait returns.
                    errors.add("Error " + rc + " getting children of " + path);
                }
                // done processing async getChildren zk call
                phaser.arrive();
            }, null);
        }

        /**
         * When a guild becomes available, keeps each text channel named "zoolunch" for supervisor
         * reports and greets it. Channels with other names are ignored.
         */
        private Mono<Void> discordGuildCreateHandler(GuildCreateEvent event) {
            info("joining {0}\n", event.getGuild().getName());
            // The returned Mono completes after every matching channel has been greeted.
            return event.getGuild().getChannels()
                    .filter(gc -> (gc instanceof TextChannel) && gc.getName().equals("zoolunch"))
                    .flatMap(gc -> {
                        info("found channel {0}", gc.getName());
                        TextChannel tc = (TextChannel) gc;
                        // Added before the greeting is sent, so a channel whose greeting fails
                        // still receives supervisor reports.
                        channels.add(tc);
                        return tc.createMessage("Hello world!");
                    })
                    .then();
        }

        /**
         * Runs up to 10 timed lunch rounds on one lunch path, posting each round's results to all
         * known channels. It always releases its nodes and its supervisors entry when it ends.
         */
        class SupervisorThread extends Thread {
            String path;
            /**
             * Set by finish() from another thread and checked before each round.
             */
            boolean finished = false;

            SupervisorThread(String path) {
                this.path = path;
            }

            /**
             * Each round waits 10 s, creates readyforlunch, waits 5 s, creates lunchtime, waits 1
             * s, then classifies the zk-* lunchers and deletes both signals. The first exception
             * or interrupt ends all rounds.
             */
            @Override
            public void run() {
                // These flags mark signal nodes to delete in the finally block if the run stops
                // partway through a round.
                boolean createdReadyforlunch = false;
                boolean createdLunchtime = false;
                try {
                    // At most 10 rounds, about 16 seconds each plus ZooKeeper and posting time.
                    // The finished flag is only checked between rounds, so the interrupt is what
                    // cuts a sleep short.
                    for (int count = 0; count < 10 && !finished; count++) {
                        // An interrupt from finish() throws InterruptedException here or in a
                        // later sleep, which jumps to the cleanup.
                        Thread.sleep(10_000);
                        createdReadyforlunch = true;
                        // Ephemeral and owned by this bot's session, so the signal disappears if
                        // the bot's session ends.
                        zk.create(path + "/readyforlunch", MYDATA, OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                        Thread.sleep(5_000);
                        createdLunchtime = true;
                        zk.create(path + "/lunchtime", MYDATA, OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                        // Gives participants one second to react to lunchtime before their nodes
                        // are read.
                        Thread.sleep(1_000);
                        HashMap<String, DataStat> lunchers = new HashMap<>();
                        Phaser phaser = new Phaser();
                        ArrayList<String> errors = new ArrayList<>();

                        // ensure both children and data stats are collected before we proceed
                        phaser.register();
                        getChildrenWithDataStats(path, lunchers,
                                s -> s.startsWith("zk-") || s.equals("readyforlunch") || s.equals("lunchtime"),
                                phaser, errors);
                        // and wait until every queued lookup has finished
                        phaser.arriveAndAwaitAdvance();
                        ArrayList<String> messages = new ArrayList<>();
                        // Both signals were just created by this thread. If either was removed in
                        // the meantime, get returns null, and the NullPointerException ends the
                        // run through the catch block.
                        long rZxid = lunchers.get("readyforlunch").stat.getCzxid();
                        long lZxid = lunchers.get("lunchtime").stat.getCzxid();
                        // Example with readyforlunch at 0x100 and lunchtime at 0x105: czxid 0xf0
                        // arrived before readyforlunch, 0x102 went to lunch, and 0x108 arrived too
                        // late.
                        lunchers.entrySet().stream().filter(e -> e.getKey().startsWith("zk-")).forEach(e -> {
                            long cZxid = e.getValue().stat.getCzxid();
                            String cp = e.getKey();
                            // Nodes created before readyforlunch are reported as early even if
                            // they would also be late, because only one message per luncher is
                            // added.
                            if (cZxid < rZxid)
                                messages.add(cp + " arrived before readyforlunch\n");
                            else {
                                if (lZxid < cZxid)
                                    messages.add(cp + " arrived too late for lunch\n");
                                else messages.add(cp + " went to lunch\n");
                            }
                        });
                        // Read errors are appended after the per-luncher lines.
                        String msg = "finished lunch\n" + String.join("", messages) + String.join("", errors);
                        // Posts to each channel in turn and blocks on each send, so a slow channel
                        // delays the deletes and the next round.
                        channels.forEach(c -> c.createMessage(msg).block());
                        // Deleting both signals ends the round. The flags are cleared only after
                        // both deletes succeed.
                        zk.delete(path + "/readyforlunch", -1);
                        zk.delete(path + "/lunchtime", -1);
                        createdLunchtime = false;
                        createdReadyforlunch = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The ready flag is set before the create call, so this also runs when the
                    // create itself failed.
                    if (createdReadyforlunch) {
                        try {
                            zk.delete(path + "/readyforlunch", -1);
                        } catch (Exception ignored) {
                        }
                    }
                    if (createdLunchtime) {
                        try {
                            zk.delete(path + "/lunchtime", -1);
                        } catch (Exception ignored) {
                        }
                    }
                    // Releases the supervision claim so a new supervisor can start on this path,
                    // and ignores a node that is already gone.
                    try {
                        zk.delete(path + "/supervisor", -1);
                    } catch (Exception ignored) {
                    }
                    // Removed only here, so a new "start supervising" for this path is refused
                    // until cleanup is done.
                    supervisors.remove(path);
                    String finishedMessage = "finished supervising " + path;
                    channels.forEach(c -> c.createMessage(finishedMessage).block());
                }
            }

            /**
             * Sets the flag so no new round begins, and interrupts to cut short a current sleep or
             * blocking wait.
             */
            void finish() {
                finished = true;
                this.interrupt();
            }
        }
    }
}
