// Stand-in for the game's global rank server, which can't be had here: just enough of it for
// GlobalRank, in memory, over HTTP on localhost. Per game id it keeps each name's best score.
// Scores are opaque numbers here (the app's stored form keeps their order).
//   GET /submit?game=G&name=N&score=S   stores the score
//   GET /top10?game=G                   the ten best rows
//   GET /findme?game=G&score=S          at most ten rows around where S ranks
// A list is one "position TAB name TAB score" line a row, best first.
// Start: java stubs/rankserver/RankServer.java [port]   (port 8048 by default, as the app's
// string rank_server_url says)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

    private static final Map<String, Map<String, Integer>> sGames = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8048;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RankServer::handle);
        server.start();
        System.out.println("RankServer listening on localhost:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Integer> best = sGames.computeIfAbsent(query.get("game"), g -> new HashMap<>());
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(best.entrySet());
        ranked.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());

        int from = 0;
        switch (exchange.getRequestURI().getPath()) {
            case "/submit":
                best.merge(query.get("name"), Integer.parseInt(query.get("score")), Math::max);
                ranked.clear();
                break;
            case "/top10":
                break;
            case "/findme":
                // The rows above and below the place where this score ranks.
                int score = Integer.parseInt(query.get("score"));
                int place = 0;
                while (place < ranked.size() && ranked.get(place).getValue() > score) {
                    place++;
                }
                from = Math.max(0, Math.min(place - 5, ranked.size() - 10));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }

        StringBuilder out = new StringBuilder();
        for (int i = from; i < Math.min(from + 10, ranked.size()); i++) {
            out.append(i + 1).append('\t').append(ranked.get(i).getKey()).append('\t')
                    .append(ranked.get(i).getValue()).append('\n');
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
