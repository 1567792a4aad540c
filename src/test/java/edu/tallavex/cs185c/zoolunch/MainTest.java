/*
 * Drives a lunch by hand and reads status and employee lists through the command line, with no
 * lunchers running: the test's own client builds the znodes the commands read. It also checks what
 * status and list print for lunch znodes that were never created.
 */
package edu.tallavex.cs185c.zoolunch;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.Test;

import static org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest extends ZooKeeperTest {
    @Test
    void lunchDrivenByHand() throws Exception {
        zk.create("/hand", new byte[0], OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        // The ephemeral leader holds "al", which status reports as what /hand/leader contains.
        zk.create("/hand/leader", "al".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        // The checks below expect --early and --late to leave entries zk-earl and zk-lacy that
        // status lists and finish-lunch removes.
        assertTrue(run("/hand", "start-lunch", "--early").contains("/hand/readyforlunch created"));
        assertTrue(run("/hand", "go-lunch", "--late").contains("/hand/lunchtime created"));
        String status = run("/hand", "status");
        assertTrue(status.contains("ready for lunch\nlunch time!\n"), status);
        assertTrue(status.contains(" contains al\nleader is early!\nemployees:\n"), status);
        assertTrue(status.contains(" zk-earl early(early)"), status);
        assertTrue(status.contains(" zk-lacy late(late)"), status);
        assertTrue(run("/hand", "finish-lunch").contains("/hand/readyforlunch deleted.  /hand/lunchtime deleted."));
        status = run("/hand", "status");
        assertTrue(status.contains("not ready for lunch\nnot lunch time\n"), status);
        // After finish-lunch neither entry is listed.
        assertFalse(status.contains("zk-earl") || status.contains("zk-lacy"), status);
    }

    @Test
    void listsEmployees() throws Exception {
        zk.create("/listed", new byte[0], OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/listed/employee", new byte[0], OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        // bob is created before al so the check below can tell creation order from name order:
        // sorted by name, zk-al would come first.
        zk.create("/listed/employee/zk-bob", "127.0.0.1:2".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        zk.create("/listed/employee/zk-al", "127.0.0.1:1".getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        List<String> lines = run("/listed", "list").lines().filter(l -> l.contains(" zk-")).toList();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" zk-bob 127.0.0.1:2") && lines.get(1).endsWith(" zk-al 127.0.0.1:1"), lines.toString());
        // /unstaffed was never created; -101 is ZooKeeper's code for a missing node.
        assertTrue(run("/unstaffed", "list").contains("Error -101 getting children of /unstaffed/employee"));
    }

    @Test
    void statusOfMissingLunch() throws Exception {
        // Status of a lunch znode that does not exist still prints the summary with every part
        // absent before the error for the employee list.
        String status = run("/nowhere", "status");
        assertTrue(status.contains("Summary of /nowhere:\nnot ready for lunch\nnot lunch time\nleader: no leader\n"), status);
        assertTrue(status.contains("Error -101 getting children of /nowhere/employee"), status);
    }
}
