/*
 * Stand-in for the two servers that BuildGraphUtil talks to and that can't be had here: the graph
 * platform's back end and its data-visualization service. One process listens on 127.0.0.1 at both
 * ports and keeps all state in memory, shared by the two. It serves only the calls that
 * BuildGraphUtil makes, and its sign-in is a plain stand-in: it holds no private key, so it accepts
 * its one user name with any password that arrives as 128 bytes of RSA ciphertext.
 *
 * Start: java -cp target/buildgraph.jar stubs/GraphPlatformStub.java BACKEND_PORT FRONTEND_PORT [USER]
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Serves each request through two HttpServer instances whose handlers share static maps, so a
 * login on the back end gives a token that both ports then accept in the Authorization header. The
 * status and success wrappers check that token, merge query and form parameters, and hand them to
 * a handler; every reply, error or not, goes out with HTTP 200 and carries its outcome in the JSON
 * body. A graph's load works only in this order: defineSchema creates the graph and raises its
 * version, saveMapping on the other port stores its mapping, and loadFile starts a thread that
 * replaces the Loading state with the result of counting the mapping's entries. getLoadStateTotal
 * is then polled to read that state.
 */
public class GraphPlatformStub {

  private static String user;
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private static final JSONArray groups = new JSONArray();
  /** graph name to {schema, groupId, version} */
  private static final Map<String, JSONObject> graphs = new ConcurrentHashMap<>();
  private static final Map<String, Object> mappings = new ConcurrentHashMap<>();
  /** graph name to its load state, as getLoadStateTotal answers it */
  private static final Map<String, JSONObject> loads = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    user = args.length > 2 ? args[2] : "admin";
    groups.add(group("1", "default"));

    HttpServer backend = server(Integer.parseInt(args[0]));
    backend.createContext("/api/login", exchange -> answer(exchange, login(form(exchange))));
    status(backend, "/api/buildGraph/isGraphNameUsed", GraphPlatformStub::isGraphNameUsed);
    status(backend, "/api/buildGraph/getSchema", GraphPlatformStub::getSchema);
    status(backend, "/api/buildGraph/defineSchema", GraphPlatformStub::defineSchema);
    status(backend, "/api/buildGraph/loadFile", GraphPlatformStub::loadFile);
    status(backend, "/api/buildGraph/getLoadStateTotal", GraphPlatformStub::getLoadStateTotal);
    success(backend, "/api/auth/group/graphCreatable/list", GraphPlatformStub::listGroups);
    success(backend, "/api/auth/group/create", GraphPlatformStub::createGroup);

    HttpServer frontend = server(Integer.parseInt(args[1]));
    status(frontend, "/api/command-line/testPort", params -> ok(null));
    status(frontend, "/api/command-line/saveMapping", GraphPlatformStub::saveMapping);

