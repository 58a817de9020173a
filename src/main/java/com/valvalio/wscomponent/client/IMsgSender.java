package com.valvalio.wscomponent.client;

/**
 * The result type is inferred at the call site, so callers cast it, as HttpCaller casts to String.
 */
public interface IMsgSender {


    <T> T send(String url, Object requestObj,int timeOut) throws Exception;
}
