/*
 * Plays the agent app under Robolectric, from the README's command: it launches the extension
 * with the chosen action, protocol and screenshot option, sends each line of the commands file
 * (an empty line sends a command message without its string) and prints every reply as the agent
 * gets it. Options are system properties: commands, protocol (0 or 1), screenshot (true or
 * false) and action (RemoteAutomation or AbortAutomation).
 */
package stubs;

import android.os.Message;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.agent.Agent;
import stubs.am.ShadowInstrumentationRun;
import stubs.app.AppUnderTestActivity;

@RunWith(RobolectricTestRunner.class)
public class AgentRunner {

    @Test
    public void run() throws Exception {
        String action = System.getProperty("action", Agent.REMOTE_AUTOMATION);
        String commands = System.getProperty("commands");

        AppUnderTestActivity.install();
        Agent agent = new Agent();
        agent.launch(action, Integer.getInteger("protocol", 0), Boolean.getBoolean("screenshot"));
        if (Agent.ABORT_AUTOMATION.equals(action)) {
            printFinish();
            return;
        }
        print(agent, agent.nextReply());

        for (String line : commands != null ? Files.readAllLines(Paths.get(commands)) : List.<String>of()) {
            System.out.println("> " + line);
            agent.send(line.isEmpty() ? null : line);
            Message reply = agent.nextReply();
            print(agent, reply);
            if (reply != null && reply.what == Agent.APPLICATION_CLOSED) {
                printFinish();
                return;
            }
        }
    }

    private static void print(Agent agent, Message reply) {
        System.out.println(reply == null ? "< no reply" : "< what=" + reply.what + " arg1=" + reply.arg1 + " " + agent.resultOf(reply));
    }

    private static void printFinish() throws InterruptedException {
        System.out.println("instrumentation finished, result code " + ShadowInstrumentationRun.awaitFinish(15000));
    }
}
