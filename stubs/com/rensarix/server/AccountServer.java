/*
 * Stand-in for the SDK's own account and payment server, a sign-in and billing service that can't be had
 * here. A plain in-memory HTTP server on the JDK's com.sun.net.httpserver that answers every request that
 * YYUtil builds (init, register, login, send_code, modify, bind_phone, sign, report) in the JSON the screens
 * parse: {"ret":…,"msg":…,"data":{…}}. It checks each request's app id and sign. There is no SMS: a code it
 * sends is logged, and codeFor(phone) gives it. It takes no money: sign answers describe the order only.
 * Run it alone with: java -cp target/classes com.rensarix.server.AccountServer appId appKey 8080 1 10
 */
package com.rensarix.server;

import com.rensarix.sdk.Util.YYEncryptDecrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
	public static class Account {
		public String userId;
		public String name;
		public String password;
		public String phone = "";
		public String serverId = "", roleId = "", roleName = "", roleLevel = "";
	}

	private final String m_appId;
	private final String m_appKey;
	private final int[] m_payTypes;
	private final Map<String, Account> m_accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, String> m_codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_orders = new ConcurrentHashMap<String, String>();
	private final SecureRandom m_random = new SecureRandom();
	private int m_nextId = 10000;
	private HttpServer m_server;
	private String m_baseUrl;

	/** number of init requests that reported a first start */
	public int firstStarts = 0;

	public AccountServer(String appId, String appKey, int... payTypes) {
		m_appId = appId;
		m_appKey = appKey;
		m_payTypes = payTypes;
	}

	/** starts on 127.0.0.1 (port 0: a free one) and gives the base address for YYUtil.s_serverUrl */
	public String start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
		m_baseUrl = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
		return m_baseUrl;
	}

	public void stop() {
		m_server.stop(0);
	}

	public Account account(String name) {
		return m_accounts.get(name);
	}

	public String codeFor(String phone) {
		return m_codes.get(phone);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
		String body;
		String type = "application/json";
		if (path.equals("order")) {
			body = orderPage(q.get("order_id"));
			type = "text/html; charset=utf-8";
		} else if (!m_appId.equals(q.get("app_id"))) {
			body = answer(-98, "unknown app");
		} else if (!signOf(q).equals(q.get("sign"))) {
			body = answer(-99, "bad sign");
		} else {
			body = dispatch(path, q);
			if (body.startsWith("<")) {
				type = "text/html; charset=utf-8";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String dispatch(String action, Map<String, String> q) {
		String name = q.getOrDefault("user_name", "");
		String code = q.getOrDefault("code", "");
		Account account = m_accounts.get(name);
		switch (action) {
			case "init":
				if ("1".equals(q.get("first_start"))) {
					firstStarts++;
				}
				return answer(0, "ok", "pay_types", m_payTypes);
			case "register":
				if (account != null) {
					return answer(1, "account exists");
				}
				if (!code.isEmpty() && !takeCode(name, code)) {
					return answer(-3, "wrong code");
				}
				account = new Account();
				account.userId = "" + (m_nextId++);
				account.name = name;
				account.password = q.get("password");
				account.phone = code.isEmpty() ? "" : name;
				m_accounts.put(name, account);
				return answer(0, "ok", "user_id", account.userId);
			case "login":
				if (account == null) {
					return answer(-1, "no such account");
				}
				if (!account.password.equals(q.get("password"))) {
					return answer(-2, "wrong password");
				}
				return answer(0, "ok", "user_id", account.userId, "session_id", hex(16),
						"is_bindphone", account.phone.isEmpty() ? "0" : "1");
			case "send_code":
				String phone = q.getOrDefault("phone", "");
				if ("reset_passwd".equals(q.get("type")) && (account == null || !phone.equals(account.phone))) {
					return answer(-1, "phone not bound to this account");
				}
				String newCode = String.format("%06d", m_random.nextInt(1000000));
				m_codes.put(phone, newCode);
				System.out.println("AccountServer: code for " + phone + " is " + newCode);
				return answer(0, "ok");
			case "modify":
				if (!code.isEmpty()) {
					// find password: user_name is the phone bound to the account
					if (!takeCode(name, code)) {
						return answer(-3, "wrong code");
					}
					account = byPhone(name);
				} else if (account != null && !account.password.equals(q.get("old_password"))) {
					return answer(-2, "wrong password");
				}
				if (account == null) {
					return answer(-1, "no such account");
				}
				account.password = q.get("new_password");
				return answer(0, "ok", "user_name", account.name);
			case "bind_phone":
				Account owner = byPhone(q.getOrDefault("phone", ""));
				if (account == null) {
					return answer(-1, "no such account");
				}
				if (owner != null && owner != account) {
					return answer(-4, "phone bound to another account");
				}
				if (!takeCode(q.get("phone"), code)) {
					return answer(-3, "wrong code");
				}
				account.phone = q.get("phone");
				return answer(0, "ok");
			case "sign":
				return sign(q);
			case "report":
				Account user = byId(q.get("user_id"));
				if (user == null) {
					return answer(-1, "no such user");
				}
				user.serverId = q.getOrDefault("server_id", user.serverId);
				user.roleId = q.getOrDefault("role_id", user.roleId);
				user.roleName = q.getOrDefault("role_name", user.roleName);
				user.roleLevel = q.getOrDefault("role_level", user.roleLevel);
				return answer(0, "ok");
			default:
				return answer(-97, "unknown request");
		}
	}

	private String sign(Map<String, String> q) {
		Account user = byId(q.get("user_id"));
		int payType = Integer.parseInt(q.getOrDefault("pay_type", "0"));
		if (user == null) {
			return answer(-1, "no such user");
		}
		if (Arrays.stream(m_payTypes).noneMatch(t -> t == payType)) {
			return answer(-5, "pay type closed");
		}
		String orderId = "R" + (m_nextId++);
		m_orders.put(orderId, q.get("goods_name") + " " + q.get("money") + " (" + q.get("order_id") + ", user "
				+ user.userId + ", type " + payType + ")");
		switch (payType) {
			case 1:
				return answer(0, "ok", "pay_info", "app_id=" + m_appId + "&out_trade_no=" + orderId + "&total_amount="
						+ q.get("money") + "&subject=" + q.get("goods_name"));
			case 10:
				return answer(0, "ok", "token_id", hex(16), "agent_id", m_appId, "order_id", orderId);
			case 20:
			case 21:
				return answer(0, "ok", "pay_url", m_baseUrl + "order?order_id=" + orderId);
			case 5:
			case 11:
			case 40:
				return orderPage(orderId);
			default:
				return answer(0, "ok", "order_id", orderId);
		}
	}

	private String orderPage(String orderId) {
		String order = orderId == null ? null : m_orders.get(orderId);
		return "<html><body><h1>" + (order == null ? "no such order" : "order " + orderId + ": " + order)
				+ "</h1></body></html>";
	}

	private boolean takeCode(String phone, String code) {
		return code.equals(m_codes.get(phone)) && m_codes.remove(phone) != null;
	}

	private Account byPhone(String phone) {
		return m_accounts.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
	}

	private Account byId(String userId) {
		return m_accounts.values().stream().filter(a -> a.userId.equals(userId)).findFirst().orElse(null);
	}

	/** the same sign as YYUtil's: every value after app_id in order, then the app key */
	private String signOf(Map<String, String> q) {
		StringBuilder src = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet()) {
			if (!e.getKey().equals("sign")) {
				src.append(e.getValue());
			}
		}
		return YYEncryptDecrypt.MD5(src + m_appKey);
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		m_random.nextBytes(b);
		return YYEncryptDecrypt.bin2hex(b);
	}

	/** {"ret":ret,"msg":msg,"data":{key:value…}}, non-ASCII written as \\u escapes */
	private static String answer(int ret, String msg, Object... data) {
		StringBuilder json = new StringBuilder("{\"ret\":" + ret + ",\"msg\":" + quote(msg) + ",\"data\":{");
		for (int i = 0; i + 1 < data.length; i += 2) {
			Object value = data[i + 1];
			json.append(i > 0 ? "," : "").append(quote((String) data[i])).append(':')
					.append(value instanceof int[] ? Arrays.toString((int[]) value).replace(" ", "") : quote((String) value));
		}
		return json.append("}}").toString();
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		int[] payTypes = Arrays.stream(args).skip(3).mapToInt(Integer::parseInt).toArray();
		AccountServer server = new AccountServer(args[0], args[1], payTypes);
		System.out.println("AccountServer at " + server.start(Integer.parseInt(args[2])));
	}
}
