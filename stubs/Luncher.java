// A stand-in luncher ("zookeeper") for zoolunch. The real lunchers are other people's programs that can't be
// had here; this one plays a luncher as zoolunch expects it (shared/JOBS.md, "The lunch protocol"): it registers
// as an employee of a lunch znode, comes to each lunch, takes its turn as leader, remembers its lunches and
// serves them over the ZooLunch gRPC service (plaintext).
// Start: java -cp target/zoolunch.jar stubs/Luncher.java --zk 127.0.0.1:2181 --znode /lunch --name alice [--port 12001]
package stubs;

import edu.tallavex.cs249.zooleader.GrpcZoolunch;
import edu.tallavex.cs249.zooleader.ZooLunchGrpc;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

import static org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE;

public class Luncher extends ZooLunchGrpc.ZooLunchImplBase implements Watcher {
    final String name;
    final String znode;
    final Server server;
    final ZooKeeper zk;
    final Map<Long, GrpcZoolunch.GetLunchResponse> lunches = new ConcurrentHashMap<>();
    volatile boolean skipNext = false;
    boolean attending = false;
    boolean leading = false;
    int lunchCount = 0;
    Integer ledAt = null;

    public Luncher(String zkHostPort, String znode, String name, int port) throws Exception {
        this.name = "zk-" + name;
        this.znode = znode;
        server = ServerBuilder.forPort(port).addService(this).build().start();
        zk = new ZooKeeper(zkHostPort, 10000, e -> { });
        for (String path : new String[]{znode, znode + "/employee"}) {
            try {
                zk.create(path, new byte[0], OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
            }
        }
        zk.addWatch(znode + "/readyforlunch", this, AddWatchMode.PERSISTENT);
        zk.addWatch(znode + "/lunchtime", this, AddWatchMode.PERSISTENT);
        zk.create(znode + "/employee/" + this.name, hostPort().getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    String hostPort() {
        return "127.0.0.1:" + server.getPort();
    }

    @Override
    public void process(WatchedEvent event) {
        try {
            boolean created = event.getType() == Event.EventType.NodeCreated;
            if (event.getPath().endsWith("/readyforlunch") && created) {
                lunchCount++;
                attending = !skipNext;
                skipNext = false;
                if (!attending) return;
                zk.create(znode + "/" + name, hostPort().getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                int employees = zk.getChildren(znode + "/employee", false).size();
                if (ledAt == null || lunchCount - ledAt >= employees) {
                    try {
                        zk.create(znode + "/leader", name.substring(3).getBytes(), OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                        leading = true;
                        ledAt = lunchCount;
                    } catch (KeeperException.NodeExistsException ignored) {
                    }
                }
            } else if (event.getPath().endsWith("/lunchtime") && created && attending) {
                Stat lunchtime = zk.exists(znode + "/lunchtime", false);
                Stat ready = zk.exists(znode + "/readyforlunch", false);
                if (lunchtime == null || ready == null) return;
                GrpcZoolunch.GetLunchResponse.Builder lunch = GrpcZoolunch.GetLunchResponse.newBuilder();
                if (leading) {
                    List<String> attendees = new ArrayList<>();
                    for (String child : zk.getChildren(znode, false)) {
                        Stat stat = zk.exists(znode + "/" + child, false);
                        if (child.startsWith("zk-") && stat != null && stat.getCzxid() > ready.getCzxid() && stat.getCzxid() < lunchtime.getCzxid())
                            attendees.add(child);
                    }
                    lunch.setRc(0).setLeader(name).addAllAttendees(attendees);
                } else {
                    lunch.setRc(1).setLeader("zk-" + new String(zk.getData(znode + "/leader", false, null)));
                }
                lunches.put(lunchtime.getCzxid(), lunch.build());
            } else if (event.getPath().endsWith("/lunchtime") && event.getType() == Event.EventType.NodeDeleted && attending) {
                zk.delete(znode + "/" + name, -1);
                if (leading) zk.delete(znode + "/leader", -1);
                attending = leading = false;
            }
        } catch (KeeperException | InterruptedException e) {
            System.out.println(name + ": " + e.getMessage());
        }
    }

    @Override
    public void lunchesAttended(GrpcZoolunch.LunchesAttendedRequest request, StreamObserver<GrpcZoolunch.LunchesAttendedResponse> response) {
        response.onNext(GrpcZoolunch.LunchesAttendedResponse.newBuilder().addAllZxids(lunches.keySet()).build());
        response.onCompleted();
    }

    @Override
    public void getLunch(GrpcZoolunch.GetLunchRequest request, StreamObserver<GrpcZoolunch.GetLunchResponse> response) {
        response.onNext(lunches.getOrDefault(request.getZxid(), GrpcZoolunch.GetLunchResponse.newBuilder().setRc(2).build()));
        response.onCompleted();
    }

    @Override
    public void skipLunch(GrpcZoolunch.SkipRequest request, StreamObserver<GrpcZoolunch.SkipResponse> response) {
        skipNext = true;
        response.onNext(GrpcZoolunch.SkipResponse.newBuilder().build());
        response.onCompleted();
    }

    @Override
    public void exitZoo(GrpcZoolunch.ExitRequest request, StreamObserver<GrpcZoolunch.ExitResponse> response) {
        response.onNext(GrpcZoolunch.ExitResponse.newBuilder().build());
        response.onCompleted();
        try {
            zk.close();
        } catch (InterruptedException ignored) {
        }
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "0"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        Luncher luncher = new Luncher(options.get("--zk"), options.get("--znode"), options.get("--name"), Integer.parseInt(options.get("--port")));
        System.out.println(luncher.name + " at " + luncher.hostPort() + " works for " + luncher.znode);
        luncher.server.awaitTermination();
        System.out.println(luncher.name + " left the zoo");
        System.exit(0);
    }
}
