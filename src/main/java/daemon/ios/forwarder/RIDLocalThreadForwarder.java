/*
 * Accepts clients on a Unix domain socket and connects each one to an agent's iOS debug port
 * through a configurable socket factory, pairing the two sockets in a RIDSession. bind() opens the
 * server socket, sets the alive flag and starts an AcceptingThread, which loops until the flag is
 * cleared or the thread is interrupted. The forwarder is also the Executor handed to each session,
 * backed by a cached thread pool. close() clears the flag, shuts the pool down, interrupts the
 * accept thread and closes the server socket, so a blocked accept fails and the loop exits.
 */
package daemon.ios.forwarder;

import com.experitest.cloudagent.api.AgentTargetedSocketFactory;
import com.experitest.cloudagent.api.tcpoverws.TowsSocketFactory;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;

import utils.UnmodifiableKeySetMap;

public class RIDLocalThreadForwarder implements ForwardingServer, Executor {
	private static final int IOS_DEBUG_PORT = 27015;
	private static final String SOCKET_FACTORY_CLASS_ENV = "SOCKET_FACTORY_CLASS";
	/**
	 * Taken from the SOCKET_FACTORY_CLASS environment variable when it is set, else the simple
	 * name "TowsSocketFactory". The accept loop matches it against simple class names.
	 */
	private static final String SOCKET_FACTORY_CLASS = System.getenv(SOCKET_FACTORY_CLASS_ENV) != null ? System.getenv(SOCKET_FACTORY_CLASS_ENV) : TowsSocketFactory.class.getSimpleName();
	private static Logger _log = Logger.getLogger(RIDLocalThreadForwarder.class);
    /**
     * Runs the tasks passed to execute(); after close() shuts it down, further tasks are rejected.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private AFUNIXServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Read by the accept loop on every pass and after each I/O error, to tell a shutdown from a
     * failure.
     */
    private AtomicBoolean alive;
    private final Map<String, Integer> udidToID;

    RIDLocalThreadForwarder(final String id) {
    	// Maps the single udid given to the constructor to -1, wrapped by UnmodifiableKeySetMap.
    	udidToID = UnmodifiableKeySetMap.unmodifiableKeySetMap(new HashMap<String, Integer>(){{ put(id, -1); }});
        this.alive = new AtomicBoolean(false);
    }

    @Override
    public void close() throws WebServiceException {
        // The flag is cleared first, so the IOException raised by closing the socket below is
        // treated as shutdown and not retried.
        alive.set(false);
        executor.shutdown();
        if (acceptThread != null)
            acceptThread.interrupt();
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            _log.error("", e);
        }
    }

    @Override
    public void bind(final SocketAddress localAddress, final SocketAddress remoteAddress, String agentPath, boolean isAgentSecured) throws IOException {
        serverSocket = AFUNIXServerSocket.newInstance();
        // The backlog is Integer.MAX_VALUE. alive is set before the thread starts so its first
        // check passes. remoteAddress must be an InetSocketAddress, because the loop casts it.
        serverSocket.bind(localAddress, Integer.MAX_VALUE);
        alive.set(true);
        acceptThread = new AcceptingThread(remoteAddress, isAgentSecured, agentPath);
        acceptThread.start();
    }

    @Override
    public boolean isAlive() {
        return alive.get();
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    Map<String, Integer> getUDIDs() {
        return udidToID;
    }

    class AcceptingThread extends Thread {
        private final SocketAddress remoteAddress;
        private final boolean isAgentSecured;
        private String agentPath;
        private Logger log = Logger.getLogger(RIDLocalThreadForwarder.class);

        AcceptingThread(SocketAddress remoteAddress, boolean isAgentSecured, String agentPath) {
            this.remoteAddress = remoteAddress;
            this.isAgentSecured = isAgentSecured;
            this.agentPath = agentPath;
        }

        @Override
        public void run() {
            try {
            	String socketFactoryToUse = SOCKET_FACTORY_CLASS; 
            	// With a secured agent, the default Tows choice switches to
            	// AgentTargetedSocketFactory; any other configured name is kept as it is.
            	if (TowsSocketFactory.class.getSimpleName().equals(SOCKET_FACTORY_CLASS) && isAgentSecured) {
            		socketFactoryToUse = AgentTargetedSocketFactory.class.getSimpleName();
            	}
                while (RIDLocalThreadForwarder.this.isAlive()) {
                    try {
                        if (interrupted())
                            throw new InterruptedException();
                        // Blocks until a client connects; a new socket factory is then built for
                        // each connection.
                        Socket s = serverSocket.accept();
                        SocketFactory socketFactory;
                        //create socket
                        switch (socketFactoryToUse) {
							case "AgentTargetedSocketFactory":
								socketFactory = new AgentTargetedSocketFactory(((InetSocketAddress)remoteAddress).getHostName(), 
										((InetSocketAddress)remoteAddress).getPort(), 
										isAgentSecured);
								break;
							case "DefaultSocketFactory":
								socketFactory = SocketFactory.getDefault();
								break;
							case "TowsSocketFactory":	
							default:
								if (agentPath != null) {
									URI uri = URI.create((isAgentSecured ? "https://" : "http://") + ((InetSocketAddress)remoteAddress).getHostName()
											+ ":" + ((InetSocketAddress)remoteAddress).getPort() + agentPath);
									socketFactory = new TowsSocketFactory(uri, isAgentSecured);
								} else {
									socketFactory = new TowsSocketFactory(((InetSocketAddress)remoteAddress).getHostName(), 
											((InetSocketAddress)remoteAddress).getPort(), 
											isAgentSecured);
								}
								break;
                        }

						Socket remoteSocket;
						try {
							// The remote socket always targets IOS_DEBUG_PORT on the agent host,
							// not the agent port. If it cannot be opened, the accepted client
							// socket is closed before the error is rethrown.
							remoteSocket = socketFactory.createSocket(((InetSocketAddress)remoteAddress).getHostName(), IOS_DEBUG_PORT);
						} catch (IOException e) {
							s.close();
							throw e;
						}

                        // The session receives this forwarder as its Executor, plus the client and
                        // remote sockets.
                        RIDSession session = new RIDSession(RIDLocalThreadForwarder.this, s, remoteSocket);
                        session.execute();
                    } catch (IOException e) {
                        // While the forwarder is alive, an I/O error is logged and the loop
                        // retries after 300 ms; once it is closed, the error ends the loop.
                        if (RIDLocalThreadForwarder.this.isAlive()) {
                            log.error("An error occured during accepting clients.", e);
                            Thread.sleep(300);
                        } else {
                            log.debug("Exception after forwarder has been closed: " + e.getMessage());
                            break;
                        }
                    }
                }
            } catch (InterruptedException interrupted) {
                log.debug("Interrupted.");
            }
            log.debug("Shutting down.");
        }
    }
}
