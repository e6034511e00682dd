/*
 * Routes incoming Message objects for a set of service actors that it creates as children. Service
 * requests go to the child registered under the fully qualified service name. Management requests
 * create, stop or query those children and usually answer the sender with a SUCCEEDED response.
 * Catalog requests go to one child catalog actor, and EXCEPTION messages are only logged. The
 * catalog actor and the name-to-actor map are set up in preStart, released in aroundPostStop, and
 * shared by every branch of onReceive.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServicesManagerActor extends UntypedActor
{

  /**
   * Child actor that receives every CATALOG_REQUEST; it is created in preStart and stopped in
   * aroundPostStop.
   */
  private ActorRef catalogActor;
  /**
   * Keyed by the name ServiceNameBuilder builds from folder, service name and type. Entries are
   * added on INITIALIZE or START and removed on STOP, and the containsKey checks keep at most one
   * child per name.
   */
  private Map<String, ActorRef> serviceActors = null;
  private static Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * Filled once at class load; each index is fixed by its position in the encoded array.
   */
  private static final String[] texts;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
    texts = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      // Entries are decoded in order, so texts[i] always comes from encoded[i].
      texts[i] = decode(encoded[i]);
    }
  }

  /**
   * Decodes a text masked by XOR with a repeating five-value key.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles with the index: for i = 7, 7 % 5 = 2 selects case 2. Applying XOR twice
      // with the same key restores a char, so one function both masks and unmasks.
      switch (i % 5)
      {
        case 0:
          key = 116;
          break;
        case 1:
          key = 89;
          break;
        case 2:
          key = 68;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 119;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns one shared instance for equal decoded texts.
    return new String(chars).intern();
  }

  /*
   * (non-Javadoc)
   * @see akka.actor.UntypedActor#preStart()
   */
  @Override
  public void preStart() throws Exception
  {
    logger.debug(texts[0]);
    // Creating the catalog actor as a child ties its lifetime to this actor.
    catalogActor = getContext().actorOf(Props.create(ESRICatalogServerActor.class));
    // Each start begins with an empty map, so no child references carry over.
    serviceActors = new HashMap<String, ActorRef>();
  }// end method preStart()

  
  /*
   * (non-Javadoc)
   * @see akka.actor.UntypedActor#aroundPostStop()
   */
  @Override
  public void aroundPostStop()
  {
    logger.debug(texts[6]);
    context().stop(catalogActor);
    // Clearing the map drops the references once the actor is stopping.
    serviceActors.clear();
  }//end method aroundPostStop()

  
  /*
   * (non-Javadoc)
   * @see akka.actor.UntypedActor#onReceive(java.lang.Object)
   */
  @Override
  public void onReceive(Object msg) throws Exception
  {
    // Anything that is not a Message is dropped without a reply.
    if (!(msg instanceof Message)) return;

    Message m = (Message) msg;

    ManagementRequest req = null;
    String fqsn = null;

    // Each branch casts messageData to the type it expects, so a payload of another type throws
    // ClassCastException.
    switch (m.type)
    {
      case SERVICE_REQUEST: // Forward the message to the service's actor
        fqsn = ((ServiceRequest) m.messageData).fqsn;
        if (this.serviceActors.containsKey(fqsn))
        {
          // Passing getSender() keeps the original requester as sender, so the service actor
          // answers it directly.
          this.serviceActors.get(fqsn).tell(msg, getSender());
        }
        else
        {
          replyServiceNotFound(m);
        }
        break;

      case MANAGEMENT_REQUEST:
        req = (ManagementRequest) m.messageData;
        String folderName = req.folderName;
        String serviceName = req.serviceName;
        String serviceType = req.serviceType;
        // Built for every management request, though only the SERVICE branch uses it.
        String fqn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);

        ManagementRequest.Resource resource = req.resource;
        ManagementRequest.Event event = req.event;
        if (resource == ManagementRequest.Resource.SERVICES_MANAGER)
        {
          /*
           * Create actors for all services configured as started that do not have one yet.
           */
          if (event == ManagementRequest.Event.INITIALIZE)
          {
            SiteManager sm = SiteManager.getInstance();
            // When the site is not ready, no actors are created, but the request is still answered
            // SUCCEEDED below.
            if (sm.isSiteReady())
            {
              ServiceManager srvcMgr = sm.getServiceManager();
              Folder[] allfolders = srvcMgr.getAllFolders();
              for (Folder f : allfolders)
              {
                Service[] allservices = srvcMgr.getAllServices(f.getName());
                for (Service s : allservices)
                {
                    // Only services whose configured state is STARTED get an actor.
                    if (s.getConfiguredState() == State.STARTED)
                    {
    	              String actorName = ServiceNameBuilder.buildFQServiceName(f.getName(), s.getName(), s.getType());
    	              // Skipping names already present makes a repeated INITIALIZE leave existing
    	              // actors alone.
    	              if(!serviceActors.containsKey(actorName))
    	              {
    	              logger.debug(texts[3] + actorName + "");
    	                  ActorRef servicesActor = null;
    	                  // A case-insensitive match of the type against texts[5] selects
    	                  // GPServiceActor; any other type gets GenericServiceActor.
    	                  if (s.getType().equalsIgnoreCase(texts[5]))
    	                  {
    	                    servicesActor = getContext().actorOf(
    	                        Props.create(GPServiceActor.class, f.getName(), s.getName(), s.getType()));
    	                  }
    	                  else
    	                  {
    	                    servicesActor = getContext().actorOf(
    	                        Props.create(GenericServiceActor.class, f.getName(), s.getName(), s.getType()));
    	                  }
    	                  if (servicesActor != null) serviceActors.put(actorName, servicesActor);
    	              }
                    }
                  
                }
              }
            }
            Message respMsg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            getSender().tell(respMsg, getSelf());
          }
          else if (event == ManagementRequest.Event.INITIALIZE_TEST)
          {
            // Answers SUCCEEDED without touching the map.
            Message respMsg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            getSender().tell(respMsg, getSelf());
          }
          else if (event == ManagementRequest.Event.STOP)
          {
            logger.debug(texts[2]);
            // Every child is stopped before the map is cleared, so no running actor is left
            // without an entry.
            for (ActorRef a : serviceActors.values())
            {
              context().stop(a);
            }
            serviceActors.clear();
            Message respMsg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            getSender().tell(respMsg, getSelf());
          }
          else
          {
            // An unknown manager event gets the same not-found exception reply.
            replyServiceNotFound(m);
          }

        }
        else if (resource == ManagementRequest.Resource.SERVICE)
        {
          if (event == ManagementRequest.Event.START)
          {
            logger.debug(texts[1] + fqn + "");
            // Starting a name that already has an actor creates nothing new but still replies
            // SUCCEEDED.
            if (!serviceActors.containsKey(fqn))
            {
              ActorRef servicesActor = null;
              // Here the type is compared against texts[4], case-insensitively, to choose the GP
              // actor class.
              if (serviceType.equalsIgnoreCase(texts[4]))
              {
                servicesActor = getContext().actorOf(Props.create(GPServiceActor.class, folderName, serviceName, serviceType));
              }
              else
              {
                servicesActor = getContext().actorOf(Props.create(GenericServiceActor.class, folderName, serviceName, serviceType));
              }
              if (servicesActor != null) serviceActors.put(fqn, servicesActor);
            }
            Message respMsg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            getSender().tell(respMsg, getSelf());
          }
          else if (event == ManagementRequest.Event.STOP && serviceActors.containsKey(fqn))
          {
            context().stop(serviceActors.get(fqn));
            serviceActors.remove(fqn);
            Message respMsg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            getSender().tell(respMsg, getSelf());
          }
          else if (event == ManagementRequest.Event.STATS && serviceActors.containsKey(fqn))
          {
            // STATS is forwarded with the original sender; this actor sends no reply of its own.
            serviceActors.get(fqn).tell(msg, getSender());
          }
          else
          {
            replyServiceNotFound(m);
          }
        }
        else
        {
          replyServiceNotFound(m);
        }
        break;

      case CATALOG_REQUEST:
        // Forwarded with the original sender, so the catalog actor replies to the requester.
        catalogActor.tell(msg, getSender());
        break;
      case EXCEPTION:
        // The payload of an EXCEPTION message is cast to Exception and logged, and no reply is
        // sent.
        Exception e = (Exception) m.messageData;
        logger.debug(e);
        break;
      default:
        break;
    }
  }

  /**
   * Releases the waiting latch of the message and replies with a service-not-found exception.
   */
  private void replyServiceNotFound(Message m)
  {
    // Counts down the latch carried by the request before the exception reply is sent.
    m.waitTimeoutLatch.countDown();
    Message msgReply = new Message();
    msgReply.type = Message.MessageType.EXCEPTION;
    // The exception text comes from the SERVICE_NOT_FOUND log code, and the reply goes to the
    // current sender.
    msgReply.messageData = new Exception(AgsadminLogCode.SERVICE_NOT_FOUND.message());
    getSender().tell(msgReply, getSelf());
  }
}
