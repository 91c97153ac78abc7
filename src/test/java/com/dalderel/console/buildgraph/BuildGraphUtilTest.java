/*
 * Starts GraphPlatformStub once in a child JVM on two free local ports, then runs
 * BuildGraphUtil.main in a fresh child JVM per case and checks its exit code and merged
 * stdout/stderr. startStub must run before any test and stopStub after all of them. The server's
 * graphs, groups and mappings live for the whole class, so each test uses its own graph names. All
 * input files go into one shared temporary directory.
 */
package com.dalderel.console.buildgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs BuildGraphUtil.main in a child JVM, as a user does, against stubs/GraphPlatformStub.
 */
public class BuildGraphUtilTest {

  /**
   * Taken from the running JVM so both child processes use the same Java as the tests.
   */
  private static final String JAVA = System.getProperty("java.home") + "/bin/java";
  /**
   * The children reuse the test classpath, which must hold BuildGraphUtil and fastjson.
   */
  private static final String CLASSPATH = System.getProperty("java.class.path");
  /**
   * Set by startStub and read by every test; the server's port is the part of backend after the
   * colon.
   */
  private static Process stub;
  private static String backend;
  private static String frontendPort;
  private static File dir;

  @BeforeClass
  public static void startStub() throws Exception {
    backend = "127.0.0.1:" + freePort();
    frontendPort = String.valueOf(freePort());
    // Passing a .java path makes the java launcher compile and run that single source file; it
    // gets the back-end port, then the front-end port, and keeps its default user name.
    stub = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/GraphPlatformStub.java",
        backend.split(":")[1], frontendPort).redirectErrorStream(true).start();
    // Blocks until the server prints its first line; with stderr merged, a startup exception's
    // first line lands in the failure message.
    String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
    dir = Files.createTempDirectory("buildgraph").toFile();
  }

  @AfterClass
  public static void stopStub() throws IOException {
    // Ends the server process and removes every schema and mapping file the tests wrote.
    stub.destroy();
    FileUtils.deleteDirectory(dir);
  }

  @Test
  public void createsAGraph() throws Exception {
    // The schema file says version 0, yet the server numbers the first definition of a name 1.
    Run run = run("-g", "created", "-s", schema("created", 0));
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("创建图成功"));
    assertTrue(run.output, run.output.contains("\"graphName\":\"created\""));
    assertTrue(run.output, run.output.contains("\"version\":1"));
  }

  @Test
  public void updatesAGraph() throws Exception {
    run("-g", "updated", "-s", schema("updated", 0));
    // The second definition of the same name gets the stored version plus one, 1 + 1 = 2, whatever
    // the file's version field says.
    Run run = run("-g", "updated", "-s", schema("updated", 1));
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("更新图成功"));
    assertTrue(run.output, run.output.contains("\"version\":2"));
  }

  @Test
  public void showsTheDefinedSchema() throws Exception {
    run("-g", "shown", "-s", schema("shown", 0));
    // Only the graph name and "-e true" are passed, with no schema file.
    Run run = run("-g", "shown", "-e", "true");
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("图[shown]的当前schema:"));
    assertTrue(run.output, run.output.contains("\"label\":\"person\""));
  }

  @Test
  public void loadsData() throws Exception {
    // The mapping has two entries, and the server's load reports its entry count, so the output
    // must show "loaded":2.
    Run run = run("-g", "loaded", "-s", schema("loaded", 0), "-f", frontendPort,
        "-m", file("mapping.json", "{\"person\":\"person.csv\",\"knows\":\"knows.csv\"}"));
    assertEquals(run.output, 0, run.exitCode);
    // (?s) lets . cross line breaks, so the start message, the count and the end message must
    // appear in that order anywhere in the output.
    assertTrue(run.output, run.output.matches("(?s).*开始加载数据.*\"loaded\":2.*加载完成.*"));
  }

  @Test
  public void createsAGraphInANewGroup() throws Exception {
    // The server holds only group "1" at start and gives each new group the id list size + 1, so
    // "team" gets a different id.
    Run created = run("-g", "grouped", "-n", "team", "-s", schema("grouped", 0));
    assertEquals(created.output, 0, created.exitCode);
    Matcher groupId = Pattern.compile("\"groupId\":\"(\\d+)\"").matcher(created.output);
    assertTrue(created.output, created.output.contains("创建图成功") && groupId.find());
    assertNotEquals("1", groupId.group(1));
    // The group now stands in the list: a second run finds it instead of creating it again.
    Run found = run("-g", "grouped2", "-n", "team", "-s", schema("grouped2", 0));
    assertTrue(found.output, found.output.contains("\"groupId\":\"" + groupId.group(1) + "\""));
  }

  @Test
  public void refusedRunsEndWithTheirMessages() throws Exception {
    // The server knows only the user "admin", so this run is rejected at sign-in and must exit
    // with 1.
    Run unknownUser = run("-u", "nobody", "-g", "refused", "-s", schema("refused", 0));
    assertEquals(1, unknownUser.exitCode);
    assertTrue(unknownUser.output, unknownUser.output.contains("用户名或密码错误"));

    // The -g name "refused" differs from the "another" inside the schema file.
    Run otherName = run("-g", "refused", "-s", schema("another", 0));
    assertEquals(1, otherName.exitCode);
    assertTrue(otherName.output, otherName.output.contains("图名称与schema中的图名称不一致"));

    // No schema file is given and the server has no graph named "refused".
    Run noSchema = run("-g", "refused");
    assertEquals(1, noSchema.exitCode);
    assertTrue(noSchema.output, noSchema.output.contains("无法创建图[refused]"));

    // A port that was just freed has no listener, so nothing answers on this front-end port.
    Run frontendClosed = run("-g", "refused", "-f", String.valueOf(freePort()),
        "-m", file("mapping.json", "{}"));
    assertEquals(1, frontendClosed.exitCode);
    assertTrue(frontendClosed.output, frontendClosed.output.contains("请开启数据可视化服务!"));
  }

  /**
   * Fixed options for the back-end address, user "admin" and password "secret" come first and the
   * case's own arguments follow.
   */
  private static Run run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASSPATH,
        BuildGraphUtil.class.getName(), "-a", backend, "-u", "admin", "-p", "secret"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Run run = new Run();
    // Reads until the child closes its output, normally when it exits; reading before waiting
    // keeps a full pipe from stalling the child.
    run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The timeout starts only after the output has ended; a child still running after 60 seconds
    // fails the test.
    assertTrue("timed out", process.waitFor(60, TimeUnit.SECONDS));
    run.exitCode = process.exitValue();
    return run;
  }

  /**
   * Writes the schema to name + version + ".json" and returns its path; schema("updated", 1)
   * writes updated1.json with {"graphName":"updated","version":1,"vertices":[{"label":"person"}]}.
   */
  private static String schema(String graphName, int version) throws IOException {
    return file(graphName + version + ".json", String.format(
        "{\"graphName\":\"%s\",\"version\":%d,\"vertices\":[{\"label\":\"person\"}]}", graphName, version));
  }

  private static String file(String name, String text) throws IOException {
    File file = new File(dir, name);
    // An existing file of the same name is overwritten, as happens with mapping.json, which two
    // tests write.
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    return file.getPath();
  }

  private static int freePort() throws IOException {
    // Port 0 lets the system pick a free port; the socket closes on return, leaving the port
    // unbound for the caller.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Holds one child run's merged output and exit status.
   */
  private static class Run {
    String output;
    int exitCode;
  }
}
