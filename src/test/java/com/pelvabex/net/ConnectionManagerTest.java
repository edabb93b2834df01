/*
 * Tests ConnectionManager and ConnectionImpl against a CloudServer shared by the whole class and
 * against a fake loopback server. A status listener pushes every callback into heard.
 * TestPlatform's invokeLater queues retries in later instead of running them, so the tests run
 * each retry by hand and read its delay. Every test leaves session.url changed, so reset closes
 * the manager, points the property back at the real server and closes any fake server.
 */
package com.pelvabex.net;

import static org.junit.Assert.*;

import com.pelvabex.record.Record;
import com.pelvabex.util.AppData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/** Sign-in failures, and what a connection does when the server closes it or stays silent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionManagerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static CloudServer server;

    /**
     * The singleton manager is shared by all tests; reset closes it after each one.
     */
    final ConnectionManager cm = ConnectionManager.getInstance();
    /** What the status listener heard: auth error codes (Long) and connect failures (Object[]). */
    final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
    final ConnectionStatusListener listener = new ConnectionStatusListener() {
        public void authFailure(Connection con, long errorCode) { heard.add(errorCode); }
        public void authSuccess(Connection con, Record response) { heard.add(response); }
        public void connectFailed(Connection con, IOException e, boolean invalidServerState) {
            heard.add(new Object[] { e, invalidServerState });
        }
    };
    /**
     * The fake server's accept thread adds to this list while the test reads its size, so it is a
     * synchronized Vector.
     */
    final Vector<Socket> accepted = new Vector<Socket>();
    ServerSocket fake;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestPlatform.start(tmp.getRoot());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void forgetEarlierTasks() {
        // Without this, retry tasks queued by an earlier test would be polled as if they were this
        // test's.
        TestPlatform.later.clear();
    }

    @After
    public void reset() throws IOException {
        cm.close();
        AppData.getInstance().setProperty("session.url", server.address());
        if (fake != null)
            fake.close();
    }

    @Test
    public void wrongPasswordIsRefusedAndNotKept() throws Exception {
        cm.setAuthListener(listener);
        cm.setCredentials(TestPlatform.USER, "wrong");
        cm.getChannel(VolumeRelayChannel.NAME, (byte) 1, null);
        // A refused password arrives as an auth error code, and the password property stays unset.
        assertEquals(-11397L, heard.poll(10, TimeUnit.SECONDS));
        assertNull(AppData.getInstance().getProperty("password"));
    }

    @Test
    public void closedConnectionIsRetriedWithBackOffThenReported() throws Exception {
        fakeServer(true);
        final BlockingQueue<MessageChannel> created = new LinkedBlockingQueue<MessageChannel>();
        ChannelStatusListener waiting = new ChannelStatusListener() {
            public void channelCreated(MessageChannel channel) { created.add(channel); }
            public void channelClosed() { }
        };
        cm.setAuthListener(listener);
        cm.setCredentials(TestPlatform.USER, TestPlatform.PASSWORD);
        cm.getChannel(VolumeRelayChannel.NAME, (byte) 1, waiting);
        // The delay doubles from 2000 ms and stops at 128000 ms; after ten scheduled retries the
        // manager gives up.
        long[] backOff = { 2000, 4000, 8000, 16000, 32000, 64000, 128000, 128000, 128000, 128000 };
        for (long delay : backOff) {
            Object[] retry = TestPlatform.later.poll(10, TimeUnit.SECONDS);
            assertEquals(delay, retry[1]);
            ((Runnable) retry[0]).run();
        }
        Object[] failure = (Object[]) heard.poll(10, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, failure[1]);
        // One first attempt plus ten retries gives eleven accepted sockets.
        assertEquals(backOff.length + 1, accepted.size());

        // a later request connects again, and the request still queued gets its channel too
        AppData.getInstance().setProperty("session.url", server.address());
        cm.getChannel(VolumeRelayChannel.NAME, (byte) 1, waiting);
        assertTrue(heard.poll(10, TimeUnit.SECONDS) instanceof Record);
        assertNotNull(created.poll(10, TimeUnit.SECONDS));
        assertNotNull(created.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void silentServerTimesOutAndIsRetried() throws Exception {
        fakeServer(false);
        TimeoutWatchdog.getInstance().startWatchdog();
        // The watchdog thread is read by reflection so the test can interrupt it and make it check
        // at once instead of waiting.
        Field field = TimeoutWatchdog.class.getDeclaredField("watchdogThread");
        field.setAccessible(true);
        Thread watchdog = (Thread) field.get(TimeoutWatchdog.getInstance());

        // The connection is built by hand with the codec filter and a dispatcher, so the listener
        // hears this connection's own failure.
        ConnectionImpl connection = new ConnectionImpl();
        connection.addFilter(new SumpCodecFilter());
        connection.setDispatcher(new MessageDispatcher());
        connection.addConnectionStatusListener(listener);
        connection.connect("ssl://" + AppData.getInstance().getProperty("session.url"), cm);
        Object[] failure = null;
        // the hello waits for its answer: age the connection's last check-in and wake the watchdog
        for (int i = 0; i < 100 && failure == null; i++) {
            // A last check-in time of zero makes the connection look long idle. The loop runs up
            // to 100 rounds of 100 ms.
            connection.lastUpdateTime = 0;
            watchdog.interrupt();
            failure = (Object[]) heard.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("connection timed out", ((IOException) failure[0]).getMessage());
        // The timeout schedules the first retry at the first back-off step, 2000 ms.
        assertEquals(2000L, TestPlatform.later.poll(10, TimeUnit.SECONDS)[1]);
        // Closing does not happen at once, so the test waits up to 5 seconds for it.
        for (int i = 0; i < 100 && !connection.isClosed(); i++)
            Thread.sleep(50);
        assertTrue(connection.isClosed());
    }

    /** A server on a free loopback port that closes each connection at once, or keeps it silent. */
    private void fakeServer(final boolean close) throws IOException {
        // Port 0 picks a free port, with a backlog of 50, bound to loopback only.
        fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AppData.getInstance().setProperty("session.url",
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + fake.getLocalPort());
        // Accepts connections until reset closes the socket; that makes accept throw, which ends
        // the loop.
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = fake.accept();
                        accepted.add(s);
                        if (close)
                            s.close();
                    }
                } catch (IOException e) {
                    // the test closed the server
                }
            }
        };
        // A daemon thread, so an accept that is still blocked does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
