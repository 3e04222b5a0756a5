/*
 * Runs a local listener on the standard ADB server port that takes the place of the local adb
 * server and multiplexes local ADB clients to remote agents, with one agent registered per device
 * in mState. start() registers a device with an agent management client and, for the first device
 * only, calls bind(). bind() stops the local adb process, builds the Netty server and binds port
 * 5037. Each accepted connection gets a pipeline of frame decoder, shared ordered executor and mux
 * handler, and the mux handler reads mState and mParser. stop() clears the devices, replaces state
 * and parser, closes the server and restarts the local adb server.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;

import daemon.ForwarderHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import utils.OSDetector;
import utils.SleepingBeauty;
import utils.Utils;

/**
 * This class represents android forwarder implementation
 * The forwarder can be locally accessed using port 5037.
 * For each ADB client, a thread instance is created.
 * This instance uses a socket to the remote machine with the configuration specified in mState
 * 
 */
public class ADBForwarderHandler implements ForwarderHandler {

    /**
     * These three names register the decoder, executor and mux handlers in each channel pipeline
     * built in bind(), in that order.
     */
    public static final String MUX_HANDLER_NAME = "mux";

    public static final String FRAME_DECODER_HANDLER_NAME = "decoder";

    public static final String EXECUTOR_HANDLER_NAME = "executor";

    public static final int ADB_SERVER_PORT = 5037;
    
    protected static Logger mLog = Logger.getLogger(ADBForwarderHandler.class);

    public static boolean logTraffic = false;

    /**
     * Volatile so the double-checked locking in getInstance() hands other threads a fully
     * constructed instance.
     */
    protected static volatile ADBForwarderHandler mInstance;

    private ServerBootstrap bootstrap;

    private ClientSocketChannelFactory clientFactory;

    private ExecutorService clientBossExecutor;

    private ExecutorService bossExecutor;

    private ExecutorService clientExecutor;

    private ExecutorService workerExecutor;

    private Channel mServerChannel;
    /**
     * Shared by every pipeline, so all channels draw on the same thread pool; it is created anew
     * by each bind() and released by close().
     */
    private ExecutionHandler executionHandler;

    private static final String TUNNEL_NAME = "ADB MUX FORWARDER";

    // Holds device list which appear in ADB.
    public ADBState mState = new ADBState();

    protected ADB32ProtocolParser mParser = new ADB32ProtocolParser(Utils.getAdbPath());

    public static ADBForwarderHandler getInstance() {
        if (mInstance == null) {
            synchronized (ADBForwarderHandler.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (mInstance == null) {
                    mInstance = new ADBForwarderHandler();
                }
            }
        }

        return mInstance;
    }

