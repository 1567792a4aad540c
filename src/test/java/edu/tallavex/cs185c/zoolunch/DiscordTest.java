/*
 * Runs the discord-lunch command in a daemon thread against DiscordStandIn and the shared
 * ZooKeeper server, then plays the person by posting lines through say() and polling the posted
 * list for the bot's replies. Setup sets the trust store, starts the bot and waits for its
 * greeting, so every test begins with a connected gateway session.
 */
package edu.tallavex.cs185c.zoolunch;

import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import stubs.DiscordStandIn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** discord-lunch against the stand-in Discord (discord.com mapped to 127.0.0.1 in /etc/hosts, port 443) */
class DiscordTest extends ZooKeeperTest {
    static DiscordStandIn discord;

    @BeforeAll
    static void startBot() throws Exception {
        // The default SSL context reads this property once, when first built, so it has to be set
        // before the bot makes any TLS connection in this JVM.
        System.setProperty("javax.net.ssl.trustStore", "stubs/discord.p12");
        discord = new DiscordStandIn("stubs/discord.p12");
        Thread bot = new Thread(() -> new CommandLine(new Main.Cli()).execute(
                "--zk", server.getConnectString(), "discord-lunch", "--discord-token", "MTIzNDU2Nzg5MA.stand.in"));
        // The bot never returns from execute on its own, so a daemon thread keeps it from holding
        // the test JVM open.
        bot.setDaemon(true);
        bot.start();
        // say() sends on the gateway session, which is null until the bot connects; waiting for
        // the greeting means both tests can call say() right away.
        awaitPosted(p -> p.equals("#zoolunch: Hello world!"));
    }

    /** waits for the bot to post a line that matches, and returns it */
    static String awaitPosted(Predicate<String> wanted) throws InterruptedException {
        // 300 polls 100 ms apart give the bot about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            // The list is synchronized, but iterating it still needs its lock, because REST
            // threads keep adding to it.
            synchronized (discord.posted) {
                for (String p : discord.posted) if (wanted.test(p)) return p;
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets it stand in the return statement.
        return fail("not posted: " + discord.posted);
    }

    @Test
    void greetsAndAnswersMentions() throws Exception {
        // The greeting must have gone to #zoolunch and nothing to #general.
        assertFalse(discord.posted.stream().anyMatch(p -> p.startsWith("#general")), discord.posted.toString());
        // This line has no mention; the check below that exactly one summary appears proves the
        // bot ignored it.
        discord.say("what's up with /talk");
        discord.say("@bot what's up with /talk");
        String summary = awaitPosted(p -> p.contains("Summary of /talk"));
        assertTrue(summary.startsWith("#zoolunch: Summary of /talk:\nnot ready for lunch"), summary);
        // The mention also earns a heart reaction on the person's message.
        assertTrue(discord.posted.contains("#zoolunch: reaction \u2764"), discord.posted.toString());
        assertTrue(discord.posted.stream().filter(p -> p.contains("Summary of /talk")).count() == 1, discord.posted.toString());
        discord.say("@bot start lunch in /talk");
        awaitPosted(p -> p.equals("#zoolunch: /talk/readyforlunch created"));
        assertNotNull(zk.exists("/talk/readyforlunch", false));
    }

    @Test
    void supervisesLunches() throws Exception {
        lunchers("/supervised", "erin", "frank");
        discord.say("@bot start supervising /supervised");
        awaitPosted(p -> p.equals("#zoolunch: supervision started for /supervised"));
        String lunch = awaitPosted(p -> p.startsWith("#zoolunch: finished lunch\n"));
        assertTrue(lunch.contains("zk-erin went to lunch\n") && lunch.contains("zk-frank went to lunch\n"), lunch);
        discord.say("@bot stop supervising /supervised");
        awaitPosted(p -> p.equals("#zoolunch: finished supervising /supervised"));
    }
}
