package edu.tallavex.cs185c.zoolunch;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import picocli.CommandLine;

import stubs.Luncher;

/** a real ZooKeeper server in the test JVM, a client of the test's own, and the program run as main() runs it */
abstract class ZooKeeperTest {
    /**
     * Shared by all tests of a class; each test uses its own lunch znode so the tests don't
     * collide.
     */
    static TestingServer server;
    static ZooKeeper zk;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        // TestingServer starts at once, on a free port.
        server = new TestingServer();
        zk = new ZooKeeper(server.getConnectString(), 10000, e -> { });
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        zk.close();
        server.close();
    }

    static String[] args(String znode, String... command) {
        // For example, run("/zoo", "status") gives --zk host:port --znode /zoo status.
        String[] args = new String[command.length + 4];
        System.arraycopy(new String[]{"--zk", server.getConnectString(), "--znode", znode}, 0, args, 0, 4);
        System.arraycopy(command, 0, args, 4, command.length);
        return args;
    }

    interface Job {
        void run() throws Exception;
    }

    /** runs the job and returns what it printed */
    static String printed(Job job) throws Exception {
        // System.out is global: anything any thread prints while the job runs goes to the buffer.
        // It is restored even if the job throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** runs the program as main() does and returns what it printed */
    static String run(String znode, String... command) throws Exception {
        return printed(() -> new CommandLine(new Main.Cli()).execute(args(znode, command)));
    }

    /** starts stand-in lunchers for the lunch znode */
    static void lunchers(String znode, String... names) throws Exception {
        // Port 0 gives each luncher's gRPC server a free port. Lunchers are never stopped here;
        // they last until the JVM ends.
        for (String name : names) new Luncher(server.getConnectString(), znode, name, 0);
    }
}
