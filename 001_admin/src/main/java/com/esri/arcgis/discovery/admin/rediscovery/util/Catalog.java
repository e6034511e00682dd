/*
 * Runs catalog requests on one dedicated daemon worker thread. A caller passes a request to
 * handleRequest, which puts it on an input queue and then blocks on an output queue for the reply.
 * The worker starts the ArcGIS engine and license once. It then loops: it turns each SOAP or
 * binary payload into an IMessage, sends it by message name to a builder that asks AdminClient for
 * services, folders, token settings or message settings, and writes the reply back in the same
 * wire form. Errors on the worker come back as responses that carry the exception, which
 * handleRequest rethrows; init must run before any request, and cleanup stops the worker.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.JarUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServiceDescription3;
import com.esri.arcgis.server.IServiceDescription3Proxy;
import com.esri.arcgis.server.IServiceDescriptionArray;
import com.esri.arcgis.server.IServiceDescriptionArrayProxy;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.IDocumentVersion;
import com.esri.arcgis.system.IMemoryBlobStream2;
import com.esri.arcgis.system.IMessage;
import com.esri.arcgis.system.IPersistStream;
import com.esri.arcgis.system.IStream;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.IXMLSerializeData;
import com.esri.arcgis.system.IXMLStream;
import com.esri.arcgis.system.MemoryBlobStream;
import com.esri.arcgis.system.StrArray;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class Catalog {
	protected String id = null;
	protected CatalogThread catalogThread = null;
	/**
	 * Shared with the worker, which takes from it; as a LinkedBlockingQueue with no bound, put
	 * only blocks if the calling thread is interrupted.
	 */
	protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
	/**
	 * Responses carry no link to their request, so a caller simply takes the next response;
	 * pairing holds only while requests and responses keep the same order.
	 */
	protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
	protected Logger logger = null;

	/**
	 * Init catalog thread and set catalog ID
	 */
	public void init(String id) throws Exception {
		Args.checkForNull(id);
		this.id = id;

		// initialize the catalog message logger
		logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder
				.getEtcDir(false), PathFinder.getDefaultStatsDir());

		// make sure jars required for catalog are in classpath
		loadClasspath();

		// start catalog thread
		CountDownLatch latch = new CountDownLatch(1);
		// The worker receives these same queue instances, so both sides use one pair of queues;
		// its logger is replaced before start, so every message from run goes to the catalog
		// logger.
		catalogThread = new CatalogThread(inQueue, outQueue, latch);
		catalogThread.setLogger(logger);
		catalogThread.start();

		// wait until CatalogThread has started
		latch.await();

		// if the catalog thread initialization failed, throw that error
		synchronized (outQueue) {
			// The worker counts the latch down in a finally block whether or not startup
			// succeeded, and it queues a response only when startup failed, so anything waiting
			// here after await is that startup error; it is logged and rethrown, and init does not
			// complete.
			if (outQueue.peek() != null) {
				Response r = outQueue.poll();

				if (r != null) {
					Throwable t = r.getException();
					if (t != null) {
						logger.log(Level.SEVERE, CatalogLogCode.INTERNAL_SERVER_ERROR.params(t
								.getLocalizedMessage()), t);
						throw new RuntimeException(t);
					}
				}
			}
		}
	}

	/**
	 * add ArcGIS jars to the classpath
	 * 
	 */
	protected void loadClasspath() {
		// Needs logger to be set already, which is why init creates the logger before calling
		// this; every file in the directory whose lower-cased name ends with catalogStrings[3] is
		// loaded, and a jar that fails to load is logged at debug level without stopping the loop.
		File dir = new File(PathFinder.getArcGISLibDir(false)
				+ File.separator + catalogStrings[1]);
		for (File f : dir.listFiles()) {
			if (f.getName().toLowerCase().endsWith(catalogStrings[3])) {
				try {
					JarUtil.loadJar(f.getAbsolutePath());
				} catch (Throwable e) {
					logger.debug(catalogStrings[0]
							+ f.getName() + catalogStrings[2]
							+ e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Returns the ID of the catalog object
	 */
	public String getCatalogID() {
		return id;
	}

	/**
	 * Handles request of supported types and returns appropriate response
	 */
	protected Response handleRequest(Request request) throws Exception {
		// Rejects null before anything reaches the queue, because the worker would read a null
		// request as a shutdown signal.
		logger.log(Level.FINE, CatalogLogCode.REQUEST_RECEIVED);
		if (request == null) {
			logger.log(Level.SEVERE, CatalogLogCode.REQUEST_CANNOT_BE_NULL);

			throw new Exception(CatalogLogCode.REQUEST_CANNOT_BE_NULL.message());
		}

		// add request to the in queue and wait for the result to be returned
		// from CatalogThread
		enqueueRequest(request);
		// If enqueueRequest was interrupted it re-set the interrupt flag, so take throws at once
		// and returns null; that becomes an InterruptedException here instead of a wait that never
		// ends.
		Response response = dequeueResponse();
		if (response == null) {
			throw new InterruptedException(CatalogLogCode.SHUTTING_DOWN.message());
		}
		if (response.getException() != null) {
			// The worker sends failures as normal responses, so the caller gets the worker's
			// original exception as the cause.
			throw new Exception(response.getException());
		}

		logger.log(Level.FINE, CatalogLogCode.PROCESSED_REQUEST);
		return response;
	}

	/**
	 * Stops the catalog thread.
	 */
	public void cleanup() {
		// Does nothing when init never created the thread, or when the thread has already ended,
		// for example after a failed startup or a ShutdownRequest.
		if (catalogThread == null) {
			return;
		}

		if (!catalogThread.isAlive()) {
			return;
		}

		catalogThread.stopThread();
	}

	/**
	 * Puts a request on the queue read by the catalog thread.
	 */
	protected void enqueueRequest(Request req) {
		try {
			inQueue.put(req);
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			// keep the interrupt, so that the wait for the response ends too
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits for the next response of the catalog thread; null when
	 * interrupted.
	 */
	protected Response dequeueResponse() {
		try {
			// A null return means the wait was interrupted; handleRequest turns it into an
			// InterruptedException.
			return outQueue.take();
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			return null;
		}
	}

	/**
	 * Private thread class that processes requests asynchronously and returns
	 * result as a parameter of the response object.
	 * 
	 */
	private class CatalogThread extends Thread {
		/**
		 * Both initial queues are replaced by the instances passed to the constructor.
		 */
		protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
		protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
		/**
		 * Volatile because stopThread runs on another thread and the run loop must see the change.
		 */
		private volatile boolean stopRequested = false;
		/**
		 * Default logger, used until setLogger replaces it; init replaces it before start.
		 */
		private Logger logger = LoggerFactory.getServerLogger(PathFinder
				.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		private CountDownLatch startLatch = null;
		/**
		 * Created inside run, so only the worker thread touches it, and every builder uses it
		 * there.
		 */
		private AdminClient adminClient = null;

		public CatalogThread(BlockingQueue<Request> inQueue,
				BlockingQueue<Response> outQueue, CountDownLatch latch) {
			this.inQueue = inQueue;
			this.outQueue = outQueue;
			this.startLatch = latch;

			setName(strings[49]);
			// As a daemon the worker does not keep the JVM alive if cleanup is never called.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				// The engine and license are set up on this thread, and every later request is
				// also handled on this same thread.
				adminClient = new AdminClient();

				// initialize ArcGIS Server engine
				logger.log(Level.FINE, CatalogLogCode.INIT_ENGINE);
				EngineInitializer.initializeServer(EsriProductCode.SERVER
						.toInt());

				// initialize server license
				logger.log(Level.FINE, CatalogLogCode.INIT_LICENSE);
				AoInitialize ao = new AoInitialize();
				ao.initialize(30);
			} catch (Throwable t) {
				logger
						.log(Level.SEVERE, CatalogLogCode.CATALOG_STARTUP_FAILED,
								t);
				// Startup failure: the error response lets init rethrow it, and the return means
				// the request loop never runs; the finally block still releases init's latch.
				Response error = new EmptyResponse();
				error.setException(t);
				enqueueResponse(error);
				return;
			} finally {
				// ensure initializing thread knows that catalog thread is ready
				startLatch.countDown();
			}

			// The flag is checked only between requests, so stopThread also interrupts; a take
			// that is blocked then returns null and ends the loop.
			while (!stopRequested) {
				try {
					Request request = takeRequest();
					// Neither a null request nor a ShutdownRequest gets a response, so a caller
					// that sent a ShutdownRequest through handleRequest waits until it is
					// interrupted.
					if (request == null || request instanceof ShutdownRequest) {
						// a missing request or a shutdown request ends the thread
						logger.log(Level.FINE, CatalogLogCode.SHUTTING_DOWN);
						return;
					}

					// process the request
					enqueueResponse(dispatchRequest(request));
				} catch (AutomationException e) {
					// get hex value for error code
					String msg = e.getMessage();
					// Adds the COM error code in hex to the message; Long.toHexString widens the
					// int code, so 255 gives "ff", while a negative code sign-extends to 16 hex
					// digits.
					msg = msg.replaceAll(strings[11], strings[12]
									+ Long.toHexString(e.getCode()) + "");

					logger.log(Level.SEVERE,
							CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST
									.params(msg));
					// Each catch sends an error response so the waiting caller wakes up and
					// rethrows; without it handleRequest would block forever on outQueue.
					Response error = new EmptyResponse();
					error.setException(e);
					enqueueResponse(error);
				} catch (IOException e) {
					logger
							.log(
									Level.SEVERE,
									CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST
											.params(e.getLocalizedMessage()), e);
					Response error = new EmptyResponse();
					error.setException(e);
					enqueueResponse(error);
				} catch (UnsupportedOperationException e) {
					// This catch must stay before the RuntimeException one because it is a
					// subclass, and Java rejects the reverse order.
					logger
							.log(
									Level.SEVERE,
									CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST
											.params(e.getLocalizedMessage()), e);
					Response error = new EmptyResponse();
					error.setException(e);
					enqueueResponse(error);
				} catch (RuntimeException e) {
					logger
							.log(
									Level.SEVERE,
									CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST
											.params(e.getLocalizedMessage()), e);
					Response error = new EmptyResponse();
					error.setException(e);
					enqueueResponse(error);
				} catch (Exception e) {
					logger
							.log(
									Level.SEVERE,
									CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST
											.params(e.getLocalizedMessage()), e);
					Response error = new EmptyResponse();
					error.setException(e);
					enqueueResponse(error);
				}
			}
		}

		private Response dispatchRequest(Request request)
				throws AutomationException, IOException, Exception {
			// Chooses by runtime type; any other request type becomes an IOException, which run
			// turns into an error response.
			if (request instanceof BinaryRequest) {
				return handleBinaryRequest((BinaryRequest) request);
			}

			if (request instanceof SoapRequest) {
				return handleSoapRequest((SoapRequest) request);
			}

			throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE
					.message());
		}

		private Response handleSoapRequest(SoapRequest request)
				throws AutomationException, IOException, Exception {
			// The SOAP envelope is parsed through an XMLStream into a Message, and the reply
			// Message is written back to an XML string the same way.
			String xml = request.getSoapRequest();

			logger.debug(strings[9]);
			IXMLStream incomingXMLStream = new XMLStream();
			incomingXMLStream.loadFromString(xml);
			IMessage incomingMessage = new com.esri.arcgis.system.Message();
			incomingMessage.readXML((IStream) incomingXMLStream);

			Map<String, String> privileges = new HashMap<String, String>();
			// Privileges come as a JSON object in an environment property and are flattened into a
			// map; when the property is missing the map stays empty, and builders use it only in
			// federated mode.
			String raw = request.getAllEnvProperties().get(
					strings[8]);
			if (raw != null) {
				JSONObject jsonObj = new JSONObject(raw);
				privileges = JSONUtil.toMap(jsonObj);
			}

			IMessage outgoingMessage = buildResponseMessage(incomingMessage,
					request.getRequestURL(), request.getFolderName(), request
							.getSecurityCredential(), privileges);
			logger.debug(strings[10]);
			IXMLStream outgoingXMLStream = new XMLStream();
			outgoingMessage.writeXML((IStream) outgoingXMLStream);
			xml = outgoingXMLStream.saveToString();

			return new SoapResponse(xml);
		}

		private Response handleBinaryRequest(BinaryRequest request)
				throws AutomationException, IOException, Exception {
			logger.debug(strings[38]);
			MemoryBlobStream memoryBlobStream = new MemoryBlobStream();
			// The request bytes are copied into a memory blob stream, and the Message loads itself
			// from that stream through IPersistStream.
			int cbSize = request.getBinaryRequest().length;
			((IMemoryBlobStream2) memoryBlobStream).importFromMemory(request
					.getBinaryRequest(), cbSize);
			IMessage incomingMessage = new com.esri.arcgis.system.Message();
			((IPersistStream) incomingMessage).load(memoryBlobStream);
			Map<String, String> privileges = new HashMap<String, String>();
			String raw = request.getAllEnvProperties().get(
					strings[37]);
			if (raw != null) {
				JSONObject jsonObj = new JSONObject(raw);
				privileges = JSONUtil.toMap(jsonObj);
			}

			IMessage outgoingMessage = buildResponseMessage(incomingMessage,
					request.getRequestURL(), request.getFolderName(), request
							.getSecurityCredential(), privileges);
			// A new stream is used for output so that the reply is not written after the request
			// bytes.
			memoryBlobStream = new MemoryBlobStream();
			logger.debug(strings[39]);
			IDocumentVersion docVersion = (IDocumentVersion) memoryBlobStream;
			docVersion.setDocumentVersion(9);
			((IPersistStream) outgoingMessage).save(memoryBlobStream, -1);

			// Two-call pattern: the first getMemory with a null buffer only reports the size in
			// cb[0], then a buffer of exactly that size is filled; a 120-byte reply gives cb[0] =
			// 120 and a 120-byte array.
			int[] cb = new int[1];
			((IMemoryBlobStream2) memoryBlobStream).getMemory(null, cb);
			byte[] b = new byte[cb[0]];
			((IMemoryBlobStream2) memoryBlobStream).getMemory(b, cb);
			return new BinaryResponse(b);
		}

		private IMessage buildResponseMessage(IMessage incomingMessage,
				String requestURL, String folderName,
				SecurityCredential credential, Map<String, String> priv)
				throws AutomationException, IOException, Exception {
			if (incomingMessage == null) {
				throw new NullPointerException(
						CatalogLogCode.INPUT_MESSAGE_MUST_NOT_BE_NULL.message());
			}

			String messageName = incomingMessage.getName();
			// Message names are matched ignoring case, each name goes to one builder, and an
			// unknown name fails with IOException.
			if (messageName.equalsIgnoreCase(strings[22])) {
				return buildAllServicesMessage(incomingMessage, requestURL,
						folderName, credential, priv);
			} else if (messageName.equalsIgnoreCase(strings[19])) {
				return buildServicesMessage(incomingMessage, requestURL,
						folderName, credential, priv);
			} else if (messageName.equalsIgnoreCase(strings[20])) {
				return buildFolderNamesMessage(incomingMessage, folderName,
						credential);
			} else if (messageName.equalsIgnoreCase(strings[21])) {
				return buildMessageVersionMessage(incomingMessage);
			} else if (messageName.equalsIgnoreCase(strings[17])) {
				return buildMessageFormatMessage(incomingMessage);
			} else if (messageName.equalsIgnoreCase(strings[18])) {
				return buildTokenServiceMessage(incomingMessage, requestURL);
			} else if (messageName.equalsIgnoreCase(strings[23])) {
				return buildTokenRequiredMessage(incomingMessage);
			} else {
				throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE
						.message());
			}
		}

		/**
		 * Like every builder, it copies the request's namespace URI to the reply when one is
		 * present.
		 */
		private IMessage buildTokenRequiredMessage(IMessage inMsg) throws Exception {
			logger.debug(strings[35]);
			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}

			boolean isTokenRequired = adminClient.isTokenRequired();
			outMsg.setName(strings[36]);
			IXMLSerializeData xmlData = outMsg.getParameters();
			xmlData.addBoolean(strings[34],
					isTokenRequired);
			return outMsg;
		}

		private IMessage buildTokenServiceMessage(IMessage inMsg,
				String requestURL) throws Exception {
			logger.debug(strings[32]);

			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}

			// The reply URL is the request URL with strings[31] removed, followed by the token
			// service path; when no path is configured the URL is left empty instead.
			String url = requestURL.replace(strings[31], "");

			String tokenServicePath = adminClient.getTokenServiceURL();

			if (tokenServicePath != null && !tokenServicePath.equals("")) {
				url += tokenServicePath;

				// use https when the web server has SSL enabled
				if (TomcatUtil.isSSLEnabled(PathFinder
						.getWebServerHomeDir(false)) > 0) {
					url = TomcatUtil.convertToHttpsURL(url);
				}
			} else {
				url = "";
			}

			outMsg.setName(strings[30]);
			IXMLSerializeData xmlData = outMsg.getParameters();
			xmlData.addString(strings[33], url);
			return outMsg;
		}

		private IMessage buildMessageFormatMessage(IMessage inMsg) throws Exception {
			logger.debug(strings[5]);

			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}

			String format = adminClient.getMessageFormat();
			// With no configured format the reply keeps only the namespace, with no name and no
			// parameters.
			if (format == null) {
				return outMsg;
			}

			outMsg.setName(strings[7]);
			IXMLSerializeData xmlData = outMsg.getParameters();
			xmlData.addString(strings[6], format);
			return outMsg;
		}

		private IMessage buildMessageVersionMessage(IMessage inMsg) throws Exception {
			logger.debug(strings[14]);
			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}

			String version = adminClient.getMessageVersion();
			// With no configured version the reply keeps only the namespace, with no name and no
			// parameters.
			if (version == null) {
				return outMsg;
			}

			outMsg.setName(strings[16]);
			IXMLSerializeData xmlData = outMsg.getParameters();
			xmlData.addString(strings[15],  version);
			return outMsg;
		}

		private IMessage buildFolderNamesMessage(IMessage inMsg,
				String initFolderName, SecurityCredential credential)
				throws Exception {
			logger.debug(strings[42]);
			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}

			// Folder names are listed only when the request URL names no folder; inside a folder
			// the reply carries an empty list.
			String[] folderNames = {};
			if (isBlank(initFolderName)) {
				if (credential != null) {
					// Federated servers list all folders without a user filter, other servers
					// filter by the user name and split roles, and anonymous requests pass nulls
					// for both.
					if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						folderNames = adminClient.getFolderNames();
					} else {
						folderNames = adminClient.getFolderNames(credential
								.getUsername(), splitRoles(credential
								.getRoles()));
					}
				} else {
					folderNames = adminClient.getFolderNames(null, null);
				}
			}

			IStringArray list = new StrArray();
			if (folderNames != null) {
				for (String folderName : folderNames) {
					// Blank names are dropped, so the list holds only non-empty folder names.
					if (!isBlank(folderName)) {
						list.add(folderName);
					}
				}
			}

			outMsg.setName(strings[41]);
			IXMLSerializeData xmlData = outMsg.getParameters();
			xmlData.addObject(strings[40], list);
			return outMsg;
		}

		private IMessage buildServicesMessage(IMessage inMsg,
				String requestURL, String folderName,
				SecurityCredential credential, Map<String, String> priv)
				throws Exception {
			logger.debug(strings[44]);

			// declare return object
			IServiceDescriptionArray serviceDescriptions = new IServiceDescriptionArrayProxy(
					strings[46], strings[43],
					null);

			// get folderName if requested
			IXMLSerializeData xmlData = inMsg.getParameters();
			String folder = null;
			// The folder parameter is optional; find returns a negative index when the request
			// does not contain it.
			int index = xmlData.find(strings[47]);
			if (index >= 0) {
				folder = xmlData.getString(index);
			}

			// Three cases. A URL that already names a folder returns its services, without a
			// folder prefix, unless the parameter names another folder. A folder parameter at the
			// root returns that folder's services with their names prefixed. Neither returns root
			// services plus every folder's services.
			if (!isBlank(folderName)) {
				// a requested folder other than the current one yields no services
				if (folder == null || folderName.equalsIgnoreCase(folder)) {
					if (credential != null) {
						Service[] services = null;

						if (SiteManager.getInstance().getSecurityManager()
								.isFederatedServer()) {
							services = adminClient.getServicesInFederatedMode(
									folderName, Privilege.ACCESS, priv);
						} else {
							services = adminClient.getServices(folderName,
									credential.getUsername(), splitRoles(credential
											.getRoles()));
						}

						serviceDescriptions = addServiceDescriptions(null, services, requestURL,
								serviceDescriptions);
					} else {
						serviceDescriptions = addServiceDescriptions(null, adminClient
								.getServices(folderName, null, null), requestURL,
								serviceDescriptions);
					}
				}
			} else if (folder != null) {
				if (credential != null) {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(
								folder, Privilege.ACCESS, priv);
					} else {
						services = adminClient
								.getServices(folder, credential.getUsername(),
										splitRoles(credential.getRoles()));
					}

					// Passing null makes addServiceDescriptions create a new array, which replaces
					// the empty one made above.
					serviceDescriptions = addServiceDescriptions(folder, services, requestURL,
							null);
				} else {
					serviceDescriptions = addServiceDescriptions(folder, adminClient.getServices(
							folder, null, null), requestURL, null);
				}
			} else {
				if (credential != null) {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(
								"", Privilege.ACCESS, priv);
					} else {
						services = adminClient.getServices("", credential
								.getUsername(), splitRoles(credential
								.getRoles()));
					}
					serviceDescriptions = addServiceDescriptions(null,
							services, requestURL, serviceDescriptions);
				} else {
					serviceDescriptions = addServiceDescriptions(null, adminClient
							.getServices("", null, null), requestURL, serviceDescriptions);
				}

				// This folder list is the unfiltered getFolderNames(), and anonymous callers use
				// the one-argument getServices for each folder.
				String[] folderNames = adminClient.getFolderNames();
				for (String folderNam : folderNames) {
					Service[] services = null;
					if (credential == null) {
						services = adminClient.getServices(folderNam);
					} else if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(
								folderNam, Privilege.ACCESS, priv);
					} else {
						services = adminClient.getServices(folderNam, credential
								.getUsername(), splitRoles(credential.getRoles()));
					}
					// The return value is ignored because the shared array is appended to in
					// place.
					addServiceDescriptions(folderNam, services,
							requestURL, serviceDescriptions);
				}
			}

			// return the message
			IMessage outMsg = new com.esri.arcgis.system.Message();
			if (inMsg.getNamespaceURI() != null) {
				outMsg.setNamespaceURI(inMsg.getNamespaceURI());
			}
			outMsg.setName(strings[48]);
			xmlData  = outMsg.getParameters();
			xmlData.addObject(strings[45], serviceDescriptions);
			return outMsg;
		}

		private IMessage buildAllServicesMessage(IMessage incomingMessage,
				String requestURL, String folderName,
				SecurityCredential credential, Map<String, String> priv)
				throws Exception {
			// Unlike buildServicesMessage, this takes no folder parameter, and it lists folders by
			// user name and roles even on a federated server.
			logger.debug(strings[1]);

			// declare return object
			IServiceDescriptionArray serviceDescriptions = new IServiceDescriptionArrayProxy(
					strings[3], strings[2],
					null);

			// create return message
			IMessage outgoingMessage = new com.esri.arcgis.system.Message();
			if (incomingMessage.getNamespaceURI() != null) {
				outgoingMessage.setNamespaceURI(incomingMessage
						.getNamespaceURI());
			}

			// get services in folder
			if (!isBlank(folderName)) {
				if (credential != null) {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(
								folderName, Privilege.ACCESS, priv);
					} else {
						services = adminClient.getServices(folderName,
								credential.getUsername(), splitRoles(credential
										.getRoles()));
					}

					serviceDescriptions = addServiceDescriptions(null, services, requestURL,
							null);
				} else {
					serviceDescriptions = addServiceDescriptions(null, adminClient
							.getServices(folderName, null, null), requestURL,
							null);
				}

				// add serviceDescriptions to message
				outgoingMessage.setName(strings[0]);
				IXMLSerializeData xmlData = outgoingMessage.getParameters();
				xmlData.addObject(strings[4],
						serviceDescriptions);
				return outgoingMessage;
			}

			// get root services
			if (credential != null) {
				Service[] services = null;
				if (SiteManager.getInstance().getSecurityManager()
						.isFederatedServer()) {
					services = adminClient.getServicesInFederatedMode("",
							Privilege.ACCESS, priv);
				} else {
					services = adminClient.getServices("", credential
							.getUsername(), splitRoles(credential.getRoles()));
				}

				serviceDescriptions = addServiceDescriptions(null, services, requestURL,
						serviceDescriptions);
			} else {
				serviceDescriptions = addServiceDescriptions(null, adminClient.getServices(
						"", null, null), requestURL, serviceDescriptions);
			}

			// get folder services
			if (credential != null) {
				// Roles are split once and reused for the folder list and for each folder's
				// services.
				List<String> roles = splitRoles(credential.getRoles());
				String[] folders = adminClient.getFolderNames(credential
						.getUsername(), roles);
				for (String folder : folders) {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager()
							.isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(
								folder, Privilege.ACCESS, priv);
					} else {
						services = adminClient.getServices(folder, credential
								.getUsername(), roles);
					}

					addServiceDescriptions(folder, services, requestURL,
							serviceDescriptions);
				}
			} else {
				String[] folders = adminClient.getFolderNames(null, null);
				for (String folder : folders) {
					Service[] services = adminClient.getServices(folder, null,
							null);
					addServiceDescriptions(folder, services, requestURL,
							serviceDescriptions);
				}
			}

			// add serviceDescriptions to message
			outgoingMessage.setName(strings[0]);
			IXMLSerializeData xmlData = outgoingMessage.getParameters();
			xmlData.addObject(strings[4], serviceDescriptions);
			return outgoingMessage;
		}

		/**
		 * Appends one description per started, non-deprecated service, each followed by one per
		 * enabled extension. When the array is null a new one is created; callers either keep the
		 * returned array or rely on in-place appends to the one they passed in.
		 */
		private IServiceDescriptionArray addServiceDescriptions(String folderName,
				Service[] services, String requestURL,
				IServiceDescriptionArray serviceDescriptions) throws Exception {
			if (serviceDescriptions == null) {
				serviceDescriptions = new IServiceDescriptionArrayProxy(
						strings[28], strings[25], null);
			}

			if (services != null) {
				for (Service service : services) {
					// skip services that are not started or are deprecated
					try {
						// Only services configured as STARTED are listed; stopped or deprecated
						// ones are skipped before any description is built.
						if (service.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STARTED) {
							continue;
						}

						if ( service.isDeprecated() ) {
							continue;
						}
					} catch (Exception e) {
						throw e;
					}

					IServiceDescription3 thisServiceDescription = new IServiceDescription3Proxy(
							strings[27], strings[29],
							null);

					if (service.getName() != null) {
						String name = service.getName();
						// A non-blank folder name is put before the service name, so folder
						// services stay distinct from root services with the same name.
						if (!isBlank(folderName)) {
							name = folderName + "" + name;
						}
						thisServiceDescription.setName(name);
					}

					try {
						if (service.getType() != null) {
							thisServiceDescription.setType(service.getType()
									.toString());
						}
					} catch (Exception e) {
						throw e;
					}

					try {
						if (service.getDescription() != null) {
							thisServiceDescription.setDescription(service
									.getDescription());
						}
					} catch (Exception e) {
						throw e;
					}

					try {
						if (service.getCapabilities() != null) {
							thisServiceDescription.setCapabilities(service
									.getCapabilities());
						}
					} catch (Exception e) {
						throw e;
					}

					// The service URL joins the request URL, the folder when non-blank, then the
					// service name and type, in that order.
					String url = requestURL + "";
					if (!isBlank(folderName)) {
						url += folderName + "";
					}

					url += service.getName() + "" + service.getType();
					thisServiceDescription.setURL(url);
					serviceDescriptions.add(thisServiceDescription);

					Map<String, Extension> extensions = service
							.getAllExtensions();
					// Each enabled extension gets its own entry, reusing the service's name and
					// description, with the extension name as type and the service type as parent
					// type.
					for (String extName : extensions.keySet()) {
						Extension extension = extensions.get(extName);
						try {
							if (!extension.isEnabled()) {
								continue;
							}
						} catch (Exception e) {
							throw e;
						}

						IServiceDescription3 thisExtDescriptor = new IServiceDescription3Proxy(
								strings[26],
								strings[24], null);

						if (service.getName() != null) {
							String name = service.getName();
							if (!isBlank(folderName)) {
								name = folderName + "" + name;
							}

							thisExtDescriptor.setName(name);
						}

						try {
							thisExtDescriptor.setType(extName);

							thisExtDescriptor.setParentType(service.getType());
							if (service.getDescription() != null) {
								thisExtDescriptor.setDescription(service
										.getDescription());
							}
						} catch (Exception e) {
							throw e;
						}

						try {
							if (extension.getCapabilities() != null) {
								thisExtDescriptor.setCapabilities(extension
										.getCapabilities());
							}
						} catch (Exception e) {
							throw e;
						}

						// An extension's URL is its service's URL followed by the extension name.
						thisExtDescriptor.setURL(url + "" + extName);
						serviceDescriptions.add(thisExtDescriptor);
					}
				}
			}
			return serviceDescriptions;
		}

		public void stopThread() {
			stopRequested = true;

			// set stopRequested to true and then interrupt the wait for
			// the next request in order to force shutdown
			interrupt();
			// The interrupt wakes takeRequest if it is blocked; if a request is being processed,
			// the loop exits at its next flag check.
			logger.debug(strings[13]);
		}

		public void setLogger(Logger logger) {
			this.logger = logger;
		}

		private boolean isBlank(String value) {
			// Null counts as blank, so callers can pass nulls from credentials and requests
			// without their own check.
			if (value == null || value.equals("")) {
				return true;
			} else if (value.equals("")) {
				return true;
			}
			return false;
		}

		private void enqueueResponse(Response r) {
			try {
				// If interrupted while putting, the response is dropped after logging.
				outQueue.put(r);
			} catch (InterruptedException e) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			}
		}

		private Request takeRequest() {
			try {
				// Returns null when interrupted, which run treats like a ShutdownRequest.
				return inQueue.take();
			} catch (InterruptedException e) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
				return null;
			}
		}

		private List<String> splitRoles(String roles) {
			List<String> rols = new ArrayList<String>();
			// A null roles value gives an empty list, not null, so callers can pass the result on
			// without checking.
			if (roles == null) {
				return rols;
			}

			String[] tokens = roles.split("");
			for (String token : tokens) {
				// Empty tokens are skipped and the others are trimmed before being added.
				if (!token.equals("")) {
					rols.add(token.trim());
				}
			}
			return rols;
		}

		private static final String spareText = decode("", true);
		private static final String extraText = decode("", true);
		private static final String otherText = decode("", true);
		private static final String lastText = decode("", true);

		/**
		 * Message names, parameter names, debug texts and the thread name are looked up by index
		 * in this table, restored once with the worker's key set when the class initializes.
		 */
		private static final String[] strings = decode(new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" }, true);
	}

	/**
	 * Restored with the other key set; loadClasspath reads the library subdirectory, the jar
	 * suffix and its log texts from here.
	 */
	private static final String[] catalogStrings = decode(new String[] {
			"", "", "", "" }, false);

	/**
	 * Restores the obfuscated string constants in place.
	 */
	private static String[] decode(String[] constants, boolean threadKey) {
		// Changes the passed array in place and returns the same array.
		for (int pos = 0; pos < constants.length; pos++) {
			constants[pos] = decode(constants[pos], threadKey);
		}
		return constants;
	}

	/**
	 * Restores one obfuscated string constant.
	 */
	private static String decode(String encoded, boolean threadKey) {
		// Each char is XORed with a value chosen by its position modulo 5, from one of two
		// five-value sets picked by threadKey; position 7, for example, uses the case 2 value.
		// Because XOR reverses itself, applying the same key twice gives back the input.
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int n;
			switch (i % 5) {
				case 0:
					n = threadKey ? 101 : 104;
					break;
				case 1:
					n = threadKey ? 48 : 93;
					break;
				case 2:
					n = threadKey ? 55 : 8;
					break;
				case 3:
					n = threadKey ? 123 : 55;
					break;
				default:
					n = threadKey ? 114 : 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ n);
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