    backend.start();
    frontend.start();
    System.out.println("GraphPlatformStub listening on 127.0.0.1:" + args[0] + " and 127.0.0.1:" + args[1]);
  }

  private static HttpServer server(int port) throws IOException {
    return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
  }

  /** An endpoint that answers {"status":...}; an unknown token gets status 401. */
  private static void status(HttpServer server, String path, Function<Map<String, String>, JSONObject> handler) {
    server.createContext(path, exchange -> answer(exchange,
        signedIn(exchange) ? handler.apply(params(exchange)) : error(401, "未登录或token无效")));
  }

  /** An endpoint that answers {"success":...}; an unknown token gets success false. */
  private static void success(HttpServer server, String path, Function<Map<String, String>, JSONObject> handler) {
    server.createContext(path, exchange -> answer(exchange,
        signedIn(exchange) ? handler.apply(params(exchange)) : failure("未登录或token无效")));
  }

  private static JSONObject login(Map<String, String> form) {
    byte[] cipher;
    try {
      cipher = Base64.getDecoder().decode(form.getOrDefault("password", ""));
    } catch (IllegalArgumentException e) {
      cipher = new byte[0];
    }
    if (!user.equals(form.get("username")) || cipher.length != 128) {
      return failure("用户名或密码错误");
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    JSONObject answer = new JSONObject();
    answer.put("success", true);
    answer.put("data", new JSONObject().fluentPut("token", token));
    return answer;
  }

  private static JSONObject isGraphNameUsed(Map<String, String> params) {
    return ok(String.valueOf(graphs.containsKey(params.getOrDefault("graphName", ""))));
  }

  private static JSONObject getSchema(Map<String, String> params) {
    JSONObject graph = graphs.get(params.getOrDefault("graphName", ""));
    return graph == null ? error(404, "图不存在") : ok(graph.get("schema"));
  }

  private static synchronized JSONObject defineSchema(Map<String, String> form) {
    JSONObject schema;
    try {
      schema = JSON.parseObject(form.get("schema"), Feature.OrderedField);
    } catch (RuntimeException e) {
      return error(400, "schema不是合法的JSON: " + e.getMessage());
    }
    String graphName = schema == null ? null : schema.getString("graphName");
    if (graphName == null || graphName.isEmpty()) {
      return error(400, "schema中缺少graphName");
    }
    String groupId = form.get("groupId");
    if (groups.stream().noneMatch(g -> ((JSONObject) g).getString("id").equals(groupId))) {
      return error(400, "组不存在: " + groupId);
    }
    JSONObject old = graphs.get(graphName);
    int version = old == null ? 1 : old.getIntValue("version") + 1;
    graphs.put(graphName, new JSONObject().fluentPut("schema", schema).fluentPut("groupId", groupId)
        .fluentPut("version", version));
    return ok(new JSONObject(true).fluentPut("graphName", graphName).fluentPut("version", version)
        .fluentPut("groupId", groupId));
  }

  private static synchronized JSONObject listGroups(Map<String, String> params) {
    JSONObject answer = new JSONObject().fluentPut("success", true);
    return answer.fluentPut("data", groups.clone());
  }

  private static synchronized JSONObject createGroup(Map<String, String> form) {
    String name = form.getOrDefault("groupName", "").trim();
    if (name.isEmpty()) {
      return failure("组名称为空");
    }
    if (groups.stream().anyMatch(g -> ((JSONObject) g).getString("name").equals(name))) {
      return failure("组名称已存在: " + name);
    }
    groups.add(group(String.valueOf(groups.size() + 1), name));
    return new JSONObject().fluentPut("success", true);
  }

  private static JSONObject loadFile(Map<String, String> params) {
    String graphName = params.getOrDefault("graphName", "");
    if (!graphs.containsKey(graphName)) {
      return error(404, "图不存在");
    }
    Object mapping = mappings.get(graphName);
    if (mapping == null) {
      return error(400, "图[" + graphName + "]没有保存的mapping");
    }
    JSONObject state = new JSONObject(true).fluentPut("graphName", graphName).fluentPut("state", "Loading");
    loads.put(graphName, state);
    new Thread(() -> loads.put(graphName, load(graphName, mapping))).start();
    return ok(null);
  }

  /** Loads every entry of the mapping: the members of an object or the elements of an array. */
  private static JSONObject load(String graphName, Object mapping) {
    int entries = mapping instanceof Map ? ((Map<?, ?>) mapping).size()
        : mapping instanceof List ? ((List<?>) mapping).size() : 0;
    JSONObject state = new JSONObject(true).fluentPut("graphName", graphName);
    if (entries == 0) {
      return state.fluentPut("state", "LoadError").fluentPut("reason", "mapping中没有可加载的内容");
    }
    return state.fluentPut("state", "LoadSuccess").fluentPut("loaded", entries);
  }

  private static JSONObject getLoadStateTotal(Map<String, String> params) {
    JSONObject state = loads.get(params.getOrDefault("graphName", ""));
    return state == null ? error(404, "该图没有开始加载") : ok(state);
  }

  private static JSONObject saveMapping(Map<String, String> form) {
    Object mapping;
    try {
      mapping = JSON.parse(form.get("mapping"), Feature.OrderedField);
    } catch (RuntimeException e) {
      mapping = null;
    }
    if (mapping == null || form.get("graphName") == null) {
      return error(400, "mapping不是合法的JSON");
    }
    mappings.put(form.get("graphName"), mapping);
    return ok(null);
  }

  private static JSONObject group(String id, String name) {
    return new JSONObject(true).fluentPut("id", id).fluentPut("name", name);
  }

  private static JSONObject ok(Object data) {
    return new JSONObject(true).fluentPut("status", 200).fluentPut("data", data);
  }

  private static JSONObject error(int status, String message) {
    return new JSONObject(true).fluentPut("status", status).fluentPut("error", message);
  }

  private static JSONObject failure(String message) {
    return new JSONObject(true).fluentPut("success", false).fluentPut("error", message);
  }

  private static boolean signedIn(HttpExchange exchange) {
    String token = exchange.getRequestHeaders().getFirst("Authorization");
    return token != null && tokens.contains(token);
  }

  /** The query string's parameters and, for a POST, the form's. */
  private static Map<String, String> params(HttpExchange exchange) throws IOException {
    Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
    params.putAll(form(exchange));
    return params;
  }

  private static Map<String, String> form(HttpExchange exchange) throws IOException {
    return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> decode(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        String[] parts = pair.split("=", 2);
        values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
    byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
