/*
 * Runs the jobs that talk to lunchers through the program's command line and checks what they
 * print, against lunchers started on the shared ZooKeeper server. The lunchers are never stopped,
 * so each test uses its own lunch znode to keep one test's lunchers out of another's lunches.
 * Lunches are stepped by hand with sleeps between the steps, which give the lunchers' watches time
 * to create and delete their znodes.
 */
package edu.tallavex.cs185c.zoolunch;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** the jobs that talk to lunchers, against stand-in lunchers started by each test */
class LunchersTest extends ZooKeeperTest {
    @Test
    void lunchersPassBothTests() throws Exception {
        lunchers("/zoo", "alice", "bob");
        // The count of 2 matches the two lunchers just started.
        assertTrue(run("/zoo", "--no-of-zookeepers", "2", "1-test-best-case").contains("Finished testing /zoo"));
        assertTrue(run("/zoo", "--no-of-zookeepers", "2", "2-outliers-test").contains("Finished testing /zoo"));
    }

    @Test
    void skippedLunchShowsInStatusAndAudit() throws Exception {
        lunchers("/audit", "alice", "bob");
        assertTrue(run("/audit", "skip-lunch", "zk-bob").contains("zk-bob told to skip the next lunch at /audit"));
        run("/audit", "start-lunch");
        Thread.sleep(1000);
        // Status text after "lunchers:" lists who attended; bob skipped this lunch, so only alice
        // should appear.
        String lunchers = run("/audit", "status").split("lunchers:")[1];
        assertTrue(lunchers.contains(" zk-alice ") && !lunchers.contains(" zk-bob "), lunchers);
        // zk-bob shows up all the same: alice, the leader, counts him, but his own history lacks that lunch
        zk.create("/audit/zk-bob", new byte[0], OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        run("/audit", "go-lunch");
        Thread.sleep(1000);
        run("/audit", "finish-lunch");
        // bob was not attending, so his luncher never deletes this node itself; left in place, his
        // own create of /audit/zk-bob at the next lunch would fail with NodeExists.
        zk.delete("/audit/zk-bob", -1);
        // the next lunch is bob's to lead, alice follows
        run("/audit", "start-lunch");
        Thread.sleep(1000);
        run("/audit", "go-lunch");
        Thread.sleep(1000);
        run("/audit", "finish-lunch");
        // the third is alice's again, but bob is told of another leader: no success for a lunch with two leaders
        run("/audit", "start-lunch");
        Thread.sleep(1000);
        // Third lunch: alice has led once in three lunches with two employees (3 - 1 >= 2), so she
        // leads and records herself; bob led at lunch 2 (3 - 2 < 2), so he follows and, reading
        // /leader after this write, records zk-carol as leader.
        zk.setData("/audit/leader", "carol".getBytes(), -1);
        run("/audit", "go-lunch");
        Thread.sleep(1000);
        run("/audit", "finish-lunch");
        String audit = run("/audit", "full-audit");
        // The three lunches give, in order: bob missing from the first, the second successful and
        // two leaders in the third; (?s) lets .* run across lines.
        assertTrue(audit.matches("(?s).*Missing lunchers known to zk-alice at \\d+: zk-bob\nAudit of \\d+ successful\nMultiple leaders at \\d+: [^\n]*\n\\s*"), audit);
    }

    @Test
    void outliersTestTakesLeaderNamedWithPrefix() throws Exception {
        lunchers("/named", "erin");
        // erin's /leader says zk-erin rather than erin
        zk.addWatch("/named/leader", e -> {
            try {
                if (e.getType() == Watcher.Event.EventType.NodeCreated) zk.setData("/named/leader", "zk-erin".getBytes(), -1);
            } catch (Exception ignored) {
            }
        }, AddWatchMode.PERSISTENT);
        // One luncher, so one zookeeper is expected.
        assertTrue(run("/named", "--no-of-zookeepers", "1", "2-outliers-test").contains("Finished testing /named"));
    }

    @Test
    void sendHome() throws Exception {
        lunchers("/home", "carol");
        assertTrue(run("/home", "send-home", "zk-carol").contains("zk-carol sent home from /home"));
        // Polls up to 50 times at 100 ms, about 5 seconds, for the ephemeral employee node to
        // vanish once exitZoo has closed carol's session.
        for (int i = 0; i < 50 && zk.exists("/home/employee/zk-carol", false) != null; i++) Thread.sleep(100);
        assertNull(zk.exists("/home/employee/zk-carol", false));
    }

    @Test
    void watchPrintsLunchEvents() throws Exception {
        lunchers("/watched", "dave");
        String events = printed(() -> {
            // watch keeps running, so it gets a daemon thread; printed only captures output while
            // this job runs, which is why the job sleeps until the last event has printed.
            Thread watch = new Thread(() -> new CommandLine(new Main.Cli()).execute(args("/watched", "watch")));
            watch.setDaemon(true);
            watch.start();
            // Gives watch time to connect and set its watches before the first create.
            Thread.sleep(1000);
            for (String path : new String[]{"/watched/readyforlunch", "/watched/lunchtime"}) {
                zk.create(path, new byte[0], OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                Thread.sleep(500);
            }
            for (String path : new String[]{"/watched/readyforlunch", "/watched/lunchtime"}) {
                zk.delete(path, -1);
                Thread.sleep(500);
            }
        });
        assertTrue(events.contains("created /watched/readyforlunch:e zxid = "), events);
        // dave's luncher creates /watched/zk-dave when it sees readyforlunch created.
        assertTrue(events.contains("created /watched/zk-dave:e zxid = "), events);
        // dave deletes his node when lunchtime is deleted, because he was attending.
        assertTrue(events.contains("/watched/zk-dave deleted"), events);
        assertTrue(events.contains("/watched/readyforlunch deleted"), events);
        assertFalse(events.contains("error getting data"), events);
    }
}