    /**
     * Binds the instance (usually will happen once a device is added)
     */
    public void bind() {
    	// Thread names combine tunnel name and port, for example "ADB MUX FORWARDER:5037 srv bos
    	// ", so each of the four pools names its threads differently.
    	String threadNamePrefix = TUNNEL_NAME + ":" + ADB_SERVER_PORT;
        // Each of the four pools has no core threads. Because the SynchronousQueue holds no tasks,
        // a new thread is created whenever none is idle, and threads idle for 60 seconds are
        // dropped.
        bossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new CustomizableThreadFactory(threadNamePrefix + " srv bos "));
        clientExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new CustomizableThreadFactory(threadNamePrefix + " srv cli "));
        // Server side: the boss pool accepts connections on the port and the client pool runs
        // their I/O.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor,
        		clientExecutor));

        clientBossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new CustomizableThreadFactory(threadNamePrefix + " wrk bos "));
        workerExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new CustomizableThreadFactory(threadNamePrefix + " wrk cli "));
        // Client side: this factory is handed to every ADBMuxInboundHandler built by the pipeline
        // factory.
        clientFactory = new NioClientSocketChannelFactory(clientBossExecutor, workerExecutor);
        // Runs up to 16 threads, and queued event memory is capped at 1048576 bytes per channel
        // and in total. Events of one channel keep their order while different channels run in
        // parallel.
        executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 1048576, 1048576));

        // The local adb process is stopped before binding, since a running local adb server would
        // hold the same port.
        killLocalAdbProcess();

        // Called for each accepted connection. Decoded frames pass through the shared executor to
        // a new mux handler, which receives the current mState and mParser.
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline p = Channels.pipeline();
                p.addLast(FRAME_DECODER_HANDLER_NAME, new ADBFrameDecoderHandler());
                p.addLast(EXECUTOR_HANDLER_NAME, executionHandler);
                p.addLast(MUX_HANDLER_NAME, new ADBMuxInboundHandler(clientFactory, mState,
                		mParser));
                return p;
            }
        });

        try {
            // Waits one second after stopping the local adb process before binding the port.
            SleepingBeauty.sleep(1000);
            // A bind failure is logged, its resources released and the failure thrown on to start().
            mServerChannel = bootstrap.bind(new InetSocketAddress(ADB_SERVER_PORT));

        } catch (Exception e) {
            mLog.error("Error: " + e.getMessage());
            close();
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates devices statuses
     * @param sn the device serial
     * @param newStatus - the new status (e.g. offline/online)
     */
    public void updateStatus(String sn, String newStatus) {
        // Unknown serials are ignored. "open" and "ready" mark the device online and
        // "unauthorized" marks it unauthorized. Any other status, such as "offline" or an
        // unrecognised word, marks it offline.
        ARDevice myDevice = mState.getDevice(sn);
        if (myDevice == null) {
            return;
        }
        if (newStatus.equals("open") || newStatus.equals("ready")) {
            myDevice.setOnline();
        } else {
        	if (newStatus.equals("unauthorized")){
        		myDevice.setUnauthorized();
        	} else {
        		myDevice.setOffline();
        	}
        }
    }

    protected void close() {
        // bootstrap is set only by bind(), so an instance that never bound has nothing to release.
        // The server channel close is awaited so its outcome can be logged. A failed close or an
        // interruption is only logged, and resource release still goes ahead.
        if (bootstrap != null) {
            try {
                ChannelFuture channelFuture = mServerChannel == null ? null : mServerChannel.close().await();
                if (channelFuture != null && !channelFuture.isSuccess()) {
                    mLog.error("error closing server channel", channelFuture.getCause());
                }
            } catch (InterruptedException e) {
                mLog.error("error closing server channel", e);
            }
            // Resources are released on a separate thread so close() does not block while Netty's
            // executors terminate. It takes this bind's objects, not those of a later start().
            final ExecutionHandler executionHandler = this.executionHandler;
            final ClientSocketChannelFactory clientFactory = this.clientFactory;
            final ServerBootstrap bootstrap = this.bootstrap;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    executionHandler.releaseExternalResources();
                    clientFactory.releaseExternalResources();
                    bootstrap.releaseExternalResources();
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * A device counts as grabbed when mState holds an entry for its serial.
     */
    public boolean isDeviceGrabbed(String sn) {
        if (mState == null) {
            return false;
        }
        return mState.getDevice(sn) != null;
    }

    public synchronized void removeDevice(String sn) {
        mState.removeDevice(sn);
    }

	/**
	 * Synchronized, so the grabbed check, the add and the count test of one start() cannot
	 * interleave with another's. The device is added before the count is tested, so the count is
	 * one only for the first device, and later devices reuse the running server. Any failure,
	 * including one from bind(), removes the device again and is reported as a RuntimeException
	 * carrying the port-in-use message.
	 */
	@Override
	public synchronized void start(String udid, String remoteAddress, int remotePort, String remotePath,
                          boolean isSecured) {
		
    	if (udid == null) {
        	throw new RuntimeException("Device wasn't set");
        }
        mLog.info(String.format("Adding device[%s] for remote debug", udid));
        if (isDeviceGrabbed(udid)) {
        	throw new RuntimeException("Device " + udid + " is already under remote debug");
        }
        try {
        	AgentManagementService mgntService = AgentManagementClientFactory.create(remoteAddress, remotePort, 30000, isSecured);
            mState.addDevice(udid, ARDevice.RemotePurpose.DEBUG, mgntService, remoteAddress, remotePort);
            if (mState.getDevicesCount() == 1) {
                bind();
            }
		} catch (Exception e) {
			mState.removeDevice(udid);
			String msg = 
	                String.format("ADB port is currently in use. Please re-start the remote-debugging service and try again",
	                		udid);
        	throw new RuntimeException(msg);
		}
	}

    /**
     * On macOS, adb kill-server is run and waited for; on other systems every adb.exe process is
     * force-killed. Only the macOS branch can raise the IOException that becomes the port-in-use
     * error, because killAllTasks catches its own exceptions.
     */
    private void killLocalAdbProcess() {
        try {
            if (OSDetector.isOsx()) {
                Process p = new ProcessBuilder(Utils.getAdbPath(), "kill-server").directory(null).start();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                killAllTasks("adb.exe");
            }
        } catch (IOException e) {
        	String msg = "ADB port is currently in use. ";
        	msg += " Please close all programs which uses it and try again.";
        	mLog.error(msg, e);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Force-kills all processes with the given image name. Other systems use taskkill /F /IM,
     * while macOS uses killall -9 after a trailing ".exe" is stripped, so "adb.exe" becomes "adb".
     * Output, with stderr merged in, is read to end of stream and logged at debug level, and any
     * exception is logged rather than thrown.
     */
    public static void killAllTasks(String taskName) {
        try {
            ProcessBuilder pb = null;
            if (!OSDetector.isOsx()) { // !isMac
                pb = new ProcessBuilder("cmd.exe", "/C", "taskkill", "/F", "/IM", taskName);
            } else { // isMac
                if (taskName.endsWith(".exe")) {
                    taskName = taskName.substring(0, taskName.length() - 4);
                }
                pb = new ProcessBuilder("/usr/bin/killall", "-9", "-d", taskName);
            }
            pb.redirectErrorStream(true);
            Process p = pb.start();
            InputStream in = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            mLog.debug(sb.toString());
            in.close();
        } catch (Exception e) {
            mLog.error("Got an exception.", e);
        }
    }

	/**
	 * Devices are removed and state and parser replaced before close(), so a later start() begins
	 * from an empty state, its count reaches one again and it rebinds. The local adb server is
	 * restarted after the server channel close has been awaited.
	 */
	@Override
	public void stop() {
		for (ARDevice d : mState.getDevices()) {
			removeDevice(d.getSerialNumber());
		}
		mParser = new ADB32ProtocolParser(Utils.getAdbPath());
        mState  = new ADBState();
        close();
        startLocalAdbServer();
	}
	
	/**
     * Starts the local ADB server again
     */
    private void startLocalAdbServer() {
        // Waits for adb start-server to finish; a failure is only logged as a warning, so stop()
        // still completes.
        try {
            Process p =
                new ProcessBuilder(Utils.getAdbPath(), "start-server").directory(null)
                    .start();
            p.waitFor();
        } catch (Exception e) {
            mLog.warn("Failed to start local adb server", e);
        }
    }
}
