/*
 * Holds the message codes and Bundle keys exchanged with the agent; the private constructor keeps
 * it a constants-only holder.
 */
package com.fenrato.testingextension;

class RemoteAutomation {
    private RemoteAutomation() { /* Cannot instantiate */ }

    // Constants that must agree with the Test Studio agent
    static final int LAUNCH_COMPLETED = 1;
    static final int APPLICATION_CLOSED = 2;
    /**
     * AUTOMATION_COMMAND is the only msg.what the message handler acts on, and every reply goes
     * back as AUTOMATION_COMMAND_RESULT.
     */
    static final int AUTOMATION_COMMAND = 300;
    static final int AUTOMATION_COMMAND_RESULT = 301;

    static final String ARGUMENT_AUTOMATION_MESSENGER = "com.fenrato.teststudio.AUTOMATION_MESSENGER";
    static final String ARGUMENT_AUTOMATION_ACTION = "com.fenrato.teststudio.AUTOMATION_ACTION";
    static final String AUTOMATION_ACTION_ABORT_AUTOMATION = "AbortAutomation";
    static final String AUTOMATION_ACTION_REMOTE_AUTOMATION = "RemoteAutomation";

    static final String EXECUTION_AGENT_PROTOCOL = "com.fenrato.teststudio.EXECUTION_AGENT_PROTOCOL";
}
