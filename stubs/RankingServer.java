// Stand-in for the game's ranking server, which can't be had: answers /hs/add.php as RankingUploader reads it,
// keeping each game's best score per user while it runs. Start: java -cp target/classes RankingServer PORT,
// and point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer
{
	// game -> user -> best score
	private final Map<String, Map<String, Integer>> bestScores = new HashMap<String, Map<String, Integer>>();

	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		final RankingServer ranking = new RankingServer();
		server.createContext("/hs/add.php", exchange -> ranking.answer(exchange));
		server.start();
	}

	private void answer(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String reply = add(query.get("u"), query.get("p"), query.get("g"), query.get("s"));
		byte[] body = reply.getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String add(String user, String password, String game, String score)
	{
		if (user == null || password == null || game == null || score == null
		|| user.length() < 5 || user.length() > 10 || user.indexOf(' ') != -1
		|| password.length() < 6 || password.length() > 8 || !password.matches("[0-9]+")
		|| !score.matches("[0-9]{1,9}"))
			return "2";
		Map<String, Integer> scores = bestScores.get(game);
		if (scores == null)
			bestScores.put(game, scores = new HashMap<String, Integer>());
		int best = Math.max(Integer.parseInt(score), scores.containsKey(user) ? scores.get(user) : 0);
		scores.put(user, best);
		int rank = 1;
		for (int other : scores.values())
			if (other > best)
				rank++;
		return "1\n" + rank + "\n" + escape("最高分 " + best);
	}

	private static String escape(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray())
			escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int)c));
		return escaped.toString();
	}
}
