/*
 * A command-line client that logs in to a graph service over HTTP, then either prints one graph's
 * schema or creates or updates the graph from a schema file and optionally loads data described by
 * a mapping file, polling until loading ends. main sets the static address, frontendAddress and
 * token that every later request reads, so login must come before any doGet, doPost or group call.
 * A group name is resolved to an id, creating the group when the user's creatable list lacks it;
 * without a name the id "1" is used. Failures print the server's error text and mostly end the
 * process with System.exit(1).
 */
package com.dalderel.console.buildgraph;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

public class BuildGraphUtil {

  /**
   * Host and port of the main service, in the form host:port, taken from -a.
   */
  private static String address;
  private static String frontendAddress;
  private static String token;
  /**
   * One JAX-RS client shared by every request in this class.
   */
  private static Client client = ClientBuilder.newClient();
  /**
   * Filled by getGraphGroupIdByGroupName and read only by createGroup's failure message.
   */
  private static String[] creatableGroupNames;

  public static void main(String[] args) throws IOException {
    InitParam param = InitParam.readParams(args);
    address = param.getAddress();
    frontendAddress = address.split(":")[0] + ":" + param.getPortFrontend();
    // Every later request sends this token as its Authorization header.
    token = loginReturnToken(param.getUserName(), param.getPassword());
    /*只获取schema*/
    if (param.isOnlyGetSchema()) {
      showSchema(param.getGraphName());
      return;
    }
    // 获取groupId
    String groupId = param.getGroupName() == null ? "1" : getOrCreateGroupId(param.getGroupName());

    /*创建图开始*/
    buildAndLoad(param.getGraphName(), param.getSchemaPath(), param.getMappingPath(), groupId);
  }

  /*获取图schema*/
  public static void showSchema(String graphName) {
    // Called for its exit side effect when the existence check returns no data; the boolean result
    // is discarded.
    isGraphNameUsed(graphName);
    String schemaResponse = doGet(address, "api/buildGraph/getSchema", graphName);
    // OrderedField keeps the server's key order in the pretty-printed schema.
    JSONObject json = JSONObject.parseObject(schemaResponse, Feature.OrderedField);
    if (json.getInteger("status") == 200) {
      JSONObject schema = json.getJSONObject("data");
      String schemaString = JSON.toJSONString(schema, true);
      System.out.println(String.format("图[%s]的当前schema:\n%s", graphName, schemaString));
      System.exit(0);
    } else {
      System.out.println("获取图schema失败:");
      System.out.println(json.getString("error"));
      System.exit(1);
    }
  }


