package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the app server's actors send each other: a type and the data of that type. A request also
 * carries a latch, counted down once a server object has taken it, and a flag the sender clears
 * when it stops waiting for the request to be taken.
 */
public class Message {

    public enum MessageType {
        MANAGEMENT_REQUEST,
        MANAGEMENT_RESPONSE,
        SERVICE_REQUEST,
        SERVICE_SYNC_REQUEST,
        SERVICE_RESPONSE,
        CATALOG_REQUEST,
        CATALOG_RESPONSE,
        EXCEPTION
    }

    public MessageType type;
    public Object messageData;
    public CountDownLatch waitTimeoutLatch = new CountDownLatch(1);
    public AtomicBoolean isMessageActive = new AtomicBoolean(true);

    public static Message buildManagementRequest(String folderName, String serviceName, String serviceType,
            ManagementRequest.Resource resource, ManagementRequest.Event event) {
        return build(MessageType.MANAGEMENT_REQUEST,
                new ManagementRequest(folderName, serviceName, serviceType, resource, event));
    }

    public static Message buildManagementResponse(ManagementResponse.ResponseStatus status, Object response) {
        return build(MessageType.MANAGEMENT_RESPONSE, new ManagementResponse(status, response));
    }

    public static Message buildServiceRequest(String fqsn, Request request, MessageType type) {
        return build(type, new ServiceRequest(fqsn, request));
    }

    public static Message buildServiceResponse(Response response, MessageType type) {
        return build(type, new ServiceResponse(response));
    }

    public static Message buildExceptionMessage(Exception exception) {
        return build(MessageType.EXCEPTION, exception);
    }

    private static Message build(MessageType type, Object data) {
        Message message = new Message();
        message.type = type;
        message.messageData = data;
        return message;
    }
}
