package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the horoscope web service that HoroscopeFetcher calls, which can't be reached here.
 * GET /api/horoscope/free/yyyy/MM/dd answers {"horoscope":{"yyyy/MM/dd":[twelve entries]}}, each
 * entry computed from the date asked for: the same day always answers the same, and days differ.
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort pointed at this machine, so
 * the request URI is the full URL and only its path is read.
 * On its own: java stubs/server/stub/HoroscopeServer.java 8080
 */
public final class HoroscopeServer
{
	private static final Pattern PATH = Pattern.compile("/api/horoscope/free/(\\d{4})/(\\d{2})/(\\d{2})");
	private static final String[] SIGNS = { "牡羊座", "牡牛座", "双子座", "蟹座", "獅子座", "乙女座", "天秤座",
			"蠍座", "射手座", "山羊座", "水瓶座", "魚座" };
	private static final String[] ITEMS = { "手鏡", "腕時計", "ハンカチ", "マグカップ", "手帳", "イヤホン", "折り畳み傘",
			"キーホルダー", "万年筆", "スニーカー", "チョコレート", "観葉植物", "文庫本", "マフラー", "帽子" };
	private static final String[] COLORS = { "オレンジ", "ブルー", "ピンク", "ゴールド", "レッド", "シルバー", "アイボリー",
			"スカイブルー", "ラベンダー", "ブラウン", "ブラック", "グレー", "グリーン", "パープル", "イエロー" };
	private static final String[] OPENINGS = { "思いがけない出会いがありそう。", "落ち着いて過ごせる一日です。",
			"周りの人に助けられる日。", "新しいことを始めるのに向いています。", "少し疲れが出やすい日。", "直感が冴えています。" };
	private static final String[] ADVICE = { "笑顔を忘れずに。", "早めの行動が吉。", "無理は禁物です。", "感謝の言葉を伝えましょう。",
			"身の回りを整えると運気アップ。", "いつもと違う道を歩いてみて。" };

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", HoroscopeServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
		LocalDate day = null;
		try
		{
			if ("GET".equals(exchange.getRequestMethod()) && m.matches())
			{
				day = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			}
		}
		catch (DateTimeException e)
		{
		}
		if (day == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String key = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
		byte[] body = ("{\"horoscope\":{\"" + key + "\":" + entries(day) + "}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * Twelve entries, one per sign, drawn from a generator seeded with the day: ranks 1 to 12 each
	 * once, ratings 1 to 5.
	 */
	static String entries(LocalDate day)
	{
		Random random = new Random(day.toEpochDay());
		List<Integer> ranks = new ArrayList<>();
		for (int i = 1; i <= SIGNS.length; i++)
		{
			ranks.add(i);
		}
		Collections.shuffle(ranks, random);
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < SIGNS.length; i++)
		{
			json.append(i == 0 ? "" : ",")
					.append("{\"sign\":\"").append(SIGNS[i])
					.append("\",\"item\":\"").append(ITEMS[random.nextInt(ITEMS.length)])
					.append("\",\"color\":\"").append(COLORS[random.nextInt(COLORS.length)])
					.append("\",\"content\":\"").append(OPENINGS[random.nextInt(OPENINGS.length)])
					.append(ADVICE[random.nextInt(ADVICE.length)])
					.append("\",\"rank\":").append(ranks.get(i))
					.append(",\"total\":").append(1 + random.nextInt(5))
					.append(",\"love\":").append(1 + random.nextInt(5))
					.append(",\"money\":").append(1 + random.nextInt(5))
					.append(",\"job\":").append(1 + random.nextInt(5)).append('}');
		}
		return json.append(']').toString();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Horoscope stand-in listening on 127.0.0.1:" + port);
	}
}
