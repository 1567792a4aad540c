// A stand-in Discord for zoolunch's discord-lunch. Discord can't be had here; this plays the few parts of it that
// Discord4J 3.2.9 uses in the bot's jobs, on this machine: the REST calls over HTTPS on port 443 (certificate for
// discord.com in stubs/discord.p12: map discord.com to 127.0.0.1 in /etc/hosts and have the bot's JVM trust it with
// -Djavax.net.ssl.trustStore=stubs/discord.p12) and a gateway on loopback (HELLO, heartbeat ACKs, READY, one guild
// with the text channels #zoolunch and #general, MESSAGE_CREATE), zlib-stream compressed as Discord4J expects.
// A person: each line read from standard input is posted to #zoolunch, "@bot" in it becomes a mention of the bot.
// It prints every message and reaction that the bot posts.
// Start (as root, for port 443): java -cp target/zoolunch.jar stubs/DiscordStandIn.java
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.netty.DisposableServer;
import reactor.netty.http.Http11SslContextSpec;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerResponse;

public class DiscordStandIn {
    static final String GUILD = "100";
    static final String PERSON = "{\"id\":\"2\",\"username\":\"person\",\"discriminator\":\"0001\",\"avatar\":null}";
    static final Map<String, String> CHANNELS = Map.of("101", "zoolunch", "102", "general");
    final ObjectMapper json = new ObjectMapper();
    final AtomicLong ids = new AtomicLong(1000);
    /** what the bot posted, a line each: "#channel: text" or "#channel: reaction emoji" */
    public final List<String> posted = Collections.synchronizedList(new ArrayList<>());
    final DisposableServer gateway;
    final DisposableServer rest;
    volatile Session session;
    volatile String botId = "0";

