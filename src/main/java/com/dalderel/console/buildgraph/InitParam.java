/*
 * Holds the command-line options of the graph tool. readParams reads nine single-letter options,
 * each of which takes an argument, stores them through the setters, then validate insists on -u,
 * -p, -g and -a. nameMap turns an option letter into a field name for error messages.
 */
package com.dalderel.console.buildgraph;

import gnu.getopt.Getopt;

import java.util.HashMap;
import java.util.Map;

public class InitParam {

  private String address;
  /**
   * Used when -f is absent.
   */
  private String portFrontend = "8888";
  private String userName;
  private String password;
  private String groupName;
  private boolean onlyGetSchema;
  private String graphName;
  private String schemaPath;
  private String mappingPath;

  /**
   * Read only by requireNotEmpty to name the field in its message.
   */
  public static final Map<String, String> nameMap = new HashMap<String, String>() {{
    put("a", "address");
    put("f", "portFrontend");
    put("u", "userName");
    put("p", "password");
    put("n", "groupName");
    put("e", "onlyGetSchema");
    put("g", "graphName");
    put("s", "schemaPath");
    put("m", "mappingPath");
  }};

  public static InitParam readParams(String[] args) {
    InitParam initParam = new InitParam();
    // args[0] serves as the program name in getopt messages, so an empty args array throws before
    // parsing starts.
    Getopt getopt = new Getopt(args[0], args, "a:f:u:p:n:e:g:s:m:");
    try {
      int res;
      // getopt returns -1 once the options end; an unknown option comes back as '?', which matches
      // no branch and is skipped.
      while ((res = getopt.getopt()) != -1) {
        if (res == 'a') {
          initParam.setAddress(getopt.getOptarg());
        } else if (res == 'f') {
          initParam.setPortFrontend(getopt.getOptarg());
        } else if (res == 'u') {
          initParam.setUserName(getopt.getOptarg());
        } else if (res == 'p') {
          initParam.setPassword(getopt.getOptarg());
        } else if (res == 'n') {
          initParam.setGroupName(getopt.getOptarg());
        } else if (res == 'e') {
          // Only the text "true", in any case, turns schema-only mode on; -e needs a value, e.g.
          // "-e true".
          initParam.setOnlyGetSchema(Boolean.parseBoolean(getopt.getOptarg()));
        } else if (res == 'g') {
          initParam.setGraphName(getopt.getOptarg());
        } else if (res == 's') {
          initParam.setSchemaPath(getopt.getOptarg());
        } else if (res == 'm') {
          initParam.setMappingPath(getopt.getOptarg());
        }
      }
    } catch (Exception e) {
      // Parsing errors are only printed; validation still runs on whatever was read.
      System.out.println("启动参数错误！\r\n" + e);
    }
    initParam.validate();
    return initParam;
  }

  /**
   * Checks in the order u, p, g, a, so with both -u and -a missing the error names -u; the group,
   * schema and mapping options stay optional.
   */
  public void validate() {
    requireNotEmpty("u", userName);
    requireNotEmpty("p", password);
    requireNotEmpty("g", graphName);
    requireNotEmpty("a", address);
  }

  /**
   * Throws a RuntimeException on a null or empty value.
   */
  private void requireNotEmpty(String paramName, String paramValue) {
    if (paramValue == null || paramValue.isEmpty()) {
      throw new RuntimeException(String.format("启动参数[-%s]为空(%s)", paramName, nameMap.get(paramName)));
    }
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPortFrontend() {
    return portFrontend;
  }

  public void setPortFrontend(String portFrontend) {
    this.portFrontend = portFrontend;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getGraphName() {
    return graphName;
  }

  public void setGraphName(String graphName) {
    this.graphName = graphName;
  }

  public String getSchemaPath() {
    return schemaPath;
  }

  public void setSchemaPath(String schemaPath) {
    this.schemaPath = schemaPath;
  }

  public String getMappingPath() {
    return mappingPath;
  }

  public void setMappingPath(String mappingPath) {
    this.mappingPath = mappingPath;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public boolean isOnlyGetSchema() {
    return onlyGetSchema;
  }

  public void setOnlyGetSchema(boolean onlyGetSchema) {
    this.onlyGetSchema = onlyGetSchema;
  }
}
