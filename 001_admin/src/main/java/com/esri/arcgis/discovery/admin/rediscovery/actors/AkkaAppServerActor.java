/*
 * Supervising actor that creates a ServicesManagerActor child on start and routes Message traffic
 * to it: management, service and catalog requests are forwarded with their original sender,
 * responses are dropped, and carried exceptions are logged at debug. One OneForOneStrategy, built
 * once in the static block, is shared by every instance and restarts any failing child.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.japi.Function;

import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import scala.concurrent.duration.Duration;

public class AkkaAppServerActor extends UntypedActor {
	private ActorRef servicesManager;
	/**
	 * Declared before the static block, which reads messages[2], so it is set first; the same
	 * holds for logger.
	 */
	private static final String[] messages = new String[] {
		decode("", 112, 116, 29, 75, 42),
		decode("", 112, 116, 29, 75, 42),
		decode("", 112, 116, 29, 75, 42),
	};
	private static Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	static {
		Function<Throwable, SupervisorStrategy.Directive> decider;
		decider = new Function<Throwable, SupervisorStrategy.Directive>() {
		    @Override
		    public SupervisorStrategy.Directive  apply(Throwable t) {
		        // errorMessage is declared after this block but is read only when a child fails,
		        // after class initialisation has finished.
		        logger.debug(errorMessage);
		        logger.debug(t);                                
		        return SupervisorStrategy.restart();
		   }
		};
		// Each failing child is restarted on its own, up to 10 times within the window parsed from
		// messages[2].
		strategy = new OneForOneStrategy(10, Duration.create(messages[2]), decider);
	}
	
       @Override
	public void preStart() throws Exception {
	      logger.debug(messages[1]);
	      servicesManager = getContext().actorOf(Props.create(ServicesManagerActor.class));
	}
       
       @Override
	public void aroundPostStop() {
	      logger.debug(messages[0]);
	}
       
       /**
	 * Forwards request messages to the services manager actor and logs
	 * received exceptions; response messages are ignored.
	 *
	 * @param message
	 * @throws Exception
	 */
       @Override
	public void onReceive(Object message) throws Exception {
		Message msg;
		Exception ex;
		
		// Objects that are not Message instances are dropped without a reply.
		if(!(message instanceof Message)) {
		   return;
		}
		switch (((Message)message).type) {
		    case MANAGEMENT_REQUEST:
		    case SERVICE_REQUEST:
			    // Passing getSender() keeps the original requester as sender, so the child's
			    // replies go to it rather than to this actor.
			    servicesManager.tell(message, getSender());
			    break;
		    case MANAGEMENT_RESPONSE:
			    break;
		    case CATALOG_REQUEST:
			    servicesManager.tell(message, getSender());
			    break;
		    case CATALOG_RESPONSE:
			    break;
		    case EXCEPTION:
			    msg = (Message)message;
			    // An EXCEPTION message must carry an Exception in messageData; any other payload
			    // makes this cast throw ClassCastException out of onReceive.
			    ex = (Exception)msg.messageData;
			    logger.debug(ex);
			    break;
		    default:
			    break;
		}
	}
       
       @Override
	public SupervisorStrategy supervisorStrategy() {
	    return strategy;
	}

       // Strings are stored XOR-encoded and decoded when the class is loaded.
       private static String decode(String encoded, int... key) {
	    char[] chars = encoded.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		    chars[i] = (char) (chars[i] ^ key[i % key.length]);
	    }
	    return new String(chars).intern();
       }
       
       private static final String errorMessage = decode("", 15, 54, 50, 90, 77);
       private static SupervisorStrategy strategy;
}
