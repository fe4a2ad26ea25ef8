/*
 * Stand-in for the agent app: it owns the cache-file provider, starts the extension with the
 * ACTION_AUTOMATE intent and its extras, takes the command Messenger from the launch message,
 * sends commands through it and collects the replies, reading the cache file where arg1 is 1.
 */
package stubs.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.executionagent.provider.CacheFileContract;
import com.fenrato.testing.executionagent.provider.CacheFileHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.am.ActivityLauncher;

public class Agent {
    public static final String ACTION_AUTOMATE = "com.fenrato.testing.ACTION_AUTOMATE";
    public static final String REMOTE_AUTOMATION = "RemoteAutomation";
    public static final String ABORT_AUTOMATION = "AbortAutomation";
    public static final int LAUNCH_COMPLETED = 1;
    public static final int APPLICATION_CLOSED = 2;
    public static final int AUTOMATION_COMMAND = 300;
    private static final long REPLY_TIMEOUT_MS = 15000;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Message> mReplies = new LinkedBlockingQueue<Message>();
    private final Messenger mMessenger;
    private volatile Messenger mCommandMessenger;
    private int mProtocol;

    public Agent() {
        new ThreadUtils().postSync(new Handler(Looper.getMainLooper()), new Runnable() {
            @Override
            public void run() {
                Robolectric.setupContentProvider(CacheFileProvider.class, CacheFileContract.CONTENT_AUTHORITY);
            }
        });
        HandlerThread thread = new HandlerThread("Agent");
        thread.start();
        mMessenger = new Messenger(new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == LAUNCH_COMPLETED) {
                    mCommandMessenger = msg.getData().getParcelable("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER");
                }
                mReplies.add(Message.obtain(msg));
                return true;
            }
        }));
    }

    /** Resolves and launches ACTION_AUTOMATE; the launch message is the first reply. */
    public void launch(String action, int protocol, boolean screenshot) {
        mProtocol = protocol;
        Intent intent = new Intent(ACTION_AUTOMATE);
        intent.putExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_ACTION", action);
        intent.putExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_MESSENGER", mMessenger);
        intent.putExtra("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT", screenshot);
        intent.putExtra("com.fenrato.teststudio.EXTRA_EXECUTION_AGENT_PROTOCOL", protocol);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ResolveInfo resolved = mContext.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalStateException("Nothing handles " + ACTION_AUTOMATE);
        }
        intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        try {
            ActivityLauncher.launch(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one command: for protocol 0 a command {"cmd":..., "params":...}, for the others a whole
     * AutomationMessage. Null sends the message without its string.
     */
    public void send(String command) throws RemoteException {
        Bundle data = new Bundle();
        if (command != null) {
            data.putString(mProtocol == 0 ? "command" : "automation-message", command);
        }
        Message msg = Message.obtain(null, AUTOMATION_COMMAND);
        msg.setData(data);
        mCommandMessenger.send(msg);
    }

    /** The next message from the extension, or null where none comes in time. */
    public Message nextReply() throws InterruptedException {
        return nextReply(REPLY_TIMEOUT_MS);
    }

    public Message nextReply(long timeoutMs) throws InterruptedException {
        return mReplies.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The reply's result JSON, from the cache file where arg1 says it is there. */
    public String resultOf(Message reply) {
        return reply.arg1 == 1 ? CacheFileHelper.read(mContext.getContentResolver()) : reply.getData().getString("result");
    }
}
