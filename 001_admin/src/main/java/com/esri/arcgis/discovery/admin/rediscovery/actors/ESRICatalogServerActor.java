/*
 * Serves catalog service requests inside an actor: each incoming Message carries a ServiceRequest,
 * and WSDL requests are answered directly while every other request goes to a utility object
 * hosted in a server context. The context and utility object are built by initContext and torn
 * down by releaseContext, and a utility object must exist before handleRequest is called. Replies
 * go back to the sender as CATALOG_RESPONSE messages. If the connection is lost, the context is
 * rebuilt and the request retried once. Other remote failures release the context and rethrow, and
 * stopping the actor releases it as well.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ESRICatalogServerActor extends UntypedActor {
	private String isolationLevel = null;
	/**
	 * Created together with utilityObject in initContext and cleared by releaseContext.
	 */
	private ServerContext serverContext = null;
	private UtilityObject utilityObject = null;
	/**
	 * Name of the isolation level property.
	 */
	public static final String ISOLATION_LEVEL_PROP = "";
	/**
	 * Name of the property for the maximum number of instances per context.
	 */
	public static final String MAX_INST_PER_CTXT_PROP = "";
	/**
	 * Low isolation level.
	 */
	public static final String ISOLATION_LEVEL_LOW = "";
	/**
	 * High isolation level.
	 */
	public static final String ISOLATION_LEVEL_HIGH = "";
	/**
	 * In-process isolation level.
	 */
	public static final String ISOLATION_LEVEL_IN_PROC = "";
	/**
	 * Built from the default log home, etc and stats directories.
	 */
	private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	// encoded texts, decoded once at class load
	private static final String[] TEXT = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * XORs each character with a mask that repeats every five positions, so index 7 uses 7 % 5 =
	 * 2, mask 124. Empty input yields an empty string.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 96;
					break;
				case 2:
					mask = 124;
					break;
				case 3:
					mask = 17;
					break;
				default:
					mask = 52;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded texts share one reference, which the identity comparison
		// in initContext depends on.
		return new String(chars).intern();
	}

	/**
	 * Nothing is set up here; the server context is created on the first request that is not a
	 * WSDL request.
	 */
	@Override
	public void preStart() throws Exception {
	}
	public void onReceive(Object msg) throws Exception {
		Request aReq = null;
		Message req = null;
		Response outresponse = null;
		try {
			if (msg instanceof Message) {
				req = ((Message) msg);
				// A payload that is not a ServiceRequest throws ClassCastException, which the last
				// catch logs and rethrows wrapped. A null payload sends no reply.
				ServiceRequest sreq = (ServiceRequest) (req.messageData);
				if (sreq != null) {
					aReq = sreq.request;
					// A missing inner request returns without replying to the sender.
					if (aReq == null)
						return;
					// WSDL requests need no server context, so they never trigger initContext.
					if (aReq instanceof WsdlRequest) {
						outresponse = handleWsdlRequest((WsdlRequest) aReq);
					} else {
						// handle all other requests here
						if (utilityObject == null) {
							logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(TEXT[0])
									, new String[] {});
							// no utility object yet, so create the server context
							initContext();
						}
						outresponse = utilityObject.handleRequest(aReq);
					}
					Message aResponse = Message.buildServiceResponse(outresponse,Message.MessageType.CATALOG_RESPONSE);
					getSender().tell(aResponse, getSelf()); // reply to the sender

				}
			}
		} catch (ConnectException connectEx) {
			// the connection to the server object was lost
			logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(TEXT[2]), new String[] {});
			// recreate the context and retry the request
			try {
				// ConnectException extends RemoteException, so this handler has to come before the
				// RemoteException one to be reached. The retry happens once, and a second failure
				// is wrapped and thrown.
				releaseContext();
				initContext();
				outresponse = utilityObject.handleRequest(aReq);
				getSender().tell(Message.buildServiceResponse(outresponse, Message.MessageType.CATALOG_RESPONSE), getSelf());
			} catch (Exception ex) {
				throw new Exception(ex);
			}
		} catch (RemoteException remoteEx) {
			logger.log(Level.SEVERE, AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(TEXT[3])
					, new String[] {});
			logger.debug(remoteEx);
			// Dropping the context here means it is not reused after a remote failure.
			releaseContext();
			throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(TEXT[5]).message()
					+ remoteEx);
		} catch (Exception ex) {
			// Catches everything else, including cast failures, and logs it with the stack trace
			// before rethrowing it with the exception text appended.
			LogCode logCode = AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(TEXT[1]); 
			logger.log(Level.SEVERE, logCode, ex);
			throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(TEXT[4]).message()
					+ ex);
		}
	}

	@Override
	public void aroundPostStop() {
		// Runs when the actor stops so that the remote context is released.
		releaseContext();
	}

	protected Response handleWsdlRequest(WsdlRequest request) throws Exception {
		// Builds the WSDL from the request URL and the schema directory, with a trailing separator
		// added.
		String wsdl = WSDLUtil.getWSDLForServiceCatalog(request.getRequestURL(),
				PathFinder.getXmlSchemaDir() + File.separator);
		return new WsdlResponse(wsdl);
	}

	private void initContext() throws AGSException, AGSCapacityException, RemoteException {
		logger.debug(TEXT[18] + isolationLevel + "");
		try { 
			isolationLevel = TEXT[11];
		} catch (IllegalArgumentException ex) {
			logger.log(Level.WARNING, AgsadminLogCode.MISSING_ISOLATION_LEVEL_PROPERTY.params(TEXT[13]),
					new String[] {});
			isolationLevel = null;
		}
		// A missing level falls back to TEXT[20], and a value matching none of the three accepted
		// texts (ignoring case) is replaced by TEXT[9].
		if (isolationLevel == null)
			isolationLevel = TEXT[20];
		else if (!isolationLevel.equalsIgnoreCase(TEXT[15])
				&& !isolationLevel.equalsIgnoreCase(TEXT[12])
				&& !isolationLevel.equalsIgnoreCase(TEXT[8]))
			isolationLevel = TEXT[9];

		// One instance per context unless the level is the same reference as TEXT[21], in which
		// case it is 8.
		int maxSoInstances = 1;

		if(isolationLevel == TEXT[21])
			maxSoInstances=8;

		logger.debug(TEXT[16]);
		EsriProductCode productCode = EsriProductCode.SERVER;
		// High isolation is the default; only a case-insensitive match selects in-process or low
		// isolation instead.
		ServerContextType contextType = ServerContextType.HIGH_ISOLATION;
		if (isolationLevel.equalsIgnoreCase(TEXT[19]))
			contextType = ServerContextType.INPROC;
		else if (isolationLevel.equalsIgnoreCase(TEXT[17]))
			contextType = ServerContextType.LOW_ISOLATION;
		List<String> list = new ArrayList<String>();
		list.add(TEXT[10]);
		// The context gets the chosen type, the instance cap, the SERVER product code, TEXT[7] and
		// a one-entry list.
		serverContext = ServerContextFactory.createContext(contextType, maxSoInstances, productCode, 
				TEXT[7], list);
		logger.debug(TEXT[14]);
		// The utility object is instantiated by the RemoteCatalog class name inside the new
		// context.
		utilityObject = serverContext.createUtilityObject(com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog.class.getName(), null);
	}

	private void releaseContext() {
		logger.debug(TEXT[6]);
		if (utilityObject != null) {
			try {
				// If the connection is already gone, both references are dropped and release is
				// skipped. Other shutdown errors are ignored so the context is still released.
				utilityObject.shutdown();
			} catch (ConnectException e) {
				utilityObject = null;
				serverContext = null;
				return;
			} catch (Exception ex) {
			}
		}
		if (serverContext != null) {
			try {
				serverContext.release();
			} catch (Exception ex) {
			}
			serverContext = null;
		}
	}
}