  /**
   * Runs up to three stages in order: define or update the schema, save the mapping on the
   * frontend service, then start loading and poll its state.
   */
  public static void buildAndLoad(String graphName, String schemaPath, String mappingPath,
      String groupId) throws IOException {
    // 检查数据可视化服务是否开启
    if (mappingPath != null && !mappingPath.isEmpty()) {
      try {
        // A probe with an empty form; only a ConnectException cause stops the run, and any other
        // failure is ignored.
        doPost(frontendAddress, "api/command-line/testPort", new Form());
      } catch (Exception e) {
        if (e.getCause() instanceof ConnectException) {
          System.out.println("请开启数据可视化服务!");
          System.exit(1);
        }
      }
    }

    /*1. 图名称重复  且 未指定schemapath ==>不更新图*/
    boolean graphNameUsed = isGraphNameUsed(graphName);
    // With no schema file an existing graph skips straight to the mapping stage, while a missing
    // graph cannot be created.
    boolean schemaPathEmpty = schemaPath == null || schemaPath.isEmpty();
    if (schemaPathEmpty) {
      if (!graphNameUsed) {
        System.out.println(String.format("无法创建图[%s]: 缺少启动参数 -s schemaPath", graphName));
        System.exit(1);
      } else {
        System.out.println("未设置启动参数[-s],不更新图");
      }
    } else { /*指定了schema文件路径*/
      /*读取schema文件*/
      String schemaJson = FileUtils.readFileToString(new File(schemaPath), "utf-8");
      JSONObject schema = null;
      try {
        schema = JSONObject.parseObject(schemaJson);
      } catch (Exception e) {
        System.out.println("schema Json格式错误");
        System.exit(1);
      }
      String schemaGraphName = schema.getString("graphName");
      // The -g graph name must equal the schema's own graphName field exactly.
      if (!graphName.equals(schemaGraphName)) {
        System.out.println("图名称与schema中的图名称不一致");
        System.exit(1);
      }
      /*2.1 图名称在后台已使用 且 schema中的version>0 ==>更新图*/
      /*2.2 图名称在后台未使用 且 schema中的version==0 ==>创建图*/
      Long version = schema.getLong("version");
      // A missing version counts as 0; 0 means create and any other value means update, e.g. a new
      // graph with version 3 exits here.
      version = version == null ? 0L : version;
      if (graphNameUsed) {
        System.out.println(String.format("图[%s]已经存在，开始更新图...", graphName));
        if (version == 0) {
          System.out.println(String.format("更新图失败。[version]字段错误:%s, version=0 表示创建图", version));
          System.exit(1);
        }
      } else {
        System.out.println(String.format("图[%s]不存在，开始创建图...", graphName));
        if (version != 0) {
          System.out.println(String.format("创建图失败。[version]字段错误:%s, version>0 表示更新图", version));
          System.exit(1);
        }
      }

      Form defineSchemaForm = new Form();
      defineSchemaForm.param("schema", schemaJson);
      defineSchemaForm.param("groupId", groupId);
      // Sends the raw file text, not the parsed object, together with the resolved group id.
      String defineSchema = doPost(address,"api/buildGraph/defineSchema", defineSchemaForm);
      JSONObject defineSchemaJson = JSONObject.parseObject(defineSchema);
      String tips = graphNameUsed?"更新图":"创建图";
      if (defineSchemaJson.getInteger("status") == 200) {
        System.out.println(tips + "成功:");
        System.out.println(JSON.toJSONString(defineSchemaJson.getJSONObject("data"), true));
      } else {
        System.out.println(tips + "失败:");
        System.out.println(defineSchemaJson.getString("error"));
        System.exit(1);
      }
    }

    // Without a mapping the process ends with status 0 even after a schema change.
    if (mappingPath == null || mappingPath.isEmpty()) {
      System.out.println("未设置启动参数[-m],不加载数据");
      System.exit(0);
    }

    String mappingJson = FileUtils.readFileToString(new File(mappingPath), "utf-8");
    Form mappingForm = new Form("graphName", graphName);
    mappingForm.param("mapping", mappingJson);
    // The mapping is saved on the frontend service, while loading is started on the main address.
    String saveDataMapping = doPost(frontendAddress, "api/command-line/saveMapping", mappingForm);
    JSONObject saveMappingJson = JSONObject.parseObject(saveDataMapping);
    if (saveMappingJson.getInteger("status") == 200) {
      System.out.println("保存mapping成功");
      String loadFile = doGet(address, "api/buildGraph/loadFile", graphName);
      JSONObject loadFileJson = JSONObject.parseObject(loadFile);
      if (loadFileJson.getInteger("status") == 200) {
        System.out.println("开始加载数据...");
      } else {
        System.out.println("未能开始加载数据:");
        System.out.println(loadFileJson.getString("error"));
        return;
      }
    } else {
      System.out.println("保存mapping失败:");
      System.out.println(saveMappingJson.getString("error"));
      return;
    }

    // 状态说明： LoadSuccess:加载成功，LoadError:加载出现异常
    String getLoadState;
    JSONObject loadStateJson;
    // Sleeps 5 seconds before each poll, the first included, and stops once the raw response text
    // contains either state marker.
    do {
      try {
        // An interrupt is only printed; polling continues.
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      getLoadState = doGet(address, "api/buildGraph/getLoadStateTotal", graphName);
      loadStateJson = JSONObject.parseObject(getLoadState);
      if (loadStateJson.getInteger("status") == 200) {
        System.out.println("加载进度:");
        System.out.println(JSON.toJSONString(loadStateJson.getJSONObject("data"), true));
        System.out.println();
      } else {
        System.out.println("加载数据时出现异常:");
        System.out.println(loadStateJson.getString("error"));
        return;
      }
    } while (!(getLoadState.contains("LoadSuccess") || getLoadState.contains("LoadError")));
    // A response holding both markers counts as finished, so the error is reported only when
    // LoadError appears without LoadSuccess.
    if (getLoadState.contains("LoadError") && !getLoadState.contains("LoadSuccess")) {
      System.out.println("加载数据时出现异常:");
      System.out.println(JSON.toJSONString(loadStateJson.getJSONObject("data"), true));
    }
    if (getLoadState.contains("LoadSuccess")) {
      System.out.println("加载完成");
    }
  }

  /**
   * Exits with status 1 when the response's data field is missing or empty; otherwise only the
   * text "true", in any case, yields true.
   */
  public static boolean isGraphNameUsed(String graphName) {
    String isGraphNameUsed =
        doGet(address, "api/buildGraph/isGraphNameUsed", graphName);
    JSONObject json = JSONObject.parseObject(isGraphNameUsed);
    String isGraphNameUsedResponse = json.getString("data");
    if (isGraphNameUsedResponse == null || isGraphNameUsedResponse.isEmpty()) {
      System.out.print("验证图是否存在出错。response: " + isGraphNameUsedResponse);
      System.exit(1);
    }
    return Boolean.parseBoolean(isGraphNameUsedResponse);
  }

  private static String urlEncode(String text) {
    try {
      // Strips all whitespace before UTF-8 encoding, so "my graph" is sent as "mygraph".
      return URLEncoder.encode(text.replaceAll("[\\s]", ""), "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * The graph name is the only query parameter, and the body is read as text whatever the HTTP
   * status.
   */
  private static String doGet(String address, String apiName, String graphName) {
    String uri = String.format("http://%s/%s?graphName=%s", address, apiName, urlEncode(graphName));
    WebTarget target = client.target(uri);
    Response response = target.request().header("Authorization", token).get();
    return response.readEntity(String.class);
  }

  /**
   * Posts the form as application/x-www-form-urlencoded with the current token.
   */
  private static String doPost(String address, String apiName, Form form) {
    String uri = String.format("http://%s/%s", address, apiName);
    WebTarget target = client.target(uri);
    Response response = target.request().header("Authorization", token)
        .post(Entity.entity(form, "application/x-www-form-urlencoded"));
    return response.readEntity(String.class);
  }

  private static String loginReturnToken(String username, String password) {
    Form form = new Form("username", username);
    try {
      // The password is encrypted with RSAUtil and the embedded key before it is posted.
      password = RSAUtil.encrypt(password,
          "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXgctF+noMbOXv5c8hVef4vE6eK/mwnzEpMoHpZJjphuyTcowsD9DBWe+PrqZOEm1PomzD/TxOn9eMhn9O+w3yuuv8fipMs6OjU6Y+rKLrGJ8aCZpzd7Y5eewQS/0hOGmWtQlLdayJaUT0B0Fpz3yhR7u7vtVhKwbCYYfHxhg1PQIDAQAB");
    } catch (Exception e) {
      e.printStackTrace();
    }
    form.param("password", password);
    String uri = String.format("http://%s/api/login", address);
    WebTarget target = client.target(uri);
    // Sent without an Authorization header, since the token is not known yet.
    Response response = target.request()
        .post(Entity.entity(form, "application/x-www-form-urlencoded"));
    JSONObject json = JSONObject.parseObject(response.readEntity(String.class));
    Boolean success = json.getBoolean("success");
    // A missing or false success flag ends the process with the server's error.
    if (success == null || !success) {
      System.out.println(json.getString("error"));
      System.exit(1);
    }
    JSONObject data = json.getJSONObject("data");
    return data == null ? null : data.getString("token");
  }

  private static String getOrCreateGroupId(String groupName) {
    String id = getGraphGroupIdByGroupName(groupName);
    if (id == null) {
      createGroup(groupName);
      // A second lookup fetches the id assigned to the new group.
      return getGraphGroupIdByGroupName(groupName);
    }
    return id;
  }


  /**
   * Lists the groups the current user may create graphs in; an empty or missing list ends the
   * process.
   */
  private static String getGraphGroupIdByGroupName(String groupName) {
    String uri = String.format("http://%s/api/auth/group/graphCreatable/list", address);
    WebTarget target = client.target(uri);
    Response response = target.request().header("Authorization", token).get();
    JSONObject jsonObject = JSONObject.parseObject(response.readEntity(String.class));
    JSONArray array = jsonObject.getJSONArray("data");
    if (array == null || array.size() == 0) {
      System.out.println("当前用户无法创建图,请联系管理员确认!");
      System.exit(1);
    }

    // This array is filled as a side effect for createGroup's message. When a match returns
    // early, the later slots stay null. It is complete only after a lookup that found no match.
    creatableGroupNames = new String[array.size()];
    for (int i = 0; i < array.size(); i++) {
      JSONObject json = array.getJSONObject(i);
      // Exact, case-sensitive match on the name; the first match wins.
      if (json.getString("name").equals(groupName)) {
        return json.getString("id");
      }
      creatableGroupNames[i] = json.getString("name");
    }
    return null;
  }

  private static void createGroup(String groupName) {
    // Creates the group with an empty role list, sent as the JSON text "[]".
    Form form = new Form("groupName", groupName).param("userRoleIds", "[]");
    String uri = String.format("http://%s/api/auth/group/create", address);
    WebTarget target = client.target(uri);
    Response response = target.request().header("Authorization", token)
        .post(Entity.entity(form, "application/x-www-form-urlencoded"));

    JSONObject json = JSONObject.parseObject(response.readEntity(String.class));
    Boolean success = json.getBoolean("success");
    if (success == null || !success) {
      System.out.println("组不存在,且创建组失败:" + json.getString("error"));
      System.out.println("当前用户只允许在以下组中创建图:");
      // Depends on the preceding lookup having found no match, so every slot of the array is
      // filled.
      System.out.println(String.join(",", creatableGroupNames) + "  例:-n " + creatableGroupNames[0]);
      System.exit(1);
    }
  }
}
