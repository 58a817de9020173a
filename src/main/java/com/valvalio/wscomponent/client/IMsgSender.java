package com.valvalio.wscomponent.client;

/**
 * The result type is inferred at the call site from the variable that the result is assigned to.
 */
public interface IMsgSender {


    <T> T send(String url, Object requestObj,int timeOut) throws Exception;
}