    public DiscordStandIn(String keystore) throws Exception {
        gateway = HttpServer.create().host("127.0.0.1").port(0)
                .handle((request, response) -> response.sendWebsocket((in, out) -> {
                    Session s = new Session();
                    session = s;
                    s.send(10, null, "{\"heartbeat_interval\":41250}");
                    return out.sendObject(s.frames.asFlux()).then()
                            .and(in.aggregateFrames().receive().asString().doOnNext(s::receive));
                })).bindNow();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keystore), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        String gatewayJson = "{\"url\":\"ws://127.0.0.1:" + gateway.port() + "\",\"shards\":1,"
                + "\"session_start_limit\":{\"total\":1000,\"remaining\":1000,\"reset_after\":0,\"max_concurrency\":1}}";
        // Requests are served without looking at any authorization header, whereas Discord answers
        // a REST call that lacks a valid bot token with 401.
        rest = HttpServer.create().port(443)
                .secure(ssl -> ssl.sslContext(Http11SslContextSpec.forServer(keyManagers)))
                .route(routes -> routes
                        .get("/api/v8/gateway", (request, response) -> send(response, gatewayJson))
                        .get("/api/v8/gateway/bot", (request, response) -> send(response, gatewayJson))
                        .post("/api/v8/channels/{channel}/messages", (request, response) -> request.receive().aggregate().asString()
                                .flatMap(body -> send(response, botPosted(request.param("channel"), body))))
                        .put("/api/v8/channels/{channel}/messages/{message}/reactions/{emoji}/@me", (request, response) -> {
                            post(request.param("channel"), "reaction " + URLDecoder.decode(request.param("emoji"), StandardCharsets.UTF_8));
                            return response.status(HttpResponseStatus.NO_CONTENT).send();
                        })).bindNow();
    }

    static Mono<Void> send(HttpServerResponse response, String body) {
        return response.header("Content-Type", "application/json").sendString(Mono.just(body)).then();
    }

    void post(String channel, String text) {
        // A channel id outside CHANNELS is still accepted and recorded as "#null", whereas Discord
        // answers a message to an unknown channel with 404.
        String line = "#" + CHANNELS.get(channel) + ": " + text;
        posted.add(line);
        System.out.println(line);
    }

    String botPosted(String channel, String body) {
        try {
            String content = json.readTree(body).path("content").asText();
            post(channel, content);
            return message(channel, user(botId, "zoolunch"), content, "[]");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String user(String id, String name) {
        return "{\"id\":\"" + id + "\",\"username\":\"" + name + "\",\"discriminator\":\"0001\",\"avatar\":null,\"bot\":true}";
    }

    String message(String channel, String author, String content, String mentions) throws Exception {
        return "{\"id\":\"" + ids.incrementAndGet() + "\",\"channel_id\":\"" + channel + "\",\"guild_id\":\"" + GUILD
                + "\",\"author\":" + author + ",\"content\":" + json.writeValueAsString(content)
                + ",\"timestamp\":\"" + Instant.now() + "\",\"edited_timestamp\":null,\"tts\":false,\"mention_everyone\":false,"
                + "\"mentions\":" + mentions + ",\"mention_roles\":[],\"attachments\":[],\"embeds\":[],\"pinned\":false,\"type\":0}";
    }

    /** the person writes a line in #zoolunch; "@bot" mentions the bot */
    public void say(String line) throws Exception {
        String mentions = line.contains("@bot") ? "[" + user(botId, "zoolunch") + "]" : "[]";
        session.send(0, "MESSAGE_CREATE", message("101", PERSON, line.replace("@bot", "<@" + botId + ">"), mentions));
    }

    /** one gateway connection of the bot */
    class Session {
        final Sinks.Many<WebSocketFrame> frames = Sinks.many().unicast().onBackpressureBuffer();
        final Deflater deflater = new Deflater();
        int sequence = 0;

        synchronized void send(int op, String type, String data) {
            String payload = "{\"op\":" + op + ",\"d\":" + data
                    + (type == null ? ",\"t\":null,\"s\":null}" : ",\"t\":\"" + type + "\",\"s\":" + ++sequence + "}");
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            deflater.setInput(bytes);
            byte[] buffer = new byte[bytes.length + 64];
            int length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
            frames.tryEmitNext(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(buffer, 0, length)));
        }

        void receive(String text) {
            try {
                JsonNode payload = json.readTree(text);
                switch (payload.path("op").asInt()) {
                    case 1 -> send(11, null, "null");
                    case 2 -> {
                        String token = payload.path("d").path("token").asText();
                        // The token is never checked: its first dot-separated part becomes the
                        // bot's id and every identify gets READY, while Discord closes the gateway
                        // connection on an invalid token.
                        botId = new String(Base64.getDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8);
                        send(0, "READY", "{\"v\":8,\"user\":" + user(botId, "zoolunch") + ",\"private_channels\":[],"
                                + "\"guilds\":[{\"id\":\"" + GUILD + "\",\"unavailable\":true}],\"session_id\":\"1\","
                                + "\"resume_gateway_url\":\"ws://127.0.0.1:" + gateway.port() + "\",\"application\":{\"id\":\"" + botId + "\"}}");
                        StringBuilder channels = new StringBuilder();
                        CHANNELS.forEach((id, name) -> channels.append(channels.length() == 0 ? "" : ",")
                                .append("{\"id\":\"").append(id).append("\",\"type\":0,\"guild_id\":\"" + GUILD + "\",\"name\":\"").append(name).append("\"}"));
                        send(0, "GUILD_CREATE", "{\"id\":\"" + GUILD + "\",\"name\":\"zoo\",\"icon\":null,\"splash\":null,\"discovery_splash\":null,"
                                + "\"owner_id\":\"2\",\"afk_channel_id\":null,\"afk_timeout\":300,\"verification_level\":0,\"default_message_notifications\":0,"
                                + "\"explicit_content_filter\":0,\"roles\":[],\"emojis\":[],\"features\":[],\"mfa_level\":0,\"application_id\":null,"
                                + "\"system_channel_id\":null,\"system_channel_flags\":0,\"rules_channel_id\":null,\"vanity_url_code\":null,"
                                + "\"description\":null,\"banner\":null,\"premium_tier\":0,\"preferred_locale\":\"en-US\",\"public_updates_channel_id\":null,"
                                + "\"nsfw_level\":0,\"safety_alerts_channel_id\":null,\"joined_at\":\"" + Instant.now() + "\",\"large\":false,\"member_count\":2,"
                                + "\"voice_states\":[],\"members\":[],\"channels\":[" + channels + "],\"presences\":[]}");
                    }
                    // Opcodes other than heartbeat and identify get no reply, so a resume goes
                    // unanswered here, while Discord answers one with RESUMED or an
                    // invalid-session opcode.
                    default -> { }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? args[0] : "stubs/discord.p12");
        System.out.println("stand-in Discord on https://discord.com (port 443), gateway on port " + discord.gateway.port());
        BufferedReader person = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = person.readLine()) != null; ) {
            if (discord.session == null) System.out.println("no bot connected yet");
            else discord.say(line);
        }
        discord.rest.onDispose().block();
    }
}
